/*
 * Robolectric tests of the posts tab and what it shows after posts are written, edited or deleted.
 * setUp gives every test a new device and user. Posts are created through the backend HTTP service
 * or ZzalSteps, and showList() then opens MainActivity as that user and waits for the list. Cells
 * are built straight from the adapter rather than read from layout, with position 0 taken by the
 * best cell whenever the adapter has one. The editor and detail screens are built as separate
 * activities, so their results are handed back to the host with receiveResult.
 */
package com.velrelix.ui.fragment;

import static com.velrelix.AppTestSupport.device;
import static com.velrelix.AppTestSupport.signUp;
import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.ui.ZzalSteps.fetch;
import static com.velrelix.ui.ZzalSteps.fileUrl;
import static com.velrelix.ui.ZzalSteps.newestOf;
import static com.velrelix.ui.ZzalSteps.openDetail;
import static com.velrelix.ui.ZzalSteps.pickPictures;
import static com.velrelix.ui.ZzalSteps.picture;
import static com.velrelix.ui.ZzalSteps.post;
import static com.velrelix.ui.ZzalSteps.postsOf;
import static com.velrelix.ui.ZzalSteps.row;
import static com.velrelix.ui.ZzalSteps.shown;
import static com.velrelix.ui.ZzalSteps.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import com.mntwon.viewting.R;
import com.velrelix.AppTestRunner;
import com.velrelix.MyApplication;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.model.MyInfo;
import com.velrelix.data.model.ZzalInfo;
import com.velrelix.ui.activity.CreateZzalbeActivity;
import com.velrelix.ui.activity.MainActivity;
import com.velrelix.ui.activity.ZzalbeDetailActivity;
import com.velrelix.ui.adapter.ZzalListAdapter;
import com.velrelix.ui.dialog.MessageDialog;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Z1, Z2, Z8: the posts tab, and what it shows after writing, editing or deleting a post. */
@RunWith(AppTestRunner.class)
public class ZzalbeListFragmentTest {
    /**
     * Set by setUp; host, tab and list stay null until showList() runs.
     */
    private Application app;
    private FmMyInfo me;
    private FragmentActivity host;
    private View tab;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // One nanoTime value feeds both the device id and the nickname, so each test's account is
        // new.
        long n = System.nanoTime();
        app = device("zl-" + n);
        me = signUp("zl-" + n, "lister" + n, 1);
    }

    /** Opens the main screen signed in as me, taps its posts tab and waits for the first page. */
    private void showList() throws Exception {
        // applyData copies me into the MyInfo singleton, and saveUser stores it so the main screen
        // starts signed in.
        MyInfo.INSTANCE.applyData(me);
        MyInfo.INSTANCE.saveUser(app);
        app.getSharedPreferences("pref_setting", 0).edit().putLong("pref_tutorial", Long.MAX_VALUE).commit();
        MyInfo.INSTANCE.markRated(app);
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.findViewById(R.id.btMoment).performClick();
        // The fragment and its view both appear some time after the click, so the test waits for
        // both.
        waitFor(() -> shown(host, ZzalbeListFragment.class) != null && shown(host, ZzalbeListFragment.class).getView() != null);
        tab = shown(host, ZzalbeListFragment.class).getView();
        list = tab.findViewById(R.id.momentList);
        // The adapter is checked as well before the list is used.
        waitFor(() -> list.getAdapter() != null);
    }

    private ZzalListAdapter adapter() {
        return (ZzalListAdapter) list.getAdapter();
    }

    /** The post cell at this position of the list, as the adapter draws it (the best cell, if any, is position 0). */
    private RecyclerView.ViewHolder cell(int position) {
        // Calls the adapter the way the RecyclerView would, giving a bound cell whether or not
        // that position is on screen.
        RecyclerView.ViewHolder holder = adapter().createViewHolder(list, adapter().getItemViewType(position));
        adapter().bindViewHolder(holder, position);
        return holder;
    }

    /** The newest post the list shows (an empty one while it shows none). */
    private ZzalInfo firstPost() {
        // When getBestInfo() is non-null it owns position 0, so the first post sits at 1: a best
        // cell plus three posts gives a count of 4, with the newest post at 1.
        int first = adapter().getBestInfo() == null ? 0 : 1;
        // An empty ZzalInfo stands in while no post is shown, so waitFor predicates compare
        // against it instead of failing.
        return adapter().getItemCount() > first ? ((ZzalListAdapter.ZzalViewHolder) cell(first)).getInfo() : new ZzalInfo();
    }

    /** Taps the first post and returns the detail screen the list asked for. */
    private Intent openFirstPost() {
        // Clicking an unattached but bound itemView still runs its click listener; the detail
        // screen is started for a result and read back from the shadow.
        cell(adapter().getBestInfo() == null ? 0 : 1).itemView.performClick();
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    @Test
    public void theListShowsTheBestPostAndEachPostWithItsPictureBadgeAndCounts() throws Exception {
        FmMyInfo other = signUp("zlo-" + System.nanoTime(), "poster" + System.nanoTime(), 2);
        // The two picture URLs are joined with "###" into a single image string.
        ZzalInfo two = post(other, "two pictures", fileUrl("p1.png") + "###" + fileUrl("p2.png"));
        MyApplication.HttpService.recommendZzalbe(me.getId(), other.getId(), two.getZzalId()).execute();
        post(other, "no picture", "");
        showList();

        // The best post's id is read from the backend rather than assumed, since any recommended
        // post could be the latest best.
        int best = MyApplication.HttpService.getZzalbes(-1, me.getId(), 0f, 0f, 0, 50).execute().body()
                .getResult_data().getLatest_best_zzalbe().getZzalbe_id();
        assertEquals(best, ((ZzalListAdapter.BestZzalViewHolder) cell(0)).getInfo().getZzalId());
        RecyclerView.ViewHolder first = cell(1);
        assertEquals(two.getZzalId(), ((ZzalListAdapter.ZzalViewHolder) first).getInfo().getZzalId());
        assertEquals(other.getNickname(), text(first.itemView, R.id.txt_nickname));
        // One recommendation gives a count of "1", and a post nobody has opened shows "0" hits.
        assertEquals("1", text(first.itemView, R.id.txt_recommends));
        assertEquals("0", text(first.itemView, R.id.txt_hits));
        assertEquals(View.VISIBLE, first.itemView.findViewById(R.id.iv_pic).getVisibility());
        assertEquals(View.VISIBLE, first.itemView.findViewById(R.id.ivZzalCategory).getVisibility());
    }

    @Test
    public void mineShowsOnlyMyPostsAndScrollingToTheEndLoadsTheNextPageAfterTheBestCell() throws Exception {
        // Fifty-one posts of mine: the first page shows the best cell and 50 posts, 51 items, and
        // scrolling to the end loads p0 as item 52.
        for (int i = 0; i < 51; i++) {
            MyApplication.HttpService.createZzalbe(me.getId(), "p" + i, fileUrl("m.png"), 0).execute();
        }
        FmMyInfo other = signUp("zlo-" + System.nanoTime(), "poster" + System.nanoTime(), 2);
        ZzalInfo liked = post(other, "liked", fileUrl("o.png"));
        // Recommending another user's post makes a best cell exist, so every post position is
        // offset by one.
        MyApplication.HttpService.recommendZzalbe(me.getId(), other.getId(), liked.getZzalId()).execute();
        showList();

        tab.findViewById(R.id.rbMine).performClick();
        // Waits until the mine filter has replaced the page, with my post first.
        waitFor(() -> adapter().getItemCount() == 51 && firstPost().getUser().getUserId() == me.getId());
        // Measuring and laying the list out gives it a real size, so scrollBy can reach the end
        // and set off the next-page load.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.scrollBy(0, 1000000);
        waitFor(() -> adapter().getItemCount() == 52);

        // the second page starts right after the first: the 51st post, my oldest, is last and shown once
        assertEquals("p1", ((ZzalListAdapter.ZzalViewHolder) cell(50)).getInfo().getContent());
        assertEquals("p0", ((ZzalListAdapter.ZzalViewHolder) cell(51)).getInfo().getContent());
    }

    @Test
    public void theListShowsItsPostsAgainWhenItsViewIsMadeAgain() throws Exception {
        ZzalInfo mine = post(me, "again", fileUrl("a.png"));
        showList();
        ZzalbeListFragment fragment = shown(host, ZzalbeListFragment.class);
        host.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        list = fragment.getView().findViewById(R.id.momentList);
        waitFor(() -> list.getAdapter() != null && firstPost().getZzalId() == mine.getZzalId());
    }

    @Test
    public void scrollingRightAfterPickingACategoryWaitsForItsPosts() throws Exception {
        // Thirty posts of mine in a list only 200 pixels high, so a scroll can reach the end
        // before they load.
        for (int i = 0; i < 30; i++) {
            MyApplication.HttpService.createZzalbe(me.getId(), "s" + i, fileUrl("s.png"), 0).execute();
        }
        post(signUp("zlo-" + System.nanoTime(), "poster" + System.nanoTime(), 2), "theirs", fileUrl("t.png"));
        showList();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 200);
        tab.findViewById(R.id.rbMine).performClick();
        // The scroll comes right after the category tap and before its posts arrive; the list must
        // still end up with my newest post, s29, first.
        list.scrollBy(0, 1000000);
        waitFor(() -> "s29".equals(firstPost().getContent()));
    }

    @Test
    public void pullingTheListDownShowsAPostWrittenSinceItLoaded() throws Exception {
        showList();
        FmMyInfo other = signUp("zlo-" + System.nanoTime(), "poster" + System.nanoTime(), 2);
        ZzalInfo fresh = post(other, "fresh", fileUrl("f.png"));

        SwipeRefreshLayout swipe = tab.findViewById(R.id.swipeRefreshLayout);
        // Every event shares down time t, with event times 20 ms apart, forming a 590-pixel
        // downward drag that the assertion below expects to start refreshing.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 200, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 50, 600, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, 600, 0));
        assertTrue(swipe.isRefreshing());
        // the spinner calls the list's refresh listener when its animation ends, which needs drawn frames that
        // Robolectric does not draw: make that call here
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> firstPost().getZzalId() == fresh.getZzalId());
        // The spinner stops once the reload has finished.
        assertTrue(!swipe.isRefreshing());
    }

    @Test
    public void aPostWrittenWithAPictureAppearsFirstInTheListWithItsImageUrl() throws Exception {
        showList();
        tab.findViewById(R.id.btWriteZzalbe).performClick();
        Intent create = shadowOf(host).getNextStartedActivityForResult().intent;
        CreateZzalbeActivity editor = Robolectric.buildActivity(CreateZzalbeActivity.class, create).setup().get();
        Uri png = picture(app, "mine.png", 4);
        // A picture file is picked through the editor's result path.
        pickPictures(editor, new Intent().setData(png));
        ((EditText) editor.findViewById(R.id.etContent)).setText("my day");
        editor.findViewById(R.id.btSubmit).performClick();
        waitFor(editor::isFinishing);

        // The host receives the editor's result under the create intent it started, because the
        // editor was built as a separate activity.
        shadowOf(host).receiveResult(create, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitFor(() -> "my day".equals(firstPost().getContent()));
        String url = firstPost().getImage();
        // One uploaded picture gives a single http URL with no "###" separator.
        assertTrue(url, url.startsWith("http") && !url.contains("###"));
        // The bytes fetched from that URL must equal the local file's bytes.
        assertArrayEquals(Files.readAllBytes(Paths.get(png.getPath())), fetch(url));
    }

    @Test
    public void editingMyPostFromItsDetailKeepsItsPictureAndReloadsTheList() throws Exception {
        ZzalInfo mine = post(me, "before", fileUrl("e.png"));
        showList();
        Intent detailIntent = openFirstPost();
        ZzalbeDetailActivity detail = openDetail(me, detailIntent);
        // Row 0 of the detail screen is the post itself; its edit button finishes the detail
        // screen and starts the editor with FLAG_ACTIVITY_FORWARD_RESULT.
        row(detail, 0).findViewById(R.id.btEdit).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertTrue(detail.isFinishing());
        assertTrue((edit.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

        CreateZzalbeActivity editor = Robolectric.buildActivity(CreateZzalbeActivity.class, edit).setup().get();
        EditText content = editor.findViewById(R.id.etContent);
        assertEquals("before", content.getText().toString());
        content.setText("after");
        editor.findViewById(R.id.btSubmit).performClick();
        waitFor(editor::isFinishing);

        // the editor's result goes to the list under the detail screen's request (forwarded)
        shadowOf(host).receiveResult(detailIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitFor(() -> "after".equals(firstPost().getContent()));
        assertEquals(mine.getZzalId(), firstPost().getZzalId());
        // The post keeps its original picture URL after the edit.
        assertEquals(fileUrl("e.png"), firstPost().getImage());
    }

    @Test
    public void deletingMyPostFromItsDetailTakesItOffTheReloadedList() throws Exception {
        ZzalInfo kept = post(me, "kept", fileUrl("k.png"));
        // gone is posted after kept, so it is the first post shown and the one opened.
        post(me, "gone", fileUrl("g.png"));
        showList();
        Intent detailIntent = openFirstPost();
        ZzalbeDetailActivity detail = openDetail(me, detailIntent);
        assertEquals("gone", text(row(detail, 0), R.id.txt_content));

        row(detail, 0).findViewById(R.id.btRemove).performClick();
        // Deleting asks for confirmation in a MessageDialog, whose OK button is tapped here.
        shown(detail, MessageDialog.class).getView().findViewById(R.id.btn_ok).performClick();
        waitFor(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("Deleted", false));

        shadowOf(host).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        waitFor(() -> firstPost().getZzalId() == kept.getZzalId());
        // The backend must also hold only kept as my single post.
        assertEquals(1, postsOf(me).size());
        assertEquals(kept.getZzalId(), newestOf(me).getZzalId());
    }
}
