/*
 * Feeds an expandable list of announcements in which group i comes from mGroupList and its
 * children from mChildList[i], so both lists must stay aligned by index. Group rows show title,
 * date, a read marker and an arrow that flips with expansion, while child rows show only the
 * description text. Both row kinds recycle views through a ViewHolder kept in the view's tag.
 */
package com.velrelix.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import com.mntwon.viewting.R
import com.velrelix.data.model.Announcement

/**
 * 공지사항 확장 목록 어댑터
 */
class AnnounceListAdapter(m_Context: Context, private var mGroupList: ArrayList<Announcement>, private var mChildList: ArrayList<ArrayList<Announcement>>) : BaseExpandableListAdapter() {
	private val inflater: LayoutInflater = LayoutInflater.from(m_Context)
	override fun hasStableIds(): Boolean {
		return true
	}

	/**
	 * Indexes the list directly, so an out-of-range position throws instead of yielding null.
	 */
	fun getGroupItem(groupPosition: Int): Announcement? {
		return mGroupList[groupPosition]
	}

	fun getChildItem(groupPosition: Int, childPosition: Int): Announcement {
		return mChildList[groupPosition][childPosition]
	}

	override fun getGroup(groupPosition: Int): Any? {
		return getGroupItem(groupPosition = groupPosition)
	}

	/**
	 * Ids are plain positions, so they follow list order rather than announcement identity.
	 */
	override fun getGroupId(groupPosition: Int): Long {
		return groupPosition.toLong()
	}

	override fun getGroupCount(): Int {
		return mGroupList.size
	}

	/**
	 * Throws if mChildList has fewer entries than mGroupList.
	 */
	override fun getChildrenCount(groupPosition: Int): Int {
		return mChildList[groupPosition].size
	}

	override fun getChild(groupPosition: Int, childPosition: Int): Any {
		return getChildItem(groupPosition = groupPosition, childPosition = childPosition)
	}

	/**
	 * Child ids restart at 0 in every group, so they are unique only within one group.
	 */
	override fun getChildId(groupPosition: Int, childPosition: Int): Long {
		return childPosition.toLong()
	}

	override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
		return true
	}

	override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
		var convertView = convertView
		val announceViewHolder: ViewHolder
		if (convertView == null) {
			announceViewHolder = ViewHolder()
			// Passing parent with attachToRoot false gives the row the parent's layout params
			// without adding it, which the list does itself.
			convertView = inflater.inflate(R.layout.item_announce_list, parent, false)
			announceViewHolder.title = convertView.findViewById(R.id.tvTitle) as TextView
			announceViewHolder.date = convertView.findViewById(R.id.tvDate) as TextView
			announceViewHolder.readStatus = convertView.findViewById(R.id.ivReadStatus) as ImageView
			announceViewHolder.toggleButton = convertView.findViewById(R.id.btToggle)
			announceViewHolder.toggleIcon = convertView.findViewById(R.id.ivToggle) as ImageView
			convertView.tag = announceViewHolder
		} else {
			announceViewHolder = convertView.tag as ViewHolder
		}
		
		// A recycled view gets its id rewritten on every bind, so the id always matches the group
		// it currently shows.
		convertView!!.id = groupPosition
		val announcement = getGroupItem(groupPosition = groupPosition) ?: return convertView
		announceViewHolder.title!!.text = announcement.title
		announceViewHolder.date!!.text = announcement.date
		// The read marker is hidden only when count is exactly 1; a count of 0 or 2 shows it.
		if(announcement.count == 1){
			announceViewHolder.readStatus!!.visibility = View.GONE
		} else {
			announceViewHolder.readStatus!!.visibility = View.VISIBLE
		}
		
		// 화살표 바뀌는 부분
		announceViewHolder.toggleIcon!!.setImageResource(if(isExpanded){R.drawable.arrow_top}else{R.drawable.arrow_under})
		
		return convertView
	}
	
	override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
		var convertView = convertView
		val announceViewHolder: ViewHolder
		if (convertView == null) {
			// Inflated without a parent, so the child row gets no layout params from the list.
			convertView = inflater.inflate(R.layout.item_announce_child, null)
			announceViewHolder = ViewHolder()
			announceViewHolder.childTitle = convertView!!.findViewById(R.id.tvTitle) as TextView
			convertView.tag = announceViewHolder
		} else {
			announceViewHolder = convertView.tag as ViewHolder
		}
		// Child rows show the announcement's desc, not its title.
		announceViewHolder.childTitle?.text = getChildItem(groupPosition = groupPosition, childPosition = childPosition).desc
		return convertView
	}
	
	/**
	 * One holder class serves both row kinds: group rows fill title, date, readStatus and the
	 * toggle fields, and child rows fill only childTitle.
	 */
	private class ViewHolder {
		internal var title: TextView? = null
		internal var date: TextView? = null
		internal var readStatus: ImageView? = null
		internal var childTitle: TextView? = null
		
		internal var toggleButton: View? = null
		internal var toggleIcon: ImageView? = null
	}
}
