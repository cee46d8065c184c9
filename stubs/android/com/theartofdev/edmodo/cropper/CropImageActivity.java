// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (android-image-cropper, not served): a small crop
// screen built in code. It shows the source image cut to the requested aspect ratio around its centre; the OK
// button writes that crop as JPEG to the output Uri (or to a file in the cache dir when none was given) and
// returns RESULT_OK with the written Uri as the result's data; Back returns RESULT_CANCELED; an image that cannot
// be read or written returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private Bitmap mCropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bitmap source = null;
        try (InputStream in = getContentResolver().openInputStream(
                (Uri) intent.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE))) {
            source = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException ignored) {
        }
        if (source == null) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
            finish();
            return;
        }
        mCropped = centreCrop(source, intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0),
                intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 0));

        ImageView preview = new ImageView(this);
        preview.setImageBitmap(mCropped);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    private static Bitmap centreCrop(Bitmap source, int aspectX, int aspectY) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = (int) ((long) height * aspectX / aspectY);
            } else {
                height = (int) ((long) width * aspectY / aspectX);
            }
        }
        return Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2,
                width, height);
    }

    private void saveAndFinish() {
        Uri output = getIntent().getParcelableExtra(CropImage.EXTRA_OUTPUT_URI);
        try {
            if (output == null) {
                output = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
            }
            try (OutputStream out = ContentResolver.SCHEME_FILE.equals(output.getScheme())
                    ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
                mCropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().setData(output));
        } catch (IOException | RuntimeException e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
        }
        finish();
    }
}
