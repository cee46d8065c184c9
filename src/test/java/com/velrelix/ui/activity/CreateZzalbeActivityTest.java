/*
 * Exercises the post editor against the backend. Pictures picked through the editor's picker are
 * each uploaded, and the saved post joins their URLs with ###. A post with text but no picture is
 * not sent. Before each test, a fresh device and a signed-up user are created, MyInfo is filled
 * from that user, and the editor is built.
 */
package com.velrelix.ui.activity;

import static com.velrelix.AppTestSupport.device;
import static com.velrelix.AppTestSupport.signUp;
import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.ui.ZzalSteps.fetch;
import static com.velrelix.ui.ZzalSteps.newestOf;
import static com.velrelix.ui.ZzalSteps.pickPictures;
import static com.velrelix.ui.ZzalSteps.picture;
import static com.velrelix.ui.ZzalSteps.postsOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.mntwon.viewting.R;
import com.velrelix.AppTestRunner;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.model.MyInfo;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Z2 rules of the compose screen: pictures are uploaded one by one and saved joined; a new post needs a picture. */
@RunWith(AppTestRunner.class)
public class CreateZzalbeActivityTest {
    private Application app;
    private FmMyInfo me;
    private CreateZzalbeActivity editor;

    @Before
    public void setUp() throws Exception {
        long n = System.nanoTime();
        app = device("zc-" + n);
        me = signUp("zc-" + n, "writer" + n, 1);
        MyInfo.INSTANCE.applyData(me);
        editor = Robolectric.buildActivity(CreateZzalbeActivity.class).setup().get();
    }

    @Test
    public void twoPicturesAreEachUploadedAndSavedJoinedBySharps() throws Exception {
        // Sizes 4 and 6 give the two PNGs different bytes, so each fetched URL can be matched to
        // its own source file.
        Uri first = picture(app, "first.png", 4);
        Uri second = picture(app, "second.png", 6);
        // Two items in the ClipData model a multi-select pick, and the editor shows one thumbnail
        // per item in ll_images.
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent picked = new Intent();
        picked.setClipData(clip);
        pickPictures(editor, picked);
        assertEquals(2, ((LinearLayout) editor.findViewById(R.id.ll_images)).getChildCount());

        ((EditText) editor.findViewById(R.id.etContent)).setText("a pair");
        editor.findViewById(R.id.btSubmit).performClick();
        // Submitting uploads and saves in the background; the editor finishing with RESULT_OK is
        // the sign that the post was stored.
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        assertEquals("a pair", newestOf(me).getContent());
        // The image field holds the uploaded URLs joined with ###, in pick order, so urls[0] must
        // fetch the first file's bytes.
        String[] urls = newestOf(me).getImage().split("###");
        assertEquals(2, urls.length);
        assertArrayEquals(Files.readAllBytes(Paths.get(first.getPath())), fetch(urls[0]));
        assertArrayEquals(Files.readAllBytes(Paths.get(second.getPath())), fetch(urls[1]));
    }

    @Test
    public void aNewPostWithoutAPictureIsNotSent() throws Exception {
        ((EditText) editor.findViewById(R.id.etContent)).setText("words only");
        editor.findViewById(R.id.btSubmit).performClick();
        // Nothing signals a refused send, so the test sleeps to let any request go out, drains the
        // main looper, and then checks that the editor stays open and the backend has no post.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isFinishing());
        assertTrue(postsOf(me).isEmpty());
    }
}
