/*
 * Shows a two-column staggered grid of entries fetched page by page from the HTTP service,
 * filtered by the category picked in a radio group. onViewCreated loads the first page at offset 0
 * with the all filter, then wires the listeners. Scrolling to the end, pull to refresh, switching
 * category, or an OK result from the detail or create screens each call loadZzalbes again. Its
 * callback drops answers that arrive when the fragment is gone or that belong to a request since
 * replaced in pageCall. It then builds or refills the adapter for offset 0, or appends for later
 * pages.
 */
package com.velrelix.ui.fragment

import com.velrelix.helper.requireView
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.Toast
import com.mntwon.viewting.R
import com.velrelix.MyApplication
import com.velrelix.R.id.btLiveClose
import com.velrelix.R.id.btWriteZzalbe
import com.velrelix.R.id.momentList
import com.velrelix.R.id.rgCategory
import com.velrelix.R.id.swipeRefreshLayout
import com.velrelix.data.http.model.FmZzalInfoResponse
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.ZzalInfo
import com.velrelix.ui.activity.CreateZzalbeActivity
import com.velrelix.ui.activity.MainActivity
import com.velrelix.ui.activity.ZzalbeDetailActivity
import com.velrelix.ui.adapter.ZzalListAdapter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ZzalbeListFragment : Fragment() {

    /**
     * Scroll metrics, overwritten on each downward scroll and read only by the scroll listener to
     * decide whether to fetch the next page.
     */
    var firstVisibleItem = 0
    var visibleItemCount = 0
    var totalItemCount = 0
    /**
     * Null until the first successful offset-0 response builds it; bindListeners sets it back to
     * null so a recreated view gets an adapter bound to its own list.
     */
    private var adapter: ZzalListAdapter? = null
    /**
     * While true, the scroll listener starts no further page; every path through the callback that
     * updates the list clears it.
     */
    private var isLoading: Boolean = false
    /**
     * The most recent request; onResponse ignores any other call.
     */
    private var pageCall: Call<FmZzalInfoResponse>? = null
    /**
     * One instance lives as long as the fragment and is moved between successive views' lists.
     */
    val layoutManager: StaggeredGridLayoutManager =
        StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
    /**
     * Set by the radio handlers to -1 (all), -2 (mine) or 1 (photo profile) and sent as the first
     * request argument.
     */
    private var categoryFilter: Int = -1
    /**
     * The result of the detail screen returns through onActivityResult under detailRequestCode.
     */
    val itemClickListener: ZzalListAdapter.ZzalClickListener =
        object : ZzalListAdapter.ZzalClickListener {
            override fun onZzalClick(pZzalInfo: ZzalInfo) {
                val intent = Intent(activity, ZzalbeDetailActivity::class.java)
                intent.putExtra("ZzalbeInfo", pZzalInfo)
                startActivityForResult(intent, detailRequestCode)
            }
        }

    /**
     * Logged-out users get no request, and any loading state is cleared. Offset 0 sets isLoading
     * itself, while later offsets rely on the scroll listener having set it.
     */
    private fun loadZzalbes(filter: Int, nOffset: Int) {
        if(!MyInfo.isLoggedIn) {
            isLoading = false
            return
        }

        if (nOffset == 0) {
            isLoading = true
        }

        // The location is sent as floats, and each request asks for at most pageSize (50) entries
        // starting at nOffset.
        val call = MyApplication.HttpService.getZzalbes(
            filter,
            MyInfo.userId,
            MyInfo.latitude.toFloat(),
            MyInfo.longitude.toFloat(),
            nOffset,
            pageSize
        )
        // Stored before enqueue, so that when any answer arrives, pageCall already names the
        // newest request.
        pageCall = call
        call.enqueue(object : Callback<FmZzalInfoResponse> {
            override fun onFailure(call: Call<FmZzalInfoResponse>?, t: Throwable?) {
                // Unlike onResponse, this has no pageCall check, so a failure of an older request
                // also clears isLoading and the spinner.
                if (context == null || !isVisible) {
                    return
                }
                Toast.makeText(context, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT)
                    .show()
                isLoading = false
                requireView().findViewById<SwipeRefreshLayout>(swipeRefreshLayout).isRefreshing =
                    false
            }

            override fun onResponse(
                call: Call<FmZzalInfoResponse>?,
                response: Response<FmZzalInfoResponse>?
            ) {
                if (context == null || !isVisible) {
                    return
                }
                // A page asked for before a newer request (another category or a refresh) is dropped.
                if (call != pageCall) {
                    return
                }
                // The spinner and isLoading are reset before the body is examined, so a null body
                // or an error code still ends the loading state.
                requireView().findViewById<SwipeRefreshLayout>(swipeRefreshLayout).isRefreshing =
                    false
                isLoading = false

                response?.body()?.let {
                    // A non-zero result_code shows the server message and leaves the list
                    // unchanged.
                    if (it.result_code != 0) {
                        Toast.makeText(context, it.result_msg, Toast.LENGTH_SHORT).show()
                        return
                    }

                    // Entries with id -1 or no image are dropped, so a page can add fewer items
                    // than it returned; for example, 50 returned with 3 invalid adds 47.
                    val array = it.result_data.zzalbes.filter { item ->
                        item.zzalbe_id != -1 && !item.image.isNullOrEmpty()
                    }.map { item -> ZzalInfo.fromData(item) }.toMutableList()
                    val latestBest = it.result_data.latest_best_zzalbe?.let { bestItem ->
                        ZzalInfo.fromData(bestItem)
                    }
                    // Offset 0 replaces the whole content, including the best cell. The adapter is
                    // created once per view and afterwards cleared and refilled.
                    if (nOffset == 0) {
                        if (adapter == null) {
                            adapter = ZzalListAdapter(
                                context!!, requireView().findViewById(momentList),
                                array, latestBest, itemClickListener
                            )
                            requireView().findViewById<RecyclerView>(momentList).adapter = adapter
                        } else {
                            adapter!!.clear()
                            adapter!!.bestInfo = latestBest
                            adapter!!.addItems(array)
                            adapter!!.notifyDataSetChanged()
                        }
                    } else {
                        // Later pages only append, extending the adapter built by the offset-0
                        // load.
                        adapter!!.addItems(array)
                        adapter!!.notifyDataSetChanged()
                    }
                }
            }
        })
    }

    private fun openCreateScreen() {
        val intent = Intent(activity, CreateZzalbeActivity::class.java)
        startActivityForResult(intent, createRequestCode)
    }

    private fun bindListeners() {
        // The cast requires the hosting activity to be MainActivity.
        requireView().findViewById<ImageButton>(btLiveClose).setOnClickListener {
            (activity as MainActivity).resetToHome()
        }

        //Category.
        requireView().findViewById<RadioGroup>(rgCategory).setOnCheckedChangeListener { _, checkId ->
            when (checkId) {
                // Each category empties the list at once, then reloads from offset 0; the new call
                // replaces pageCall, so a late page from the previous category is dropped.
                R.id.rbAll -> {
                    categoryFilter = -1
                    adapter?.clear()
                    adapter?.notifyDataSetChanged()
                    loadZzalbes(categoryFilter, 0)
                }
                R.id.rbMine -> {
                    categoryFilter = -2
                    adapter?.clear()
                    adapter?.notifyDataSetChanged()
                    loadZzalbes(categoryFilter, 0)
                }
                R.id.rbPhotoProfile -> {
                    categoryFilter = 1
                    adapter?.clear()
                    adapter?.notifyDataSetChanged()
                    loadZzalbes(categoryFilter, 0)
                }
            }
        }

        requireView().findViewById<ImageButton>(btWriteZzalbe).setOnClickListener {
            openCreateScreen()
        }

        requireView().findViewById<SwipeRefreshLayout>(swipeRefreshLayout).setOnRefreshListener {
            loadZzalbes(categoryFilter, 0)
        }

        // bindListeners runs after resetAndLoad has enqueued, and that response arrives later, so
        // it finds null and builds a new adapter for this view.
        adapter = null
        requireView().findViewById<RecyclerView>(momentList)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Upward scrolls never trigger paging.
                    if (dy > 0) {
                        // Example: 6 children visible, first visible position 45, 51 items in
                        // total; 45 + 6 >= 51, so the next page is requested.
                        visibleItemCount = layoutManager.childCount
                        totalItemCount = layoutManager.itemCount
                        // The call returns one position per span; index 0 is the first column's.
                        firstVisibleItem =
                            layoutManager.findFirstVisibleItemPositions(null)[0]

                        // Load the next page once the last item comes into view.
                        if (!isLoading && firstVisibleItem + visibleItemCount >= totalItemCount) {
                            isLoading = true
                            // The spinner is switched on through post, so it changes after the
                            // current scroll callback returns.
                            requireView().findViewById<SwipeRefreshLayout>(swipeRefreshLayout)
                                .post {
                                    requireView().findViewById<SwipeRefreshLayout>(
                                        swipeRefreshLayout
                                    ).isRefreshing =
                                        true
                                }
                            // The offset is the number of posts loaded (the best cell is not
                            // counted), so each page starts right after the posts already shown.
                            loadZzalbes(categoryFilter, totalItemCount - if (adapter?.bestInfo != null) 1 else 0)
                        }
                    }
                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        val view = inflater.inflate(R.layout.fragment_zzalbe_staggered, container, false)
        view.findViewById<RecyclerView>(momentList).also {
            it.setHasFixedSize(true)
            it.setItemViewCacheSize(20)
            it.isDrawingCacheEnabled = true
            it.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
            // With spacing 0, the decoration adds no padding and no item offsets.
            it.addItemDecoration(SpacingItemDecoration(0))
            // With GAP_HANDLING_NONE, items are not moved between columns to close gaps.
            layoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
            // The shared layout manager is attached when the list has none, or when its current
            // one does not scroll vertically.
            if (it.layoutManager == null) {
                it.layoutManager = layoutManager
            } else if (!it.layoutManager!!.canScrollVertically()) {
                it.layoutManager = layoutManager
            }
        }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        // The shared layout manager leaves this view's list, so the next view's list can take it.
        requireView().findViewById<RecyclerView>(momentList).layoutManager = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SwipeRefreshLayout>(swipeRefreshLayout).setColorSchemeResources(
            R.color.Green,
            R.color.Orange, R.color.Blue, R.color.Purple
        )
        // The first load goes out before the listeners exist; its answer is handled on a later
        // callback.
        resetAndLoad()
        bindListeners()
    }

    private fun resetAndLoad() {
        // Resets only the filter value; the radio group's checked button is left as it is.
        categoryFilter = -1
        loadZzalbes(categoryFilter, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Only RESULT_OK from either launched screen reloads the current category from offset 0;
        // cancelled or unknown results leave the list as it is.
        when (requestCode) {
            detailRequestCode -> {
                if (resultCode == Activity.RESULT_OK) {
                    // After the detail screen, the list reloads when the entry was deleted there
                    // or edited from there (the editor's result is forwarded).
                    loadZzalbes(categoryFilter, 0)
                }
            }

            createRequestCode -> {
                if (resultCode == Activity.RESULT_OK) {
                    loadZzalbes(categoryFilter, 0)
                }
            }
        }
    }

    /**
     * Gives the list a padding of spacing on every side with clipToPadding off, so items scroll
     * through the padding. Each item gets spacing left and right, twice spacing below and none
     * above; for example, spacing 8 gives 8, 8 and 16.
     */
    inner class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Comparing paddingLeft makes the padding get set once instead of for every item laid
            // out.
            if (parent.paddingLeft != spacing) {
                parent.setPadding(spacing, spacing, spacing, spacing)
                parent.clipToPadding = false
            }
            outRect.top = 0
            outRect.bottom = spacing * 2
            outRect.left = spacing
            outRect.right = spacing
        }
    }

    companion object {
        /**
         * Page size sent with every request; the two request codes tell apart results from the
         * detail and create screens.
         */
        private var pageSize: Int = 50
        private var detailRequestCode: Int = 1
        private var createRequestCode: Int = 2
    }
}
