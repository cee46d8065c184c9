package com.velrelix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import com.velrelix.data.http.HttpService;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.http.model.FmSigninInfo;
import com.velrelix.di.NetworkModule;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shared steps of the app tests: the stand-in servers, the device, waiting on the main looper. */
public final class AppTestSupport {

    /** Grants the runtime permissions the splash asks for and gives the device an id (run with AppTestRunner). */
    public static Application device(String deviceId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These are the runtime permissions the splash asks for. Granting them up front keeps any
        // permission prompt from stopping the launch.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
        // AppDatabaseHelper's instance outlives a test in this JVM, so it is cleared to be rebuilt
        // on this test's application.
        resetSingleton("com.velrelix.data.cache.AppDatabaseHelper", "instance");
        // The test device has no Google Play services: each started app's Facebook SDK waits for ever on the
        // advertising-id service and keeps a thread of AsyncTask's shared pool, so the app's own tasks get a pool.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        return app;
    }

    /** Runs the main looper (and its clock) until the condition holds; the servers answer on other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock limit of 15 s. Each round advances the looper 50 ms and sleeps 20 ms so
        // replies from other threads can land.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Signs a device up with the backend, as the sign-up dialog does, and returns the new user. */
    public static FmMyInfo signUp(String deviceId, String nickname, int sex) throws Exception {
        // Runs synchronously on the test thread. Unused fields are empty and the birth year is
        // fixed.
        FmSigninInfo info = MyApplication.HttpService.signup(text(deviceId), text(""), text(nickname), text(""),
                text(String.valueOf(sex)), text("1995"), text(""), text("")).execute().body();
        // A missing body (HTTP error) and a non-zero result_code both fail the test.
        if (info == null || info.getResult_code() != 0) throw new AssertionError("sign-up refused");
        return info.getResult_data();
    }

    /**
     * From now on the app's calls of these backend endpoints (of all, if none is named) get this HTTP error status with
     * no body, or with 0 no answer at all (the network is down); returns that backend, for a screen that holds its own.
     */
    public static HttpService backendFails(int status, String... endpoints) {
        NetworkModule network = new NetworkModule();
        // This swaps the process-wide MyApplication.HttpService. The client is built from the
        // current HttpClient so its other settings carry over.
        return MyApplication.HttpService = network.provideHttpService(network.provideRetrofit(MyApplication.HttpClient.newBuilder()
                .addInterceptor(chain -> {
                    String path = chain.request().url().encodedPath();
                    // Endpoints match by path suffix "/name": "signup" matches ".../signup" but
                    // not ".../presignup". Unmatched calls go through unchanged.
                    if (endpoints.length > 0 && Arrays.stream(endpoints).noneMatch(e -> path.endsWith("/" + e))) {
                        return chain.proceed(chain.request());
                    }
                    // The IOException reaches Retrofit's onFailure, as a dropped connection would.
                    if (status == 0) throw new IOException("no answer");
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(status)
                            .message("failed").body(ResponseBody.create(null, "")).build();
                }).build()));
    }

    /** Whether the app's please-wait spinner (LoadingDialog) is showing. */
    public static boolean waiting() {
        // Only the most recent dialog is checked, so any dialog shown over the spinner makes this
        // false.
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof ProgressDialog && latest.isShowing();
    }

    public static RequestBody text(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    /** What the app's background threads throw uncaught (on a device, a crash) during the step and a second after. */
    public static List<Throwable> crashesOf(Runnable step) throws InterruptedException {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is swapped for the whole JVM and restored in finally, even when the
        // step throws.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            step.run();
            // Allows one more second for failures on background threads that come after the step
            // returns.
            Thread.sleep(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return crashes;
    }

    /** Clears a process-wide singleton of the app, so each test starts from its own application. */
    public static void resetSingleton(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        // The field is static, so the receiver is null.
        f.set(null, null);
    }
}
