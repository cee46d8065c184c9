/*
 * Tests the image, user and web viewer activities with pictures uploaded to the backend. served()
 * signs up one user the first time a test needs it, uploads bytes made by image() and returns the
 * URL the backend gives back. JUnit creates a new instance for each test, so app and owner start
 * null in every test. open() points the given intent at the activity class and runs it through
 * setup. The viewers load pictures asynchronously, so each check waits for a drawable, a saved
 * file or a released lock.
 */
package com.velrelix.ui.activity;

import static com.velrelix.AppTestSupport.device;
import static com.velrelix.AppTestSupport.signUp;
import static com.velrelix.AppTestSupport.text;
import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.ui.activity.ProfileTest.FEMALE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.mntwon.viewting.R;
import com.velrelix.AppTestRunner;
import com.velrelix.MyApplication;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.model.UserInfo;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs X1-X3: the image, user and web viewers, showing pictures the stand-in backend serves. */
@RunWith(AppTestRunner.class)
public class ViewersTest {
    /**
     * Both app and owner stay null until the first served() call in a test, and later calls reuse
     * the same user.
     */
    private Application app;
    private FmMyInfo owner;

    /** A picture in this format, uploaded by a new user and served back by the backend; returns its address. */
    private String served(String format, byte[] bytes) throws Exception {
        if (app == null) {
            String deviceId = "viewer-" + System.nanoTime();
            app = device(deviceId);
            // nanoTime modulo 100000 keeps the nickname to "viewer" plus at most five digits.
            owner = signUp(deviceId, "viewer" + System.nanoTime() % 100000, FEMALE);
        }
        MultipartBody.Part file = MultipartBody.Part.createFormData("file", "picture." + format,
                RequestBody.create(MediaType.parse("image/" + format), bytes));
        // The owner id and "0" go as text form parts beside the file part, and the response's file
        // URL is returned.
        return MyApplication.HttpService.uploadFile(text(String.valueOf(owner.getId())), text("0"), file).execute()
                .body().getFile_url();
    }

    private static byte[] image(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 32×24 RGB image, encoded by ImageIO in the requested format.
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent extras) {
        // setClass retargets the caller's extras intent at the activity being built.
        return Robolectric.buildActivity(type, extras.setClass(app, type)).setup().get();
    }

    private static File newest(File folder) {
        File newest = null;
        // The >= comparison lets a later-listed file win a timestamp tie. The method returns null
        // when the folder has no files.
        for (File f : folder.listFiles()) if (newest == null || f.lastModified() >= newest.lastModified()) newest = f;
        return newest;
    }

    @Test
    public void x1_theImageViewerShowsAPictureAndSavesItOnlyWhenAllowed() throws Exception {
        byte[] png = image("png");
        String url = served("png", png);
        ImageViewActivity viewer = open(ImageViewActivity.class, new Intent().putExtra("ImageUrl", url).putExtra("IsSaveEnable", true));
        ImageView picture = viewer.findViewById(R.id.iv_image);
        waitFor(() -> picture.getDrawable() != null);

        File folder = new File(Environment.getExternalStorageDirectory(), "CamTalkS");
        // list() gives null while the folder does not exist yet, which counts as zero files.
        int before = folder.list() == null ? 0 : folder.list().length;
        viewer.findViewById(R.id.fl_save).performClick();
        // The size check waits until the newest file holds as many bytes as the upload, so the
        // byte comparison does not read a half-written file.
        waitFor(() -> folder.list() != null && folder.list().length == before + 1
                && newest(folder).length() == png.length);
        assertArrayEquals(png, Files.readAllBytes(newest(folder).toPath()));

        // Without IsSaveEnable the save button is hidden.
        ImageViewActivity readOnly = open(ImageViewActivity.class, new Intent().putExtra("ImageUrl", url));
        assertEquals(View.GONE, readOnly.findViewById(R.id.fl_save).getVisibility());
    }

    @Test
    public void x1_aSaveCancelledFromItsProgressDialogLetsGoOfTheWakeLock() throws Exception {
        String url = served("png", image("png"));
        ImageViewActivity viewer = open(ImageViewActivity.class, new Intent().putExtra("ImageUrl", url).putExtra("IsSaveEnable", true));
        viewer.findViewById(R.id.fl_save).performClick();
        // Saving holds a wake lock while the progress dialog is up. Cancelling the dialog must
        // release it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        viewer.mProgressDialog.cancel();
        waitFor(() -> !lock.isHeld());
    }

    @Test
    public void x2_theUserViewerShowsTheUser() throws Exception {
        UserInfo user = new UserInfo();
        user.setNickname("Mina");
        user.setSex(FEMALE);
        user.setBirth(1995);
        user.setNation("kr");
        user.setNationName("Korea");
        user.setImgSmall(served("png", image("png")));
        UserDetailViewActivity detail = open(UserDetailViewActivity.class, new Intent().putExtra("UserInfo", user));

        assertEquals("Mina", ((TextView) detail.findViewById(R.id.txtNickname)).getText().toString());
        assertEquals("Korea", ((TextView) detail.findViewById(R.id.txtNation)).getText().toString());
        // The age text is getAge() formatted through format_age, checked against the birth year
        // set above.
        assertEquals(String.format(detail.getString(R.string.format_age), user.getAge()),
                ((TextView) detail.findViewById(R.id.txtAge)).getText().toString());
        ImageView photo = detail.findViewById(R.id.iv_image);
        waitFor(() -> photo.getDrawable() != null);
    }

    @Test
    public void x3_theWebViewerShowsAnAnimatedPicture() throws Exception {
        String gif = served("gif", image("gif"));
        // The URL is passed form-encoded as GIFURL. The web view must load the decoded address,
        // equal to the served one.
        WebViewActivity web = open(WebViewActivity.class, new Intent().putExtra("GIFURL", URLEncoder.encode(gif, "utf-8")));
        assertEquals(gif, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void x1_aGifIsShownAsAnAnimationThroughGlide() throws Exception {
        String url = served("gif", image("gif"));
        ImageViewActivity viewer = open(ImageViewActivity.class, new Intent().putExtra("ImageUrl", url));
        ImageView picture = viewer.findViewById(R.id.iv_image);
        // The image is encoded as a GIF, so the viewer is expected to show it as an animated
        // GifDrawable rather than a still bitmap.
        waitFor(() -> picture.getDrawable() instanceof GifDrawable);
    }
}
