/*
 * Checks sign-up and sign-in against the backend the app's HttpService is built for. A fresh
 * device id signs up and then signs in by that id alone, getting back the same user id and
 * nickname; a device id never signed up gets result code -1.
 */
package com.velrelix.data.http;

import static com.velrelix.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrelix.AppTestRunner;
import com.velrelix.MyApplication;
import com.velrelix.data.http.model.FmSigninInfo;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class BackendSignInTest {

    @Test
    public void aNewDeviceSignsUpAndThenSignsInAsTheSameUser() throws Exception {
        HttpService http = MyApplication.HttpService;
        // The nanoTime suffix keeps each run's device unknown to the backend, so sign-up creates a
        // new user.
        String device = "device-" + System.nanoTime();
        FmSigninInfo signup = http.signup(text(device), text(""), text("newbie"), text(""), text("1"), text("1990"),
                text(""), text("")).execute().body();
        assertEquals(0, signup.getResult_code());
        // New users are expected to get ids of 100 or more.
        assertTrue(signup.getResult_data().getId() >= 100);

        // Only the device id is given; the other two arguments are null.
        FmSigninInfo signin = http.signin(device, null, null).execute().body();
        assertEquals(0, signin.getResult_code());
        assertEquals(signup.getResult_data().getId(), signin.getResult_data().getId());
        assertEquals("newbie", signin.getResult_data().getNickname());
    }

    @Test
    public void anUnknownDeviceIsSignedOut() throws Exception {
        FmSigninInfo signin = MyApplication.HttpService.signin("unknown-" + System.nanoTime(), null, null).execute().body();
        assertEquals(-1, signin.getResult_code());
    }
}
