/*
 * Adapts a string array to a spinner whose drop-down rows are checkboxes, and it tracks the chosen
 * position itself. The first and last rows get rounded backgrounds with extra padding. Tapping a
 * row records the choice, selects it in mSpinner and closes the popup by sending a back key press,
 * while the closed spinner keeps ArrayAdapter's default view.
 */
package com.velrelix.ui.adapter

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import com.mntwon.viewting.R
import com.velrelix.helper.CommonUtil

/**
 * 국가선택 스피너 어댑터
 */
class NationSpinnerAdapter(private val mContext: Context, private val layoutResource: Int, private val mData: Array<String>, val mSpinner: Spinner) : ArrayAdapter<String>(mContext, layoutResource, mData) {
	private var selectedPosition: Int = 0
	private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
	
	fun getNationView(position: Int, convertView: View?, parent: ViewGroup?): View {
		// Always inflates a fresh row and ignores convertView.
		val row = mInflater.inflate(R.layout.item_nation_spin, parent, false)
		val tvLabel = row.findViewById(R.id.cbBox) as CheckBox
		tvLabel.text = mData[position]
		
		// With a single item, position 0 matches only the first branch, so that row gets only top
		// styling.
		when(position){
			0 -> with(row.findViewById(R.id.llBack) as LinearLayout){
				setBackgroundResource(R.drawable.spin_nation_top)
				setPadding(0, CommonUtil.dpToPx(15f).toInt(), 0, 0)
			}
			mData.size-1 -> with(row.findViewById(R.id.llBack) as LinearLayout){
				setBackgroundResource(R.drawable.spin_nation_bottom)
				setPadding(0, 0, 0, CommonUtil.dpToPx(15f).toInt())
			}
		}
		
		
		// 선택한 체크
		tvLabel.isChecked = selectedPosition == position
		
		tvLabel.setOnClickListener {
			// selectedPosition starts at 0, so the first item shows as checked until a tap,
			// whatever mSpinner's own selection is.
			this@NationSpinnerAdapter.selectedPosition = position
			notifyDataSetChanged()
			mSpinner.setSelection(position)
			val rootView = parent?.rootView
			// A back press is sent as DOWN then UP at the root view, which dismisses the open
			// drop-down.
			rootView?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
			rootView?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
		}
		return row
	}
	
	override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View = getNationView(position, convertView, parent)
	
	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View = super.getView(position, convertView, parent)
}
