/*
 * Checks that the instance-ID service, started while a token is already held in the Google
 * services preferences, registers that token and records it in the app's own settings together
 * with the app version. The test signs a user in, initialises Firebase with a sender id, seeds the
 * token entry, starts the service, and then polls the app settings, because the saved value
 * appears after startCommand returns.
 */
package com.velrelix.fcm;

import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.ChatTestSupport.signedIn;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.velrelix.AppTestRunner;
import com.velrelix.helper.CommonUtil;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class MyFirebaseInstanceIdServiceTest {

    @Test
    public void aRefreshedTokenIsRegisteredWithTheBackendAndSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signedIn("tokened", 2);
        // The device's Google services: a Firebase project and the token they hold for it.
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1234:android:0")
                .setGcmSenderId("1234").build());
        // nanoTime makes the token differ on every run, so the polled equality can only pass for
        // the token seeded in this run.
        String token = "token-" + System.nanoTime();
        String version = CommonUtil.Companion.getAppVersionCode(app);
        // The entry stores this token with the app's own version code and the current time; the
        // assertions below expect exactly this token and this version in the app settings.
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|1234|*", new JSONObject()
                .put("token", token).put("appVersion", version).put("timestamp", System.currentTimeMillis()).toString())
                .commit();

        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().startCommand(0, 1);

        SharedPreferences settings = app.getSharedPreferences("pref_setting", 0);
        waitFor(() -> token.equals(settings.getString("pref_gcm_regid", null)));
        // The app settings keep the version as an int, so the version code string read above is
        // parsed before it is compared.
        assertEquals(Integer.parseInt(version), settings.getInt("pref_app_version", -1));
    }
}
