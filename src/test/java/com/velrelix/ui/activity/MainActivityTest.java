/*
 * Runs the main screen's jobs end to end against the backend under Robolectric. They cover sign-up
 * through the profile form, the header, random search, the sex and nation preferences and their
 * charges, the mask board, the follow list, first notes, the tutorial, the rating prompt,
 * location, tabs, exit and sign-out, forced quit, and notification taps. Most tests sign a fresh
 * user in, open MainActivity and act on its views, dialogs and fragments. They then check MyInfo,
 * the local cache, the backend, toasts or the next started screen. MyInfo and ChatRoom are
 * process-wide, so an after-step resets the preferences and the room.
 */
package com.velrelix.ui.activity;

import static com.velrelix.AppTestSupport.backendFails;
import static com.velrelix.AppTestSupport.crashesOf;
import static com.velrelix.AppTestSupport.device;
import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.AppTestSupport.waiting;
import static com.velrelix.ui.MainSteps.FEMALE;
import static com.velrelix.ui.MainSteps.MALE;
import static com.velrelix.ui.MainSteps.backend;
import static com.velrelix.ui.MainSteps.find;
import static com.velrelix.ui.MainSteps.nextScreen;
import static com.velrelix.ui.MainSteps.nextStarted;
import static com.velrelix.ui.MainSteps.openMain;
import static com.velrelix.ui.MainSteps.other;
import static com.velrelix.ui.MainSteps.runChatService;
import static com.velrelix.ui.MainSteps.shown;
import static com.velrelix.ui.MainSteps.signedIn;
import static com.velrelix.ui.MainSteps.text;
import static com.velrelix.ui.MainSteps.unique;
import static com.velrelix.ui.MainSteps.user;
import static com.velrelix.ui.MainSteps.visible;
import static com.velrelix.ui.MainSteps.waitForScreen;
import static com.velrelix.ui.MainSteps.withPhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import com.mntwon.viewting.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.velrelix.AppTestRunner;
import com.velrelix.MyApplication;
import com.velrelix.data.cache.CacheKtKt;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.model.ChatRoom;
import com.velrelix.data.model.MyInfo;
import com.velrelix.data.model.NoteInfo;
import com.velrelix.data.model.UserInfo;
import com.velrelix.data.model.ZzalInfo;
import com.velrelix.helper.looppager.LoopViewPager;
import com.velrelix.ui.MainSteps;
import com.velrelix.ui.dialog.FavNationDialog;
import com.velrelix.ui.dialog.FavSexDialog;
import com.velrelix.ui.dialog.MessageDialog;
import com.velrelix.ui.dialog.ProfileRegisterDialog;
import com.velrelix.ui.dialog.TutorialDialog;
import com.velrelix.ui.dialog.VideoChatRequestDialog;
import com.velrelix.ui.fragment.LiveFragment;
import com.velrelix.ui.fragment.MessageFragment;
import com.velrelix.ui.fragment.ZzalbeListFragment;
import com.velrelix.xmpp.XmppManager;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Jobs M1-M15 of the main screen (M9, the user popup, is L2 in LiveFragmentTest), run from MainActivity against the stand-ins. */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /** MyInfo and the room are process-wide: the preferences and room chosen here must not reach other tests. */
    @After
    public void forgetPreferencesAndRoom() {
        // These are the same values signedIn sets, so each test starts with no preference whatever
        // the previous test chose.
        MyInfo.INSTANCE.setFavSex(-1);
        MyInfo.INSTANCE.setFavNation("auto");
        // Drops the ChatRoom a search or call test left behind, so the next test does not see this
        // test's room.
        ChatRoom.Companion.clearInstance();
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** A small real PNG in the app's files, as a gallery hands it over. */
    static File picture(Activity activity) throws Exception {
        // A new name on every call keeps two pictures taken in one test from overwriting each
        // other.
        File file = new File(activity.getExternalFilesDir(null), "gallery_" + System.nanoTime() + ".png");
        // The JVM running the test writes the 40x30 RGB PNG through ImageIO, so the file exists
        // before the gallery result points at it.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Answers the gallery the activity opened with a picture, and the crop screen it then opens with OK. */
    static void pickAndCrop(Activity host) throws Exception {
        ShadowActivity shadow = shadowOf(host);
        // The first started-for-result intent must be the gallery pick; the assertion catches any
        // other screen started before it.
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // Returning the file URI as the gallery result makes the host start the crop screen for
        // result, which is read next.
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(host))));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        // The crop screen is built as a real activity so that its OK button yields the actual
        // result code and cropped-image intent. The button is reached by position: child 1 of the
        // first child of the content view.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // The crop screen's own result code and intent are fed back to the host, which completes
        // the photo pick the way Android would.
        shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** Picks and crops a photo for the sign-up form, through its photo button and the gallery. */
    static void pickSignUpPhoto(MainActivity main, View form) throws Exception {
        form.findViewById(R.id.btnPhoto).performClick();
        ProfileRegisterDialog dialog = find(main, ProfileRegisterDialog.class);
        // The photo dialog adds its source chooser as a child fragment; waiting for exactly one
        // child makes get(0) that chooser.
        waitFor(() -> dialog.getChildFragmentManager().getFragments().size() == 1);
        dialog.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.btnGallery).performClick();
        pickAndCrop(main);
    }

    /** The item the last list dialog offers at this index, chosen. */
    static void choose(int index) {
        // Uses whichever AlertDialog was shown last, so it must be called right after the tap that
        // opens the list.
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(index);
    }

    static void broadcast(String action) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(action));
        // Local broadcasts are delivered on the main looper, so idling lets the screen react
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void m1_aNewDeviceSignsUpWithCheckedNicknameSexBirthYearMailAndACroppedPhoto() throws Exception {
        MainSteps.deviceId = "signup-" + System.nanoTime();
        Application app = device(MainSteps.deviceId);
        // With user id -1 no one is signed in, so the main screen hides rlMain and shows the
        // profile form.
        MyInfo.INSTANCE.setUserId(-1);
        // This Google account is what the mail list offers; choose(0) later picks it, and the
        // backend must then hold this address.
        shadowOf(AccountManager.get(app)).addAccount(new Account("newcomer@example.com", "com.google"));
        FmMyInfo taken = other("taken", MALE);

        MainActivity main = openMain();
        assertFalse(visible(root(main), R.id.rlMain));
        View form = shown(main, ProfileRegisterDialog.class).getView();
        type(form, R.id.etNickname, taken.getNickname());
        form.findViewById(R.id.btn_check).performClick();
        // The backend refuses a taken nickname with this toast text, and the check completes in
        // the background, hence waitFor.
        waitFor(() -> "nickname is taken".equals(ShadowToast.getTextOfLatestToast()));
        String nickname = unique("newcomer");
        type(form, R.id.etNickname, nickname);
        form.findViewById(R.id.btn_check).performClick();
        waitFor(() -> main.getString(R.string.profile_05).equals(ShadowToast.getTextOfLatestToast()));
        form.findViewById(R.id.btSexFemale).performClick();
        form.findViewById(R.id.etBirth).performClick();
        // Index 6 of the birth-year list gives 1995, the value the backend holds afterwards.
        choose(6);
        form.findViewById(R.id.etMail).performClick();
        choose(0);
        pickSignUpPhoto(main, form);

        form.findViewById(R.id.btnRegister).performClick();
        // Sign-up is done only when MyInfo reports logged in and the main layout is visible; both
        // follow the backend's reply.
        waitFor(() -> MyInfo.INSTANCE.isLoggedIn() && visible(root(main), R.id.rlMain));
        FmMyInfo me = backend();
        assertEquals(nickname, me.getNickname());
        assertEquals(FEMALE, me.getSex());
        assertEquals(1995, me.getBirth());
        assertEquals("newcomer@example.com", me.getMail());
        // Because a photo was uploaded, the small image URL points into the backend's files route.
        assertTrue(me.getImg_small().startsWith(System.getProperty("velrelix.server.url") + "files/"));
        // load reads MyInfo back from saved storage, which shows the new id was persisted and not
        // only held in memory.
        assertEquals(me.getId(), MyInfo.INSTANCE.load(app).getUserId());
        assertEquals(nickname, text(root(main), R.id.tvMyNickname));
        assertEquals(nationFlag(main, me), shownImage(main, R.id.ivMyNation));
    }

    static int nationFlag(Activity activity, FmMyInfo user) {
        // Flag drawables are named after the nation code; getIdentifier returns 0 when no drawable
        // has that name.
        return activity.getResources().getIdentifier(user.getNation(), "drawable", activity.getPackageName());
    }

    static int shownImage(Activity activity, int id) {
        // Robolectric records the resource id a drawable was created from, which lets the test
        // compare the shown flag with the expected one.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void m1_signUpIsRefusedWithoutBirthYearMailOrAFreshlyCheckedNickname() throws Exception {
        device("refused-" + System.nanoTime());
        MyInfo.INSTANCE.setUserId(-1);
        MainActivity main = openMain();
        View form = shown(main, ProfileRegisterDialog.class).getView();
        String nickname = unique("careful");
        type(form, R.id.etNickname, nickname);
        form.findViewById(R.id.btn_check).performClick();
        waitFor(() -> main.getString(R.string.profile_05).equals(ShadowToast.getTextOfLatestToast()));

        // Each press fails on one field and shows one toast. No birth year gives profile_04, then
        // no mail gives profile_01, then a nickname edited after its check gives profile_03.
        form.findViewById(R.id.btnRegister).performClick();
        assertEquals(main.getString(R.string.profile_04), ShadowToast.getTextOfLatestToast());
        type(form, R.id.etBirth, "1990");
        form.findViewById(R.id.btnRegister).performClick();
        assertEquals(main.getString(R.string.profile_01), ShadowToast.getTextOfLatestToast());
        type(form, R.id.etMail, "careful@example.com");
        type(form, R.id.etNickname, nickname + "x");
        form.findViewById(R.id.btnRegister).performClick();
        assertEquals(main.getString(R.string.profile_03), ShadowToast.getTextOfLatestToast());
        waitFor(() -> true);
        assertFalse(MyInfo.INSTANCE.isLoggedIn());
    }

    @Test
    public void m1_aSignUpWithAPhotoTheBackendAnswersWithAnErrorStopsWaiting() throws Exception {
        device("erring-" + System.nanoTime());
        MyInfo.INSTANCE.setUserId(-1);
        // The backend is set to answer signup with status 500, so registration has to end through
        // its error path.
        backendFails(500, "signup");
        MainActivity main = openMain();
        View form = shown(main, ProfileRegisterDialog.class).getView();
        type(form, R.id.etNickname, unique("erring"));
        form.findViewById(R.id.btn_check).performClick();
        waitFor(() -> main.getString(R.string.profile_05).equals(ShadowToast.getTextOfLatestToast()));
        type(form, R.id.etBirth, "1990");
        type(form, R.id.etMail, "erring@example.com");
        pickSignUpPhoto(main, form);
        form.findViewById(R.id.btnRegister).performClick();
        // The claim is only that the waiting state ends and no one is signed in; a wait that never
        // ends makes waitFor fail.
        waitFor(() -> !waiting());
        assertFalse(MyInfo.INSTANCE.isLoggedIn());
    }

    @Test
    public void m2_theHeaderShowsMeAndFollowsTheLocalBroadcasts() throws Exception {
        // withPhoto returns the user as the backend holds it after the upload, so MyInfo is filled
        // again to carry the image URL.
        FmMyInfo me = withPhoto(signedIn("header", FEMALE));
        MyInfo.INSTANCE.applyData(me);
        MainActivity main = openMain();
        assertEquals(me.getNickname(), text(root(main), R.id.tvMyNickname));
        assertEquals(nationFlag(main, me), shownImage(main, R.id.ivMyNation));
        // The header shows the sign-up point balance formatted with a thousands separator, and
        // hides the unread badge while nothing is unread.
        assertEquals("1,000", text(root(main), R.id.tvMyHeart));
        assertFalse(visible(root(main), R.id.tvUnreadCnt));
        waitFor(() -> ((ImageView) main.findViewById(R.id.ivMyProfile)).getDrawable() != null);

        // Two unread notes from another user id make the badge read 2 once msg_box_update is
        // broadcast.
        CacheKtKt.getCache(main).insertNote(me.getId() + 1, 1, "hello", false, false);
        CacheKtKt.getCache(main).insertNote(me.getId() + 1, 1, "are you there", false, false);
        // Each value is changed before its broadcast, so the screen can show the new point total
        // and nickname only by reacting to that broadcast.
        broadcast("msg_box_update");
        MyInfo.INSTANCE.setPoint(750);
        broadcast("point_update");
        MyInfo.INSTANCE.setNickname("renamed");
        broadcast("update_me");
        assertEquals("2", text(root(main), R.id.tvUnreadCnt));
        assertEquals("750", text(root(main), R.id.tvMyHeart));
        assertEquals("renamed", text(root(main), R.id.tvMyNickname));
    }

    @Test
    public void m3_searchJoinsARandomRoomAndOpensTheCallScreen() throws Exception {
        signedIn("searcher", MALE);
        MainActivity main = openMain();
        main.findViewById(R.id.btSearch).performClick();
        waitForScreen(VideoChatChildActivity.class);
        // Search sets the process-wide ChatRoom to the random type and gives it a non-empty room
        // code before the call screen starts.
        assertEquals(ChatRoom.Companion.getRandomType(), ChatRoom.Companion.getOrCreate().getType());
        assertTrue(ChatRoom.Companion.getOrCreate().getRoomCode().length() > 0);
    }

    @Test
    public void m3_withTooFewPointsSearchShowsTheShopPrompt() throws Exception {
        // withCash leaves the user without points, so search shows the not-enough-points prompt,
        // whose OK opens the shop.
        withCash("poor");
        MainActivity main = openMain();
        main.findViewById(R.id.btSearch).performClick();
        View prompt = shown(main, MessageDialog.class).getView();
        assertEquals(main.getString(R.string.common_not_enough_point), text(prompt, R.id.txt_message));
        prompt.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShopActivity.class.getName(), nextScreen());
    }

    /** A male user whose points were all exchanged into cash, signed in on this device. */
    static FmMyInfo withCash(String nickname) throws Exception {
        FmMyInfo me = signedIn(nickname, MALE);
        // The user's whole point balance is exchanged for cash on the backend, and MyInfo is then
        // refreshed from the backend so the app sees the new balances.
        MyApplication.HttpService.exchangePoint2Cash(me.getId(), me.getPoint()).execute();
        MyInfo.INSTANCE.applyData(backend());
        return me;
    }

    static void check(View root, int id) {
        ((RadioButton) root.findViewById(id)).setChecked(true);
    }

    static boolean checked(View root, int id) {
        return ((RadioButton) root.findViewById(id)).isChecked();
    }

    /** Taps OK in the confirmation (or prompt) box that is on screen now. */
    static void confirm(MainActivity main) throws Exception {
        // Waits for the first MessageDialog whose view exists, taps its OK button and drains the
        // main looper so the follow-up action has run.
        shown(main, MessageDialog.class).getView().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void m4_thePreferredSexIsChosenAndConfirmed() throws Exception {
        // withCash is used so that the confirmed charge can be paid; the test without cash below
        // ends in the shop instead.
        withCash("likesfemale");
        MainActivity main = openMain();
        main.findViewById(R.id.btSex).performClick();
        View dialog = shown(main, FavSexDialog.class).getView();
        assertTrue(checked(dialog, R.id.rb_sex_all));
        check(dialog, R.id.rb_sex_female);
        dialog.findViewById(R.id.btOk).performClick();
        confirm(main);
        assertEquals(FEMALE, MyInfo.INSTANCE.getFavSex());
        // Confirming closes the dialog, and reopening it shows the saved choice checked.
        assertNull(find(main, FavSexDialog.class));

        main.findViewById(R.id.btSex).performClick();
        assertTrue(checked(shown(main, FavSexDialog.class).getView(), R.id.rb_sex_female));
    }

    @Test
    public void m5_thePreferredNationIsChosenAtOnceFromAllAndChangedAfterAConfirmation() throws Exception {
        withCash("likeskorea");
        MainActivity main = openMain();
        main.findViewById(R.id.btNation).performClick();
        View dialog = shown(main, FavNationDialog.class).getView();
        assertTrue(checked(dialog, R.id.rb_all));
        check(dialog, R.id.rb_kr);
        // From all, a nation is set at once with no confirmation. Moving from one nation to
        // another (kr to asia) needs confirm, and asia is stored as AS.
        dialog.findViewById(R.id.btOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("kr", MyInfo.INSTANCE.getFavNation());

        main.findViewById(R.id.btNation).performClick();
        View again = shown(main, FavNationDialog.class).getView();
        assertTrue(checked(again, R.id.rb_kr));
        check(again, R.id.rb_asia);
        again.findViewById(R.id.btOk).performClick();
        confirm(main);
        assertEquals("AS", MyInfo.INSTANCE.getFavNation());
        main.findViewById(R.id.btNation).performClick();
        assertTrue(checked(shown(main, FavNationDialog.class).getView(), R.id.rb_asia));
    }

    @Test
    public void m4_m5_withoutCashForTheChargeBothPreferencesOfferTheShopAndStayUnchanged() throws Exception {
        signedIn("nocash", MALE);
        MainActivity main = openMain();
        main.findViewById(R.id.btNation).performClick();
        View nation = shown(main, FavNationDialog.class).getView();
        check(nation, R.id.rb_th);
        nation.findViewById(R.id.btOk).performClick();
        // Without cash the confirmation leads to the shop and the nation stays auto; the dialog is
        // dismissed by hand before the sex dialog is opened.
        confirm(main);
        assertEquals(ShopActivity.class.getName(), nextScreen());
        assertEquals("auto", MyInfo.INSTANCE.getFavNation());
        find(main, FavNationDialog.class).dismiss();

        main.findViewById(R.id.btSex).performClick();
        View sex = shown(main, FavSexDialog.class).getView();
        check(sex, R.id.rb_sex_male);
        sex.findViewById(R.id.btOk).performClick();
        // On the sex path two boxes are confirmed in turn before the shop opens, and the
        // preference stays -1.
        confirm(main);
        confirm(main);
        assertEquals(ShopActivity.class.getName(), nextScreen());
        assertEquals(-1, MyInfo.INSTANCE.getFavSex());
    }

    @Test
    public void m6_theMaskBoardPicksAMaskFromTheGridOrThePagerAndBackTakesItOff() throws Exception {
        signedIn("masked", MALE);
        MainActivity main = openMain();
        main.findViewById(R.id.btMask).performClick();
        assertTrue(visible(root(main), R.id.rlMaskBoard));
        GridView grid = main.findViewById(R.id.gvMask);
        assertEquals(3, grid.getAdapter().getCount());
        // Tapping grid position 1 selects mask 2, because the stored mask is the position plus
        // one. The pager at position 2 gives mask 3, and 0 means no mask, as Back restores below.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals(2, MyInfo.INSTANCE.getMask());
        assertTrue(visible(root(main), R.id.rlMaskLocal));
        // While a mask is on, the follow button is disabled; taking the mask off enables it again.
        assertFalse(main.findViewById(R.id.btFollow).isEnabled());
        LoopViewPager pager = main.findViewById(R.id.maskViewPager);
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(2, false);
        assertEquals(3, MyInfo.INSTANCE.getMask());
        // The first Back closes only the board, and the second Back takes the mask off.
        main.onBackPressed();
        assertFalse(visible(root(main), R.id.rlMaskBoard));
        main.onBackPressed();
        assertFalse(visible(root(main), R.id.rlMaskLocal));
        assertEquals(0, MyInfo.INSTANCE.getMask());
        assertTrue(main.findViewById(R.id.btFollow).isEnabled());
    }

    /** The follow list, opened, once the backend answered who of them is online. */
    static RecyclerView followList(MainActivity main, int rows) throws Exception {
        main.findViewById(R.id.btFollow).performClick();
        RecyclerView list = main.findViewById(R.id.lvFollowUser);
        // The list counts as ready only when it is visible, has an adapter and holds the expected
        // number of rows, since online states arrive from the backend later.
        waitFor(() -> visible(root(main), R.id.rlFollowView) && list.getAdapter() != null
                && list.getAdapter().getItemCount() == rows);
        return list;
    }

    /** The follow list's row of that user, as the list draws it. */
    static View row(RecyclerView list, FmMyInfo user) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every position is created as view type 0 and bound by hand, so users whose rows are
            // off screen are found too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            if (text(holder.itemView, R.id.txt_nickname).equals(user.getNickname())) return holder.itemView;
        }
        // A user missing from the list fails the test with that user's nickname in the message.
        throw new AssertionError(user.getNickname() + " is not in the list");
    }

    static int imageRes(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void follow(Activity activity, FmMyInfo user) {
        // The user is saved and then added as a friend in the local cache, which is where the
        // follow list reads its members.
        CacheKtKt.getCache(activity).saveUser(user(user));
        CacheKtKt.getCache(activity).addFriend(user(user));
    }

    @Test
    public void m7_theFollowListShowsWhoIsOnlineAndOpensProfilesUnfollowsAndCalls() throws Exception {
        signedIn("follower", FEMALE);
        FmMyInfo online = withPhoto(other("online", MALE));
        FmMyInfo away = other("away", MALE);
        // Signing this user out on the backend is what makes the row show the offline icon.
        MyApplication.HttpService.signout(away.getId()).execute();
        MainActivity main = openMain();
        follow(main, online);
        follow(main, away);
        runChatService();

        RecyclerView list = followList(main, 2);
        assertEquals(R.drawable.follow_logon, imageRes(row(list, online), R.id.ivOnline));
        assertEquals(R.drawable.follow_logoff, imageRes(row(list, away), R.id.ivOnline));

        // A row tap opens that user's profile with a UserInfo extra. Delete removes the friend
        // from the list and the cache. The video button closes the list and shows a call request
        // for that user.
        row(list, online).performClick();
        Intent profile = nextStarted();
        assertEquals(UserDetailViewActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(online.getId(), ((UserInfo) profile.getSerializableExtra("UserInfo")).getUserId());

        row(list, away).findViewById(R.id.btDelete).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertFalse(CacheKtKt.getCache(main).isFriend(user(away)));

        row(list, online).findViewById(R.id.btVideo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(visible(root(main), R.id.rlFollowView));
        assertEquals(online.getNickname(), text(shown(main, VideoChatRequestDialog.class).getView(), R.id.txtNickname));
    }

    @Test
    public void m8_aPaidFirstNoteToAFollowedUserOpensTheChat() throws Exception {
        FmMyInfo me = signedIn("writer", MALE);
        FmMyInfo her = other("reader", FEMALE);
        MainActivity main = openMain();
        follow(main, her);
        row(followList(main, 1), her).findViewById(R.id.btMessage).performClick();

        // The first note is charged on the backend: the balance drops by the note price the
        // backend reports, and MyInfo is updated to match.
        NoteInfo note = (NoteInfo) waitForScreen(MessageDetailActivity.class).getSerializableExtra("noteInfo");
        assertEquals(her.getId(), note.getUser().getUserId());
        assertEquals(me.getPoint() - backend().getPoint_note(), backend().getPoint());
        assertEquals(backend().getPoint(), MyInfo.INSTANCE.getPoint());
    }

    @Test
    public void m8_withoutPointsTheFirstNoteIsRefusedWithTheServersMessage() throws Exception {
        FmMyInfo me = withCash("broke");
        FmMyInfo her = other("unreached", FEMALE);
        MainActivity main = openMain();
        follow(main, her);
        row(followList(main, 1), her).findViewById(R.id.btMessage).performClick();

        waitFor(() -> "not enough points".equals(ShadowToast.getTextOfLatestToast()));
        // When the note is refused, the server's message appears as a toast and no screen is
        // started.
        assertNull(nextStarted());
    }

    @Test
    public void m10_theTutorialShowsOnTheFirstLoginOnly() throws Exception {
        signedIn("newbie", MALE);
        MainActivity first = openMain();
        TutorialDialog tutorial = shown(first, TutorialDialog.class);
        assertEquals(3, ((ViewPager) tutorial.getView().findViewById(R.id.pager)).getAdapter().getCount());

        // The second open of the main screen must not show the tutorial that the first one showed.
        MainActivity next = openMain();
        waitFor(() -> true);
        assertNull(find(next, TutorialDialog.class));
    }

    /** The rating prompt on screen now, or null. */
    static android.support.v7.app.AlertDialog ratingPrompt() {
        // Only a support-library AlertDialog that is still showing counts, so prompts dismissed on
        // earlier launches are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                return (android.support.v7.app.AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void m11_theTenthLaunchAsksForARatingUntilItIsAnswered() throws Exception {
        signedIn("rater", MALE);
        // Launches 1 to 9 show no prompt. The tenth does, and answering it with the negative
        // button still marks the app as rated, so an eleventh launch shows none.
        for (int launch = 1; launch < 10; launch++) {
            openMain();
        }
        assertNull(ratingPrompt());

        openMain();
        ratingPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyInfo.INSTANCE.isRated(RuntimeEnvironment.getApplication()));
        openMain();
        assertNull(ratingPrompt());
    }

    static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void m12_myLocationFollowsTheLastFixAndLaterFixesUntilTheScreenCloses() throws Exception {
        signedIn("located", MALE);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The last known network location is read when the screen starts, so MyInfo holds 37.5 and
        // 127.0 right after setup.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 37.5, 127.0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(37.5, MyInfo.INSTANCE.getLatitude(), 1e-6);
        assertEquals(127.0, MyInfo.INSTANCE.getLongitude(), 1e-6);

        // A later update from the same provider replaces those values once the looper runs.
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 35.1, 129.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(35.1, MyInfo.INSTANCE.getLatitude(), 1e-6);
        assertEquals(129.0, MyInfo.INSTANCE.getLongitude(), 1e-6);

        // The network location is turned off and GPS on: the screen's location service reads the GPS fix.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 33.5, 126.5));
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the screen's location service is checked for the GPS latitude; MyInfo is not
        // asserted here.
        assertEquals(33.5, controller.get().getLocationService().getLatitude(), 1e-6);

        controller.pause().stop().destroy();
        // Destroying the screen must remove every listener it registered with the location
        // manager.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void m12_withLocationOffTheScreenOffersTheLocationSettings() throws Exception {
        signedIn("unlocated", MALE);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the screen shows a box whose OK opens the system location
        // settings.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = openMain();
        confirm(main);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextScreen());
    }

    @Test
    public void m13_theTabsProfileAndShopOpenFromTheMainScreen() throws Exception {
        signedIn("browser", MALE);
        MainActivity main = openMain();
        main.findViewById(R.id.btLive).performClick();
        // Each tab shows its own fragment and removes the previous one. Back from the moment tab
        // removes that fragment and clears its selected state.
        shown(main, LiveFragment.class);
        assertTrue(main.findViewById(R.id.btLive).isSelected());
        main.findViewById(R.id.btMessage).performClick();
        shown(main, MessageFragment.class);
        assertNull(find(main, LiveFragment.class));
        main.findViewById(R.id.btMoment).performClick();
        shown(main, ZzalbeListFragment.class);
        assertNull(find(main, MessageFragment.class));
        assertTrue(main.findViewById(R.id.btMoment).isSelected());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(main, ZzalbeListFragment.class));
        assertFalse(main.findViewById(R.id.btMoment).isSelected());

        main.findViewById(R.id.llMe).performClick();
        assertEquals(ProfileActivity.class.getName(), nextScreen());
        main.findViewById(R.id.btShop).performClick();
        assertEquals(ShopActivity.class.getName(), nextScreen());
    }

    /** "1#" while the backend holds the user as online, "0#" once signed out. */
    static String online(FmMyInfo user) {
        try {
            // The backend answers 1# for an online user and 0# after sign-out. IOException is
            // rethrown as an AssertionError, so callers need not handle it.
            return MyApplication.HttpService.checkOnline(String.valueOf(user.getId())).execute().body().getResult_data();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void m14_backTwiceExitsAndTheClosedScreenSignsOut() throws Exception {
        FmMyInfo me = signedIn("leaver", MALE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The first Back only shows a toast and keeps the screen open; a second Back finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        assertEquals("1#", online(me));
        // Sign-out reaches the backend only after the screen is destroyed and completes later, so
        // the test polls for 0#.
        controller.pause().stop().destroy();
        waitFor(() -> online(me).equals("0#"));
    }

    @Test
    public void m14_theScreenClosedWithoutANetworkDoesNotCrashTheApp() throws Exception {
        signedIn("unplugged", MALE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The screen is given a client from backendFails(0) before it is closed, and crashesOf
        // must collect no crash during teardown.
        controller.get().setHttp(backendFails(0));
        assertEquals(List.of(), crashesOf(() -> controller.pause().stop().destroy()));
    }

    @Test
    public void m14_aForcedQuitEndsTheAppAfterItsMessage() throws Exception {
        signedIn("quitter", MALE);
        MainActivity main = openMain();
        broadcast("force_quit_command");
        assertEquals(main.getString(R.string.notification_8), ShadowToast.getTextOfLatestToast());
        // The process is not killed at once but within three seconds of looper time after the
        // message is shown.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void m15_notificationsTappedWhileTheAppRunsOpenTheInboxOrThePost() throws Exception {
        signedIn("notified", MALE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // newIntent delivers a tap to the running screen. NewMessage selects the message tab;
        // NewZzalbeComment starts the post detail with the post passed along.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("Notification", "NewMessage"));
        shown(main, MessageFragment.class);
        assertTrue(main.findViewById(R.id.btMessage).isSelected());

        ZzalInfo post = new ZzalInfo();
        post.setZzalId(42);
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("Notification", "NewZzalbeComment")
                .putExtra("ZzalbeInfo", post));
        Intent detail = nextStarted();
        assertEquals(ZzalbeDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(42, ((ZzalInfo) detail.getSerializableExtra("ZzalbeInfo")).getZzalId());
    }

    @Test
    public void m15_aNotificationTappedWhileTheAppIsClosedPassesTheSplashToThePost() throws Exception {
        signedIn("coldstart", MALE);
        ZzalInfo post = new ZzalInfo();
        post.setZzalId(7);
        // The splash screen passes the extras on to the main screen it starts, and opening main
        // with that intent then starts the detail for post 7.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent()
                .putExtra("Notification", "NewZzalbeComment").putExtra("ZzalbeInfo", post)).setup().get();
        waitFor(splash::isFinishing);
        openMain(nextStarted());
        Intent detail = nextStarted();
        assertEquals(ZzalbeDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(7, ((ZzalInfo) detail.getSerializableExtra("ZzalbeInfo")).getZzalId());
    }

    @Test
    public void callsAndSearchAreRefusedToTheSameSexAndWhileInACall() throws Exception {
        signedIn("choosy", FEMALE);
        MainActivity main = openMain();
        // A call to a user of the same sex is refused with video_07.
        main.startVideoChat(user(other("samesex", FEMALE)));
        assertEquals(main.getString(R.string.video_07), ShadowToast.getTextOfLatestToast());

        // With XmppManager's mode set to 2, both a direct call and search are refused with
        // video_09.
        XmppManager.getInstance().mode = 2;
        main.startVideoChat(user(other("waiting", MALE)));
        assertEquals(main.getString(R.string.video_09), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        main.findViewById(R.id.btSearch).performClick();
        assertEquals(main.getString(R.string.video_09), ShadowToast.getTextOfLatestToast());
        waitFor(() -> true);
        // After the refusals, neither a call request dialog nor a new screen may appear.
        assertNull(find(main, VideoChatRequestDialog.class));
        assertNull(nextStarted());
    }
}
