/*
 * Shows history entries in a RecyclerView, each row giving a date, a status title, a value and a
 * running total. Callers fill it through clear and addHistory and choose the status title table
 * with setMode before rows are bound. The adapter does not notify the RecyclerView itself, so the
 * caller has to trigger the refresh.
 */
package com.velrelix.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mntwon.viewting.R
import com.velrelix.AppConfig
import com.mntwon.viewting.R.id as ViewIds
import com.velrelix.data.http.model.FmHistoryInfo
import java.text.NumberFormat

class FmHistoryAdapter : RecyclerView.Adapter<FmHistoryAdapter.HistoryViewHolder>() {

    /**
     * Set from the first parent in onCreateViewHolder. RecyclerView creates a holder before
     * binding it, so onBindViewHolder can resolve string resources through this context.
     */
    private var context: Context? = null

    private val history: MutableList<FmHistoryInfo>
    private var selectedPosition = -1

    // Selects whether the status column uses the point log or the cash log titles
    private var mode = TYPE_RECEIVE

    init {
        this.history = ArrayList()
    }

    fun clear() {
        this.history.clear()
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    fun addHistory(info: FmHistoryInfo) {
        this.history.add(info)
    }

    override fun getItemCount(): Int {
        return this.history.size
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val info = this.history[position]
        holder.dateText.text = info.date
        // TYPE_RECEIVE reads pointLogTitles and any other mode reads cashLogTitles. A state with
        // no title entry yields null, which leaves the status text empty.
        if (mode == TYPE_RECEIVE) {
            val status = AppConfig.pointLogTitles[info.state]
            holder.statusText.text = if (status != null) context?.resources?.getString(status) else null
        } else {
            val status = AppConfig.cashLogTitles[info.state]
            holder.statusText.text = if (status != null) context?.resources?.getString(status) else null
        }
        // NumberFormat uses the default locale's grouping, so 12345 shows as "12,345" in an
        // English locale.
        holder.valueText.text = NumberFormat.getInstance().format(info.value)
        holder.valueTotalText.text = NumberFormat.getInstance().format(info.value_total)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        if (this.context == null) {
            this.context = parent.context
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_history_list, parent, false)
        return HistoryViewHolder(view)
    }

    class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var dateText = view.findViewById<TextView>(ViewIds.tvDate)
        var statusText = view.findViewById<TextView>(ViewIds.tvStatus)
        var valueText = view.findViewById<TextView>(ViewIds.tvValue)
        var valueTotalText = view.findViewById<TextView>(ViewIds.tvValueTotal)
    }

    companion object {

        val TYPE_SEND = 0
        var TYPE_RECEIVE = 1
            private set
    }
}
