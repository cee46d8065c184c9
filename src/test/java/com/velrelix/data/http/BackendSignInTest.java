package com.velrelix.data.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.velrelix.StandInServers;
import com.velrelix.data.http.model.FmSigninInfo;
import com.velrelix.di.NetworkModule;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackendSignInTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandInServers.start();
    }

    private static HttpService http() {
        Context context = RuntimeEnvironment.getApplication();
        NetworkModule module = new NetworkModule();
        return module.provideHttpService(module.provideRetrofit(module.provideOkHttpClient(
                module.provideHeaderInterceptor(context, module.provideAppClass()))));
    }

    private static RequestBody text(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    @Test
    public void aNewDeviceSignsUpAndThenSignsInAsTheSameUser() throws Exception {
        HttpService http = http();
        String device = "device-" + System.nanoTime();
        FmSigninInfo signup = http.signup(text(device), text(""), text("newbie"), text(""), text("1"), text("1990"),
                text(""), text("")).execute().body();
        assertEquals(0, signup.getResult_code());
        assertTrue(signup.getResult_data().getId() >= 100);

        FmSigninInfo signin = http.signin(device, null, null).execute().body();
        assertEquals(0, signin.getResult_code());
        assertEquals(signup.getResult_data().getId(), signin.getResult_data().getId());
        assertEquals("newbie", signin.getResult_data().getNickname());
    }

    @Test
    public void anUnknownDeviceIsSignedOut() throws Exception {
        FmSigninInfo signin = http().signin("unknown-" + System.nanoTime(), null, null).execute().body();
        assertEquals(-1, signin.getResult_code());
    }
}
