/*
 * Receives Firebase data messages, restarts the XMPP service when it has disconnected, and turns
 * each known message type into local side effects and a system notification. onMessageReceived
 * passes non-empty payloads to handleRemoteMessage, which branches on the numeric type field. Each
 * branch may store a user and note in the cache, change MyInfo (point balance, profile image), and
 * send local broadcasts such as msg_box_update or point_update so open screens refresh. After the
 * branch it builds a PendingIntent whose target and extras depend on the type, foreground state
 * and url, then posts one notification. Unknown types, an empty profile payload, a free charge for
 * another user and a parse failure in the two guarded branches return before any notification is
 * shown.
 */
package com.velrelix.fcm

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.mntwon.viewting.R
import com.velrelix.AppConfig
import com.velrelix.data.cache.getCache
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.UserInfo
import com.velrelix.data.model.ZzalInfo
import com.velrelix.ui.activity.MainActivity
import com.velrelix.ui.activity.SplashActivity
import com.velrelix.xmpp.XmppEndPointService
import com.velrelix.xmpp.XmppManager
import org.json.JSONException
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Fetched afresh at the start of each handleRemoteMessage call and only read after that
     * assignment.
     */
    private var notificationManager: NotificationManager? = null
    companion object {
        /**
         * Every post in this class uses this id and nothing here changes it, so a new notification
         * replaces the one already showing rather than stacking.
         */
        var notificationId=1
            private set

        /**
         * Asks for as many running tasks as there are running app processes and reports true when
         * any of those tasks has an activity of this package on top; the result decides whether a
         * tap opens MainActivity or SplashActivity.
         */
        fun isAppInForeground(context: Context): Boolean {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val tasks = activityManager.getRunningTasks(activityManager.runningAppProcesses.size)
            return tasks.any { it.topActivity.packageName==context.packageName }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage!=null) {
            Log.d(MyFirebaseMessagingService::class.java.name, "From: " + remoteMessage.from)
            Log.d(MyFirebaseMessagingService::class.java.name,
                    "Notification Message Body: " + remoteMessage.data["message"])

            // Only data payloads are handled; a message with an empty data map is logged and
            // otherwise ignored. The XMPP service is started only when a manager instance exists
            // but is disconnected, and that happens before the payload is handled.
            if (!remoteMessage.data.isEmpty()) {
                if(XmppManager.getInstance()!=null && !XmppManager.getInstance().isConnected()) {
                    startService(Intent(this,XmppEndPointService::class.java))
                }
                handleRemoteMessage(remoteMessage)
            }
        }
    }

    /**
     * Lollipop and later get the white launcher icon for the status bar; older versions use the
     * regular launcher icon.
     */
    private fun getNotificationIcon() : Int {
        return if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) R.drawable.ic_launcher_white else R.drawable.ic_launcher
    }
    private fun handleRemoteMessage(remoteMessage: RemoteMessage) {
        notificationManager=getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val message = remoteMessage.data
        val type:String? = message.get("type")
        var ticker:String? = message.get("ticker")
        val title:String? = message.get("title")
        var msg:String? = message.get("message")
        // custom_data and url default to an empty string when absent, so later checks compare
        // against empty rather than null.
        val custom_data:String? = message.get("custom_data")?:""
        var url: String?= message.get("url")?:""

        var intent:Intent
        var pendingIntent:PendingIntent?= null
        var zzalbeInfo:ZzalInfo?=null

        // The type field is parsed as a decimal integer and matched against the type constants in
        // AppConfig below.
        val intType=Integer.valueOf(type)!!

        // Common user information
        var userInfo = UserInfo()
        // User id 0 with this fixed nickname and birth year stands for the system sender; the
        // notice, profile image and point branches file their notes under it.
        userInfo.userId = 0
        userInfo.nickname = getString(R.string.message_12)
        userInfo.birth = 1990

        when (intType) {
            AppConfig.instance.typeNone, AppConfig.instance.typeText -> {
                // Only messages whose ticker contains this fixed marker are stored, under a
                // separate user 0 with the fixed event message and an emptied url; any other text
                // or none message changes nothing here and is shown with its own ticker, message
                // and url.
                if(ticker!!.contains("이벤트 하트")) {
                    val eventUserInfo = UserInfo()
                    eventUserInfo.userId=0
                    eventUserInfo.nickname= getString(R.string.message_12)
                    eventUserInfo.birth=1990
                    ticker = getString(R.string.message_12)
                    msg = getString(R.string.message_17)
                    url = ""

                    // The user is saved before the note is inserted, and msg_box_update is sent
                    // last, so a listening message box finds both when it reloads.
                    this.getCache().saveUser(eventUserInfo)
                    this.getCache().insertNote(0,0,msg!!,false,false)
                    val intent = Intent("msg_box_update")
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                }
            }
            AppConfig.instance.typeZzalbeGift -> {
                ticker = getString(R.string.message_12)

                // The gift payload is JSON in the message field carrying the new balance, the
                // points sent, the sender and zzal_info.
                var object_message = JSONObject(msg)
                // Unlike the free-charge and point branches this one has no try, so a missing key
                // throws JSONException out of handleRemoteMessage before any notification is
                // posted.
                val newPoint = object_message.getInt("receiver_new_points")
                val sentPoint = object_message.getInt("sent_points")
                val userObj = object_message.getJSONObject("sender_user_info")
                val messageUserInfo = UserInfo()

                messageUserInfo.userId = userObj.getInt("id")
                messageUserInfo.nickname = userObj.getString("nickname")
                messageUserInfo.sex = userObj.getInt("sex")
                messageUserInfo.birth = userObj.getInt("birth")
                messageUserInfo.imgSmall = userObj.getString("img_small")
                messageUserInfo.point = userObj.getInt("point")
                messageUserInfo.latitude = userObj.getDouble("latitude")
                messageUserInfo.longitude = userObj.getDouble("longitude")
                messageUserInfo.screenshot = userObj.getInt("screenshot")
                messageUserInfo.nation = userObj.getString("nation")

                // A blocked sender gets no cache entry or note, but the balance update,
                // point_update broadcast and notification below still happen. The note text
                // carries the points after a fixed prefix, for example 30 points gives
                // _POINT_GIFT_###30.
                if(!this.getCache().isBlocked(messageUserInfo)) {
                    this.getCache().saveUser(messageUserInfo)
                    this.getCache().insertNote(messageUserInfo.userId, 0, "_POINT_GIFT_###$sentPoint",false,false)

                    val intent = Intent("msg_box_update")
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                }

                //setPoint
                // The balance is replaced with the server's value rather than added to.
                MyInfo.point = newPoint

                val intentPoint = Intent("point_update")
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intentPoint)

                // notification_2 is filled with the sender's nickname and the points sent, for
                // example that nickname and 30.
                msg = String.format(applicationContext.getString(R.string.notification_2), messageUserInfo.nickname, sentPoint)

                // zzal_info arrives as a JSON string inside the payload, so it is parsed a second
                // time; the result becomes the ZzalbeInfo extra of the tap intent.
                zzalbeInfo = ZzalInfo.fromJson(JSONObject(object_message.getString("zzal_info")))
            }
            AppConfig.instance.typeForceQuit -> {
                ticker = getString(R.string.message_12)

                // The broadcast goes out before the notification; the tap target is then chosen by
                // the final url check below, since no earlier intent branch matches this type.
                val intentForceQuit = Intent("force_quit_command")
                LocalBroadcastManager.getInstance(baseContext).sendBroadcast(intentForceQuit)
                msg = getString(R.string.notification_8)
            }
            AppConfig.instance.typeNotice -> {
                ticker = getString(R.string.message_12)
                // The notification shows the fixed notice text, while the note stored in the cache
                // keeps the full message field as sent.
                msg = getString(R.string.message_16)

                this.getCache().saveUser(userInfo)
                this.getCache().insertNote(userInfo.userId,0,message.get("message")!!,false,false)
                val intent = Intent("msg_box_update")
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }
            AppConfig.instance.typeProfileImage -> {
                // Without custom_data nothing is stored, broadcast or shown.
                if (custom_data == "") {
                    return
                }
                else {
                    val object_message= JSONObject(custom_data)

                    // Only the value allow takes the new image URL from img; any other type clears
                    // the image, and the notification text is picked by the same test.
                    if(object_message.getString("type") == "allow") {
                        MyInfo.imgSmall = object_message.getString("img")
                    } else {
                        MyInfo.imgSmall = ""
                    }
                    if(object_message.getString("type") == "allow") {
                        msg = getString(R.string.notification_6)
                    } else {
                        msg = getString(R.string.notification_7)
                    }

                    this.getCache().saveUser(userInfo)
                    this.getCache().insertNote(userInfo.userId,0,msg!!,false,false)
                    // update_me, not msg_box_update, is sent here so screens showing the user's
                    // own profile reload the image.
                    val intent = Intent("update_me")
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                }
            }
            AppConfig.instance.typeFreeCharge -> {
                try {
                    val object_message = JSONObject(msg)
                    val userId = object_message.getInt("buyer_user_id")
                    val setPoint = object_message.getInt("point")
                    val purchasedPoint = object_message.getInt("purchased_point")
                    val category = object_message.getString("type")

                    // A charge for another account ends handling with no point change and no
                    // notification.
                    if(MyInfo.userId!=userId) return

                    // The category text is placed in front of both the template and the ticker,
                    // and the template takes the user's nickname and purchased_point; for example
                    // purchased_point 500 fills %d with 500.
                    val setTemplate = "$category"+"무료충전소를 통하여 %s님에게 %d포인트가 지급되었습니다."

                    msg = String.format(setTemplate,
                            MyInfo.nickname,
                            purchasedPoint)
                    ticker = "$category"+"무료충전소결제"

                    // The balance is set to the server's point value, while purchased_point is
                    // used only for the message and the extra.
                    MyInfo.point = setPoint

                    val intentPoint = Intent("point_update")
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentPoint)

                    // FreePurchaseSuccessNotify carries the new balance, category and purchased
                    // amount as extras for any listener.
                    val intentFreeCharge = Intent("FreePurchaseSuccessNotify")
                    intentFreeCharge.putExtra("point",setPoint)
                    intentFreeCharge.putExtra("type",category)
                    intentFreeCharge.putExtra("purchased_point",purchasedPoint)
                    LocalBroadcastManager.getInstance(baseContext).sendBroadcast(intentFreeCharge)

                } catch (e: JSONException) {
                    // Json 파싱 예외처리
                    e.printStackTrace()
                    // A malformed payload ends handling without a notification.
                    return
                }
            }
            AppConfig.instance.typeZzalbePoint -> {
                try {
                    var setTicker:String
                    var setMessage:String
                    val object_message = JSONObject(msg)
                    val setPoint = object_message.getInt("point")

                    // The sign of point picks the text: above zero it is added to the current
                    // balance, unlike the gift branch which replaces it, and zzal_info is read;
                    // zero and negative values only pick notification_4 or notification_5 and
                    // leave zzalbeInfo null. For example a balance of 100 and point 20 gives 120.
                    if (setPoint > 0) {
                        val setTemplate = resources.getString(R.string.notification_3)
                        setMessage = String.format(setTemplate, setPoint)

                        MyInfo.point = MyInfo.point + setPoint

                        val intentPoint = Intent("point_update")
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intentPoint)

                        zzalbeInfo = ZzalInfo.fromJson(JSONObject(object_message.getString("zzal_info")))
                    } else if(setPoint == 0) {
                        setMessage = getString(R.string.notification_4)
                    } else {
                        setMessage = getString(R.string.notification_5)
                    }
                    setTicker = getString(R.string.message_12)

                    msg=setMessage
                    ticker=setTicker

                    // Whatever the sign, the chosen text is also filed as a note from system user
                    // 0.
                    this.getCache().saveUser(userInfo)
                    this.getCache().insertNote(userInfo.userId,0,msg!!,false,false)
                    val intentMsgBox = Intent("msg_box_update")
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentMsgBox)

                } catch (e: Exception) {
                    // Any exception here, including one from the cache or broadcast, ends handling
                    // without a notification.
                    e.printStackTrace()
                    return
                }
            } else -> return
        }
        // Only the listed types reach this point. The default target is MainActivity when this
        // app's task is on top and SplashActivity otherwise.
        if(isAppInForeground(this)) {
            intent= Intent(this,MainActivity::class.java)
        } else {
            intent= Intent(this,SplashActivity::class.java)
        }

        // A text message gets the NewMessage extra only when its ticker equals message_12, which
        // holds after the event branch rewrote it; other text messages fall through to the url
        // check at the end.
        if (intType == AppConfig.instance.typeText && ticker == getString(R.string.message_12)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("Notification", "NewMessage")
            // Every PendingIntent here uses request code 0 with FLAG_UPDATE_CURRENT, so a later
            // one for the same target reuses the existing PendingIntent and replaces its extras
            // with the new ones.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        } else if (intType == AppConfig.instance.typeZzalbeGift) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("Notification", "NewZzalbeComment");
            // zzalbeInfo was filled by the gift branch above, so the tap can open the matching
            // comment view.
            intent.putExtra("ZzalbeInfo", zzalbeInfo);
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        } else if(intType == AppConfig.instance.typeNotice) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("Notification", "NewMessage")
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        } else if(intType == AppConfig.instance.typeProfileImage) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("Notification", "NewMessage")
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        } else if(intType == AppConfig.instance.typeZzalbePoint) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // A null zzalbeInfo means point was zero or negative, so the tap takes the message
            // path instead of the comment path.
            if(zzalbeInfo==null) {
                intent.putExtra("Notification", "NewMessage")
            } else {
                intent.putExtra("Notification", "NewZzalbeComment")
                intent.putExtra("ZzalbeInfo", zzalbeInfo)
            }
            pendingIntent= PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            // Types without a case above, such as force quit and plain or none text, end here:
            // with an empty url the tap opens the app, checking foreground state again; otherwise
            // it opens the url with ACTION_VIEW.
            if(url.isNullOrEmpty()) {
                // Without a link the notification just opens the app
                if(isAppInForeground(this)) {
                    intent= Intent(this,MainActivity::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    pendingIntent= PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                } else {
                    intent= Intent(this,SplashActivity::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    pendingIntent= PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                }
            } else {
                intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
                pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
        }

        // Vibration depends on MyInfo.alarm: 0 gives the pattern wait 50 ms, vibrate 200 ms, pause
        // 100 ms, vibrate 400 ms, while any other value passes a single zero delay with no vibrate
        // step. BigTextStyle lets a long msg expand past one line.
        val builder = NotificationCompat.Builder(this)
            .setSmallIcon(getNotificationIcon())
            .setContentTitle(getString(R.string.lbl_app_name))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVibrate(if (MyInfo.alarm == 0) longArrayOf(50L, 200L, 100L, 400L) else longArrayOf(0L))
            .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
            .setTicker(ticker)
            .setContentText(msg)
            .setContentIntent(pendingIntent)
        notificationManager!!.notify(notificationId,builder.build())
    }
}
