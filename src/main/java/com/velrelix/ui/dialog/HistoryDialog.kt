/*
 * Shows the user's history in a bottom-anchored, full-width dialog, with a spinner choosing
 * between the sent and received lists. Every load goes through loadHistory. It sets the list
 * adapter's mode, shows a blocking LoadingDialog and queues a paged getUserHistory call. Its
 * callback then either replaces the list (refresh) or appends to it (load more). Pull-to-refresh,
 * spinner changes and the initial setup ask for a refresh, while scrolling to the bottom asks for
 * the next page. The loading flag and the spinner's selection listener are shared state: both are
 * switched off while a request is pending and restored by the callbacks.
 */
package com.velrelix.ui.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import com.mntwon.viewting.R
import com.velrelix.AppConfig
import com.velrelix.MyApplication
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.UserInfo
import com.velrelix.data.http.model.FmHistoryResponse
import com.velrelix.helper.LoadingDialog
import com.velrelix.ui.adapter.FmHistoryAdapter
import kotlinx.android.synthetic.main.popup_history.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HistoryDialog : DialogFragment() {
    lateinit var mLayoutManager: LinearLayoutManager
    /**
     * Scratch values filled in by onScrolled to test whether the last row is on screen.
     */
    private var visibleItemCount: Int = 0
    private var firstVisibleItem: Int = 0
    private var totalItemCount: Int = 0
    private var currentMode = 0
    private var adapter: FmHistoryAdapter? = null
    /**
     * True while another page may exist; it is cleared when a load-more starts, so further
     * scrolling cannot queue a second request.
     */
    private var loading = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // requestFeature has to run before the dialog receives its content view, which is why it
        // happens here, before the view is returned.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        return View.inflate(activity, R.layout.popup_history, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        // Stretches the window to full width, wraps its height, pins it to the bottom of the
        // screen and gives it a transparent background.
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val params = dialog.window.attributes
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialog.window.setGravity(Gravity.BOTTOM)
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupListeners()
    }

    private fun setupViews() {
        val typeName = context!!.resources.getStringArray(R.array.history_type)
        // This local adapter feeds the spinner the history_type strings; the list's
        // FmHistoryAdapter is the field assigned below.
        val adapter = ArrayAdapter(context, R.layout.item_category_spin_main, typeName)
        adapter.setDropDownViewResource(R.layout.item_category_spin_dropdown)
        spType.adapter = adapter
        // Index 0 stands for MODE_SENT throughout this class, so a MALE user starts on the sent
        // list and anyone else on received, matching the first load below.
        spType.setSelection(if (MyInfo.sex == UserInfo.Gender.MALE) 0 else 1)

        this.adapter = FmHistoryAdapter()
        mLayoutManager = LinearLayoutManager(context)
        lvList.layoutManager = mLayoutManager

        swipeRefreshLayout.setColorSchemeResources(R.color.Green, R.color.Orange, R.color.Blue, R.color.Purple)
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadHistory(if (spType.selectedItemPosition == 0) MODE_SENT else MODE_RECEIVED, MODE_REFRESH)
            }
        })

        lvList.setHasFixedSize(true)
        lvList.adapter = this.adapter
        tvNoItem.visibility = View.GONE
        // The initial history type follows the user's own type
        loadHistory(if (MyInfo.sex == UserInfo.Gender.MALE) MODE_SENT else MODE_RECEIVED, MODE_REFRESH)
    }

    private fun setupListeners() {
        // The selection listener is attached only on the first touch, so the selection set in
        // setupViews does not start a load of its own; returning false lets the spinner still
        // handle the touch.
        spType.setOnTouchListener { v, event ->
            spType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    loadHistory(if (position == 0) MODE_SENT else MODE_RECEIVED, MODE_REFRESH)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
            false
        }
        btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        lvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked. Example: first visible 15, 5 rows on screen
                // and 20 in total gives 15 + 5 >= 20, so the next page is requested.
                if (dy > 0) {
                    firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition()
                    totalItemCount = mLayoutManager.itemCount
                    visibleItemCount = mLayoutManager.childCount
                    if (loading && firstVisibleItem + visibleItemCount >= totalItemCount) {
                        loading = false
                        loadHistory(if (spType.selectedItemPosition == 0) MODE_SENT else MODE_RECEIVED, MODE_LOAD_MORE)
                    }
                }
            }
        })
    }

    private fun loadHistory(mode: Int, requestMode: Int) {
        // The spinner listener stays removed while the request runs, and both callbacks install a
        // new one, so changing the type cannot start a second load.
        spType.onItemSelectedListener = null
        currentMode = mode
        if (currentMode == MODE_SENT)
            adapter?.setMode(FmHistoryAdapter.TYPE_SEND)
        else
            adapter?.setMode(FmHistoryAdapter.TYPE_RECEIVE)
        // Cancelling this loading dialog runs CancelRequestListener.
        LoadingDialog.showDialog(context!!, getString(R.string.msg_please_wait), CancelRequestListener)
        // Load more asks for the rows after those already shown: with a page size of 20 and 20
        // rows in the adapter the offset is 20, while a refresh always starts at 0.
        MyApplication.HttpService.getUserHistory(MyInfo.userId, mode, if (requestMode == MODE_LOAD_MORE) adapter!!.itemCount else 0, AppConfig.History.pageSize).enqueue(object : Callback<FmHistoryResponse> {
            override fun onResponse(call: Call<FmHistoryResponse>?, response: Response<FmHistoryResponse>?) {
                // Replies that arrive after the dialog is gone or hidden are dropped without
                // touching any view.
                if (context != null && isVisible) {
                    if (requestMode == MODE_REFRESH)
                        adapter?.clear()
                    // A missing body or result_data adds nothing; after a refresh this leaves the
                    // list empty and shows tvNoItem.
                    response?.body()?.result_data?.forEach { history -> adapter?.addHistory(history)}
                    tvNoItem.visibility = if (adapter!!.itemCount > 0) View.GONE else View.VISIBLE
                    adapter?.notifyDataSetChanged()
                    // More pages are assumed only when a full page came back. With a page size of
                    // 20, a reply of 13 rows sets this to false and scrolling stops asking, while
                    // 20 rows keeps it true.
                    loading = (response?.body()?.result_data?.size ?: 0) >= AppConfig.History.pageSize
                    swipeRefreshLayout.isRefreshing = false
                    LoadingDialog.dismissDialog()
                    spType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            loadHistory(if (position == 0) MODE_SENT else MODE_RECEIVED, MODE_REFRESH)
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {

                        }
                    }
                }
            }

            override fun onFailure(call: Call<FmHistoryResponse>?, t: Throwable?) {
                if (context != null)
                    // The error toast shows whenever a context exists, even when the cleanup below
                    // is skipped.
                    Toast.makeText(context, t.toString(), Toast.LENGTH_SHORT).show()
                if (context != null && isVisible) {
                    LoadingDialog.dismissDialog()
                    swipeRefreshLayout.isRefreshing = false
                    // Resetting to true lets the next scroll to the bottom retry the page.
                    loading = true
                    spType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            loadHistory(if (position == 0) MODE_SENT else MODE_RECEIVED, MODE_REFRESH)
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {

                        }
                    }
                }
            }
        })
    }

    /**
     * A single shared listener: cancelAll on the client's dispatcher stops every queued and
     * running call, not only this dialog's request.
     */
    private object CancelRequestListener : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            MyApplication.HttpClient.dispatcher().cancelAll()
        }
    }

    /**
     * MODE_SENT and MODE_RECEIVED are sent to getUserHistory as its mode argument. MODE_REFRESH
     * and MODE_LOAD_MORE only decide inside this class whether results replace or extend the list
     * and which offset is sent.
     */
    companion object {
        private var MODE_SENT = 1
        private var MODE_RECEIVED = 3
        private val MODE_REFRESH = 0
        private var MODE_LOAD_MORE = 2

        fun newInstance(): HistoryDialog {
            val dialog = HistoryDialog()
            return dialog
        }

        fun getMODE_SENT(): Int {
            return MODE_SENT
        }

        fun getMODE_RECEIVED(): Int {
            return MODE_RECEIVED
        }

        fun getMODE_REFRESH(): Int {
            return MODE_REFRESH
        }

        fun getMODE_LOAD_MORE(): Int {
            return MODE_LOAD_MORE
        }
    }
}
