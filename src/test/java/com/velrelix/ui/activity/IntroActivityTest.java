/*
 * Checks the three-page intro guide. It starts on page 0, turns to the next page by itself after
 * about five seconds, and shows the Start button only on the last page. Start or Back opens the
 * main screen and finishes the guide. A second test shows that once auto-scroll is stopped, a
 * later touch does not bring it back.
 */
package com.velrelix.ui.activity;

import static com.velrelix.ui.MainSteps.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.mntwon.viewting.R;
import com.velrelix.AppTestRunner;
import com.velrelix.helper.looppager.LoopViewPager;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Job I1: the three-page guide; Start on its last page, or Back, opens the main screen. */
@RunWith(AppTestRunner.class)
public class IntroActivityTest {

    @Test
    public void i1_theGuideTurnsItsPagesAndStartOnTheLastPageOrBackOpensTheMainScreen() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        LoopViewPager pager = intro.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // 5100 ms of main-looper time moves the guide from page 0 to page 1, and page 1 shows no
        // Start button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(1, pager.getCurrentItem());
        assertNull(startButtonShown(pager));

        // Without smooth scrolling the change is immediate, so after idling, the last page sits at
        // the pager's scroll offset and startButtonShown finds it.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        startButtonShown(pager).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertTrue(intro.isFinishing());

        IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertTrue(again.isFinishing());
    }

    @Test
    public void i1_afterATouchHasPausedTheGuideAStoppedGuideStaysStoppedOnTheNextTouch() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        LoopViewPager pager = intro.findViewById(R.id.pager);
        // The first touch pauses auto-scroll and stopAutoScroll then stops it; the second touch
        // must not resume it, so the page is still 0 after 5100 ms.
        touch(pager);
        pager.stopAutoScroll();
        touch(pager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(0, pager.getCurrentItem());
    }

    private static void touch(View view) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The Start button of the page on screen, or null where that page does not show it. */
    private static View startButtonShown(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page on screen is the child whose left edge equals the pager's horizontal scroll
            // offset. Its Start button counts only when the ll container holding it is visible.
            if (page.getLeft() == pager.getScrollX() && page.findViewById(R.id.ll).getVisibility() == View.VISIBLE) {
                return page.findViewById(R.id.btnStart);
            }
        }
        return null;
    }
}
