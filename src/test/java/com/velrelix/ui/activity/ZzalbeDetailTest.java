/*
 * Runs the post detail screen under Robolectric against the backend reached through
 * MyApplication.HttpService. Each test starts from fresh users and one picture post made in setUp,
 * sometimes changes backend state first, then opens the screen as the viewer or the author. It
 * clicks views in rows taken from the list adapter, where row 0 is the post header and later rows
 * are comments. It then checks the screen, the backend, the local cache and the MyInfo.INSTANCE
 * balance. Activity starts and toasts are shared queues, so tests clear starts with forgetStarted
 * and read the toast count before acting.
 */
package com.velrelix.ui.activity;

import static com.velrelix.AppTestSupport.device;
import static com.velrelix.AppTestSupport.signUp;
import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.ui.ZzalSteps.commentsOn;
import static com.velrelix.ui.ZzalSteps.detailOf;
import static com.velrelix.ui.ZzalSteps.detailScreen;
import static com.velrelix.ui.ZzalSteps.fileUrl;
import static com.velrelix.ui.ZzalSteps.forgetStarted;
import static com.velrelix.ui.ZzalSteps.newestOf;
import static com.velrelix.ui.ZzalSteps.nextStarted;
import static com.velrelix.ui.ZzalSteps.openDetail;
import static com.velrelix.ui.ZzalSteps.post;
import static com.velrelix.ui.ZzalSteps.row;
import static com.velrelix.ui.ZzalSteps.shown;
import static com.velrelix.ui.ZzalSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import com.mntwon.viewting.R;
import com.velrelix.AppTestRunner;
import com.velrelix.MyApplication;
import com.velrelix.data.cache.AppDatabaseHelper;
import com.velrelix.data.cache.CacheKtKt;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.model.GiftPrices;
import com.velrelix.data.model.MyInfo;
import com.velrelix.data.model.NoteInfo;
import com.velrelix.data.model.NoteItem;
import com.velrelix.data.model.UserInfo;
import com.velrelix.data.model.ZzalInfo;
import com.velrelix.ui.ZzalSteps;
import com.velrelix.ui.adapter.ZzalDetailAdapter;
import com.velrelix.ui.dialog.CreateZzalbeCommentDialog;
import com.velrelix.ui.dialog.GiftPointSendFragment;
import com.velrelix.ui.dialog.MessageDialog;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Z3-Z7, Z9: a post's detail screen, seen by a man (the viewer) and by the woman who wrote it (the author). */
@RunWith(AppTestRunner.class)
public class ZzalbeDetailTest {
    /**
     * Set anew in setUp for each test; used to resolve string resources and to reach the local
     * cache.
     */
    private Application app;
    /**
     * Signed up with gender argument 2, while viewer uses 1; the class comment names them as the
     * woman author and the man viewer.
     */
    private FmMyInfo author;
    private FmMyInfo viewer;
    /**
     * The one post, with text "hello" and one still picture, that most tests open.
     */
    private ZzalInfo post;

    @Before
    public void setUp() throws Exception {
        // The nanoTime suffix keeps the device id and every user name distinct from one test to
        // the next.
        long n = System.nanoTime();
        app = device("zd-" + n);
        author = signUp("zda-" + n, "author" + n, 2);
        viewer = signUp("zdv-" + n, "viewer" + n, 1);
        post = post(author, "hello", fileUrl("still.png"));
        // Drops activity starts queued during setup, so started() and nextStarted() only see
        // starts caused by the test itself.
        forgetStarted();
    }

    /**
     * Polls until some activity start is queued, fails unless it targets the given screen, and
     * returns the intent so the test can read its extras.
     */
    private Intent started(Class<?> screen) throws Exception {
        // A one-slot array because the lambda cannot assign a local variable; it carries the
        // intent the poll found out of the lambda.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /**
     * The caller must read the toast count before the action that shows the toast; a count read
     * afterwards already includes it, and the wait would never end.
     */
    private static void waitForToast(int before) throws Exception {
        waitFor(() -> ShadowToast.shownToastCount() > before);
    }

    /** Takes the user's balance on the backend down to what is left (gives the rest to another user). */
    private void spendAllBut(FmMyInfo user, int left) throws Exception {
        // A fresh user only to receive the points, so no test user's balance is touched.
        FmMyInfo other = signUp("zdo-" + System.nanoTime(), "other" + System.nanoTime(), 1);
        // Sends the balance recorded at signup minus what should stay; for example, a balance of
        // 1000 and left 200 sends 800. The amount is only right if nothing was spent since signUp.
        MyApplication.HttpService.sendGiftInMessage(user.getId(), other.getId(), user.getPoint() - left).execute();
    }

    @Test
    public void theDetailShowsThePostItsLikeStateAndItsComments() throws Exception {
        // The like and the comment go through the backend before the screen opens, so the screen
        // must load them rather than add them itself.
        MyApplication.HttpService.recommendZzalbe(viewer.getId(), author.getId(), post.getZzalId()).execute();
        MyApplication.HttpService.writeZzalbeComment(viewer.getId(), post.getZzalId(), "first!").execute();
        // Opens newestOf(author) instead of the post object kept from setUp, whose counts were
        // read before the like and comment.
        ZzalbeDetailActivity detail = openDetail(viewer, newestOf(author));

        View header = row(detail, 0);
        assertEquals("hello", text(header, R.id.txt_content));
        assertEquals(author.getNickname(), text(header, R.id.txt_nickname));
        assertEquals("1", text(header, R.id.btRecommend));
        assertTrue(header.findViewById(R.id.btRecommend).isSelected());
        assertEquals("1", text(header, R.id.txt_hits));
        assertEquals("1", text(header, R.id.btComment));
        // The viewer is not the author, so message and gift are offered and edit and remove are
        // hidden; the author test checks the reverse.
        assertEquals(View.VISIBLE, header.findViewById(R.id.btMessage).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.btGift).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.btEdit).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.btRemove).getVisibility());

        View comment = row(detail, 1);
        assertEquals("first!", text(comment, R.id.txt_comment));
        // On the viewer's own comment, delete shows and reply stays hidden; reply appears for the
        // author.
        assertEquals(View.VISIBLE, comment.findViewById(R.id.btDelete).getVisibility());
        assertEquals(View.GONE, comment.findViewById(R.id.btReply).getVisibility());
    }

    @Test
    public void theAvatarOpensTheAuthorsProfileAStillPictureTheImageViewerAndAGifTheWebView() throws Exception {
        // Two picture URLs joined by "###" in one post field; the header gets one child in
        // ll_images per URL, as the count of 2 checks.
        ZzalInfo pictures = post(author, "two", fileUrl("still.png") + "###" + fileUrl("moving.gif"));
        View header = row(openDetail(viewer, pictures), 0);
        // Clears the start caused by opening the detail, so the next started() sees only the
        // avatar's start.
        forgetStarted();

        header.findViewById(R.id.iv_avatar).performClick();
        assertEquals(author.getId(), ((UserInfo) started(UserDetailViewActivity.class).getSerializableExtra("UserInfo")).getUserId());

        LinearLayout images = header.findViewById(R.id.ll_images);
        assertEquals(2, images.getChildCount());
        images.getChildAt(0).performClick();
        // A still picture goes to ImageViewActivity with its URL in the "ImageUrl" extra.
        assertEquals(fileUrl("still.png"), started(ImageViewActivity.class).getStringExtra("ImageUrl"));

        images.getChildAt(1).performClick();
        Intent gif = started(WebViewActivity.class);
        // Builds the web screen from the captured intent to check which URL its WebView actually
        // loaded.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, gif).setup().get();
        assertEquals(fileUrl("moving.gif"), shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void aCommentNeedsTextAppearsInTheCommentsAndMyCommentCanBeDeleted() throws Exception {
        ZzalbeDetailActivity detail = openDetail(viewer, post);
        // Fetched once and polled below, so the test relies on the screen updating this adapter
        // rather than replacing it.
        ListAdapter adapter = ZzalSteps.list(detail).getAdapter();

        row(detail, 0).findViewById(R.id.btComment).performClick();
        CreateZzalbeCommentDialog dialog = shown(detail, CreateZzalbeCommentDialog.class);
        // OK with an empty field must leave the dialog open and send nothing to the backend.
        dialog.getView().findViewById(R.id.btOk).performClick();
        assertTrue(shown(detail, CreateZzalbeCommentDialog.class) != null);
        assertTrue(commentsOn(post).isEmpty());

        ((EditText) dialog.getView().findViewById(R.id.etComment)).setText("nice");
        dialog.getView().findViewById(R.id.btOk).performClick();
        // Header plus the new comment makes 2 rows; the wait covers the asynchronous write.
        waitFor(() -> adapter.getCount() == 2);
        assertEquals("nice", text(row(detail, 1), R.id.txt_comment));
        // The header's comment button carries the comment count, now 1.
        assertEquals("1", text(row(detail, 0), R.id.btComment));
        assertEquals("nice", commentsOn(post).get(0).getComment());

        row(detail, 1).findViewById(R.id.btDelete).performClick();
        // Deleting asks for confirmation in a MessageDialog first.
        shown(detail, MessageDialog.class).getView().findViewById(R.id.btn_ok).performClick();
        // Back to the header alone once the delete is done.
        waitFor(() -> adapter.getCount() == 1);
        assertTrue(commentsOn(post).isEmpty());
    }

    @Test
    public void aCommentDeleteTheBackendRefusesKeepsTheComment() throws Exception {
        MyApplication.HttpService.writeZzalbeComment(viewer.getId(), post.getZzalId(), "mine").execute();
        ZzalbeDetailActivity detail = openDetail(viewer, newestOf(author));
        // With the post gone on the backend, the comment delete that follows is refused while its
        // row is still on screen.
        MyApplication.HttpService.deleteZzalbe(author.getId(), post.getZzalId()).execute(); // removed meanwhile

        row(detail, 1).findViewById(R.id.btDelete).performClick();
        // Counted before confirming, so waitForToast can see the refusal toast.
        int toasts = ShadowToast.shownToastCount();
        shown(detail, MessageDialog.class).getView().findViewById(R.id.btn_ok).performClick();
        waitForToast(toasts);
        // The toast must not be the success text, and both rows and the count of 1 must stay.
        assertNotEquals(app.getString(R.string.moment_comment_delete_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ZzalSteps.list(detail).getAdapter().getCount());
        assertEquals("1", text(row(detail, 0), R.id.btComment));
    }

    @Test
    public void theAuthorCanEditOrRemoveAndRepliesToACommenterInTheChat() throws Exception {
        MyApplication.HttpService.writeZzalbeComment(viewer.getId(), post.getZzalId(), "hi").execute();
        // The post's own author opens it, so message and gift hide and edit and remove show.
        ZzalbeDetailActivity detail = openDetail(author, post);
        View header = row(detail, 0);
        assertEquals(View.GONE, header.findViewById(R.id.btMessage).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.btGift).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.btEdit).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.btRemove).getVisibility());

        View comment = row(detail, 1);
        assertEquals(View.VISIBLE, comment.findViewById(R.id.btDelete).getVisibility());
        // Clears the start from opening the screen, so started() sees only the reply's start.
        forgetStarted();
        comment.findViewById(R.id.btReply).performClick();
        NoteInfo chat = (NoteInfo) started(MessageDetailActivity.class).getSerializableExtra("noteInfo");
        // Reply opens the chat with the commenter, here the viewer, as the note's user.
        assertEquals(viewer.getId(), chat.getUser().getUserId());
    }

    @Test
    public void aLikeRaisesTheCountOnceAndASecondLikeIsRefused() throws Exception {
        ZzalbeDetailActivity detail = openDetail(viewer, post);
        ZzalDetailAdapter adapter = (ZzalDetailAdapter) ZzalSteps.list(detail).getAdapter();

        row(detail, 0).findViewById(R.id.btRecommend).performClick();
        // The like is asynchronous, so the test waits for the adapter's recommend status to reach
        // 1.
        waitFor(() -> adapter.getRecommendStatus() == 1);
        assertEquals("1", text(row(detail, 0), R.id.btRecommend));
        assertTrue(row(detail, 0).findViewById(R.id.btRecommend).isSelected());

        // Counted before the second like, so the refusal toast can be awaited.
        int toasts = ShadowToast.shownToastCount();
        row(detail, 0).findViewById(R.id.btRecommend).performClick();
        waitForToast(toasts);
        assertNotEquals(app.getString(R.string.moment_like_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(row(detail, 0), R.id.btRecommend));
        // Checked on the backend as well: the count stays 1 there too.
        assertEquals(1, newestOf(author).getRecommends());
    }

    @Test
    public void messagingTheAuthorPaysForTheFirstNoteAndOpensTheChat() throws Exception {
        ZzalbeDetailActivity detail = openDetail(viewer, post);
        row(detail, 0).findViewById(R.id.btMessage).performClick();

        NoteInfo chat = (NoteInfo) started(MessageDetailActivity.class).getSerializableExtra("noteInfo");
        assertEquals(author.getId(), chat.getUser().getUserId());
        // The first note costs getPoint_note from the viewer's balance, read from MyInfo after the
        // chat opens.
        assertEquals(viewer.getPoint() - viewer.getPoint_note(), MyInfo.INSTANCE.getPoint());
        // The author is stored once in the local cache's users.
        assertEquals(1, CacheKtKt.getCache(app).countUserById(author.getId()));
    }

    @Test
    public void aMessageToTheSameSexOrWithTooFewPointsIsRefusedAndOpensNoChat() throws Exception {
        // A second woman messaging a woman's post; the refusal toast is read without waiting, so
        // it must be shown during the click.
        FmMyInfo woman = signUp("zdw-" + System.nanoTime(), "woman" + System.nanoTime(), 2);
        ZzalbeDetailActivity detail = openDetail(woman, post);
        row(detail, 0).findViewById(R.id.btMessage).performClick();
        assertEquals(app.getString(R.string.moment_not_allow_msg_same_gender), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // Leaves the viewer one point short of the note price; for example, a price of 50 leaves
        // 49.
        spendAllBut(viewer, viewer.getPoint_note() - 1);
        detail = openDetail(viewer, post);
        int toasts = ShadowToast.shownToastCount();
        row(detail, 0).findViewById(R.id.btMessage).performClick();
        waitForToast(toasts);
        assertNull(nextStarted());
        // The expected value is the balance viewer had at signup, not the reduced backend balance,
        // so this checks that no local deduction happened.
        assertEquals(viewer.getPoint(), MyInfo.INSTANCE.getPoint());
        assertEquals(0, CacheKtKt.getCache(app).countUserById(author.getId()));
    }

    @Test
    public void aGiftTakesItsPointsAndShowsAsAGiftCommentAndANote() throws Exception {
        ZzalbeDetailActivity detail = openDetail(viewer, post);
        ListAdapter adapter = ZzalSteps.list(detail).getAdapter();
        row(detail, 0).findViewById(R.id.btGift).performClick();
        GiftPointSendFragment gift = shown(detail, GiftPointSendFragment.class);
        // Selects the gift tier that, as the balance check below shows, costs 300 points.
        gift.getView().findViewById(R.id.rb_gift_2).performClick();
        gift.getView().findViewById(R.id.btOk).performClick();

        // The gift shows up as a second row, like a comment.
        waitFor(() -> adapter.getCount() == 2);
        assertEquals(viewer.getPoint() - 300, MyInfo.INSTANCE.getPoint());
        View comment = row(detail, 1);
        assertEquals(View.VISIBLE, comment.findViewById(R.id.iv_gift).getVisibility());
        assertEquals("300", text(comment, R.id.txt_comment));
        List<NoteItem> notes = CacheKtKt.getCache(app).getNotesByUser(author.getId());
        assertEquals(1, notes.size());
        // The chat note stores a gift as "_POINT_GIFT_###" followed by the amount.
        assertEquals("_POINT_GIFT_###300", notes.get(0).getText());
        // The gift dialog closes only after a successful send.
        assertNull(shown(detail, GiftPointSendFragment.class));
        // the chat shows a gift note's picture by its tier; an amount off the tiers has none
        assertEquals(1, GiftPrices.INSTANCE.findTierIndex(300));
        assertEquals(-1, GiftPrices.INSTANCE.findTierIndex(200));
    }

    @Test
    public void aGiftAboveTheBalanceIsRefusedAndTheGiftDialogStaysOpen() throws Exception {
        // The backend keeps 200 points, below the 300 the chosen tier costs.
        spendAllBut(viewer, 200);
        ZzalbeDetailActivity detail = openDetail(viewer, post);
        // Brings the local balance in line with the backend's 200, since the screen was opened
        // with the older signup balance.
        MyInfo.INSTANCE.setPoint(200);
        row(detail, 0).findViewById(R.id.btGift).performClick();
        GiftPointSendFragment gift = shown(detail, GiftPointSendFragment.class);
        gift.getView().findViewById(R.id.rb_gift_2).performClick();
        int toasts = ShadowToast.shownToastCount();
        gift.getView().findViewById(R.id.btOk).performClick();

        waitForToast(toasts);
        // A refused gift leaves the dialog open, keeps 200 points, and writes no note or comment.
        assertTrue(shown(detail, GiftPointSendFragment.class) != null);
        assertEquals(200, MyInfo.INSTANCE.getPoint());
        AppDatabaseHelper cache = CacheKtKt.getCache(app);
        assertTrue(cache.getNotesByUser(author.getId()).isEmpty());
        assertTrue(commentsOn(post).isEmpty());
        assertFalse(ZzalSteps.list(detail).getAdapter().getCount() > 1);
    }

    @Test
    public void theCommentAndGiftDialogsCloseWhenTheSystemRecreatesThemWithoutTheirListener() throws Exception {
        // Keeps the ActivityController so the test can recreate the screen.
        ActivityController<ZzalbeDetailActivity> screen = detailScreen(viewer, detailOf(post));
        row(screen.get(), 0).findViewById(R.id.btComment).performClick();
        row(screen.get(), 0).findViewById(R.id.btGift).performClick();
        assertTrue(shown(screen.get(), CreateZzalbeCommentDialog.class) != null);
        assertTrue(shown(screen.get(), GiftPointSendFragment.class) != null);

        // Recreate rebuilds the activity and restores its fragments; the restored dialogs have no
        // listener and must close instead of staying shown.
        screen.recreate();
        assertNull(shown(screen.get(), CreateZzalbeCommentDialog.class));
        assertNull(shown(screen.get(), GiftPointSendFragment.class));
    }
}
