/*
 * Runs the splash under Robolectric against the backend, whose answers are set through
 * MainSteps.admin. A release record drives the update dialog, and a refuse record for this
 * device's id makes sign-in return a given code and message. Each test signs a user in, sets a
 * record, opens the splash and follows the next started intent or the dialog shown. Codes -3 and
 * -4 are followed further, into MainActivity's rename form and the block dialog's appeal. The
 * @After method sets the release version_code back to 0, so later tests see no update.
 */
package com.velrelix.ui.activity;

import static com.velrelix.AppTestSupport.backendFails;
import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.ui.MainSteps.MALE;
import static com.velrelix.ui.MainSteps.admin;
import static com.velrelix.ui.MainSteps.deviceId;
import static com.velrelix.ui.MainSteps.find;
import static com.velrelix.ui.MainSteps.nextStarted;
import static com.velrelix.ui.MainSteps.shown;
import static com.velrelix.ui.MainSteps.signedIn;
import static com.velrelix.ui.MainSteps.text;
import static com.velrelix.ui.MainSteps.unique;
import static com.velrelix.ui.MainSteps.user;
import static com.velrelix.ui.MainSteps.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import com.mntwon.viewting.R;
import com.velrelix.AppTestRunner;
import com.velrelix.MyApplication;
import com.velrelix.data.cache.CacheKtKt;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.model.MyInfo;
import com.velrelix.ui.dialog.BlockAlertDialog;
import com.velrelix.ui.dialog.PopupMessageDialog;
import com.velrelix.ui.dialog.ProfileRegisterDialog;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs S2-S4 of the splash: the update check and the sign-in codes the backend answers (S1 and "no update: sign in" are in SplashTest). */
@RunWith(AppTestRunner.class)
public class SplashGateTest {

    @After
    public void noNewerRelease() throws Exception {
        admin("release", "version_code", "0");
    }

    static SplashActivity openSplash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    static Intent nextScreen(SplashActivity splash) throws Exception {
        // Waiting until the splash is finishing first means nextStarted then returns whatever it
        // started, or null when it only closed.
        waitFor(splash::isFinishing);
        return nextStarted();
    }

    @Test
    public void s2_anOptionalUpdateOffersTheStoreOrContinuingToSignIn() throws Exception {
        signedIn("optional", MALE);
        // version_code 2 with force_update 0 makes the update optional, and the cancel button is
        // the way on to sign-in and the main screen.
        admin("release", "version_code", "2", "force_update", "0", "update_msg", "a newer version");
        SplashActivity splash = openSplash();
        View dialog = shown(splash, PopupMessageDialog.class).getView();
        assertEquals("a newer version", text(dialog, R.id.lbl_content));
        assertTrue(visible(dialog, R.id.btn_cancel));

        dialog.findViewById(R.id.btn_cancel).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
    }

    @Test
    public void s2_aForcedUpdateOnlyOpensTheStoreAndCloses() throws Exception {
        signedIn("forced", MALE);
        admin("release", "version_code", "2", "force_update", "1", "update_msg", "update now");
        SplashActivity splash = openSplash();
        View dialog = shown(splash, PopupMessageDialog.class).getView();
        // With force_update 1 the cancel button is hidden, so ok is the only way out: it opens
        // this package's market URI, and nothing else is started after that.
        assertFalse(visible(dialog, R.id.btn_cancel));

        dialog.findViewById(R.id.btn_ok).performClick();
        Intent store = nextScreen(splash);
        assertEquals("market://details?id=" + splash.getPackageName(), store.getDataString());
        assertNull(nextStarted());
    }

    @Test
    public void s3_codesMinus2AndMinus100ShowTheServersMessageAndClose_minus100OpensTheStore() throws Exception {
        signedIn("suspended", MALE);
        admin("refuse", "device_id", deviceId, "code", "-2", "msg", "suspended for a day");
        SplashActivity splash = openSplash();
        // Code -2 closes the splash without starting a screen and toasts the server's message.
        assertNull(nextScreen(splash));
        assertEquals("suspended for a day", ShadowToast.getTextOfLatestToast());

        // A second user in the same test: -100 toasts its message too, but it opens the store
        // before closing.
        signedIn("outdated", MALE);
        admin("refuse", "device_id", deviceId, "code", "-100", "msg", "this version is no longer served");
        splash = openSplash();
        assertEquals("market://details?id=" + splash.getPackageName(), nextScreen(splash).getDataString());
        assertEquals("this version is no longer served", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void s3_codeMinus3OpensTheMainScreenForARenameThatLiftsTheBlock() throws Exception {
        FmMyInfo me = signedIn("badname", MALE);
        admin("refuse", "device_id", deviceId, "code", "-3", "msg", "choose another nickname");
        Intent next = nextScreen(openSplash());
        // The BlockType extra is what makes MainActivity open the rename form over its hidden main
        // layout.
        assertEquals("BlockNickname", next.getStringExtra("BlockType"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View form = shown(main, ProfileRegisterDialog.class).getView();
        assertFalse(visible(main.getWindow().getDecorView(), R.id.rlMain));
        assertEquals(me.getNickname(), text(form, R.id.etNickname));
        ((EditText) form.findViewById(R.id.etMail)).setText("me@example.com");
        // Registering without a new, checked nickname is refused with the profile_03 toast, even
        // when a mail address is filled in.
        form.findViewById(R.id.btnRegister).performClick();
        assertEquals(main.getString(R.string.profile_03), ShadowToast.getTextOfLatestToast());

        String nickname = unique("goodname");
        ((EditText) form.findViewById(R.id.etNickname)).setText(nickname);
        // btn_check asks the backend about the name; the form may be registered only after the
        // profile_05 toast that this check shows.
        form.findViewById(R.id.btn_check).performClick();
        waitFor(() -> main.getString(R.string.profile_05).equals(ShadowToast.getTextOfLatestToast()));
        form.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> visible(main.getWindow().getDecorView(), R.id.rlMain));
        assertEquals(nickname, MyInfo.INSTANCE.getNickname());
        // A fresh signin for this device now returns result code 0, showing that the rename lifted
        // the block.
        assertEquals(0, MyApplication.HttpService.signin(deviceId, "", "").execute().body().getResult_code());
    }

    @Test
    public void s4_codeMinus4ShowsTheBlockDialogWhoseAppealReachesSupport() throws Exception {
        FmMyInfo me = signedIn("blocked", MALE);
        admin("refuse", "device_id", deviceId, "code", "-4", "msg", "blocked");
        SplashActivity splash = openSplash();
        appeal(splash, "please let me back " + me.getId());

        waitFor(splash::isFinishing);
        assertEquals(splash.getString(R.string.support_9), ShadowToast.getTextOfLatestToast());
        // The admin ticket list must hold this user's uid next to the appeal text; the id inside
        // the text ties the ticket to this run.
        assertTrue(admin("tickets").contains("\"uid\": " + me.getId() + ", \"msg\": \"please let me back " + me.getId()));
    }

    @Test
    public void codeMinus4WithNoSavedUserJustClosesAndOtherCodesSignTheDeviceOutToTheIntro() throws Exception {
        signedIn("blockedelsewhere", MALE);
        admin("refuse", "device_id", deviceId, "code", "-4", "msg", "blocked");
        // With the saved user cleared, code -4 has no user to show the block dialog for, so the
        // splash closes without a dialog or a next screen.
        MyInfo.INSTANCE.clearUser(RuntimeEnvironment.getApplication());
        SplashActivity splash = openSplash();
        assertNull(nextScreen(splash));
        assertNull(find(splash, BlockAlertDialog.class));

        // friend is signed in only to get a user record; gone becomes the device's user, and a
        // cached friend is added so the sign-out can be seen to empty the cache.
        FmMyInfo friend = signedIn("friend", MALE);
        signedIn("gone", MALE);
        CacheKtKt.getCache(RuntimeEnvironment.getApplication()).saveUser(user(friend));
        CacheKtKt.getCache(RuntimeEnvironment.getApplication()).addFriend(user(friend));
        assertFalse(CacheKtKt.getCache(RuntimeEnvironment.getApplication()).getFriends().isEmpty());
        admin("refuse", "device_id", deviceId, "code", "-1", "msg", "not signed up");
        // Code -1 leads to the intro and signs the device out, both in memory and in what load
        // reads back, and it clears the cached friends.
        assertEquals(IntroActivity.class.getName(), nextScreen(openSplash()).getComponent().getClassName());
        assertFalse(MyInfo.INSTANCE.isLoggedIn());
        assertFalse(MyInfo.INSTANCE.load(RuntimeEnvironment.getApplication()).isLoggedIn());
        assertTrue(CacheKtKt.getCache(RuntimeEnvironment.getApplication()).getFriends().isEmpty());
    }

    /** The block dialog of a blocked user's splash, with an appeal typed in and sent. */
    static void appeal(SplashActivity splash, String text) throws Exception {
        View dialog = shown(splash, BlockAlertDialog.class).getView();
        ((EditText) dialog.findViewById(R.id.etContent)).setText(text);
        dialog.findViewById(R.id.btConfirm).performClick();
    }

    @Test
    public void s4_anAppealTheBackendAnswersWithAnErrorIsNotShownAsSentAndCanBeSentAgain() throws Exception {
        signedIn("appealing", MALE);
        admin("refuse", "device_id", deviceId, "code", "-4", "msg", "blocked");
        SplashActivity splash = openSplash();
        shown(splash, BlockAlertDialog.class);
        // The backend answers the next calls with 500; the toast count is read first, so waitFor
        // can tell when a new toast appears.
        backendFails(500);
        int toasts = ShadowToast.shownToastCount();
        appeal(splash, "please");
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertNotEquals(splash.getString(R.string.support_9), ShadowToast.getTextOfLatestToast());
        // After the error the splash stays open and the block dialog stays added, so the appeal
        // can be sent again.
        assertFalse(splash.isFinishing());
        assertTrue(find(splash, BlockAlertDialog.class).isAdded());
    }

    @Test
    public void s4_anAppealAnsweredAfterTheSplashIsGoneStillReachesSupport() throws Exception {
        FmMyInfo me = signedIn("leaving", MALE);
        admin("refuse", "device_id", deviceId, "code", "-4", "msg", "blocked");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        appeal(splash.get(), "sent on leaving " + me.getId());
        // The splash is destroyed right after sending, before the reply comes back; the support_9
        // toast and the ticket must still arrive.
        splash.pause().stop().destroy();
        waitFor(() -> splash.get().getString(R.string.support_9).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(admin("tickets").contains("sent on leaving " + me.getId()));
    }
}
