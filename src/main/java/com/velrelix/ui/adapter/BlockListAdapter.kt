/*
 * Shows UserNote entries in a list with one row per entry. Each row carries a circular avatar, a
 * nickname coloured by gender, a gender-and-age line and a button that passes the row's UserNote
 * to BlockClickListener. Rows are recycled through a ViewHolder stored in the view tag, and every
 * bind rewrites all fields and the click listener.
 */
package com.velrelix.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.mntwon.viewting.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import com.velrelix.data.model.UserInfo
import com.velrelix.data.model.UserNote
import com.velrelix.helper.transform.CircleTransformBuilder

class BlockListAdapter(private val m_Context: Context, var arrayList: ArrayList<UserNote>, private val mCallback: BlockClickListener) : BaseAdapter() {
	private val inflater: LayoutInflater = LayoutInflater.from(m_Context)
	/**
	 * Built lazily on first use and shared by every row, so resources are read once.
	 */
	private val mTransformation: Transformation by lazy {
		CircleTransformBuilder()
				.setBorderColor(m_Context.resources.getColor(R.color.Gray7))
				.setBorderWidth(1f)
				.setPadding(50f)
				.setBordered(false)
				.toTransformation()
	}
	
	override fun getItem(position: Int): Any? {
		return getBlockItem(position = position)
	}
	
	override fun getItemId(position: Int): Long {
		return position.toLong()
	}
	
	fun getBlockItem(position: Int): UserNote? {
		return arrayList[position]
	}
	
	override fun getCount(): Int {
		return arrayList.size
	}
	
	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		var view = convertView
		val blockViewHolder: ViewHolder
		if (view == null) {
			view = inflater.inflate(R.layout.item_block_list, parent, false)
			blockViewHolder = ViewHolder()
			blockViewHolder.avatar = view!!.findViewById(R.id.avatar) as ImageView
			blockViewHolder.nickname = view.findViewById(R.id.nickname) as TextView
			blockViewHolder.profile = view.findViewById(R.id.profile) as TextView
			blockViewHolder.blockOff = view.findViewById(R.id.rlBlockOff)
			view.tag = blockViewHolder
		} else {
			// A recycled view without a holder is returned unbound, showing whatever it held
			// before.
			if (view.tag == null) {
				return view
			}
			blockViewHolder = view.tag as ViewHolder
		}
		
		view!!.id = position
		val blockItem = getBlockItem(position = position) ?: return view

		val user = blockItem.user
		// 사진 로딩
		when {
			// A non-empty imgSmall is loaded remotely; otherwise MALE gets avatar_m and any other
			// value gets avatar_w, both with the same circle transform.
			user.imgSmall.isNotEmpty() -> Picasso.with(m_Context).load(user.imgSmall).transform(mTransformation).into(blockViewHolder.avatar)
			else -> Picasso.with(m_Context)
					.load(if (user.sex == UserInfo.Gender.MALE) R.drawable.avatar_m else R.drawable.avatar_w)
					.transform(mTransformation)
					.into(blockViewHolder.avatar)
		}
		
		// 닉네임
		blockViewHolder.nickname!!.text = user.nickname
		// This test checks FEMALE while the avatar and label check MALE, so any third gender value
		// gets the male colour but the female avatar and label.
		if(user.sex == UserInfo.Gender.FEMALE){
			blockViewHolder.nickname!!.setTextColor(m_Context.resources.getColor(R.color.female_color))
		} else {
			blockViewHolder.nickname!!.setTextColor(m_Context.resources.getColor(R.color.male_color))
		}
		
		// 성별, 나이
		val format = "%s " + m_Context.resources.getString(R.string.format_age)
		val sex = if(user.sex == UserInfo.Gender.MALE) m_Context.resources.getString(R.string.common_male) else m_Context.resources.getString(R.string.common_female)
		// The leading %s takes the gender label, and user.age is the next argument, consumed by
		// the format_age text.
		blockViewHolder.profile!!.text = String.format(format, sex, user.age)
		
		// 차단해제 버튼
		blockViewHolder.blockOff!!.setOnClickListener {
			// The lambda captures this bind's blockItem, so a recycled row reports the entry it
			// currently shows.
			mCallback.onBlockSelected(blockItem)
		}
		return view
	}
	
	private class ViewHolder {
		internal var avatar: ImageView? = null
		internal var nickname: TextView? = null
		internal var profile: TextView? = null
		internal var blockOff: View? = null
	}
	
	interface BlockClickListener {
		fun onBlockSelected(user: UserNote)
	}
}
