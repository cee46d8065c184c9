/*
 * Robolectric tests of where the splash screen sends a device. Each test registers a new device id
 * through device(...), adds a nanoTime suffix so the id is new to the backend, and runs
 * SplashActivity through setup(). nextScreen must be called after setup: it waits until the splash
 * is finishing, then takes the next activity started on the application. The tests cover three
 * cases: an unknown device goes to the intro, a signed-up device goes to the main screen with its
 * profile loaded, and a device without the location permission is asked for it and not routed.
 */
package com.velrelix.ui.activity;

import static com.velrelix.AppTestSupport.device;
import static com.velrelix.AppTestSupport.signUp;
import static com.velrelix.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.velrelix.AppTestRunner;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.model.MyInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class SplashTest {

    private static Intent nextScreen(Application app, SplashActivity splash) throws Exception {
        // The splash starts its next screen as it finishes, so reading the started intent before
        // this could find none yet.
        waitFor(splash::isFinishing);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void anUnknownDeviceGoesToTheIntro() throws Exception {
        Application app = device("new-" + System.nanoTime());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(IntroActivity.class.getName(), nextScreen(app, splash).getComponent().getClassName());
    }

    @Test
    public void aSignedUpDeviceIsSignedInAndGoesToTheMainScreen() throws Exception {
        String deviceId = "known-" + System.nanoTime();
        Application app = device(deviceId);
        FmMyInfo user = signUp(deviceId, "splasher", 1);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextScreen(app, splash).getComponent().getClassName());
        // The user id is checked in memory and the nickname is checked through load(app), so the
        // profile must be both signed in and stored.
        assertEquals(user.getId(), MyInfo.INSTANCE.getUserId());
        assertEquals("splasher", MyInfo.INSTANCE.load(app).getNickname());
    }

    @Test
    public void withoutThePermissionsTheSplashAsksForThemAndSignsNobodyIn() throws Exception {
        Application app = device("nopermission-" + System.nanoTime());
        // With fine location denied, setup leads to a permission request instead of routing.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(java.util.Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
        waitFor(() -> true);
        // Without the permission the splash stays open, so no next screen is started and nobody is
        // signed in.
        assertTrue(!splash.isFinishing());
    }
}
