package com.velrelix.ui;

import static com.velrelix.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.mntwon.viewting.R;
import com.velrelix.MyApplication;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.http.model.FmZzalInfoResponse;
import com.velrelix.data.http.model.FmZzalbeCommentInfo;
import com.velrelix.data.model.MyInfo;
import com.velrelix.data.model.ZzalInfo;
import com.velrelix.ui.activity.ZzalbeDetailActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import okhttp3.Request;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the post (zzalbe) tests: posts made on the backend, the detail screen, dialogs, pictures. */
public final class ZzalSteps {

    /** The user's posts on the backend, newest first. */
    public static List<FmZzalInfoResponse.FmZzalInfo> postsOf(FmMyInfo user) throws Exception {
        return MyApplication.HttpService.getZzalbes(-2, user.getId(), 0f, 0f, 0, 100).execute().body()
                .getResult_data().getZzalbes();
    }

    /** The user's newest post as the list hands it to the detail screen. */
    public static ZzalInfo newestOf(FmMyInfo user) throws Exception {
        // Throws if the user has no posts.
        return ZzalInfo.Companion.fromData(postsOf(user).get(0));
    }

    /** A post written straight on the backend (not through the app). */
    public static ZzalInfo post(FmMyInfo author, String content, String images) throws Exception {
        // The reply is not read; the returned post is whatever is newest for the author.
        MyApplication.HttpService.createZzalbe(author.getId(), content, images, 0).execute();
        return newestOf(author);
    }

    public static List<FmZzalbeCommentInfo> commentsOn(ZzalInfo post) throws Exception {
        return MyApplication.HttpService.getZzalbeComments(post.getUser().getUserId(), post.getZzalId(), 0f, 0f)
                .execute().body().getResult_data();
    }

    public static String fileUrl(String name) {
        // Same rule as MainSteps.admin: the url property must end in "/".
        return System.getProperty("velrelix.server.url") + "files/" + name;
    }

    public static byte[] fetch(String url) throws Exception {
        return MyApplication.HttpClient.newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    /** Signs the user in on this device (MyInfo) and opens the detail screen as the list does; waits for its content. */
    public static ActivityController<ZzalbeDetailActivity> detailScreen(FmMyInfo viewer, Intent intent) throws Exception {
        MyInfo.INSTANCE.applyData(viewer);
        ActivityController<ZzalbeDetailActivity> screen = Robolectric.buildActivity(ZzalbeDetailActivity.class, intent).setup();
        // The adapter is set once the post's content has loaded.
        waitFor(() -> list(screen.get()).getAdapter() != null);
        return screen;
    }

    public static ZzalbeDetailActivity openDetail(FmMyInfo viewer, Intent intent) throws Exception {
        return detailScreen(viewer, intent).get();
    }

    public static Intent detailOf(ZzalInfo post) {
        return new Intent(RuntimeEnvironment.getApplication(), ZzalbeDetailActivity.class).putExtra("ZzalbeInfo", post);
    }

    public static ZzalbeDetailActivity openDetail(FmMyInfo viewer, ZzalInfo post) throws Exception {
        return openDetail(viewer, detailOf(post));
    }

    public static ListView list(ZzalbeDetailActivity detail) {
        return detail.findViewById(R.id.lv_comments);
    }

    /** Row 0 is the post, row i the i-th comment, as the detail's list shows them now (laid out tall enough for all). */
    public static View row(ZzalbeDetailActivity detail, int position) {
        ListView list = list(detail);
        // A fixed 480 by 4000 layout creates rows without a window. Rows past 4000 px are not
        // created, and getChildAt then returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Child views are indexed from the first visible position, not from row 0.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The dialog fragment of this type that the activity shows now. */
    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        // Commits pending fragment transactions first. Unlike MainSteps.shown, it does not wait
        // for one to appear.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** The next screen the app started (of any activity), or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void forgetStarted() {
        // Each call removes one queued intent, so this empties the queue.
        while (nextStarted() != null) { }
    }

    /** A small PNG file (its size makes its bytes differ from another's). */
    public static Uri picture(Context context, String name, int size) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Pictures of different sizes give different bytes, so uploads can be told apart by
            // content.
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Taps the editor's picture button and answers its picker with the given result. */
    public static void pickPictures(Activity editor, Intent picked) {
        editor.findViewById(R.id.btPickImage).performClick();
        // The picker must have been started for a result; if none was, this dereferences null.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, picked);
    }
}
