/*
 * Drives the messaging service with one data push per message type and checks what each push
 * changes: points in MyInfo, notes and conversations in the local cache, local broadcasts, posted
 * notifications and the screen a notification opens. Before each test a user is signed in, and one
 * receiver is registered for the five actions the service may broadcast; it collects their names.
 * push builds a RemoteMessage with a numeric type and extra key/value data and hands it to a newly
 * created service. It then drains the main looper, so any work the service posted has run before
 * the assertions.
 */
package com.velrelix.fcm;

import static com.velrelix.ChatTestSupport.otherUser;
import static com.velrelix.ChatTestSupport.signedIn;
import static com.velrelix.ChatTestSupport.startedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.google.firebase.messaging.RemoteMessage;
import com.mntwon.viewting.R;
import com.velrelix.AppConfig;
import com.velrelix.AppTestRunner;
import com.velrelix.data.cache.AppDatabaseHelper;
import com.velrelix.data.cache.CacheKtKt;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.model.MyInfo;
import com.velrelix.data.model.NoteItem;
import com.velrelix.data.model.UserInfo;
import com.velrelix.data.model.ZzalInfo;
import com.velrelix.xmpp.XmppEndPointService;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered before each test, in arrival order; tests check
     * membership, except the forced-quit test, which relies on the first entry.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private FmMyInfo me;

    @Before
    public void signedInAndListening() throws Exception {
        // me holds the points the backend gave at sign-up, and every expected total is derived
        // from it, e.g. a gift of 30 expects me.getPoint() + 30.
        me = signedIn("pushed", 1);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"msg_box_update", "point_update", "update_me", "force_quit_command",
                "FreePurchaseSuccessNotify"})
            filter.addAction(action);
        // LocalBroadcastManager.sendBroadcast delivers on the main looper, which push idles, so
        // this list is complete once push returns.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Delivers a data push of the given type to the app's messaging service, as FCM does. */
    private void push(int type, String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@fcm.example").addData("type", String.valueOf(type));
        // keysAndValues is read in pairs (key, value); an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) message.addData(keysAndValues[i], keysAndValues[i + 1]);
        // Each push goes to a newly created service, and onMessageReceived is called directly with
        // the built message instead of arriving through an intent.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
        // Idling runs everything the service posted to the main thread, including the queued local
        // broadcasts, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AppDatabaseHelper store() {
        return CacheKtKt.getCache(app);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The screen the last notification opens. */
    private Intent tapped() {
        // Reads the content intent of the most recently posted notification; Robolectric's
        // PendingIntent shadow returns the Intent it was built from. With no notification posted,
        // get(-1) throws.
        return shadowOf(notifications().get(notifications().size() - 1).contentIntent).getSavedIntent();
    }

    /**
     * Builds the post JSON the service parses; only the id varies, and it comes back as the
     * ZzalInfo id in the opened intent (77 for the gift, 12 for the reward).
     */
    private static String post(int id) throws Exception {
        return new JSONObject().put("zzalbe_id", id).put("title", "t").put("content", "c").put("image", "")
                .put("regtime", "2024-01-02 03:04:05").put("category", 0).put("hits", 0).put("recommends", 0)
                .put("comments", 0).put("event", 1).put("event_point", 30).put("uid", 1).put("img_small", "")
                .put("nickname", "author").put("sex", 2).put("birth", 1990).put("online", 1).put("nation", "kr").toString();
    }

    /**
     * Builds the gift payload: the sender's profile as a nested object, and the post as a nested
     * JSON string, because post() returns toString() rather than a JSONObject.
     */
    private static String gift(UserInfo sender, int sent, int newPoints) throws Exception {
        JSONObject senderInfo = new JSONObject().put("id", sender.getUserId()).put("nickname", sender.getNickname())
                .put("sex", sender.getSex()).put("birth", sender.getBirth()).put("img_small", "").put("point", 0)
                .put("latitude", 0).put("longitude", 0).put("screenshot", 0).put("nation", "kr");
        // receiver_new_points is the new total, not an increment: the tests pass me.getPoint() +
        // 30 and expect exactly that value in MyInfo.
        return new JSONObject().put("receiver_new_points", newPoints).put("sent_points", sent)
                .put("sender_user_info", senderInfo).put("zzal_info", post(77)).toString();
    }

    @Test
    public void aPointGiftSetsMyPointsStoresTheNoteAndOpensThePost() throws Exception {
        UserInfo giver = otherUser("giver", 2);
        push(AppConfig.typeZzalbeGift, "message", gift(giver, 30, me.getPoint() + 30));

        assertEquals(me.getPoint() + 30, MyInfo.INSTANCE.getPoint());
        NoteItem note = store().getNotesByUser(giver.getUserId()).get(0);
        // The note text joins a fixed marker and the amount with ###; the 30 is the sent_points
        // value.
        assertEquals("_POINT_GIFT_###30", note.getText());
        assertEquals(giver.getNickname(), store().getConversations().get(0).getUser().getNickname());
        assertTrue(broadcasts.contains("msg_box_update") && broadcasts.contains("point_update"));
        assertEquals("NewZzalbeComment", tapped().getStringExtra("Notification"));
        assertEquals(77, ((ZzalInfo) tapped().getSerializableExtra("ZzalbeInfo")).getZzalId());
        // The gift also makes the service start the chat service, which is read from the list of
        // services Robolectric recorded as started.
        assertTrue(startedServices().contains(XmppEndPointService.class.getName()));
    }

    @Test
    public void aPointGiftFromABlockedUserStoresNoNoteButStillSetsMyPoints() throws Exception {
        UserInfo pest = otherUser("pest", 2);
        // The sender is saved and then blocked in the local cache before the push, so the gift
        // must leave no note while the point total is still applied.
        store().saveUser(pest);
        store().blockUser(pest);
        push(AppConfig.typeZzalbeGift, "message", gift(pest, 30, me.getPoint() + 30));

        assertTrue(store().getNotesByUser(pest.getUserId()).isEmpty());
        assertEquals(me.getPoint() + 30, MyInfo.INSTANCE.getPoint());
    }

    @Test
    public void anEventNoticeStoresASystemNoteAndOpensTheMessageBox() {
        // This ticker with an empty message still stores a note under user id 0. The note text is
        // the app's message_17 string, not text taken from the push.
        push(AppConfig.typeText, "ticker", "이벤트 하트", "message", "");

        assertEquals(app.getString(R.string.message_17), store().getNotesByUser(0).get(0).getText());
        assertTrue(broadcasts.contains("msg_box_update"));
        assertEquals("NewMessage", tapped().getStringExtra("Notification"));
    }

    @Test
    public void aForcedQuitIsPassedToTheMainScreen() {
        push(AppConfig.typeForceQuit, "message", "");
        // The forced quit is checked as the very first broadcast, so no other listened action may
        // precede it for this push.
        assertEquals("force_quit_command", broadcasts.get(0));
        assertEquals(app.getString(R.string.notification_8),
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aSystemMessageIsStored() {
        push(AppConfig.typeNotice, "message", "maintenance tonight");
        assertEquals("maintenance tonight", store().getNotesByUser(0).get(0).getText());
        assertTrue(broadcasts.contains("msg_box_update"));
    }

    @Test
    public void anApprovedPhotoBecomesMyPictureAndARefusedOneIsCleared() throws Exception {
        // custom_data carries a nested JSON whose type is allow or deny. allow makes img the small
        // picture; deny clears the small picture to an empty string.
        push(AppConfig.typeProfileImage, "custom_data", new JSONObject().put("type", "allow").put("img", "http://pics/me.jpg")
                .toString());
        assertEquals("http://pics/me.jpg", MyInfo.INSTANCE.getImgSmall());
        assertEquals(app.getString(R.string.notification_6), store().getNotesByUser(0).get(0).getText());
        assertTrue(broadcasts.contains("update_me"));

        push(AppConfig.typeProfileImage, "custom_data", new JSONObject().put("type", "deny").put("img", "").toString());
        assertEquals("", MyInfo.INSTANCE.getImgSmall());
        // The deny note is read at index 1 because it is stored after the allow note, and the list
        // returns them in that order.
        assertEquals(app.getString(R.string.notification_7), store().getNotesByUser(0).get(1).getText());
    }

    /**
     * Builds an offerwall credit. point is the total to set, purchased_point is the amount bought,
     * and buyer_user_id decides whether the credit applies to this device's user.
     */
    private static String credit(int buyer, int point, int purchased) throws Exception {
        return new JSONObject().put("buyer_user_id", buyer).put("point", point).put("purchased_point", purchased)
                .put("type", "ad").toString();
    }

    @Test
    public void anOfferwallCreditSetsMyPointsOnlyWhenItIsMine() throws Exception {
        // A credit for another id (mine + 1) carrying a large total must leave the points
        // unchanged and post no notification.
        push(AppConfig.typeFreeCharge, "message", credit(me.getId() + 1, 9999, 500));
        assertEquals(me.getPoint(), MyInfo.INSTANCE.getPoint());
        assertTrue(notifications().isEmpty());

        // For my own id, point is again taken as the total: me.getPoint() + 500 is expected
        // exactly, along with two broadcasts and one notification.
        push(AppConfig.typeFreeCharge, "message", credit(me.getId(), me.getPoint() + 500, 500));
        assertEquals(me.getPoint() + 500, MyInfo.INSTANCE.getPoint());
        assertTrue(broadcasts.contains("point_update") && broadcasts.contains("FreePurchaseSuccessNotify"));
        assertEquals(1, notifications().size());
    }

    @Test
    public void aPostRewardAddsToMyPointsAndStoresTheNote() throws Exception {
        // Unlike the gift, this point value is an increment: 50 is added to the current total, and
        // the note is notification_3 formatted with 50.
        push(AppConfig.typeZzalbePoint, "message", new JSONObject().put("point", 50).put("zzal_info", post(12)).toString());

        assertEquals(me.getPoint() + 50, MyInfo.INSTANCE.getPoint());
        assertEquals(String.format(app.getString(R.string.notification_3), 50), store().getNotesByUser(0).get(0).getText());
        assertEquals(12, ((ZzalInfo) tapped().getSerializableExtra("ZzalbeInfo")).getZzalId());
    }

    @Test
    public void aNoticeWithALinkOpensIt() {
        // A typeNone push that carries a url gets a notification that opens ACTION_VIEW on that
        // url, not an app screen.
        push(AppConfig.typeNone, "ticker", "news", "message", "see this", "url", "https://example.org/news");
        assertEquals(Intent.ACTION_VIEW, tapped().getAction());
        assertEquals("https://example.org/news", tapped().getDataString());
    }
}
