/*
 * Wraps another PagerAdapter so a pager can loop: it reports two more pages than the wrapped
 * adapter and maps each wrapped position back to a real one. Wrapped position 0 stands for the
 * last real page, positions 1 to the real count for the real pages in order, and the final
 * position for the first real page again. Most other calls pass straight to the wrapped adapter.
 * With boundary caching on, items at the first and last real positions are kept on destroy and
 * handed back on the next instantiate there.
 */
package com.velrelix.helper.looppager;

import android.os.Parcelable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public class LoopPagerAdapter extends PagerAdapter {

	private PagerAdapter realAdapter;
	private boolean boundaryCaching;
	/**
	 * Boundary items kept instead of destroyed, keyed by wrapped position
	 */
	private SparseArray<CachedItem> cachedBoundaryItems = new SparseArray<>();

	LoopPagerAdapter(PagerAdapter adapter) {
		this.realAdapter = adapter;
	}

	private int getFirstRealPosition() {
		return 1;
	}

	private int getLastRealPosition() {
		return getFirstRealPosition() + getRealCount() - 1;
	}

	@Override
	public int getCount() {
		// For three real pages this is 5: wrapped 0 mirrors real 2, and wrapped 4 mirrors real 0.
		return realAdapter.getCount() + 2;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int wrappedPosition) {
		// For FragmentPagerAdapter or FragmentStatePagerAdapter adapters the wrapped position is passed through unconverted.
		int realPosition = ((realAdapter instanceof FragmentPagerAdapter || realAdapter instanceof FragmentStatePagerAdapter) ? wrappedPosition : toRealPosition(wrappedPosition));
		// A cached item is returned only once, since it is removed as it is handed back; a later
		// call for that position asks the wrapped adapter again.
		if (boundaryCaching) {
			CachedItem cachedItem = cachedBoundaryItems.get(wrappedPosition);
			if (cachedItem != null) {
				cachedBoundaryItems.remove(wrappedPosition);
				return cachedItem.item;
			}
		}
		return realAdapter.instantiateItem(container, realPosition);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state == null || loader == null) {
			super.restoreState(state, loader);
		} else {
			realAdapter.restoreState(state, loader);
		}
	}

	@Override
	public void startUpdate(ViewGroup container) {
		realAdapter.startUpdate(container);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		int firstPosition = getFirstRealPosition();
		int lastPosition = getLastRealPosition();
		int realPosition = ((realAdapter instanceof FragmentPagerAdapter || realAdapter instanceof FragmentStatePagerAdapter) ? position : toRealPosition(position));
		// Only wrapped positions 1 and the real count are ever cached, and the stored item is what
		// instantiateItem returns next for that same position.
		if (boundaryCaching && (position == firstPosition || position == lastPosition)) {
			cachedBoundaryItems.put(position, new CachedItem(container, realPosition, object));
		} else {
			realAdapter.destroyItem(container, realPosition, object);
		}
	}

	void setBoundaryCaching(boolean flag) {
		boundaryCaching = flag;
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		return realAdapter.isViewFromObject(view, o);
	}

	int toRealPosition(int position) {
		int realCount = getRealCount();
		// With an empty wrapped adapter every position maps to 0, which also avoids a modulo by
		// zero.
		if (realCount == 0) {
			return 0;
		}
		// Shifts by one to skip the leading copy; with three real pages, position 0 gives -1,
		// corrected to 2, and position 4 gives 0.
		int realPosition = (position - 1) % realCount;
		if (realPosition < 0)
			realPosition += realCount;
		return realPosition;
	}

	@Override
	public Parcelable saveState() {
		return realAdapter.saveState();
	}


	@Override
	public void finishUpdate(ViewGroup container) {
		realAdapter.finishUpdate(container);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		realAdapter.setPrimaryItem(container, position, object);
	}

	//	**** Additional methods ****
	public int getRealCount() {
		return realAdapter.getCount();
	}

	/**
	 * Converts position of RealAdapter to position of LoopAdapter
	 * @param position - position of RealAdapter for which
	 *                 you want to obtain position of LoopAdapter.
	 * @return position of LoopAdapter
	 */
	public int toWrappedPosition(int position) {
		return position + 1;
	}

	public PagerAdapter getRealAdapter() {
		return realAdapter;
	}

	static class CachedItem {
		ViewGroup container;
		int position;
		Object item;

		public CachedItem(ViewGroup container, int position, Object item) {
			this.container = container;
			this.position = position;
			this.item = item;
		}
	}
}
