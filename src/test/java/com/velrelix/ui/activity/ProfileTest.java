/*
 * Drives the profile screen end to end under Robolectric against a running backend. signedIn signs
 * up an account for a fresh device id and loads it into the MyInfo singleton, openProfile starts
 * ProfileActivity, and small helpers click, type and read views by id. Because answers arrive
 * asynchronously, shown, settle and mailedCode poll through waitFor until a dialog, an idle HTTP
 * client or a logged mail appears. The static deviceId set by signedIn is what backend() queries,
 * so each test calls signedIn before anything reads the backend. ProfileRulesTest imports these
 * helpers for its failure cases.
 */
package com.velrelix.ui.activity;

import static com.velrelix.AppTestSupport.backendFails;
import static com.velrelix.AppTestSupport.device;
import static com.velrelix.AppTestSupport.signUp;
import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.AppTestSupport.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.facebook.FacebookActivity;
import com.mntwon.viewting.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.velrelix.AppTestRunner;
import com.velrelix.MyApplication;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.model.MyInfo;
import com.velrelix.ui.dialog.AboutDialog;
import com.velrelix.ui.dialog.AgreementDialog;
import com.velrelix.ui.dialog.AlarmSettingDialog;
import com.velrelix.ui.dialog.CashToHeartDialog;
import com.velrelix.ui.dialog.ConfirmDialog;
import com.velrelix.ui.dialog.EmailVerifyDialog;
import com.velrelix.ui.dialog.HeartToCashDialog;
import com.velrelix.ui.dialog.HistoryDialog;
import com.velrelix.ui.dialog.MessageDialog;
import com.velrelix.ui.dialog.PhotoSourceDialog;
import com.velrelix.ui.dialog.ProfileRegisterDialog;
import com.velrelix.ui.dialog.SupportDialog;
import com.velrelix.ui.dialog.TermsDialog;
import com.velrelix.ui.dialog.TutorialDialog;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs P0-P10 of the profile screen, run from ProfileActivity against the stand-in backend. */
@RunWith(AppTestRunner.class)
public class ProfileTest {
    /**
     * Sex codes passed straight to signUp.
     */
    static final int MALE = 1, FEMALE = 2;
    /**
     * Set by signedIn and read by backend(), so it always names the device of the most recently
     * signed-in user.
     */
    static String deviceId;

    /** A new user signed up with the backend and signed in on this device (MyInfo filled and saved). */
    static FmMyInfo signedIn(String nickname, int sex) throws Exception {
        // The nanoTime suffix gives each call its own device, so sign-ups do not reuse the device
        // of an earlier run.
        deviceId = nickname + "-" + System.nanoTime();
        Application app = device(deviceId);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // The nickname gets a suffix below 100000 so repeated runs ask for different names; the
        // returned record holds the final name.
        FmMyInfo me = signUp(deviceId, nickname + System.nanoTime() % 100000, sex);
        // The backend record is copied into MyInfo and then saved with the app before openProfile,
        // so the screen starts with this user.
        MyInfo.INSTANCE.applyData(me);
        MyInfo.INSTANCE.saveUser(app);
        return me;
    }

    /** The nickname of another user, signed up from another device. */
    static String signUpOther(String nickname) throws Exception {
        return signUp("other-" + System.nanoTime(), nickname + System.nanoTime() % 100000, MALE).getNickname();
    }

    /** What the backend now holds for the signed-in user. */
    static FmMyInfo backend() throws Exception {
        // Looked up by device id through a synchronous Retrofit call, so it reflects the backend
        // at that moment, not what MyInfo holds.
        return MyApplication.HttpService.getUserInfo(deviceId).execute().body().getResult_data();
    }

    static ProfileActivity openProfile() {
        // setup takes the activity through create, start and resume, so its views exist and can be
        // clicked at once.
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(View root, int id) {
        // performClick runs the listener on the test thread; any backend call it starts still
        // finishes later.
        root.findViewById(id).performClick();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The newest dialog of this type that the fragment manager shows, once its view is there. */
    static <T extends DialogFragment> T shown(FragmentManager fragments, Class<T> type) throws Exception {
        // A one-element array lets the polling lambda hand back what it found, since captured
        // locals must be effectively final.
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            // Each match overwrites the previous one, so the last match in the manager's list
            // wins. Removing fragments and those without a view are skipped, so a dialog being
            // dismissed is not returned.
            for (Fragment f : fragments.getFragments())
                if (type.isInstance(f) && f.isAdded() && !f.isRemoving() && f.getView() != null) found[0] = f;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    static <T extends DialogFragment> T shown(FragmentActivity host, Class<T> type) throws Exception {
        return shown(host.getSupportFragmentManager(), type);
    }

    /** Waits until no backend call is under way, so whatever a click sent has reached the backend. */
    static void settle() throws Exception {
        // Both OkHttp dispatcher counts at zero mean no call is running or waiting to run.
        waitFor(() -> MyApplication.HttpClient.dispatcher().runningCallsCount() == 0
                && MyApplication.HttpClient.dispatcher().queuedCallsCount() == 0);
        waitFor(() -> true);
    }

    /** A small real PNG in the app's files, as a gallery would hand it over. */
    static Uri picture(Activity activity) throws Exception {
        // A blank 40 by 30 RGB image is written as a PNG under a unique name, and its file URI is
        // what the gallery result carries.
        File file = new File(activity.getExternalFilesDir(null), "gallery_" + System.nanoTime() + ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    /** Answers the gallery the activity opened with a picture, and the crop screen it then opens with OK. */
    static void pickAndCrop(Activity host) throws Exception {
        ShadowActivity shadow = shadowOf(host);
        // The first activity started for a result must be the gallery request; anything else fails
        // the assertion.
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The picture goes back as the gallery's RESULT_OK answer, after which the activity starts
        // the crop screen.
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture(host)));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        // The crop intent is run in a real CropImageActivity, so the library itself produces the
        // result.
        ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup();
        // The control clicked is found by position, the second child of the first view under the
        // content frame, so a layout change in the crop screen breaks this.
        ViewGroup layout = (ViewGroup) ((ViewGroup) cropper.get().findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(1).performClick();
        ShadowActivity cropped = shadowOf(cropper.get());
        // Whatever result code and intent the crop screen set are passed back to the host.
        shadow.receiveResult(crop.intent, cropped.getResultCode(), cropped.getResultIntent());
    }

    /** A file or folder of the stand-in servers' run directory (backend.log, uploads). */
    static File runDir(String name) {
        return new File(new File(System.getProperty("stand-ins.env")).getParentFile(), name);
    }

    /** Cash a female user earns by a call of this many minutes, as the backend pays it. */
    static void earnCash(int uid, int minutes) throws Exception {
        // The user joins a room and leaves it after minutes * 60 seconds, so 500 minutes is
        // reported as 30000 seconds; the tests expect 50000 cash after that.
        int room = MyApplication.HttpService.joinRoom(uid, 1, "auto", -1, "").execute().body().getResult_data().getId();
        MyApplication.HttpService.leaveRoom2(uid, room, minutes * 60, 0, 0).execute();
        // MyInfo is reloaded from the backend so the local balance shows the earned cash before
        // the profile opens.
        MyInfo.INSTANCE.applyData(backend());
    }

    /** The verification code the backend mailed (logged) for this address. */
    static String mailedCode(String email) throws Exception {
        // Pattern.quote makes the dots and other symbols of the address match literally.
        Pattern mail = Pattern.compile("mail to " + Pattern.quote(email) + ": verification code (\\d+)");
        String[] code = new String[1];
        waitFor(() -> {
            try {
                // The whole log is reread on each poll and every match overwrites the last, so the
                // newest code mailed to this address is the one returned.
                Matcher found = mail.matcher(new String(Files.readAllBytes(runDir("backend.log").toPath())));
                while (found.find()) code[0] = found.group(1);
            } catch (java.io.IOException e) {
                // A read failure becomes an AssertionError, which ends the test instead of being
                // polled past.
                throw new AssertionError(e);
            }
            return code[0] != null;
        });
        return code[0];
    }

    /** The refund form, opened from the profile through the agreement. */
    static ConfirmDialog refundForm(ProfileActivity profile) throws Exception {
        // The agreement box must be ticked before its OK opens the refund form.
        click(profile.getWindow().getDecorView(), R.id.btRefound);
        View agreement = shown(profile, AgreementDialog.class).getView();
        click(agreement, R.id.cbAgreement);
        click(agreement, R.id.btOk);
        return shown(profile, ConfirmDialog.class);
    }

    /** The refund form's email sent for verification, and the code the backend mailed for it typed in: the code's dialog. */
    static View codeTypedFor(ProfileActivity profile, View form, String email) throws Exception {
        // The confirm click is left to the caller, so tests can confirm and then close the dialog
        // in their own order.
        type(form, R.id.etEmail, email);
        click(form, R.id.btVerifyEmail);
        View verify = shown(profile, EmailVerifyDialog.class).getView();
        type(verify, R.id.etCode, mailedCode(email));
        return verify;
    }

    /** The bank refund's fields, asking for this many units of 10,000 cash. */
    static void fillBankForm(View form, String units) {
        // Units are typed as text, so "1" asks for 10,000 cash, which p6 sees as 50000 falling to
        // 40000.
        type(form, R.id.etName, "Kim");
        type(form, R.id.etBank, "Bank");
        type(form, R.id.etAccount, "1002");
        type(form, R.id.etResident, "950101");
        type(form, R.id.etPhone, "01012345678");
        type(form, R.id.etRefundCash, units);
    }

    /** Opens an exchange dialog from the profile, asks for the exchange and closes the dialog before the answer. */
    static void exchangeAndClose(ProfileActivity profile, int row, Class<? extends DialogFragment> type) throws Exception {
        // Dismissing right after OK and running pending transactions removes the dialog at once,
        // so the exchange's answer arrives with no dialog left.
        click(profile.getWindow().getDecorView(), row);
        DialogFragment dialog = shown(profile, type);
        click(dialog.getView(), R.id.btOk);
        dialog.dismiss();
        profile.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void p0_showsMyProfileAndBalancesAndRefreshesThemOnBroadcasts() throws Exception {
        FmMyInfo me = signedIn("shown", MALE);
        ProfileActivity profile = openProfile();
        View root = profile.getWindow().getDecorView();
        assertEquals(me.getNickname(), text(root, R.id.lblNickname));
        // A new account starts with 1000 points and 0 cash, shown with grouping commas.
        assertEquals("1,000", text(root, R.id.lblPoint));
        assertEquals("0", text(root, R.id.lblCash));

        MyInfo.INSTANCE.setPoint(1234);
        MyInfo.INSTANCE.setCash(56);
        // point_update refreshes both labels from MyInfo; update_me below refreshes the cash as
        // well.
        LocalBroadcastManager.getInstance(profile).sendBroadcast(new Intent("point_update"));
        waitFor(() -> "1,234".equals(text(root, R.id.lblPoint)));
        assertEquals("56", text(root, R.id.lblCash));

        MyInfo.INSTANCE.setCash(7890);
        LocalBroadcastManager.getInstance(profile).sendBroadcast(new Intent("update_me"));
        waitFor(() -> "7,890".equals(text(root, R.id.lblCash)));
    }

    @Test
    public void p1_editingTheProfileChecksTheNewNicknameAndUpdatesIt() throws Exception {
        signedIn("editor", MALE);
        ProfileActivity profile = openProfile();
        click(profile.getWindow().getDecorView(), R.id.btMyInfo);
        View form = shown(profile, ProfileRegisterDialog.class).getView();
        String renamed = "renamed" + System.nanoTime() % 100000;
        type(form, R.id.etNickname, renamed);
        type(form, R.id.etMail, "editor@example.com");
        click(form, R.id.btn_check);
        // profile_05 marks a passed check, which register needs before it saves.
        waitFor(() -> profile.getString(R.string.profile_05).equals(ShadowToast.getTextOfLatestToast()));
        click(form, R.id.btnRegister);

        // The nickname label is polled because the save's answer arrives asynchronously.
        waitFor(() -> renamed.equals(text(profile.getWindow().getDecorView(), R.id.lblNickname)));
        assertEquals(renamed, MyInfo.INSTANCE.getNickname());
        assertEquals(renamed, backend().getNickname());
        assertEquals("editor@example.com", backend().getMail());
    }

    @Test
    public void p2_aPickedAndCroppedPhotoBecomesTheProfilePhoto() throws Exception {
        signedIn("photographer", FEMALE);
        ProfileActivity profile = openProfile();
        click(profile.getWindow().getDecorView(), R.id.btPhoto);
        click(shown(profile, PhotoSourceDialog.class).getView(), R.id.btnGallery);
        pickAndCrop(profile);

        // An empty small image means the upload's answer has not arrived yet; the stored URL must
        // come from the configured server.
        waitFor(() -> !MyInfo.INSTANCE.getImgSmall().isEmpty());
        assertEquals(MyInfo.INSTANCE.getImgSmall(), backend().getImg_small());
        assertTrue(MyInfo.INSTANCE.getImgSmall().startsWith(System.getProperty("velrelix.server.url")));
    }

    @Test
    public void p2_aPhotoTheBackendRefusesLeavesMyProfileAsItWas() throws Exception {
        FmMyInfo me = signedIn("refused", FEMALE);
        ProfileActivity profile = openProfile();
        // A negated id names an account the backend does not know, so the upload is refused.
        MyInfo.INSTANCE.setUserId(-me.getId()); // an account the backend no longer knows
        click(profile.getWindow().getDecorView(), R.id.btPhoto);
        click(shown(profile, PhotoSourceDialog.class).getView(), R.id.btnGallery);
        // Taking the toast count before the pick lets the wait catch any new toast, whatever its
        // text.
        int toasts = ShadowToast.shownToastCount();
        pickAndCrop(profile);

        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // The refusal must not show profile_21, and the nickname and the empty image stay as they
        // were.
        assertNotEquals(profile.getString(R.string.profile_21), ShadowToast.getTextOfLatestToast());
        assertEquals(me.getNickname(), MyInfo.INSTANCE.getNickname());
        assertEquals("", MyInfo.INSTANCE.getImgSmall());
    }

    @Test
    public void p3_alarmAndScreenshotSettingsGoToTheBackendAndThePhone() throws Exception {
        signedIn("quiet", MALE);
        ProfileActivity profile = openProfile();
        click(profile.getWindow().getDecorView(), R.id.btSound);
        View settings = shown(profile, AlarmSettingDialog.class).getView();
        // Toggling the alarm and pressing OK sends the settings: the backend gets alarm 1 and
        // screenshot 0, and pref_setting stores pref_user_alarm as 1.
        click(settings, R.id.btnAlarm);
        click(settings, R.id.btOk);

        waitFor(() -> MyInfo.INSTANCE.getAlarm() == 1);
        assertEquals(1, backend().getAlarm());
        assertEquals(0, backend().getScreenshot());
        assertEquals(1, profile.getSharedPreferences("pref_setting", 0).getInt("pref_user_alarm", -1));
    }

    @Test
    public void p4_exchangingHeartsToCashAndBackChangesBothBalancesAsTheBackendComputes() throws Exception {
        signedIn("trader", MALE);
        ProfileActivity profile = openProfile();
        View root = profile.getWindow().getDecorView();
        click(root, R.id.llHeartToCash);
        View toCash = shown(profile, HeartToCashDialog.class).getView();
        // At the starting 1000 points the dialog offers 1000 hearts for 1000 cash, and the reverse
        // dialog later shows the same one-to-one amounts.
        assertEquals("1,000 hearts", text(toCash, R.id.lblHeart1));
        assertEquals("1,000 cash", text(toCash, R.id.lblCash1));
        click(toCash, R.id.btOk);
        // Points fall to 0 once cash reaches 1000.
        waitFor(() -> MyInfo.INSTANCE.getCash() == 1000);
        assertEquals(0, MyInfo.INSTANCE.getPoint());
        assertEquals("1,000", text(root, R.id.lblCash));

        click(root, R.id.llCashToHeart);
        View toHearts = shown(profile, CashToHeartDialog.class).getView();
        assertEquals("1,000 cash", text(toHearts, R.id.lblCash1));
        assertEquals("1,000 hearts", text(toHearts, R.id.lblHeart1));
        click(toHearts, R.id.btOk);
        waitFor(() -> MyInfo.INSTANCE.getCash() == 0);
        assertEquals(1000, MyInfo.INSTANCE.getPoint());
        assertEquals("1,000", text(root, R.id.lblPoint));
        assertEquals(1000, backend().getPoint());
        assertEquals(0, backend().getCash());
    }

    @Test
    public void p4_anExchangeAnsweredAfterItsDialogClosedStillReachesTheBalancesAndStopsWaiting() throws Exception {
        signedIn("hasty", MALE);
        ProfileActivity profile = openProfile();
        View root = profile.getWindow().getDecorView();
        // Each exchange's dialog is closed before its answer, so the labels must update without
        // it.
        exchangeAndClose(profile, R.id.llHeartToCash, HeartToCashDialog.class);
        waitFor(() -> "1,000".equals(text(root, R.id.lblCash)));
        exchangeAndClose(profile, R.id.llCashToHeart, CashToHeartDialog.class);
        waitFor(() -> "1,000".equals(text(root, R.id.lblPoint)));
        assertEquals(profile.getString(R.string.profile_37), ShadowToast.getTextOfLatestToast());

        // With the backend failing, the first exchange ends in the connection-failure string and
        // the second in a toast containing no answer; in both cases waiting ends.
        backendFails(0);
        exchangeAndClose(profile, R.id.llHeartToCash, HeartToCashDialog.class);
        waitFor(() -> !waiting());
        assertEquals(profile.getString(R.string.msg_faild_connect_server), ShadowToast.getTextOfLatestToast());
        exchangeAndClose(profile, R.id.llCashToHeart, CashToHeartDialog.class);
        waitFor(() -> !waiting());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no answer"));
    }

    @Test
    public void p5_theHistoryIsLoadedPageByPage() throws Exception {
        FmMyInfo me = signedIn("historian", MALE);
        // Twenty-one one-point exchanges make 21 history rows: a page of 20 first, then the 21st
        // after scrolling.
        for (int i = 0; i < 21; i++) MyApplication.HttpService.exchangePoint2Cash(me.getId(), 1).execute();
        ProfileActivity profile = openProfile();
        click(profile.getWindow().getDecorView(), R.id.llHistory);
        RecyclerView list = shown(profile, HistoryDialog.class).getView().findViewById(R.id.lvList);
        waitFor(() -> list.getAdapter().getItemCount() == 20);

        // Scrolling far past the end asks for the next page.
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 21);
    }

    @Test
    public void p5_aHistoryTheBackendFailsToGiveShowsNoRowsAndStopsWaiting() throws Exception {
        signedIn("unlucky", MALE);
        ProfileActivity profile = openProfile();
        // The backend is set to fail before the history opens, and then tvNoItem must show and
        // waiting must be over.
        backendFails(500);
        click(profile.getWindow().getDecorView(), R.id.llHistory);
        View history = shown(profile, HistoryDialog.class).getView();
        waitFor(() -> history.findViewById(R.id.tvNoItem).getVisibility() == View.VISIBLE);
        assertFalse(waiting());
    }

    @Test
    @Config(qualifiers = "ko")
    public void p6_aBankRefundIsWithdrawnOnlyWhenConfirmed() throws Exception {
        FmMyInfo me = signedIn("banker", FEMALE);
        earnCash(me.getId(), 500);
        ProfileActivity profile = openProfile();
        View form = refundForm(profile).getView();
        // One unit asks for 10,000 of the 50000 earned.
        fillBankForm(form, "1");

        click(form, R.id.btOk);
        MessageDialog cancelled = shown(profile, MessageDialog.class);
        // Cancel in the confirmation leaves the backend at 50000; only OK below withdraws,
        // bringing both balances to 40000.
        click(cancelled.getView(), R.id.btn_cancel);
        waitFor(() -> !cancelled.isAdded());
        settle();
        assertEquals(50000, backend().getCash());

        click(form, R.id.btOk);
        click(shown(profile, MessageDialog.class).getView(), R.id.btn_ok);
        waitFor(() -> MyInfo.INSTANCE.getCash() == 40000);
        assertEquals(40000, backend().getCash());
    }

    @Test
    public void p6_aPaypalRefundIsPaidToTheEmailVerifiedWithTheMailedCode() throws Exception {
        FmMyInfo me = signedIn("paypaler", FEMALE);
        earnCash(me.getId(), 500);
        ProfileActivity profile = openProfile();
        View form = refundForm(profile).getView();
        String email = "paypaler" + System.nanoTime() + "@example.com";
        // Once the mailed code is confirmed, the address is stored under paypal in the
        // refund_email preferences.
        click(codeTypedFor(profile, form, email), R.id.btConfirm);
        waitFor(() -> email.equals(profile.getSharedPreferences("refund_email", 0).getString("paypal", "")));

        // The PayPal refund then pays out the whole balance, taking cash to 0 locally and on the
        // backend.
        click(form, R.id.btOk);
        waitFor(() -> MyInfo.INSTANCE.getCash() == 0);
        assertEquals(0, backend().getCash());
    }

    @Test
    public void p6_anEmailCodeConfirmedJustBeforeClosingItsDialogStillVerifiesTheAddress() throws Exception {
        signedIn("closer", FEMALE);
        ProfileActivity profile = openProfile();
        View form = refundForm(profile).getView();
        String email = "closer" + System.nanoTime() + "@example.com";
        View verify = codeTypedFor(profile, form, email);
        // Confirm and then cancel at once; running pending transactions closes the dialog before
        // the answer arrives, and the answer must still store the address.
        click(verify, R.id.btConfirm);
        click(verify, R.id.btCancel);
        profile.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> email.equals(profile.getSharedPreferences("refund_email", 0).getString("paypal", "")));
    }

    @Test
    public void p7_aQuestionIsSentWithThePictureChosenForIt() throws Exception {
        signedIn("asker", MALE);
        ProfileActivity profile = openProfile();
        click(profile.getWindow().getDecorView(), R.id.llQna);
        SupportDialog support = shown(profile, SupportDialog.class);
        click(support.getView(), R.id.ivPhoto);
        click(shown(support.getChildFragmentManager(), PhotoSourceDialog.class).getView(), R.id.btnGallery);
        pickAndCrop(profile);
        // Files in uploads are counted after the picture is picked, so sending must add exactly
        // one.
        int uploaded = runDir("uploads").list().length;

        type(support.getView(), R.id.etMsg, "How do I change my nation?");
        // Sending closes the dialog and toasts support_9.
        click(support.getView(), R.id.btOk);
        waitFor(() -> !support.isAdded());
        assertEquals(profile.getString(R.string.support_9), ShadowToast.getTextOfLatestToast());
        assertEquals(uploaded + 1, runDir("uploads").list().length);
    }

    @Test
    public void p8_theKakaoInviteCarriesMyIdToKakaoTalk() throws Exception {
        FmMyInfo me = signedIn("inviter", MALE);
        ProfileActivity profile = openProfile();
        ComponentName talk = new ComponentName("com.kakao.talk", "com.kakao.talk.LinkActivity");
        IntentFilter links = new IntentFilter(Intent.ACTION_SEND);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("kakaolink");
        // An activity of com.kakao.talk taking SEND with the kakaolink scheme is registered, so
        // the link has an activity to start.
        shadowOf(profile.getPackageManager()).addActivityIfNotPresent(talk);
        shadowOf(profile.getPackageManager()).addIntentFilterForActivity(talk, links);

        click(profile.getWindow().getDecorView(), R.id.llShareKakao);
        Uri sent = shadowOf(profile).getNextStartedActivity().getData();
        assertEquals("kakaolink", sent.getScheme());
        // The objs parameter must carry the user id as par1 and in the referrer, where %23 is the
        // URL-encoded #.
        assertTrue(sent.getQueryParameter("objs").contains("par1=" + me.getId()));
        assertTrue(sent.getQueryParameter("objs").contains("referrer=kakaolink%23" + me.getId() + "%23"));
    }

    @Test
    public void p9_aFacebookShareIsRewardedOncePerDayAndOpensTheShareDialog() throws Exception {
        signedIn("sharer", MALE);
        ProfileActivity profile = openProfile();
        View root = profile.getWindow().getDecorView();
        click(root, R.id.llShareFacebook);
        // The first share adds 100 points, taking 1000 to 1100, and opens FacebookActivity.
        waitFor(() -> "1,100".equals(text(root, R.id.lblPoint)));
        assertEquals(1100, backend().getPoint());
        assertEquals(FacebookActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // A second share on the same day is refused, and the points stay at 1100.
        click(root, R.id.llShareFacebook);
        waitFor(() -> "already shared today".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1100, MyInfo.INSTANCE.getPoint());
        assertEquals(1100, backend().getPoint());
    }

    @Test
    public void p10_theGuideAboutAndTermsOpenFromTheProfile() throws Exception {
        signedIn("reader", MALE);
        ProfileActivity profile = openProfile();
        View root = profile.getWindow().getDecorView();
        click(root, R.id.llGuide);
        shown(profile, TutorialDialog.class);
        click(root, R.id.llIntro);
        AboutDialog about = shown(profile, AboutDialog.class);
        // Showing the terms from the about dialog also closes the about dialog.
        click(about.getView(), R.id.btShow);
        shown(profile, TermsDialog.class);
        waitFor(() -> !about.isAdded());
    }
}
