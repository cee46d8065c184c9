/*
 * Shows a paged list of live users in a three-column grid, with two radio buttons that switch
 * between a login list type and a ranking list type. Every load goes through loadLiveList, which
 * asks MainActivity's Http for a page and then either replaces or extends the adapter's rows.
 * Setup, pull-to-refresh and radio clicks request the first page; scrolling down to the end
 * requests a page step. The hasMore flag, shared by the scroll listener and the request callbacks,
 * allows only one scroll-driven load to be pending at a time.
 */
package com.velrelix.ui.fragment

import android.graphics.Rect
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RadioButton

import com.mntwon.viewting.R
import com.velrelix.AppConfig
import com.mntwon.viewting.R.id as ViewIds
import com.velrelix.data.http.model.FmLiveResponse
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.UserInfo
import com.velrelix.helper.CommonUtil
import com.velrelix.ui.activity.MainActivity
import com.velrelix.ui.adapter.LiveListAdapter

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LiveFragment : Fragment() {

    /**
     * Chooses the layout manager (a grid when above 1) and feeds the decoration's column math
     * through position % spanCount.
     */
    private var spanCount = 3
    /**
     * The scroll listener clears this before a page-step request, and each callback sets it again.
     */
    private var hasMore = true
    /**
     * These are scratch values, refreshed on each downward scroll and read only inside that
     * listener.
     */
    private var firstVisibleItem = 0
    private var visibleItemCount = 0
    private var totalItemCount = 0

    /**
     * Row clicks pass the tapped UserInfo to openUserInfo, which forwards it to
     * MainActivity.showUserInfo.
     */
    val mLiveListAdapter by lazy { LiveListAdapter { openUserInfo(it) } }

    /**
     * Assigned in onViewCreated before the scroll listener that reads it is attached.
     */
    lateinit var mLayoutManager: LinearLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_live, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The root view must be focusable and hold focus for its key listener to receive the back
        // key.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Returning true consumes the back key, so default back handling does not also
                // run.
                closeLive()
                true
            } else false
        }

        view.findViewById<ImageButton>(ViewIds.btLiveClose).setOnClickListener { (activity as MainActivity).resetToHome() }

        // Starts hidden; loadLiveList shows it for each request and the callbacks hide it again.
        view.findViewById<ProgressBar>(ViewIds.pbLiveLoading).visibility = View.GONE

        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setColorSchemeResources(
            R.color.Green, R.color.Orange, R.color.Blue, R.color.Purple)

        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener {
            // A refresh reloads the currently checked type as a first-page load, so the old rows
            // are replaced.
            loadLiveList(getSelectedType(), getFirstPageValue())
        }

        view.findViewById<RecyclerView>(ViewIds.lvLiveList).setHasFixedSize(true)
        view.findViewById<RecyclerView>(ViewIds.lvLiveList).adapter = mLiveListAdapter
        view.findViewById<RecyclerView>(ViewIds.lvLiveList).addItemDecoration(GridItemSpacingDecoration(
            CommonUtil.dpToPx(3.0f).toInt()))

        // GridLayoutManager extends LinearLayoutManager, so this one field offers
        // findFirstVisibleItemPosition for either choice; with spanCount 3 it is a grid.
        mLayoutManager = if (spanCount <= 1) LinearLayoutManager(context) else GridLayoutManager(context, spanCount)

        view.findViewById<RecyclerView>(ViewIds.lvLiveList).layoutManager = mLayoutManager

        view.findViewById<RecyclerView>(ViewIds.lvLiveList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls and zero-distance layout callbacks are ignored.
                if (dy <= 0) return
                //check for scroll down
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition()
                totalItemCount = mLayoutManager.itemCount
                visibleItemCount = mLayoutManager.childCount
                // Loads once the last row is on screen; for example, first 9 with 6 visible and 15
                // total gives 9 + 6 >= 15.
                if (hasMore && visibleItemCount + firstVisibleItem >= totalItemCount) {
                    // Cleared before the request so later scroll events cannot enqueue a second
                    // page-step load while this one is pending.
                    hasMore = false
                    loadLiveList(getSelectedType(), getPageStepValue())
                }
            }
        })

        // Checked before the initial load so that getSelectedType yields the login type.
        view.findViewById<RadioButton>(ViewIds.rbLiveLogin).isChecked = true
        view.findViewById<RadioButton>(ViewIds.rbLiveLogin).setOnClickListener {
            loadLiveList(getLoginTypeValue(), getFirstPageValue())
        }
        view.findViewById<RadioButton>(ViewIds.rbLiveRanking).setOnClickListener {
            loadLiveList(getRankingTypeValue(), getFirstPageValue())
        }

        // Initial load for the checked type, from offset 0.
        loadLiveList(getSelectedType(), getFirstPageValue())
    }

    /**
     * Gives every item bottom spacing and sets horizontal spacing by column: the left column gets
     * space on its right, the right column on its left, and the middle column none.
     */
    internal inner class GridItemSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            position: Int,
            parent: RecyclerView
        ) {
            outRect.top = 0
            outRect.bottom = spacing
            // Only remainders 0, 1 and 2 have cases, which matches spanCount 3; position 7 gives 7
            // % 3 = 1, the middle column, with zero left and right.
            when (position % spanCount) {
                0 -> {
                    outRect.left = 0
                    outRect.right = spacing
                }
                1 -> {
                    outRect.left = 0
                    outRect.right = 0
                }
                2 -> {
                    outRect.left = spacing
                    outRect.right = 0
                }
            }
        }

    }

    private fun getSelectedType(): Int {
        // Falls back to the login type when neither radio button is checked.
        var value = getLoginTypeValue()
        if (view!!.findViewById<RadioButton>(ViewIds.rbLiveLogin).isChecked) {
            value = getLoginTypeValue()
        } else if (view!!.findViewById<RadioButton>(ViewIds.rbLiveRanking).isChecked) {
            value = getRankingTypeValue()
        }
        return value
    }

    private fun closeLive() {
        (activity as MainActivity).resetToHome()
    }

    private fun openUserInfo(item: UserInfo) {
        (activity as MainActivity).showUserInfo(item)
    }

    private fun loadLiveList(liveListType: Int, pageMode: Int) {
        view!!.findViewById<ProgressBar>(ViewIds.pbLiveLoading).visibility = View.VISIBLE
        // The offset is the current item count only for a page-step load, so the next page appends
        // after what is shown; any other pageMode requests from 0, and onResponse then clears
        // the list only when pageMode is the first-page value.
        (activity as MainActivity).Http.getLiveList(MyInfo.userId, liveListType, if (pageMode == getPageStepValue()) mLiveListAdapter.itemCount else 0, AppConfig.instance.getLivePageSize()).enqueue(object : Callback<FmLiveResponse> {
            override fun onFailure(call: Call<FmLiveResponse>?, t: Throwable?) {
                // Callbacks that arrive after the fragment is detached or hidden skip all view
                // work, since view!! would throw once the view is gone.
                if (context != null && isVisible) {
                    view!!.findViewById<ProgressBar>(ViewIds.pbLiveLoading).visibility = View.GONE
                    view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
                    // Restored so that the next scroll to the end retries the same page.
                    hasMore = true
                }
            }

            override fun onResponse(call: Call<FmLiveResponse>?, response: Response<FmLiveResponse>?) {
                if (context != null && isVisible) {
                    if (pageMode == getFirstPageValue()) {
                        // Only a first-page load replaces rows; a page-step response is appended
                        // after the existing ones.
                        mLiveListAdapter.clear()
                    }

                    response?.body()?.list?.forEach { user ->
                        mLiveListAdapter.addUser(UserInfo.fromData(user))
                    }
                    // Runs one full adapter refresh after all rows are added, rather than once per
                    // row.
                    mLiveListAdapter.notifyDataSetChanged()

                    // More pages are expected only when this response returned at least
                    // getLivePageSize() rows, the same value sent as the page size; a shorter or
                    // empty list stops further scroll loads until a refresh or type switch.
                    hasMore = (response?.body()?.list?.size ?: 0) >= AppConfig.instance.getLivePageSize()
                    view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
                    view!!.findViewById<ProgressBar>(ViewIds.pbLiveLoading).visibility = View.GONE
                }
            }
        })
    }

    companion object {
        private val firstPage = 0
        /**
         * These values are sent as the list type and compared against pageMode; they are
         * markers, not real offsets.
         */
        private var pageStep = 2
        private var loginType = 1
        private var rankingType = 2

        fun getFirstPageValue() = firstPage
        fun getPageStepValue() = pageStep
        fun getLoginTypeValue() = loginType
        fun getRankingTypeValue() = rankingType
    }

}
