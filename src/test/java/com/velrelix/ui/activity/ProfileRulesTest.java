/*
 * Checks the profile screen's refusal and failure paths. Each test signs in a fresh user through
 * ProfileTest's helpers, then drives ProfileActivity by clicking and typing into views by id. It
 * waits for a toast or for the waiting state to end, then compares MyInfo.INSTANCE with what
 * backend() reads back, to show that nothing changed. backend() reads the account of the device
 * that signedIn last set up, so signedIn runs first in every test. editWithCheckedNickname is the
 * one helper kept here, shared by the two tests that need a nickname that has already passed its
 * check.
 */
package com.velrelix.ui.activity;

import static com.velrelix.AppTestSupport.backendFails;
import static com.velrelix.AppTestSupport.signUp;
import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.AppTestSupport.waiting;
import static com.velrelix.ui.activity.ProfileTest.FEMALE;
import static com.velrelix.ui.activity.ProfileTest.MALE;
import static com.velrelix.ui.activity.ProfileTest.backend;
import static com.velrelix.ui.activity.ProfileTest.click;
import static com.velrelix.ui.activity.ProfileTest.earnCash;
import static com.velrelix.ui.activity.ProfileTest.fillBankForm;
import static com.velrelix.ui.activity.ProfileTest.mailedCode;
import static com.velrelix.ui.activity.ProfileTest.openProfile;
import static com.velrelix.ui.activity.ProfileTest.pickAndCrop;
import static com.velrelix.ui.activity.ProfileTest.refundForm;
import static com.velrelix.ui.activity.ProfileTest.settle;
import static com.velrelix.ui.activity.ProfileTest.shown;
import static com.velrelix.ui.activity.ProfileTest.signUpOther;
import static com.velrelix.ui.activity.ProfileTest.signedIn;
import static com.velrelix.ui.activity.ProfileTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.mntwon.viewting.R;
import com.velrelix.AppTestRunner;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.model.MyInfo;
import com.velrelix.ui.dialog.CashToHeartDialog;
import com.velrelix.ui.dialog.ConfirmDialog;
import com.velrelix.ui.dialog.EmailVerifyDialog;
import com.velrelix.ui.dialog.MessageDialog;
import com.velrelix.ui.dialog.PhotoSourceDialog;
import com.velrelix.ui.dialog.ProfileRegisterDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths the profile jobs rest on: what the backend refuses and how the screens take it. */
@RunWith(AppTestRunner.class)
public class ProfileRulesTest {

    @Test
    public void anExchangeLargerThanTheBalanceIsRefusedAndChangesNothing() throws Exception {
        // A newly signed-up user starts with 1000 points and 0 cash, as p0 shows, so turning cash
        // into hearts asks for more than the balance.
        signedIn("shortcash", MALE);
        ProfileActivity profile = openProfile();
        click(profile.getWindow().getDecorView(), R.id.llCashToHeart);
        click(shown(profile, CashToHeartDialog.class).getView(), R.id.btOk);
        // The checks below wait on the toast text, so they run only after the answer has been
        // handled.
        waitFor(() -> "not enough cash".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1000, MyInfo.INSTANCE.getPoint());
        assertEquals(0, MyInfo.INSTANCE.getCash());
        assertEquals(1000, backend().getPoint());
    }

    @Test
    public void aTakenNicknameIsNotSaved() throws Exception {
        // The name is registered from another device first; signUpOther returns it with its
        // numeric suffix, so the exact taken value is typed.
        String taken = signUpOther("taken");
        FmMyInfo me = signedIn("keeper", MALE);
        ProfileActivity profile = openProfile();
        click(profile.getWindow().getDecorView(), R.id.btMyInfo);
        View form = shown(profile, ProfileRegisterDialog.class).getView();
        type(form, R.id.etNickname, taken);
        type(form, R.id.etMail, "keeper@example.com");
        click(form, R.id.btn_check);
        waitFor(() -> "nickname is taken".equals(ShadowToast.getTextOfLatestToast()));
        // The check failed, so register is refused on the spot with profile_03, asserted without
        // waiting. settle then lets any request that was sent land before the backend is compared.
        click(form, R.id.btnRegister);
        assertEquals(profile.getString(R.string.profile_03), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(me.getNickname(), backend().getNickname());
        assertEquals(me.getNickname(), MyInfo.INSTANCE.getNickname());
    }

    /** The profile edit form, opened from the profile, with the nickname typed and checked and a mail address. */
    static ProfileRegisterDialog editWithCheckedNickname(ProfileActivity profile, String nickname) throws Exception {
        // Waiting for profile_05 after the check marks the check as passed, the same toast p1
        // waits on before a save that succeeds. The dialog itself, not its view, is returned so
        // callers can reach isAdded and its child fragment manager.
        click(profile.getWindow().getDecorView(), R.id.btMyInfo);
        ProfileRegisterDialog dialog = shown(profile, ProfileRegisterDialog.class);
        type(dialog.getView(), R.id.etNickname, nickname);
        type(dialog.getView(), R.id.etMail, "checked@example.com");
        click(dialog.getView(), R.id.btn_check);
        waitFor(() -> profile.getString(R.string.profile_05).equals(ShadowToast.getTextOfLatestToast()));
        return dialog;
    }

    @Test
    public void aNicknameEditedAfterItsCheckIsNotSent() throws Exception {
        FmMyInfo me = signedIn("second", MALE);
        ProfileActivity profile = openProfile();
        // The nanoTime remainder keeps names apart across runs: 123456789 % 100000 gives 56789, so
        // the name becomes checked56789.
        String checked = "checked" + System.nanoTime() % 100000;
        View form = editWithCheckedNickname(profile, checked).getView();
        // After this edit the typed name is no longer the checked one, so register answers with
        // profile_03 and the backend keeps the old nickname.
        type(form, R.id.etNickname, checked + "x");
        click(form, R.id.btnRegister);
        assertEquals(profile.getString(R.string.profile_03), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(me.getNickname(), backend().getNickname());
    }

    @Test
    public void aProfileUpdateTheBackendRefusesShowsWhyAndKeepsTheForm() throws Exception {
        signedIn("racer", MALE);
        ProfileActivity profile = openProfile();
        String wanted = "wanted" + System.nanoTime() % 100000;
        ProfileRegisterDialog dialog = editWithCheckedNickname(profile, wanted);
        // The photo is attached through the dialog's own child fragment manager, which is where
        // its PhotoSourceDialog is shown.
        click(dialog.getView(), R.id.btnPhoto);
        click(shown(dialog.getChildFragmentManager(), PhotoSourceDialog.class).getView(), R.id.btnGallery);
        pickAndCrop(profile);
        // Another account takes the wanted name after the check has passed, so only the backend
        // can refuse the update.
        signUp("rival-" + System.nanoTime(), wanted, MALE);
        click(dialog.getView(), R.id.btnRegister);
        waitFor(() -> "nickname is taken".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the waiting state has ended and the dialog is still added, so what was
        // entered stays on screen.
        assertFalse(waiting());
        assertTrue(dialog.isAdded());
    }

    @Test
    public void aProfileUpdateWithoutAnswerStopsWaiting() throws Exception {
        signedIn("unanswered", MALE);
        ProfileActivity profile = openProfile();
        click(profile.getWindow().getDecorView(), R.id.btMyInfo);
        View form = shown(profile, ProfileRegisterDialog.class).getView();
        type(form, R.id.etMail, "unanswered@example.com");
        // From here calls fail as backendFails(0) sets up; the test only requires that waiting
        // ends and the connection-failure string is toasted.
        backendFails(0);
        click(form, R.id.btnRegister);
        waitFor(() -> !waiting());
        assertEquals(profile.getString(R.string.msg_faild_connect_server), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongEmailCodeLeavesTheAddressUnverifiedAndNoPaypalRefundIsSent() throws Exception {
        FmMyInfo me = signedIn("mistyped", FEMALE);
        // Five hundred call minutes give this user the 50000 cash checked at the end.
        earnCash(me.getId(), 500);
        ProfileActivity profile = openProfile();
        View form = refundForm(profile).getView();
        String email = "mistyped" + System.nanoTime() + "@example.com";
        type(form, R.id.etEmail, email);
        click(form, R.id.btVerifyEmail);
        EmailVerifyDialog verify = shown(profile, EmailVerifyDialog.class);
        String code = mailedCode(email);
        // Changing only the first digit guarantees a wrong code: 1234 becomes 2234 and 5678
        // becomes 1678.
        type(verify.getView(), R.id.etCode, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        click(verify.getView(), R.id.btConfirm);
        waitFor(() -> "wrong code".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code keeps the verification dialog open.
        assertTrue(verify.isAdded());

        // With the address unverified, the refund form refuses at once with support_15; settle
        // lets any sent call reach the backend before the cash is checked.
        click(form, R.id.btOk);
        assertEquals(profile.getString(R.string.support_15), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(50000, backend().getCash());
    }

    /**
     * Runs with the ko resource qualifier, as p6's bank refund does.
     */
    @Test
    @Config(qualifiers = "ko")
    public void aBankWithdrawalTheBackendRefusesIsNotReportedAsDone() throws Exception {
        signedIn("stale", FEMALE);
        // Only the local balance is raised to 10000 while the backend still holds 0, so the form
        // lets one unit through and the backend refuses it.
        MyInfo.INSTANCE.setCash(10000);
        ProfileActivity profile = openProfile();
        ConfirmDialog refund = refundForm(profile);
        fillBankForm(refund.getView(), "1");
        click(refund.getView(), R.id.btOk);
        // The withdrawal goes out only after OK in the confirmation MessageDialog.
        click(shown(profile, MessageDialog.class).getView(), R.id.btn_ok);

        waitFor(() -> "not enough cash".equals(ShadowToast.getTextOfLatestToast()));
        // The local cash keeps the 10000 it was given, because the refusal must not subtract it.
        assertEquals(10000, MyInfo.INSTANCE.getCash());
        waitFor(() -> true);
        // No child dialog, such as a completion message, is left in the refund form.
        assertTrue(refund.getChildFragmentManager().getFragments().isEmpty());
    }
}
