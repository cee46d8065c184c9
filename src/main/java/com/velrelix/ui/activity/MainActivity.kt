/*
 * Main screen of the app: it gates entry on login, then wires up the tabs, follow list, mask
 * picker, chat requests and location on top of CallActivity's video call support. onCreate injects
 * dependencies and binds the video renderers. It then takes one of three paths: reopen a blocked
 * profile for editing, show sign-up, or call onLoggedIn directly. Both dialog paths also call
 * onLoggedIn when their dialog reports completion. onLoggedIn sets up views, listeners, the local
 * broadcast receiver, XMPP, Firebase and location before it reveals rlMain. Server calls go
 * through the injected HttpService and Retrofit callbacks, which update MyInfo, the shared
 * ChatRoom or the local cache and then refresh views. Other screens reach this activity through
 * local broadcasts and XMPP packets, and onDestroy undoes the receivers, location updates and XMPP
 * connection.
 */
package com.velrelix.ui.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.provider.MediaStore
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.MemoryCategory
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.SignUpEvent
import com.google.firebase.FirebaseApp
import com.kobakei.ratethisapp.RateThisApp
import com.mntwon.viewting.R
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.velrelix.AppConfig
import com.velrelix.MyApplication
import com.velrelix.data.cache.getCache
import com.velrelix.data.http.HttpService
import com.velrelix.data.http.model.FmOnlineResponse
import com.velrelix.data.http.model.FmPointResponse
import com.velrelix.data.http.model.FmRoomInfoResponse
import com.velrelix.data.http.model.FmSigninInfo
import com.velrelix.data.model.ChatRoom
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.NoteInfo
import com.velrelix.data.model.UserInfo
import com.velrelix.data.model.ZzalInfo
import com.velrelix.di.activity.LocationModule
import com.velrelix.helper.BackExitToast
import com.velrelix.helper.CommonUtil
import com.velrelix.helper.FileUtils
import com.velrelix.helper.LoadingDialog
import com.velrelix.helper.LocationService
import com.velrelix.helper.transform.CircleTransformBuilder
import com.velrelix.helper.looppager.LoopViewPager
import com.velrelix.ui.adapter.FollowUserRecyclerViewAdapter
import com.velrelix.ui.adapter.MaskAdapter
import com.velrelix.ui.adapter.MaskPagerAdapter
import com.velrelix.ui.dialog.FavNationDialog
import com.velrelix.ui.dialog.FavSexDialog
import com.velrelix.ui.dialog.MessageDialog
import com.velrelix.ui.dialog.ProfileRegisterDialog
import com.velrelix.ui.dialog.TutorialDialog
import com.velrelix.ui.dialog.UserInfoDialog
import com.velrelix.ui.dialog.VideoChatRequestDialog
import com.velrelix.ui.fragment.LiveFragment
import com.velrelix.ui.fragment.MessageFragment
import com.velrelix.ui.fragment.ZzalbeListFragment
import com.velrelix.xmpp.XmppEndPointService
import com.velrelix.xmpp.XmppListener
import com.velrelix.xmpp.XmppManager
import com.velrelix.xmpp.XmppPacket

import io.fabric.sdk.android.Fabric

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.launch

import org.appspot.apprtc.CallActivity
import org.appspot.apprtc.PercentFrameLayout
import org.webrtc.SurfaceViewRenderer

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.io.File
import java.io.IOException
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Calendar

import javax.inject.Inject

/**
 * 메인화면
 */
class MainActivity : CallActivity(), XmppListener {
  /**
   * Filled by the MainActivity subcomponent in onCreate, so these fields must not be read before
   * that injection runs.
   */
  @Inject lateinit var Http: HttpService
  @Inject lateinit var locationManager: LocationManager
  @Inject lateinit var xmppEndPoint: XmppManager

  /**
   * Held so onActivityResult can hand a cropped photo to whichever register dialog, sign-up or
   * profile edit, is showing.
   */
  private var profileRegisterDialog: ProfileRegisterDialog? = null
  private var liveFragment: LiveFragment? = null
  private var messageFragment: MessageFragment? = null
  private var zzalbeListFragment: ZzalbeListFragment? = null
  private var followAdapter: FollowUserRecyclerViewAdapter? = null
  private var maskPagerAdapter: MaskPagerAdapter? = null
  /**
   * Source image for the crop step: openCamera sets it before a capture, or the gallery result
   * sets it; onActivityResult reads it.
   */
  private var photoUri: Uri? = null
  /**
   * Path of the current crop output file. The previous file is deleted each time a new path is
   * made, and the crop result passes this path to the register dialog.
   */
  private var photoPath: String = ""
  /**
   * Set in registerEventReceiver and unregistered in onDestroy.
   */
  private var eventReceiver: BroadcastReceiver? = null
  private var backExitToast: BackExitToast? = null
  /**
   * Readable from outside but settable only here; null until startLocationService runs.
   */
  var locationService: LocationService? = null
    private set
  private var locationProviderReceiver: MainActivity.LocationProviderReceiver? = null

  /**
   * Built once on first use, which defers reading resources until the activity has a context.
   * Border width and color are set, but setBordered(false) turns the border off.
   */
  private val mTransformation by lazy {
    val res = this@MainActivity.resources

    CircleTransformBuilder()
        .setBorderWidth(1.0f)
        .setBorderColor(res.getColor(R.color.Gray1))
        .setBordered(false)
        .toTransformation()
  }

  /**
   * Horizontal layout for the follow strip, attached to lvFollowUser in onLoggedIn before any
   * adapter is set.
   */
  private val followLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
  /**
   * Callbacks from rows of the follow list; each one acts on the UserInfo of its row.
   */
  val followAdapterListener: FollowUserRecyclerViewAdapter.FollowAdapterListener = object : FollowUserRecyclerViewAdapter.FollowAdapterListener {
    override fun onDelete(info: UserInfo) {
      // Removes the friend from the cache and rebuilds the list, which leaves the follow panel
      // visible.
      this@MainActivity.getCache().removeFriend(info)
      this@MainActivity.refreshFollowList()
    }

    override fun onItemClick(info: UserInfo) {
      // Rows without a small image are not opened in the detail screen.
      if (info.imgSmall.isNotEmpty()) {
        val intent = Intent(this@MainActivity, UserDetailViewActivity::class.java)
        intent.putExtra("UserInfo", info)
        this@MainActivity.startActivity(intent)
      }
    }

    override fun onVideoCall(info: UserInfo) {
      // The follow panel is closed before the checks run, so it stays closed even when the call is
      // refused.
      this@MainActivity.findViewById<RelativeLayout>(R.id.rlFollowView).visibility = View.GONE
      // Refused when the user is busy, or when the user is offline with screenshot set to 1. For
      // example, busy 0, online 0, screenshot 0 passes, while busy 0, online 0, screenshot 1
      // fails.
      if (info.busy != 1 && (info.online != 0 || info.screenshot != 1)) {
        // Tells listeners that a video chat is starting; this includes the activity's own
        // receiver, which calls resetToHome.
        LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(Intent("video_chat_start_nofity"))
        this@MainActivity.startVideoChat(info)
      }
      else {
        Toast.makeText(this@MainActivity, R.string.video_07, Toast.LENGTH_SHORT).show()
      }
    }

    override fun onMessage(info: UserInfo) {
      this@MainActivity.sendNote(info)
    }
  }

  /**
   * Only STATE_HIDDEN and STATE_VISIBLE change rlMain; any other value is ignored.
   */
  fun setMainVisibility(visibility: Int) {
    if (visibility == STATE_HIDDEN)
      this@MainActivity.findViewById<RelativeLayout>(R.id.rlMain).visibility = View.GONE
    else if (visibility == STATE_VISIBLE)
      this@MainActivity.findViewById<RelativeLayout>(R.id.rlMain).visibility = View.VISIBLE
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Crash and event reporting are registered right after the base class is created.
    Fabric.with(this, Crashlytics())
    Fabric.with(this, Answers())

    // Injection must come before anything that uses Http, xmppEndPoint or locationManager.
    MyApplication.graph.createMainActivitySubcomponent(LocationModule(this)).inject(this)
    setContentView(R.layout.activity_main)

    backExitToast = BackExitToast(this)

    // The renderers and their layouts are assigned to inherited fields before initAppRTC is
    // called.
    localRender = findViewById<SurfaceViewRenderer>(R.id.local_video_view)
    remoteRender = findViewById<SurfaceViewRenderer>(R.id.remote_video_view)

    localRenderLayout = findViewById<PercentFrameLayout>(R.id.local_video_layout)
    remoteRenderLayout = findViewById<PercentFrameLayout>(R.id.remote_video_layout)

    initAppRTC()

    // A BlockNickname launch keeps the main screen hidden and goes straight to profile editing;
    // notification extras are not handled on this path.
    if (intent != null && intent.getStringExtra("BlockType") == "BlockNickname") {
      this@MainActivity.setMainVisibility(STATE_HIDDEN)
      fetchUserInfo()
    }
    else {
      // Checks the in-memory flag first and loads the stored state only when that flag is false.
      if (!MyInfo.isLoggedIn && !MyInfo.load(this@MainActivity).isLoggedIn) {
        setMainVisibility(STATE_HIDDEN)
        showSignUpDialog()
      }
      else {
        onLoggedIn()
      }

      // A launch from a notification opens the matching screen on top: post detail for a new
      // comment, or the message tab for a new message. Other values and a missing extra do
      // nothing.
      intent?.let {
        val event = it.getStringExtra("Notification") ?: return@let
        when (event) {
          "NewZzalbeComment" -> {
            val info: ZzalInfo?
            if (it.getSerializableExtra("ZzalbeInfo") != null) {
              info = it.getSerializableExtra("ZzalbeInfo") as ZzalInfo
              val intent = Intent(this, ZzalbeDetailActivity::class.java)
              intent.putExtra("ZzalbeInfo", info)
              startActivity(intent)
            }
          }
          "NewMessage" -> showMessageFragment()
        }
      }
    }
  }

  /**
   * Same routing as in onCreate, for notifications that arrive while the activity already exists;
   * a missing Notification extra returns early.
   */
  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)

    intent?.let {
      val event: String = it.getStringExtra("Notification") ?: return
      when (event) {
        "NewZzalbeComment" -> {
          val info: ZzalInfo?
          if (it.getSerializableExtra("ZzalbeInfo") != null) {
            info = it.getSerializableExtra("ZzalbeInfo") as ZzalInfo
            val intent = Intent(this, ZzalbeDetailActivity::class.java)
            intent.putExtra("ZzalbeInfo", info)
            startActivity(intent)
          }
        }
        "NewMessage" -> showMessageFragment()
      }
    }
  }

  override fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
    outState?.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE")
    super.onSaveInstanceState(outState, outPersistentState)
  }

  override fun onResume() {
    super.onResume()
    resume()
  }

  override fun onPause() {
    // Ends the call through the inherited disconnect and broadcasts videocallfinish before the
    // base class pauses.
    disconnect()
    LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("videocallfinish"))
    super.onPause()
  }

  override fun onDestroy() {
    // Sign-out runs on a background pool with a blocking execute, so the main thread never waits
    // on it; network errors are dropped.
    launch(CommonPool) {
      // Sign out on the server if logged in
      if (MyInfo.isLoggedIn) {
        try {
          Http.signout(MyInfo.userId)
              .execute()
        } catch (e: IOException) {
        }
      }
    }

    eventReceiver?.let {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
    }

    // Only startLocationService sets this, and that runs only on the logged-in path, so it can be
    // null here.
    if (locationProviderReceiver != null) {
      unregisterReceiver(locationProviderReceiver)
    }
    locationService?.stopLocationUpdates()

    disconnectXmpp()

    super.onDestroy()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Three steps chain here: a camera or gallery result, then the crop, then the crop result goes
    // to the register dialog. A cancelled result stops the chain at any step.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == REQUEST_PICK) {
        if (data != null) {
          // For a gallery pick the source is the returned Uri; without data, the previous photoUri
          // is reused.
          photoUri = data.data
        }
        // The previous crop output is deleted before a new path of the form tmp_<millis>.jpg in
        // the app's external files directory is made for this crop.
        FileUtils.deleteRecursively(photoPath)
        photoPath = StringBuilder().apply {
          append(getExternalFilesDir(null)!!.path)
          append("/tmp_")
          append(System.currentTimeMillis().toString())
          append(".jpg")
        }.toString()
        val destinationUri = Uri.fromFile(File(photoPath))
        // Crops to a square with guidelines on; the crop screen reports back to this activity with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        photoUri?.let {
          CropImage.activity(it)
              .setOutputUri(destinationUri)
              .setAspectRatio(1, 1)
              .setGuidelines(CropImageView.Guidelines.ON)
              .start(this@MainActivity)
        }
      }
      else if (requestCode == REQUEST_CAPTURE) {
        // For a capture, the source is the photoUri that openCamera set and the camera wrote to;
        // the crop output still gets its own new file.
        FileUtils.deleteRecursively(photoPath)
        photoPath = StringBuilder().apply {
          append(getExternalFilesDir(null)!!.path)
          append("/tmp_")
          append(System.currentTimeMillis().toString())
          append(".jpg")
        }.toString()

        val destinationUri = Uri.fromFile(File(photoPath))
        photoUri?.let {
          CropImage.activity(it)
              .setOutputUri(destinationUri)
              .setAspectRatio(1, 1)
              .setGuidelines(CropImageView.Guidelines.ON)
              .start(this@MainActivity)
        }
      }
      else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
        // The crop was written to photoPath, so the dialog receives that path. If the dialog is
        // gone or not visible, the file stays unused.
        val dialogFragment = profileRegisterDialog
        if (dialogFragment != null && dialogFragment.isVisible) {
          dialogFragment.updatePhoto(photoPath)
        }
      }
    }
  }

  override fun onBackPressed() {
    // Back closes one layer at a time in this order: tab fragment, follow panel, mask board, mask
    // preview. Only when none of these is open does it reach the exit check.
    if (supportFragmentManager.backStackEntryCount > 0) {
      resetTabs()
    }
    else if (this@MainActivity.findViewById<RelativeLayout>(R.id.rlFollowView).visibility == View.VISIBLE) {
      this@MainActivity.findViewById<RelativeLayout>(R.id.rlFollowView).visibility = View.GONE
    }
    else if (this@MainActivity.findViewById<RelativeLayout>(R.id.rlMaskBoard).visibility == View.VISIBLE) {
      this@MainActivity.findViewById<RelativeLayout>(R.id.rlMaskBoard).visibility = View.GONE
      this@MainActivity.findViewById<ImageView>(R.id.ivMaskIcon).setImageResource(R.drawable.ic_mask)
    }
    else if (this@MainActivity.findViewById<RelativeLayout>(R.id.rlMaskLocal).visibility == View.VISIBLE) {
      // selectMask(-1) hides the preview, re-enables the filter buttons and sets the mask to 0.
      selectMask(-1)
    }
    else if (backExitToast == null || backExitToast!!.handleBackPress()) {
      exitApp(true)
    }
  }

  /**
   * Pops the top tab fragment, if there is one, and clears all three tab selections; the
   * video-chat-start broadcast calls this.
   */
  fun resetToHome() {
    if (supportFragmentManager.backStackEntryCount > 0) {
      supportFragmentManager.popBackStack()
    }
    findViewById<ImageButton>(R.id.btLive).isSelected = false
    findViewById<ImageButton>(R.id.btMessage).isSelected = false
    findViewById<ImageButton>(R.id.btMoment).isSelected = false
  }

  /**
   * Same steps as resetToHome. It runs before each tab is opened and on back press, so each newly
   * opened tab replaces the previous one and the back stack holds at most one entry.
   */
  fun resetTabs() {
    if (supportFragmentManager.backStackEntryCount > 0) {
      supportFragmentManager.popBackStack()
    }
    findViewById<ImageButton>(R.id.btLive).isSelected = false
    findViewById<ImageButton>(R.id.btMessage).isSelected = false
    findViewById<ImageButton>(R.id.btMoment).isSelected = false
  }

  /**
   * Runs once login is confirmed, from onCreate or from a register dialog's completion callback.
   * It reveals rlMain only after views, listeners, the receiver, XMPP, Firebase and location are
   * set up.
   */
  fun onLoggedIn() {
    showTutorialIfNeeded()
    updateUnreadCount()

    Glide.get(this).setMemoryCategory(MemoryCategory.NORMAL)

    // Starts with no tab content, the bottom bar shown and the follow panel closed.
    findViewById<FrameLayout>(R.id.flRealContent).visibility = View.GONE
    findViewById<LinearLayout>(R.id.llBottom).visibility = View.VISIBLE
    findViewById<RelativeLayout>(R.id.rlFollowView).visibility = View.GONE

    findViewById<RecyclerView>(R.id.lvFollowUser)
        .layoutManager = followLayoutManager

    setupMaskViews()

    // When debug mode is on, the shop button is hidden.
    if (AppConfig.instance.isDebugMode) {
      findViewById<ImageButton>(R.id.btShop).visibility = View.GONE
    }

    updateMyInfoViews()
    setupClickListeners()
    registerEventReceiver()
    connectXmpp()
    initFirebase()
    startLocationService()

    setMainVisibility(STATE_VISIBLE)

    checkRating()
  }

  /**
   * Detaches this activity from XMPP packets and resets the connection state before finishing; the
   * XMPP connection itself is closed in onDestroy.
   */
  fun exitApp(goBack: Boolean) {
    XmppManager.getInstance().removeListener(this)
    XmppManager.getInstance().setConnectionState(false, null)

    finish()
  }

  /**
   * Used for the BlockNickname launch. It loads the account by device id and, on result_code 0,
   * saves it and opens the register dialog in edit mode; that dialog's completion calls
   * onLoggedIn.
   */
  private fun fetchUserInfo() {
    Http.getUserInfo(CommonUtil.getDeviceId(this@MainActivity))
        .enqueue(object : Callback<FmSigninInfo> {
          override fun onFailure(call: Call<FmSigninInfo>?, t: Throwable?) {
            // Without the server the screen cannot go on, so the activity closes.
            Toast.makeText(this@MainActivity, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
            this@MainActivity.finish()

          }

          override fun onResponse(call: Call<FmSigninInfo>?, response: Response<FmSigninInfo>?) {
            // A null body or a non-zero result_code shows nothing and leaves the main screen
            // hidden.
            if (response?.body() != null) {
              if (response.body()!!.result_code == 0) {
                MyInfo.applyData(response.body()!!.result_data)
                MyInfo.saveSettings(this@MainActivity)
                MyInfo.saveUser(this@MainActivity)
                // Kept in profileRegisterDialog so that a cropped photo can reach this dialog.
                profileRegisterDialog = ProfileRegisterDialog().apply {
                  editMode = true
                  registerMode = false
                  this.show(supportFragmentManager, "")
                  this.mListener = object : ProfileRegisterDialog.RegisterListener {
                    override fun onComplete() {
                      onLoggedIn()
                    }
                  }
                }
              }
            }
          }
        })
  }

  fun openMessageDetail(note: NoteInfo) {
    val intent = Intent(this, MessageDetailActivity::class.java)
    intent.putExtra("noteInfo", note)
    this@MainActivity.startActivity(intent)
  }

  /**
   * Asks the server to open a note to the peer. On result_code 0 it stores the returned point
   * balance, caches the peer, marks the peer's notes read and opens the message detail.
   */
  fun sendNote(peerUserInfo: UserInfo) {
    // Cancelling this dialog cancels every HTTP call in the shared client.
    LoadingDialog.showDialog(this,
                                      getString(R.string.msg_please_wait),
                                      SendNoteCancelListener)
    Http.sendNoteOne(MyInfo.userId, peerUserInfo.userId)
        .enqueue(object : Callback<FmPointResponse> {
          override fun onFailure(call: Call<FmPointResponse>?, t: Throwable?) {
            LoadingDialog.dismissDialog()
            Toast.makeText(this@MainActivity, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
          }

          override fun onResponse(call: Call<FmPointResponse>?, response: Response<FmPointResponse>?) {
            LoadingDialog.dismissDialog()

            response?.body()?.let {
              // Any non-zero code shows the server's message and opens nothing.
              if (it.result_code != 0) {
                Toast.makeText(this@MainActivity, it.result_msg, Toast.LENGTH_SHORT).show()
              }
              else {
                MyInfo.point = it.result_data.point
                updateHeartView()

                val noteInfo = NoteInfo()
                noteInfo.user = peerUserInfo

                val cache = this@MainActivity.getCache()
                cache.saveUser(noteInfo.user)

                // The peer's notes are marked with AppConfig's read value before the badge is
                // recounted, so the new count already leaves them out.
                cache.markNotesReadByUser(noteInfo.user.userId, AppConfig.instance.noteRead)
                updateUnreadCount()
                openMessageDetail(noteInfo)
              }
            }
          }
        })
  }

  /**
   * Handles XMPP packets from other users. A type 22 request either gets a busy reply or opens the
   * chat screen. Any packet not from the user held in xmppEndPoint.userInfo refreshes the unread
   * badge.
   */
  override fun onMessage(packet: XmppPacket) {
    // Packets sent by this same user are ignored.
    if (MyInfo.userId == packet.fromUser.userId) {
      return
    }

    when (packet.type) {
      // 22: 영상채팅 요청, 요청 대기중이면 23(통화중)으로 응답한다.
      22 -> {
        if (XmppManager.getInstance().mode == 2) {
          // The reply sends the request's content back; returning here skips the unread refresh.
          XmppManager.getInstance().sendMessage(23, packet.fromUser, packet.content)
          return
        }
        else {
          // Fills the shared ChatRoom as a direct chat with the sender before
          // VideoChatChildActivity starts.
          ChatRoom.getOrCreate().type = ChatRoom.directType
          ChatRoom.getOrCreate().userInfo = packet.fromUser
          this@MainActivity.startActivity(Intent(this@MainActivity, VideoChatChildActivity::class.java))
        }
      }
    }

    var fromPeer = false
    // Only an authenticated endpoint is compared, so while it is not authenticated every packet
    // refreshes the badge.
    if (xmppEndPoint.isAuthenticated) {
      if (xmppEndPoint.userInfo.userId == packet.fromUser.userId) {
        fromPeer = true
      }
    }

    if (!fromPeer) {
      updateUnreadCount()
    }
  }

  private fun checkRating() {
    // Both onYesClicked and onNoClicked mark the app as rated; onCancelClicked does nothing, so the
    // prompt can appear again.
    if (!MyInfo.isRated(this@MainActivity)) {
      // Config(3, 10) gives the install-day and launch-count thresholds; the dialog appears only
      // once the library finds them met.
      val config = RateThisApp.Config(3, 10)
      with(config) {
        this.setTitle(R.string.str_rate_01)
        this.setMessage(R.string.str_rate_02)
        this.setYesButtonText(R.string.str_rate_03)
        this.setNoButtonText(R.string.str_rate_05)
        this.setCancelButtonText(R.string.str_rate_04)
      }
      RateThisApp.init(config)
      RateThisApp.showRateDialogIfNeeded(this@MainActivity)

      RateThisApp.setCallback(object : RateThisApp.Callback {
        override fun onYesClicked() {
          MyInfo.markRated(this@MainActivity)
        }

        override fun onNoClicked() {
          MyInfo.markRated(this@MainActivity)
        }

        override fun onCancelClicked() {}
      })
    }
  }

  private fun initFirebase() {
    FirebaseApp.initializeApp(this)
  }

  private fun showTutorialIfNeeded() {
    // pref_tutorial holds a time in millis and is 0 when unset, so the first call shows the
    // tutorial. Storing Long.MAX_VALUE makes the check false on every later call.
    val settings = getSharedPreferences("pref_setting", Context.MODE_PRIVATE)
    val tutorialPoint = settings.getLong("pref_tutorial", 0)

    if (tutorialPoint < Calendar.getInstance().timeInMillis) {
      showTutorial()
      settings.edit().putLong("pref_tutorial", Long.MAX_VALUE).apply()
    }
  }

  /**
   * 로그인 사용자의 정보를 갱신한다.
   */
  private fun updateMyInfoViews() {
    // 가입자의 썸네일을 보여준다.
    if (MyInfo.imgSmall.isNotEmpty()) {
      // With an image URL the picture loads from it; otherwise a placeholder for the user's gender
      // is shown. Both are cropped to fit and drawn as a circle.
      Picasso.with(this@MainActivity)
          .load(MyInfo.imgSmall)
          .centerCrop()
          .fit()
          .transform(mTransformation)
          .into(findViewById<ImageView>(R.id.ivMyProfile))
    }
    else {
      Picasso.with(this@MainActivity)
          .load(if (MyInfo.sex == UserInfo.Gender.MALE) R.drawable.my_man else R.drawable.my_women)
          .centerCrop()
          .fit()
          .transform(mTransformation)
          .into(findViewById<ImageView>(R.id.ivMyProfile))
    }

    try {
      // The nation code is used as a drawable name, so the flag shown depends on a drawable with
      // exactly that name.
      findViewById<ImageView>(R.id.ivMyNation).setImageResource(resources.getIdentifier(MyInfo.nation, "drawable", packageName))
    }
    catch (e: Resources.NotFoundException) {
      e.printStackTrace()
    }

    findViewById<TextView>(R.id.tvMyNickname).text = MyInfo.nickname

    updateHeartView()

  }

  /**
   * Tab buttons open their fragments. The other buttons open screens or dialogs, open or close the
   * follow panel, or start a random room request.
   */
  private fun setupClickListeners() {
    findViewById<ImageButton>(R.id.btLive).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        this@MainActivity.showLiveFragment()
      }
    })

    findViewById<ImageButton>(R.id.btMessage).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        this@MainActivity.showMessageFragment()
      }
    })

    findViewById<ImageButton>(R.id.btMoment).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        this@MainActivity.showZzalbeFragment()
      }
    })

    findViewById<LinearLayout>(R.id.llMe).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        val intent = Intent(this@MainActivity, ProfileActivity::class.java)
        this@MainActivity.startActivity(intent)
      }
    })

    findViewById<ImageButton>(R.id.btShop).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        this@MainActivity.openShopActivity()
      }
    })

    findViewById<RelativeLayout>(R.id.btSex).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        FavSexDialog.newInstance().show(this@MainActivity.supportFragmentManager, "")
      }
    })

    findViewById<RelativeLayout>(R.id.btNation).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        FavNationDialog.newInstance().show(this@MainActivity.supportFragmentManager, "")
      }
    })

    // Opening the follow panel first reloads friends and their online states.
    findViewById<RelativeLayout>(R.id.btFollow).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        this@MainActivity.refreshFollowList()
      }
    })

    findViewById<ImageButton>(R.id.btFollowClose).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        this@MainActivity.findViewById<RelativeLayout>(R.id.rlFollowView).visibility = View.GONE
      }
    })

    findViewById<View>(R.id.vFollowClose).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        this@MainActivity.findViewById<RelativeLayout>(R.id.rlFollowView).visibility = View.GONE
      }
    })

    findViewById<ImageButton>(R.id.btSearch).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        this@MainActivity.requestJoinRoom()
      }
    })
  }

  /**
   * Starts the connecting service only when XMPP is not yet connected, then registers this
   * activity for packets in either case; exitApp removes the registration.
   */
  private fun connectXmpp() {
    if (!XmppManager.getInstance().isConnected) {
      // the service connects and logs in, off the main thread
      startService(Intent(this@MainActivity, XmppEndPointService::class.java))
    }
    XmppManager.getInstance().addListener(this)
    XmppManager.getInstance().setConnectionState(false, null)
  }

  private fun disconnectXmpp() {
    XmppManager.getInstance().disconnect()
  }

  /**
   * Other screens drive this activity through these local broadcasts.
   */
  private fun registerEventReceiver() {
    eventReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null) {
          val action = intent.action ?: return
          when (action) {
            "update_me" -> updateMyInfoViews()
            "msg_box_update" -> updateUnreadCount()
            "point_update" -> updateHeartView()
            "force_quit_command" -> {
              Toast.makeText(this@MainActivity, R.string.notification_8, Toast.LENGTH_SHORT).show()
              // Shows the notice, then kills the process three seconds later.
              Handler().postDelayed(ForceQuitRunnable, 3000)
            }
            "video_chat_start_nofity" -> {
              // A chat that is about to start clears the tab fragment so the main view lies
              // underneath.
              resetToHome()
            }
            "video_chat_request_nofity" -> {
              // Reads the UserInfo stored under user_info and starts the same flow as a call from
              // the follow list.
              val info = intent.getSerializableExtra("user_info") as UserInfo
              LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(Intent("video_chat_start_nofity"))
              startVideoChat(info)
            }
          }
        }
      }
    }

    // Only the actions listed here ever reach onReceive.
    val intentFilter = IntentFilter("update_me").apply {
      addAction("update_me")
      addAction("msg_box_update")
      addAction("point_update")
      addAction("force_quit_command")
      addAction("video_chat_start_nofity")
      addAction("video_chat_request_nofity")
    }

    LocalBroadcastManager.getInstance(this@MainActivity).registerReceiver(eventReceiver!!, intentFilter)
  }

  /**
   * 새메시지 숫자 갱신
   */
  private fun updateUnreadCount() {
    // The badge shows the exact count when it is above zero and is hidden at zero; for example, 3
    // unread shows 3.
    val unreadTotal = this@MainActivity.getCache().getCountUnreadItems()

    if (unreadTotal > 0) {
      this@MainActivity.findViewById<TextView>(R.id.tvUnreadCnt).setText(unreadTotal.toString())
      this@MainActivity.findViewById<TextView>(R.id.tvUnreadCnt).visibility = View.VISIBLE
    }
    else {
      this@MainActivity.findViewById<TextView>(R.id.tvUnreadCnt).visibility = View.GONE
    }
  }

  /**
   * 포인트, 캐쉬 갱신
   */
  private fun updateHeartView() {
    // Men see cash with the heart icon; everyone else sees points with the cash icon. NumberFormat
    // groups digits by the device locale, for example 12345 as 12,345 in an English locale.
    if (MyInfo.sex == UserInfo.Gender.MALE) {
      findViewById<ImageView>(R.id.ivMyHeart).setImageResource(R.drawable.top_heart)
      findViewById<TextView>(R.id.tvMyHeart).text = NumberFormat.getInstance().format(MyInfo.cash)
    }
    else {
      findViewById<ImageView>(R.id.ivMyHeart).setImageResource(R.drawable.top_cash)
      findViewById<TextView>(R.id.tvMyHeart).text = NumberFormat.getInstance().format(MyInfo.point)
    }
  }

  /**
   * resetTabs first pops the current tab, so after the add only the Live fragment is on the back
   * stack.
   */
  private fun showLiveFragment() {
    resetTabs()

    liveFragment = LiveFragment().apply {
      supportFragmentManager.beginTransaction()
          .add(R.id.flRealContent, this)
          .addToBackStack(null)
          .commit()
    }

    findViewById<FrameLayout>(R.id.flRealContent).visibility = View.VISIBLE
    findViewById<ImageButton>(R.id.btLive).isSelected = true
    findViewById<ImageButton>(R.id.btMessage).isSelected = false
    findViewById<ImageButton>(R.id.btMoment).isSelected = false
  }

  private fun showZzalbeFragment() {
    resetTabs()
    zzalbeListFragment = ZzalbeListFragment().apply {
      supportFragmentManager.beginTransaction()
          .add(R.id.flRealContent, this)
          .addToBackStack(null)
          .commit()
    }

    findViewById<FrameLayout>(R.id.flRealContent).visibility = View.VISIBLE
    findViewById<ImageButton>(R.id.btLive).isSelected = false
    findViewById<ImageButton>(R.id.btMessage).isSelected = false
    findViewById<ImageButton>(R.id.btMoment).isSelected = true
  }

  /**
   * Also reached from a NewMessage notification in onCreate or onNewIntent.
   */
  private fun showMessageFragment() {
    resetTabs()

    messageFragment = MessageFragment().apply {
      supportFragmentManager.beginTransaction()
          .add(R.id.flRealContent, this)
          .addToBackStack(null)
          .commit()
    }

    findViewById<FrameLayout>(R.id.flRealContent).visibility = View.VISIBLE
    findViewById<ImageButton>(R.id.btLive).isSelected = false
    findViewById<ImageButton>(R.id.btMessage).isSelected = true
    findViewById<ImageButton>(R.id.btMoment).isSelected = false
  }

  private fun openShopActivity() {
    val intent = Intent(this@MainActivity, ShopActivity::class.java)
    this@MainActivity.startActivity(intent)
  }

  /**
   * The pager adapter is created once and kept; the listeners and the grid adapter are set again
   * on every call.
   */
  private fun setupMaskViews() {
    maskPagerAdapter ?: run { maskPagerAdapter = MaskPagerAdapter(this@MainActivity) }

    // 가면 설정창 닫기
    findViewById<ImageButton>(R.id.btCloseMask).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        this@MainActivity.selectMask(-1)
      }
    })

    findViewById<LoopViewPager>(R.id.maskViewPager).adapter = maskPagerAdapter
    // Swiping the pager writes the shown mask into MyInfo through PageChangeListener.
    findViewById<LoopViewPager>(R.id.maskViewPager).setOnPageChangeListener(PageChangeListener())

    findViewById<GridView>(R.id.gvMask).adapter = MaskAdapter(this@MainActivity)
    findViewById<GridView>(R.id.gvMask).onItemClickListener = object : AdapterView.OnItemClickListener {
      override fun onItemClick(parent: AdapterView<*>, view: View, index: Int, id: Long) {
        // A grid position maps to mask number index + 1. selectMask then stores the same value and
        // pages the preview to that index.
        if (index != -1) {
          MyInfo.mask = index + 1
        }
        this@MainActivity.selectMask(index)
      }
    }

    findViewById<View>(R.id.vMaskBoardClose).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        this@MainActivity.findViewById<RelativeLayout>(R.id.rlMaskBoard).visibility = View.GONE
        this@MainActivity.findViewById<ImageView>(R.id.ivMaskIcon).setImageResource(R.drawable.ic_mask)
      }
    })

    // Shows or hides the mask board and swaps the icon between ic_mask and ic_mask_plus to match.
    findViewById<RelativeLayout>(R.id.btMask).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        if (findViewById<RelativeLayout>(R.id.rlMaskBoard).visibility == View.GONE) {
          findViewById<RelativeLayout>(R.id.rlMaskBoard).visibility = View.VISIBLE
          findViewById<ImageView>(R.id.ivMaskIcon).setImageResource(R.drawable.ic_mask_plus)
        }
        else {
          findViewById<RelativeLayout>(R.id.rlMaskBoard).visibility = View.GONE
          findViewById<ImageView>(R.id.ivMaskIcon).setImageResource(R.drawable.ic_mask)
        }
      }
    })
  }

  /**
   * A negative index closes the preview and re-enables the follow, nation and sex buttons at full
   * opacity. Any other index disables and dims them to 0.3 and shows the preview at that page.
   */
  private fun selectMask(index: Int) {
    if (index < 0) {
      findViewById<RelativeLayout>(R.id.rlMaskLocal).visibility = View.GONE
      findViewById<RelativeLayout>(R.id.btFollow).isEnabled = true
      findViewById<RelativeLayout>(R.id.btNation).isEnabled = true
      findViewById<RelativeLayout>(R.id.btSex).isEnabled = true
      findViewById<RelativeLayout>(R.id.btFollow).alpha = 1.0f
      findViewById<RelativeLayout>(R.id.btNation).alpha = 1.0f
      findViewById<RelativeLayout>(R.id.btSex).alpha = 1.0f
    }
    else {
      findViewById<RelativeLayout>(R.id.btFollow).isEnabled = false
      findViewById<RelativeLayout>(R.id.btNation).isEnabled = false
      findViewById<RelativeLayout>(R.id.btSex).isEnabled = false
      findViewById<RelativeLayout>(R.id.btFollow).alpha = 0.3f
      findViewById<RelativeLayout>(R.id.btNation).alpha = 0.3f
      findViewById<RelativeLayout>(R.id.btSex).alpha = 0.3f
      findViewById<RelativeLayout>(R.id.rlMaskLocal).visibility = View.VISIBLE
      findViewById<LoopViewPager>(R.id.maskViewPager).setCurrentItem(index, true)
    }
    // Mask numbers start at 1, with 0 meaning none: index -1 stores 0, and index 2 stores 3.
    MyInfo.mask = index + 1
  }

  private fun requestJoinRoom() {
    // State 2 blocks joining a room, the same busy state checked in onMessage.
    if (xmppEndPoint.mode == 2) {
      Toast.makeText(this@MainActivity,
                     R.string.video_09,
                     Toast.LENGTH_SHORT).show()
    }
    else {
      joinRoom(ChatRoom.randomType)
    }
  }

  /**
   * Requests a room of the given type with the user's nation and sex filters. Code 0 fills the
   * shared ChatRoom and opens the chat, -4 offers the shop, and other codes show the server
   * message. A null body only closes the loading dialog.
   */
  private fun joinRoom(roomIndex: Int) {
    LoadingDialog.showDialog(this@MainActivity,
                                      getString(R.string.msg_please_wait),
                                      JoinRoomCancelListener)

    Http.joinRoom(MyInfo.userId,
                  roomIndex,
                  MyInfo.favNation,
                  MyInfo.favSex,
                  "sid7Txiuc")
        .enqueue(object : Callback<FmRoomInfoResponse> {
          override fun onFailure(call: Call<FmRoomInfoResponse>?, t: Throwable?) {
            LoadingDialog.dismissDialog()
            Toast.makeText(this@MainActivity, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
          }

          override fun onResponse(call: Call<FmRoomInfoResponse>, response: Response<FmRoomInfoResponse>?) {
            LoadingDialog.dismissDialog()

            response?.body()?.let {
              if (it.result_code == 0) {
                // Room type, the server's room info and the user's filters are all stored on the
                // shared ChatRoom before the chat screen opens.
                ChatRoom.getOrCreate().type = ChatRoom.randomType
                ChatRoom.getOrCreate().applyRoomInfo(it.result_data)
                ChatRoom.getOrCreate().favSex = MyInfo.favSex
                ChatRoom.getOrCreate().favNation = MyInfo.favNation

                openVideoChatActivity()
              }
              else if (it.result_code == -4) {
                val title = this@MainActivity.getString(R.string.common_charge_point_title)
                val message = this@MainActivity.getString(R.string.common_not_enough_point)
                MessageDialog.newInstance(title, message, object : View.OnClickListener {
                  override fun onClick(v: View?) {
                    // Only the OK button opens the shop; any other button does nothing here.
                    if (v?.id == R.id.btn_ok) {
                      this@MainActivity.startActivity(Intent(this@MainActivity, ShopActivity::class.java))
                    }
                  }
                }).show(supportFragmentManager, "")
              }
              else {
                Toast.makeText(this@MainActivity, it.result_msg, Toast.LENGTH_SHORT).show()
              }
            }

          }
        })
  }

  /**
   * The camera writes its photo to photoUri, which onActivityResult later uses as the crop source
   * for REQUEST_CAPTURE.
   */
  fun openCamera() {
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    val filename = "tmp_" + System.currentTimeMillis().toString() + ".jpg"
    photoUri = Uri.fromFile(File(this@MainActivity.getExternalFilesDir(null)!!.path, filename))
    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
    this@MainActivity.startActivityForResult(intent, REQUEST_CAPTURE)
  }

  fun openGallery() {
    val intent = Intent(Intent.ACTION_PICK)
    // Picks from the image directory; the chosen Uri comes back to onActivityResult under
    // REQUEST_PICK.
    intent.type = "vnd.android.cursor.dir/image"
    this@MainActivity.startActivityForResult(intent, REQUEST_PICK)
  }

  /**
   * 동영상 채팅 루틴 진입
   */
  private fun openVideoChatActivity() {
    startActivity(Intent(this@MainActivity, VideoChatChildActivity::class.java))
  }

  /**
   * Unlike the follow list's check, online state is ignored here: the call needs busy other than 1
   * and screenshot other than 1.
   */
  fun showUserInfo(user: UserInfo) {
    UserInfoDialog.newInstance(user, object : UserInfoDialog.UserPopupListener {
      override fun onConfirm() {
        if (user.busy != 1 && user.screenshot != 1) {
          LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(Intent("video_chat_start_nofity"))
          startVideoChat(user)
        }
        else {
          Toast.makeText(this@MainActivity, R.string.video_07, Toast.LENGTH_SHORT).show()
        }
      }

      override fun onCancel() {

      }
    }).show(supportFragmentManager, "userinfo")
  }

  fun showTutorial() {
    TutorialDialog().show(supportFragmentManager, "")
  }


  /**
   * A completed sign-up is logged as a successful SignUp event before the logged-in setup runs.
   */
  private fun showSignUpDialog() {
    profileRegisterDialog = ProfileRegisterDialog().apply {
      this.show(supportFragmentManager, "")
      this.mListener = object : ProfileRegisterDialog.RegisterListener {
        override fun onComplete() {
          Answers.getInstance().logSignUp(SignUpEvent()
                                              .putMethod("SignUp")
                                              .putSuccess(true))

          onLoggedIn()
        }
      }
    }
  }

  /**
   * Checks run in order and the first match wins: same sex, then XMPP mode 2, then a man short on
   * points. For example, a man with 40 points and pointChat 50 gets video_15 and is sent to the
   * shop.
   */
  fun startVideoChat(user: UserInfo) {
    if (MyInfo.sex == user.sex) {
      Toast.makeText(this@MainActivity,
                     R.string.video_07,
                     Toast.LENGTH_SHORT).show()
    }
    else if (XmppManager.getInstance().mode == 2) {
      Toast.makeText(this@MainActivity,
                     R.string.video_09,
                     Toast.LENGTH_SHORT).show()
    }
    // A man whose points are below the chat price is sent to the shop instead.
    else if (MyInfo.sex == UserInfo.Gender.MALE && MyInfo.point < MyInfo.pointChat) {
      Toast.makeText(this@MainActivity,
                     R.string.video_15,
                     Toast.LENGTH_SHORT).show()
      this@MainActivity.openShopActivity()
    }
    else {
      // rlMain stays hidden while the request dialog is up and is shown again once the dialog
      // reports the chat finished.
      findViewById<RelativeLayout>(R.id.rlMain).visibility = View.GONE

      val dialog = VideoChatRequestDialog(user)
      dialog.setListener(object : VideoChatRequestDialog.ChatRequestListener {
        override fun onChatFinished(finished_by_system: Boolean) {
          this@MainActivity.findViewById<RelativeLayout>(R.id.rlMain).visibility = View.VISIBLE

          // When the system ends the chat, the user is sent to the shop.
          if (finished_by_system) {
            this@MainActivity.openShopActivity()
          }
        }
      })
      dialog.show(supportFragmentManager, "")
    }
  }

  /**
   * Loads cached friends, fetches their online states in one request and shows the follow panel
   * with the result. With no friends, the panel opens empty and no request is sent.
   */
  fun refreshFollowList() {
    // Follow Users값을 얻는다.
    val favs = this@MainActivity.getCache().getFriends()

    // The empty label follows the cached list and is set before any request runs.
    findViewById<TextView>(R.id.lblNoFollowUser).visibility = if (favs.isEmpty()) View.VISIBLE else View.GONE

    if (favs.size <= 0) {
      if (this@MainActivity.followAdapter == null) {
        this@MainActivity.followAdapter = FollowUserRecyclerViewAdapter(this@MainActivity, ArrayList<UserInfo>(), this@MainActivity.followAdapterListener)

        this@MainActivity.findViewById<RecyclerView>(R.id.lvFollowUser).adapter = this@MainActivity.followAdapter
      }
      else {
        this@MainActivity.followAdapter!!.clear()
        this@MainActivity.followAdapter!!.notifyDataSetChanged()
      }

      this@MainActivity.findViewById<RelativeLayout>(R.id.rlFollowView).visibility = View.VISIBLE

      return
    }
    else {
      // Joins the ids with '#'; for example, friends 5, 9 and 12 give "5#9#12".
      var userIds = favs[0].userId.toString()

      for (i in 1..favs.size - 1) {
        userIds += "#" + favs[i].userId.toString()
      }

      Http.checkOnline(userIds).enqueue(object : Callback<FmOnlineResponse> {
        // On failure the panel is not opened.
        override fun onFailure(call: Call<FmOnlineResponse>?, t: Throwable?) {
          Toast.makeText(this@MainActivity, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
        }

        override fun onResponse(call: Call<FmOnlineResponse>?, response: Response<FmOnlineResponse>?) {
          response?.body()?.let {
            // Statuses are applied only when the reply has exactly one more '#'-separated piece
            // than there are friends. For example, "1#0#1#" splits into four pieces for three
            // friends. Otherwise the online flags keep their cached values.
            val statuses = it.result_data.split("#")
            // The friend list is read again from the cache, so the reply is checked against this
            // list's size, not the one used for the request.
            val favs = this@MainActivity.getCache().getFriends()
            if (statuses.size - 1 == favs.size) {
              for (i in 0..favs.size - 1) {
                // Statuses are matched to friends by position: piece 0 goes to the first friend,
                // and so on.
                favs[i].online = Integer.parseInt(statuses[i])
              }
            }

            // The adapter is made on first use and later refilled in place.
            if (this@MainActivity.followAdapter == null) {
              this@MainActivity.followAdapter = FollowUserRecyclerViewAdapter(this@MainActivity, favs, this@MainActivity.followAdapterListener)

              this@MainActivity.findViewById<RecyclerView>(R.id.lvFollowUser).adapter = this@MainActivity.followAdapter
            }
            else {
              this@MainActivity.followAdapter!!.clear()
              this@MainActivity.followAdapter!!.addUsers(favs)
              this@MainActivity.followAdapter!!.notifyDataSetChanged()
            }

            this@MainActivity.findViewById<RelativeLayout>(R.id.rlFollowView).visibility = View.VISIBLE
          }
        }
      })
    }
  }

  /**
   * Registered for PROVIDERS_CHANGED in startLocationService after locationService is assigned, so
   * the non-null assertion holds when this fires.
   */
  inner class LocationProviderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.action == "android.location.PROVIDERS_CHANGED") {
        Log.d(TAG, "LocationProviderReceiver >>>")

        locationService!!.updateLocation()
      }
    }
  }

  /**
   * Passed to LocationService. A new fix copies its coordinates into MyInfo, and a disabled
   * provider resets them to 0.0.
   */
  private val locationListener = object : LocationListener {
    override fun onLocationChanged(location: Location?) {
      Log.d(TAG, "onLocationChanged")
      if (location != null) {
        MyInfo.latitude = location.latitude
        MyInfo.longitude = location.longitude
        onLocationUpdated()
      }
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
      Log.d(TAG, "onStatusChanged")
    }

    override fun onProviderEnabled(provider: String) {
      Log.d(TAG, "onProviderEnabled")

    }

    override fun onProviderDisabled(provider: String) {
      Log.d(TAG, "onProviderDisabled")
      MyInfo.latitude = 0.0
      MyInfo.longitude = 0.0
      onLocationUpdated()
    }
  }

  private fun onLocationUpdated() {
  }

  /**
   * Creates the service once with locationListener. Each call then asks for a location and copies
   * it into MyInfo if the service is locating; otherwise it shows the GPS settings dialog.
   */
  private fun startLocationService() {
    if (locationService == null) {
      locationService = LocationService(this@MainActivity).apply {
        setLocationListener(this@MainActivity.locationListener)
      }
    }

    locationService!!.updateLocation()
    if (locationService!!.isLocating()) {
      MyInfo.latitude = locationService!!.getLatitude()
      MyInfo.longitude = locationService!!.getLongitude()

      onLocationUpdated()
    }
    else {
      locationService!!.showGpsSettingsDialog()
    }

    // A new receiver is made and registered on every call; onDestroy unregisters the one stored
    // last.
    locationProviderReceiver = LocationProviderReceiver()
    registerReceiver(locationProviderReceiver, IntentFilter("android.location.PROVIDERS_CHANGED"))
  }

  companion object {
    private const val TAG = "MainActivity"

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
     */
    private const val REQUEST_CAPTURE = 100
    private const val REQUEST_PICK = 101

    /**
     * Arguments for setMainVisibility, not View visibility constants.
     */
    private const val STATE_VISIBLE = 0
    private const val STATE_HIDDEN = 1
  }
}
