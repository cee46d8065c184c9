package com.velrelix.ui;

import static com.velrelix.AppTestSupport.device;
import static com.velrelix.AppTestSupport.signUp;
import static com.velrelix.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import com.velrelix.AppTestSupport;
import com.velrelix.MyApplication;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.model.MyInfo;
import com.velrelix.data.model.UserInfo;
import com.velrelix.ui.activity.MainActivity;
import com.velrelix.xmpp.XmppEndPointService;
import com.velrelix.xmpp.XmppManager;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import javax.imageio.ImageIO;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the start, main-screen and live-list tests. */
public final class MainSteps {
    public static final int MALE = 1, FEMALE = 2;
    /**
     * Set by signedIn and read by backend(); each signedIn replaces it.
     */
    public static String deviceId;

    /** Calls an operator route of the stand-in backend (POST /admin/route with name, value pairs); returns its reply. */
    public static String admin(String route, String... fields) throws Exception {
        // The server url property must end in "/", since "admin/" is appended directly.
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("velrelix.server.url") + "admin/" + route)
                .openConnection();
        http.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            // Only values are URL-encoded; names go in as given. fields must come in pairs.
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        // The "\\A" delimiter makes the whole reply one token. next() throws
        // NoSuchElementException on an empty reply.
        try (InputStream in = http.getInputStream(); Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return all.next();
        }
    }

    public static String unique(String nickname) {
        // Keeps the last six digits of nanoTime: 123456789 gives "name456789". Two calls can
        // repeat a suffix.
        return nickname + System.nanoTime() % 1000000;
    }

    /** A new device whose user signed up with the backend and is signed in on it (MyInfo filled, no preferences, saved). */
    public static FmMyInfo signedIn(String nickname, int sex) throws Exception {
        deviceId = nickname + "-" + System.nanoTime();
        Application app = device(deviceId);
        // The device and the signup share deviceId, so backend() finds this user.
        FmMyInfo me = signUp(deviceId, unique(nickname), sex);
        MyInfo.INSTANCE.applyData(me);
        MyInfo.INSTANCE.setFavSex(-1);
        MyInfo.INSTANCE.setFavNation("auto");
        MyInfo.INSTANCE.saveUser(app);
        return me;
    }

    /** A user of another phone, signed up with the backend. */
    public static FmMyInfo other(String nickname, int sex) throws Exception {
        return signUp("other-" + System.nanoTime(), unique(nickname), sex);
    }

    /** The user, after a photo (a small real PNG) was uploaded for it to the backend. */
    public static FmMyInfo withPhoto(FmMyInfo user) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo_" + System.nanoTime() + ".png");
        // A blank 40 by 30 image, written as a real PNG file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        MultipartBody.Part photo = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse("image/png"), file));
        // The user id goes as a text part beside the file part.
        return MyApplication.HttpService.updatePhotoProfile(AppTestSupport.text(String.valueOf(user.getId())), photo).execute().body()
                .getResult_data();
    }

    /** A backend user as the app's lists hold it. */
    public static UserInfo user(FmMyInfo info) {
        UserInfo user = new UserInfo();
        user.setUserId(info.getId());
        user.setNickname(info.getNickname());
        user.setSex(info.getSex());
        user.setBirth(info.getBirth());
        user.setNation(info.getNation());
        user.setImgSmall(info.getImg_small());
        return user;
    }

    /** What the backend now holds for the user of this device. */
    public static FmMyInfo backend() throws Exception {
        return MyApplication.HttpService.getUserInfo(deviceId).execute().body().getResult_data();
    }

    /** The main screen as Android opens it. */
    public static MainActivity openMain(Intent intent) {
        // setup runs the activity through create, start and resume. The idle then runs work those
        // steps posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static MainActivity openMain() {
        return openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Runs the chat service the main screen started, as Android does, until it is connected to the chat server. */
    public static void runChatService() throws Exception {
        // Takes the oldest started service still queued, which must be the chat service's intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(XmppEndPointService.class, started).create().startCommand(0, 1);
        // Blocks until the chat connection is up.
        waitFor(XmppManager.getInstance()::isConnected);
    }

    /** The fragment of this type the activity shows, once its view exists. */
    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) throws Exception {
        // Fragments are added after the activity starts, so this polls until one of the type has a
        // view.
        waitFor(() -> find(activity, type) != null && find(activity, type).getView() != null);
        return find(activity, type);
    }

    public static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static boolean visible(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The next screen the app started (of any activity), or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The intent of the first screen of this class the app starts, once it has started it. */
    public static Intent waitForScreen(Class<?> screen) throws Exception {
        // A one-element array, so the lambda can hand back what it found.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // Each poll consumes one started intent, so other screens started before the wanted
            // one are dropped.
            Intent next = nextStarted();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** The class name (or else the action) of the next screen the app started, or null. */
    public static String nextScreen() {
        Intent next = nextStarted();
        // An explicit intent gives its class name; an implicit one gives its action.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }
}
