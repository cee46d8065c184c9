/*
 * Shows a popup card for one user, with the profile picture, a line-busy indicator, nation flag
 * and name, nickname, age and gender, plus buttons to follow or unfollow, open a message screen,
 * view the picture, cancel or confirm. newInstance puts the user in the fragment arguments and
 * attaches a listener. onCreateView inflates the layout with no title bar, onViewCreated calls
 * bindViews to fill the views and wire the clicks, and onStart makes the window full width with a
 * transparent background. Follow state is read from and written to the context's cache on each
 * tap.
 */
package com.velrelix.ui.dialog

import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.mntwon.viewting.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import com.velrelix.R.id as ViewIds
import com.velrelix.data.cache.getCache
import com.velrelix.data.model.NoteInfo
import com.velrelix.data.model.UserInfo
import com.velrelix.helper.transform.CircleTransformBuilder
import com.velrelix.ui.activity.ImageViewActivity
import com.velrelix.ui.activity.MessageDetailActivity

class UserInfoDialog : DialogFragment() {

    /**
     * Kept in the arguments by newInstance, so an instance the system recreates still has it.
     */
    val m_userInfo: UserInfo get() = arguments!!.getSerializable("userInfo") as UserInfo
    /**
     * Nullable, and every call goes through ?., so the buttons still dismiss when no listener is
     * set.
     */
    var listener: UserPopupListener? = null

    /**
     * Lazy, so resources is read only on first use in bindViews, when the fragment is attached.
     */
    private val mTransformation : Transformation by lazy {
        CircleTransformBuilder()
            .setBorderColor(resources.getColor(R.color.Gray7))
            .setBorderWidth(3.0f)
            .setBordered(false)
            .toTransformation()
    }

    private fun bindViews(){
        // 프로파일 사진 설정
        var male_profile_img = R.drawable.my_man
        var female_profile_img = R.drawable.my_women
        // With an empty imgSmall, the gender drawable itself is loaded and fitted to the view.
        // Otherwise the URL is loaded at 300x300 with that drawable as the placeholder. Any sex
        // other than MALE gets the female image.
        if (m_userInfo.imgSmall.isNotEmpty()){
            Picasso.with(context)
                .load(m_userInfo.imgSmall)
                .resize(300, 300)
                .centerInside()
                .placeholder(if (m_userInfo.sex == UserInfo.Gender.MALE) male_profile_img else female_profile_img)
                .transform(mTransformation)
                .into(view!!.findViewById<ImageView>(ViewIds.ivProfile))
        }else{
            Picasso.with(context)
                .load(if (m_userInfo.sex == UserInfo.Gender.MALE) male_profile_img else female_profile_img)
                .placeholder(if (m_userInfo.sex == UserInfo.Gender.MALE) male_profile_img else female_profile_img)
                .centerInside()
                .fit()
                .transform(mTransformation)
                .into(view!!.findViewById<ImageView>(ViewIds.ivProfile))
        }

        // 회선 담당
        if (m_userInfo.busy != 1 && m_userInfo.screenshot != 1)
            // Hidden only when neither busy nor screenshot equals 1, so either flag being 1 shows
            // the animated indicator.
            this.view!!.findViewById<RelativeLayout>(ViewIds.rl_line_busy).visibility = View.GONE
        else {
            this.view!!.findViewById<RelativeLayout>(ViewIds.rl_line_busy).visibility = View.VISIBLE
            // The cast needs ivLineBusy's background in popup_user to be an AnimationDrawable, or
            // it throws ClassCastException.
            val busyAnimation = view!!.findViewById<ImageView>(ViewIds.ivLineBusy).background as AnimationDrawable
            busyAnimation.start()
        }

        // 국가표시
        try {
            view!!.findViewById<ImageView>(ViewIds.ivNation).visibility = View.VISIBLE
            // Looks up a drawable whose name is the nation value. If a NotFoundException is
            // thrown, the flag is hidden and txtNation keeps its layout text.
            view!!.findViewById<ImageView>(ViewIds.ivNation)
                .setImageResource(resources.getIdentifier(m_userInfo.nation, "drawable", context!!.packageName))

            view!!.findViewById<TextView>(ViewIds.txtNation).text = m_userInfo.nationName
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
            view!!.findViewById<ImageView>(ViewIds.ivNation).visibility = View.GONE
        }

        view!!.findViewById<TextView>(ViewIds.txt_nickname).text = m_userInfo.nickname
        view!!.findViewById<TextView>(ViewIds.txt_other).text = String.format(resources.getString(R.string.format_age), m_userInfo.age)

        // Any sex other than FEMALE gets the male colour and icon, the opposite default from the
        // profile placeholder.
        view!!.findViewById<TextView>(ViewIds.txt_nickname)
            .setTextColor(resources.getColor(if(m_userInfo.sex == UserInfo.Gender.FEMALE) R.color.female_color else R.color.male_color))
        view!!.findViewById<ImageView>(ViewIds.iv_gender)
            .setImageResource(if(m_userInfo.sex == UserInfo.Gender.FEMALE) R.drawable.ic_female else R.drawable.ic_male)

        // The listener is called before dismiss, while the dialog is still showing.
        view!!.findViewById<ImageButton>(ViewIds.btCancel).setOnClickListener {
            listener?.onCancel()
            dismiss()
        }

        view!!.findViewById<ImageButton>(ViewIds.btConfirm).setOnClickListener {
            listener?.onConfirm()
            dismiss()
        }

        // Sets the starting icon from the cache, showing unfollow when the user is already a
        // friend.
        if (context!!.getCache().isFriend(m_userInfo))
            view!!.findViewById<ImageButton>(ViewIds.btFollow).setImageResource(R.drawable.ic_popup_unfollow)
        else
            view!!.findViewById<ImageButton>(ViewIds.btFollow).setImageResource(R.drawable.ic_popup_follow)

        view!!.findViewById<ImageButton>(ViewIds.btFollow).setOnClickListener {
            // Checks the cache again at tap time rather than reusing the state from binding, so
            // repeated taps toggle back and forth. On follow, the user is saved before being added
            // as a friend.
            if ( context!!.getCache().isFriend(m_userInfo) ) {
                Toast.makeText(context, String.format(getString(R.string.message_15), m_userInfo.nickname), Toast.LENGTH_SHORT).show()
                context!!.getCache().removeFriend(m_userInfo)
                view!!.findViewById<ImageButton>(ViewIds.btFollow).setImageResource(R.drawable.ic_popup_follow)

            } else {
                Toast.makeText(context, String.format(getString(R.string.message_14), m_userInfo.nickname), Toast.LENGTH_SHORT).show()
                context!!.getCache().saveUser(m_userInfo)
                context!!.getCache().addFriend(m_userInfo)
                view!!.findViewById<ImageButton>(ViewIds.btFollow).setImageResource(R.drawable.ic_popup_unfollow)
            }
        }

        view!!.findViewById<ImageView>(ViewIds.ivProfile).setOnClickListener {
            // Does nothing when there is no image URL. Otherwise it passes imgSmall under the
            // "ImageUrl" extra.
            if (m_userInfo.imgSmall.isNotEmpty()) {
                val imageViewIntent = Intent(context, ImageViewActivity::class.java)
                imageViewIntent.putExtra("ImageUrl", m_userInfo.imgSmall)
                startActivity(imageViewIntent)
            }
        }

        view!!.findViewById<ImageButton>(ViewIds.btMsg).setOnClickListener {
            // A fresh NoteInfo that carries only this user is handed to the message screen. The
            // dialog then dismisses without calling the listener.
            val noteInfo: NoteInfo = NoteInfo()
            noteInfo.user = m_userInfo

            val intent = Intent(context, MessageDetailActivity::class.java)
            intent.putExtra("noteInfo", noteInfo)
            startActivity(intent)

            dismiss()
        }
    }

    interface UserPopupListener {
        fun onCancel()
        fun onConfirm()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // requestFeature must run before content is added to the window, so it is done here before
        // the view is returned.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        // Inflated with no parent, so the root's layout params are not applied, and onStart sets
        // the window size instead.
        return View.inflate(activity!!, R.layout.popup_user, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            // Runs on every start, so the size, gravity and transparent background are applied
            // again once the window exists.
            val attributes = dialog.window.attributes
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialog.window.setGravity(Gravity.CENTER)
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // bindViews relies on view!!, which is only non-null after onCreateView has returned, so
        // it is called from here.
        bindViews()
    }

    // CREATE INSTANCE
    companion object Factory {
        /**
         * The listener is set directly rather than through arguments, so an instance the system
         * recreates has none, and its cancel and confirm buttons only dismiss.
         */
        fun newInstance(user : UserInfo, listener: UserPopupListener): UserInfoDialog {
            val dialog = UserInfoDialog()
            // The "userInfo" key must match the one the m_userInfo getter reads.
            dialog.arguments = Bundle().apply { putSerializable("userInfo", user) }
            dialog.listener = listener
            return dialog
        }
    }
}
