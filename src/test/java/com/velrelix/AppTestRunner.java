package com.velrelix;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Robolectric, with the stand-in servers running and the app's settings pointing at them before MyApplication starts. */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            // Started in the constructor so the server properties exist before Robolectric creates
            // MyApplication for the first test.
            StandInServers.start();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
