/*
 * Runs the app in Robolectric from its splash screen and follows where it navigates. It builds
 * SplashActivity, then for a set time keeps advancing the main looper and builds each newly
 * started activity from its intent as the next screen. After each screen is built, its visible
 * view tree is walked and every non-empty text is printed.
 */
package com.velrelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.velrelix.ui.activity.SplashActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The start command (see README): MyApplication, then the launcher SplashActivity, against the stand-in servers;
 * every activity the app starts is started in turn, and the text each screen shows is printed.
 */
@RunWith(AppTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppTestSupport.device(System.getProperty("launch.device", "launcher-device"));
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(screen);
        // With launch.seconds unset this is 15, so the loop stops 15000 ms after this line.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 15);
        while (System.currentTimeMillis() < end) {
            // Advances the looper's clock by 100 ms per pass so posted delays fire, while the
            // sleep gives real time to background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            // Taking an intent consumes it, so each start is built once; intents with no component
            // are skipped.
            Intent next = shadowOf(screen.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                print(screen);
            }
        }
    }

    private static void print(Activity screen) {
        System.out.println("=== screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("    " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
