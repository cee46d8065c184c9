/*
 * Supplies mask images to an AdapterView. Converted views are reused through a ViewHolder kept in
 * the view's tag, so findViewById runs once per inflated row.
 */
package com.velrelix.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.mntwon.viewting.R
import com.velrelix.AppConfig

class MaskAdapter(private val mContext: Context) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getCount(): Int {
        // The first entry of maskResIds is skipped, so 5 ids give 4 cells.
        return AppConfig.maskResIds.size - 1
    }

    /**
     * The item is its position, not the resource id that the cell shows.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val holder: ViewHolder
        val view : View
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_mask_btn, parent, false)
            holder = ViewHolder()

            // This id comes from com.brabelor.R, so item_mask_btn must use that id.
            holder.imageView = view.findViewById(com.brabelor.R.id.image)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        // Offset by one to match getCount: position 0 shows maskResIds[1], and with 5 ids position
        // 3 shows the last entry, maskResIds[4].
        holder.imageView?.setImageResource(AppConfig.maskResIds[position + 1])
        return view
    }

    private class ViewHolder {
        var imageView: ImageView? = null
    }
}
