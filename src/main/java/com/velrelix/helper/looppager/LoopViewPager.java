/*
 * Shows a LoopPagerAdapter in a ViewPager so pages appear endless, while callers work only with
 * real page indexes. Overridden setters and getters convert between real and wrapped positions,
 * and an internal listener, registered at construction, translates page events before passing them
 * to the caller's listener. When the pager rests on one of the two copy pages at the ends, it
 * jumps without animation to the matching real page. A Handler drives optional auto-scrolling,
 * which touches pause and resume.
 */
package com.velrelix.helper.looppager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LoopViewPager extends ViewPager {
	private LoopPagerAdapter loopAdapter;
	ViewPager.OnPageChangeListener userPageListener;
	private boolean boundaryCaching = false;
	private ViewPager.OnPageChangeListener internalPageListener = new ViewPager.OnPageChangeListener() {

		float lastPositionOffset = -1;
		float lastSelectedPosition = -1;

		@Override
		public void onPageSelected(int position) {
			int realPosition = loopAdapter.toRealPosition(position);
			// The jump from a copy page to its real page selects the same real position twice, and
			// this check reports it only once.
			if (lastSelectedPosition != realPosition) {
				lastSelectedPosition = realPosition;
				if (userPageListener != null) {
					userPageListener.onPageSelected(realPosition);
				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (loopAdapter != null) {
				int realPosition = loopAdapter.toRealPosition(position);
				// Jumps only after the offset has been 0 on two calls in a row at a copy page;
				// with three real pages, resting at wrapped 4 maps to real 0, and setCurrentItem
				// then moves to wrapped 1.
				if (positionOffset == 0 && lastPositionOffset == 0 && (position == 0 || position == loopAdapter.getCount() - 1)) {
					LoopViewPager.this.setCurrentItem(realPosition, false);
				}
				position = realPosition;
			}
			lastPositionOffset = positionOffset;
			if (userPageListener != null) {
				// On the last real page the caller never sees a partial offset toward the first
				// page: past halfway it is told page 0, otherwise the last page, both with offset
				// 0.
				if (position != loopAdapter.getRealCount() - 1) {
					userPageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				} else {
					if (positionOffset > .5) {
						userPageListener.onPageScrolled(0, 0f, 0);
					} else {
						userPageListener.onPageScrolled(position, 0f, 0);
					}
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (loopAdapter != null) {
				// When scrolling goes idle on a copy page, the same jump to the real page is made
				// here.
				int position = LoopViewPager.super.getCurrentItem();
				int realPosition = loopAdapter.toRealPosition(position);
				// state 0: scrolling is idle
				if (state == ViewPager.SCROLL_STATE_IDLE && (position == 0 || position == loopAdapter.getCount() - 1)) {
					LoopViewPager.this.setCurrentItem(realPosition, false);
				}
			}
			if (userPageListener != null) {
				userPageListener.onPageScrollStateChanged(state);
			}
		}

	};
	private Handler loopHandler;
	private boolean autoScrollActive = false;
	private boolean pausedByTouch = false;
	private class LoopHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					// Each message scrolls one page and queues the next, so the cycle repeats
					// every autoScrollInterval until stopAutoScroll removes the pending message.
					scrollToNext();
					scheduleNext(autoScrollInterval);
					break;
			}
		}
	}
	public LoopViewPager(Context context) {
		super(context);
		initialize();
	}

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void scheduleNext(long delayMillis) {
		// Clearing first keeps at most one scroll message pending.
		loopHandler.removeMessages(0);
		loopHandler.sendEmptyMessageDelayed(0, delayMillis);
	}

	private void initialize() {
		loopHandler = new LoopViewPager.LoopHandler();
		super.setOnPageChangeListener(internalPageListener);
	}

	@Override
	public void setCurrentItem(int index, boolean smoothScroll) {
		// Takes a real index, so index 0 becomes wrapped position 1; an adapter must be set before
		// this is called.
		super.setCurrentItem(loopAdapter.toWrappedPosition(index), smoothScroll);
	}

	private long autoScrollInterval = 5000;

	public void startAutoScrollAt(int delayMillis) {
		autoScrollActive = true;
		scheduleNext(delayMillis);
	}

	@Override
	public PagerAdapter getAdapter() {
		return loopAdapter != null ? loopAdapter.getRealAdapter() : loopAdapter;
	}

	@Override
	public int getCurrentItem() {
		return loopAdapter != null ? loopAdapter.toRealPosition(super.getCurrentItem()) : 0;
	}

	public void scrollToNext() {
		PagerAdapter pagerAdapter = getAdapter();
		int index = getCurrentItem();
		if(pagerAdapter != null) {
			int count = pagerAdapter.getCount();
			if (count > 1) {
				if (++index < 0) {
					setCurrentItem(count - 1, true);
				} else if (index == count) {
					setCurrentItem(0, true);
				} else {
					setCurrentItem(index, true);
				}
			}
		}
	}

	public void startAutoScroll() {
		autoScrollActive = true;
		scheduleNext(autoScrollInterval);
	}

	/**
	 * Stops the slide-show.
	 */
	public void stopAutoScroll() {
		autoScrollActive = false;
		loopHandler.removeMessages(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only a pause caused by a touch is resumed on release, so auto-scroll stopped by the
		// caller stays stopped.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && autoScrollActive) {
			pausedByTouch = true;
			stopAutoScroll();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && pausedByTouch) {
			pausedByTouch = false;
			startAutoScroll();
		}
		// Keeps parent views from taking over the gesture while the pager is being touched.
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.onTouchEvent(ev);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		loopAdapter = new LoopPagerAdapter(adapter);
		loopAdapter.setBoundaryCaching(boundaryCaching);
		super.setAdapter(loopAdapter);
		// Starts on the first real page, wrapped position 1, rather than on the leading copy.
		setCurrentItem(0, false);
	}

	/**
	 * If set to true, the boundary views (i.e. first and last) are cached
	 * instead of being destroyed.
	 */
	public void setBoundaryCaching(boolean flag) {
		boundaryCaching = flag;
		if (loopAdapter != null) {
			loopAdapter.setBoundaryCaching(flag);
		}
	}

	@Override
	public void setCurrentItem(int item) {
		if (getCurrentItem() != item) {
			setCurrentItem(item, true);
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// Only stores the listener; the internal listener stays registered with ViewPager and
		// forwards translated events to it.
		this.userPageListener = listener;
	}
}
