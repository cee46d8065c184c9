/*
 * Opens the live tab from MainActivity and checks its user list and the popup a tapped user opens.
 * The static helpers open the tab and wait until the first page has loaded. They read user ids
 * from rows by binding fresh view holders, and they fetch the backend's own list so that its order
 * can be compared with the screen's. pullToRefresh drives SwipeRefreshLayout's private listener by
 * reflection. The l1 test compares login and ranking order, refreshing and paging; the other tests
 * cover the popup, a busy user and a recreated screen.
 */
package com.velrelix.ui.fragment;

import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.ui.MainSteps.FEMALE;
import static com.velrelix.ui.MainSteps.MALE;
import static com.velrelix.ui.MainSteps.find;
import static com.velrelix.ui.MainSteps.nextStarted;
import static com.velrelix.ui.MainSteps.openMain;
import static com.velrelix.ui.MainSteps.other;
import static com.velrelix.ui.MainSteps.runChatService;
import static com.velrelix.ui.MainSteps.shown;
import static com.velrelix.ui.MainSteps.signedIn;
import static com.velrelix.ui.MainSteps.user;
import static com.velrelix.ui.MainSteps.withPhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.mntwon.viewting.R;
import com.velrelix.AppTestRunner;
import com.velrelix.MyApplication;
import com.velrelix.data.cache.CacheKtKt;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.http.model.FmUserInfo;
import com.velrelix.data.model.NoteInfo;
import com.velrelix.data.model.UserInfo;
import com.velrelix.ui.MainSteps;
import com.velrelix.ui.activity.ImageViewActivity;
import com.velrelix.ui.activity.MainActivity;
import com.velrelix.ui.activity.MessageDetailActivity;
import com.velrelix.ui.dialog.UserInfoDialog;
import com.velrelix.ui.dialog.VideoChatRequestDialog;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs L1-L2 of the live tab, run from the main screen against the stand-in backend. */
@RunWith(AppTestRunner.class)
public class LiveFragmentTest {
    /**
     * LOGIN and RANKING are the list type codes passed to getLiveList; PAGE is the page size and
     * also the offset of the second page.
     */
    static final int LOGIN = 1, RANKING = 2, PAGE = 20;

    /** The live tab, opened from the main screen, once its first page is shown. */
    static RecyclerView openLive(MainActivity main) throws Exception {
        main.findViewById(R.id.btLive).performClick();
        RecyclerView list = shown(main, LiveFragment.class).getView().findViewById(R.id.lvLiveList);
        // Waits for at least one row and for the loading bar to be hidden, so the first page is
        // fully shown.
        waitFor(() -> list.getAdapter().getItemCount() > 0 && !loading(main));
        return list;
    }

    static boolean loading(MainActivity main) {
        return main.findViewById(R.id.pbLiveLoading).getVisibility() == View.VISIBLE;
    }

    /** The users the list shows, in its order. */
    static List<Integer> shownIds(RecyclerView list) {
        List<Integer> ids = new ArrayList<>();
        // Each bound row's tag holds its UserInfo, whose id is read here.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) ids.add(((UserInfo) row(list, i).getTag()).getUserId());
        return ids;
    }

    /** The list's row at this position, as the list draws it. */
    static View row(RecyclerView list, int position) {
        // Builds and binds a new holder on each call rather than reading on-screen children, so
        // off-screen positions can be read too; clicks then go to this detached view.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    static View row(RecyclerView list, FmMyInfo user) {
        return row(list, shownIds(list).indexOf(user.getId()));
    }

    /** The users the backend lists for me, in its order. */
    static List<Integer> backendIds(FmMyInfo me, int type, int offset) throws Exception {
        List<Integer> ids = new ArrayList<>();
        // Offset 0 gives the first page and PAGE the second, with PAGE as the limit.
        for (FmUserInfo u : MyApplication.HttpService.getLiveList(me.getId(), type, offset, PAGE).execute().body().getList()) {
            ids.add(u.getId());
        }
        return ids;
    }

    static void pullToRefresh(MainActivity main) throws Exception {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        // setRefreshing(true) alone does not call the refresh listener, so the private mListener
        // field is read and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Returns once the refresh has finished and the spinner is off.
        waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void l1_theLiveTabListsUsersInLoginAndRankingOrderRefreshesAndPages() throws Exception {
        FmMyInfo me = signedIn("watcher", MALE);
        FmMyInfo rich = other("rich", FEMALE);
        MyApplication.HttpService.exchangePoint2Cash(rich.getId(), rich.getPoint()).execute();
        while (backendIds(me, LOGIN, PAGE).isEmpty()) other("crowd", FEMALE);
        FmMyInfo late = other("late", FEMALE);
        MainActivity main = openMain();

        RecyclerView list = openLive(main);
        assertEquals(backendIds(me, LOGIN, 0), shownIds(list));
        // late signed up last, so it leads the login order.
        assertEquals(late.getId(), (int) shownIds(list).get(0));

        main.findViewById(R.id.rbLiveRanking).performClick();
        waitFor(() -> !loading(main));
        assertEquals(backendIds(me, RANKING, 0), shownIds(list));
        // Ranking must differ from login order, or switching tabs would prove nothing.
        assertNotEquals(backendIds(me, LOGIN, 0), shownIds(list));

        main.findViewById(R.id.rbLiveLogin).performClick();
        waitFor(() -> !loading(main));
        FmMyInfo newest = other("newest", FEMALE);
        pullToRefresh(main);
        // A user made after the list was shown appears at the top only after the refresh.
        assertEquals(newest.getId(), (int) shownIds(list).get(0));

        // Scrolls far past the end to make the list load its next page.
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() > PAGE);
        // Expected is the first backend page followed by the second, in that order.
        List<Integer> expected = backendIds(me, LOGIN, 0);
        expected.addAll(backendIds(me, LOGIN, PAGE));
        assertEquals(expected, shownIds(list));
    }

    @Test
    public void l2_aTappedUserOpensThePopupWithPhotoFollowMessageAndCall() throws Exception {
        signedIn("picker", FEMALE);
        // withPhoto gives him a picture, so the popup's profile image opens the image viewer with
        // img_small.
        FmMyInfo him = withPhoto(other("picked", MALE));
        MainActivity main = openMain();
        runChatService();
        RecyclerView list = openLive(main);

        row(list, him).performClick();
        View popup = shown(main, UserInfoDialog.class).getView();
        assertEquals(him.getNickname(), MainSteps.text(popup, R.id.txt_nickname));
        popup.findViewById(R.id.ivProfile).performClick();
        Intent image = nextStarted();
        assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(him.getImg_small(), image.getStringExtra("ImageUrl"));

        // Follow toggles: the first click adds him to the cache's friends and shows ivFollow in
        // his row, and the second click removes him.
        popup.findViewById(R.id.btFollow).performClick();
        assertTrue(CacheKtKt.getCache(main).isFriend(user(him)));
        assertTrue(row(list, him).findViewById(R.id.ivFollow).getVisibility() == View.VISIBLE);
        popup.findViewById(R.id.btFollow).performClick();
        assertFalse(CacheKtKt.getCache(main).isFriend(user(him)));

        popup.findViewById(R.id.btMsg).performClick();
        Intent chat = nextStarted();
        assertEquals(MessageDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(him.getId(), ((NoteInfo) chat.getSerializableExtra("noteInfo")).getUser().getUserId());

        // Lets queued main-thread work finish before his row is tapped again.
        shadowOf(Looper.getMainLooper()).idle();
        row(list, him).performClick();
        // Confirm places a call, and the request dialog shows his nickname.
        shown(main, UserInfoDialog.class).getView().findViewById(R.id.btConfirm).performClick();
        assertEquals(him.getNickname(), MainSteps.text(shown(main, VideoChatRequestDialog.class).getView(), R.id.txtNickname));
    }

    @Test
    public void aBusyUserShowsTheBusyLineInTheListAndPopupAndCannotBeCalled() throws Exception {
        signedIn("caller", FEMALE);
        FmMyInfo busy = other("onthephone", MALE);
        // Marked busy before the screen opens, so the first page already carries it.
        MyApplication.HttpService.setLineBusy(busy.getId(), 1).execute();
        MainActivity main = openMain();
        RecyclerView list = openLive(main);
        assertTrue(row(list, busy).findViewById(R.id.rl_line_busy).getVisibility() == View.VISIBLE);

        row(list, busy).performClick();
        View popup = shown(main, UserInfoDialog.class).getView();
        assertTrue(popup.findViewById(R.id.rl_line_busy).getVisibility() == View.VISIBLE);
        popup.findViewById(R.id.btConfirm).performClick();
        // Confirm on a busy user is refused with video_07, and after idling no request dialog
        // exists.
        assertEquals(main.getString(R.string.video_07), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(main, VideoChatRequestDialog.class));
    }

    @Test
    public void thePopupStillShowsItsUserWhenTheSystemRecreatesTheScreen() throws Exception {
        signedIn("turner", FEMALE);
        FmMyInfo him = other("turned", MALE);
        // Keeps the ActivityController so the screen can be recreated.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        row(openLive(main.get()), him).performClick();
        shown(main.get(), UserInfoDialog.class);
        main.recreate();
        // The restored popup shows the same user's nickname after recreate.
        assertEquals(him.getNickname(), MainSteps.text(shown(main.get(), UserInfoDialog.class).getView(), R.id.txt_nickname));
    }
}
