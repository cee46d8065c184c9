/*
 * Shows one user's profile, taken from the serializable UserInfo extra of the launch intent:
 * nickname coloured by gender, distance, formatted age, avatar and nation flag. initData must run
 * before initViews because the views read userInfo and avatarUrl. The window is flagged secure,
 * which blocks screenshots and screen recording of this screen.
 */
package com.velrelix.ui.activity

import android.app.ProgressDialog
import android.content.res.Resources
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.mntwon.viewting.R
import com.squareup.picasso.Picasso
import com.velrelix.MyApplication
import com.velrelix.data.model.UserInfo

class UserDetailViewActivity : AppCompatActivity() {

    private lateinit var app: MyApplication
    private lateinit var userInfo: UserInfo

    private var avatarUrl: String? =null

    lateinit var mProgressDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_detail_view)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        initData()
        initViews()
    }

    private fun initData(){
        app = applicationContext as MyApplication
        userInfo = intent.getSerializableExtra("UserInfo") as UserInfo
        if (userInfo==null) finish()
        // The small image URL decides later whether the remote avatar or a gender default is
        // loaded.
        avatarUrl = userInfo.imgSmall
    }

    private fun initViews(){

        findViewById<ImageView>(R.id.btClose).setOnClickListener { view ->  finish()}

        mProgressDialog = ProgressDialog(this)
        mProgressDialog.setMessage(getString(R.string.imageview_2))
        mProgressDialog.isIndeterminate = true
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        mProgressDialog.setCancelable(true)

        val txtNickname = findViewById<TextView>(R.id.txtNickname)
        txtNickname.text = userInfo.nickname
        // Any gender other than MALE gets the female colour.
        txtNickname.setTextColor(resources.getColor(if (userInfo.sex == UserInfo.Gender.MALE) R.color.male_color else R.color.female_color))
        val txtDistance = findViewById<TextView>(R.id.txtDistance)
        txtDistance.text = userInfo.distanceText
        val txtAge = findViewById<TextView>(R.id.txtAge)
        var txtAgeString = resources.getString(R.string.format_age)
        // The age is substituted into the format_age resource string.
        txtAgeString = String.format(txtAgeString, userInfo.age)
        txtAge.text = txtAgeString

        // A null or empty URL falls back to the bundled avatar for the user's gender.
        if (avatarUrl!=null && !avatarUrl!!.isEmpty()) {
            Picasso.with(this)
                    .load(avatarUrl).into(findViewById<ImageView>(R.id.iv_image))
        } else {
            Picasso.with(this)
                    .load(if (userInfo.sex == UserInfo.Gender.MALE) R.drawable.avatar_m else R.drawable.avatar_w)
                    .into(findViewById<ImageView>(R.id.iv_image))
        }

        // The flag drawable is looked up by the name in userInfo.nation. getIdentifier returns 0
        // when no drawable has that name, getDrawable then throws NotFoundException, and the catch
        // hides both nation views.
        try {
            findViewById<ImageView>(R.id.ivNation).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtNation).visibility = View.VISIBLE

            findViewById<ImageView>(R.id.ivNation).setImageDrawable(this.resources.getDrawable(this.resources.getIdentifier(userInfo.nation, "drawable", this.packageName)))
            findViewById<TextView>(R.id.txtNation).text = userInfo.nationName
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
            findViewById<ImageView>(R.id.ivNation).visibility = View.GONE
            findViewById<TextView>(R.id.txtNation).visibility = View.GONE
        }
    }

}
