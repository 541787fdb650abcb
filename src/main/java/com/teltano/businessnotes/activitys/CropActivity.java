/*
 * Lets the user crop and rotate an image, edit its caption and send the saved result back to the
 * calling activity. onCreate reads the position, image, text and color extras: position -1 means a
 * new image given as a full URI, any other value means the extra is a path relative to the
 * "appdirectory" preference. Saving runs SaveCrop twice in sequence, first for the full image and
 * then, from its onPostExecute, for a thumbnail. Only after the second pass does resultDone return
 * the thumbnail path, text and position. The back key and toolbar arrow finish with
 * RESULT_CANCELED.
 */
package com.teltano.businessnotes.activitys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.utils.GetPathFromURI;
import com.teltano.businessnotes.utils.Utils;
import com.afollestad.materialdialogs.color.CircleView;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropActivity extends AppCompatActivity {

    Toolbar toolbar;

    CropImageView cropImageView;

    EditText etText;
    ImageView ivRotateLeft, ivRotateRight, ivCancel, ivSave;
    String imageuri;
    /**
     * -1 marks a new image; any other value is passed back unchanged in the result and also
     * selects how paths are resolved when saving.
     */
    int position;

    public SharedPreferences sPref;// File preferences

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        sPref = getSharedPreferences("pref", MODE_PRIVATE);
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);

        etText = (EditText) findViewById(R.id.et_image_text);

        Intent intent = getIntent();

        position = intent.getIntExtra("position", -1);
        imageuri = (position == -1) ? intent.getStringExtra("imageuri") : "file://" + getRealPath(intent.getStringExtra("imageuri"));

        initToolbar();

        // Skipped when the activity is recreated with saved state, so the image is not reloaded
        // from the URI a second time.
        if (savedInstanceState == null) {
            cropImageView.setImageUriAsync(Uri.parse(imageuri));
        }

        etText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        etText.setText(intent.getStringExtra("text"));

        // A fixed ARGB default is used when the caller sends no color.
        changeColor(intent.getIntExtra("color", -16743192));

    }

    private void initToolbar() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResultCancel();
            }
        });

        ivRotateLeft = (ImageView) findViewById(R.id.iv_rotate_left);
        ivRotateRight = (ImageView) findViewById(R.id.iv_rotate_right);

        ivCancel = (ImageView) findViewById(R.id.iv_cancel);
        ivSave = (ImageView) findViewById(R.id.iv_save);

        ivRotateLeft.setColorFilter(Color.WHITE);
        ivRotateRight.setColorFilter(Color.WHITE);
        ivCancel.setColorFilter(Color.WHITE);
        ivSave.setColorFilter(Color.WHITE);

        // One listener serves all four buttons and dispatches on the clicked view's id.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_rotate_left:
                        // Rotating by 270 degrees gives a quarter turn the opposite way from the
                        // 90 used below.
                        cropImageView.rotateImage(270);
                        break;
                    case R.id.iv_rotate_right:
                        cropImageView.rotateImage(90);
                        break;
                    case R.id.iv_cancel:
                        // This button only resets the crop rectangle; it does not leave the
                        // screen.
                        cropImageView.resetCropRect();
                        break;
                    case R.id.iv_save:
                        cropImage();
                        break;
                }

            }
        };

        ivRotateLeft.setOnClickListener(onClickListener);
        ivRotateRight.setOnClickListener(onClickListener);
        ivCancel.setOnClickListener(onClickListener);
        ivSave.setOnClickListener(onClickListener);
    }

    /**
     * The action bar takes the exact color; on Lollipop and later the status bar gets the darker
     * shade from CircleView.shiftColorDown and the navigation bar the exact color. Older versions
     * tint only the action bar.
     */
    public void changeColor(@ColorInt int color) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(CircleView.shiftColorDown(color));
            getWindow().setNavigationBarColor(color);
        }
    }

    @Override
    public void onBackPressed() {
        setResultCancel();
    }

    protected void cropImage() {

        String path;
        // A new image gets a name built from the current time in milliseconds, kept relative,
        // since SaveCrop prepends the app directory when position is -1. An existing image
        // resolves its own file, so the crop overwrites it.
        if (position == -1)
            path = Utils.getFileName(2, sPref.getString("appdirectory", ""), "" + System.currentTimeMillis());
        else {
            GetPathFromURI gp = new GetPathFromURI(this);
            path = gp.getPath(Uri.parse(imageuri));
        }
        SaveCrop saveCrop = new SaveCrop(cropImageView.getCroppedImage(), path, false);
        saveCrop.execute();
    }

    /**
     * Plain concatenation with no separator added: "/dir" + "/a.jpg" gives "/dir/a.jpg", but
     * "/dir" + "a.jpg" gives "/dira.jpg".
     */
    public String getRealPath(String path) {
        return sPref.getString("appdirectory", "") + path;
    }

    private void resultDone(String path) {
        Intent result = new Intent();
        result.putExtra("imagepath", path);
        result.putExtra("text", etText.getText().toString());
        result.putExtra("position", position);
        setResult(RESULT_OK, result);
        finish();
    }

    protected void setResultCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Writes one bitmap as JPEG; ret selects the thumbnail pass (true) or the full-image pass
     * (false).
     */
    public class SaveCrop extends AsyncTask<Void, Integer, Void> {

        Bitmap bitmap;
        /**
         * result codes: 0 for an IOException, 1 written, 2 external storage not mounted, 3 no
         * bitmap.
         */
        int result, len;
        byte[] buffer = new byte[1024];
        File file;
        String path;
        boolean ret;
        @Override
        protected Void doInBackground(Void... arg0) {

            result = 0;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    if (bitmap != null) {
                        // The JPEG is compressed at quality 90 into memory, then copied to the
                        // file in 1024-byte chunks.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);

                        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
                        OutputStream out = new FileOutputStream(file);

                        try {
                            while ((len = bis.read(buffer)) > 0) {
                                out.write(buffer, 0, len);
                            }
                            bis.close();
                        } finally {
                            // The file stream is closed even if a write fails; the IOException is
                            // then swallowed and result stays 0, which shows the error toast.
                            out.close();
                        }
                        result = 1;
                    } else {

                        result = 3;
                    }
                } catch (IOException e) {
                }
            } else {
                result = 2;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void res) {

            // The full image is saved first, then its thumbnail; the result is returned after the thumbnail
            if (result != 1) // nothing was written: the screen stays and the caller gets no path
                Toast.makeText(CropActivity.this, R.string.error, Toast.LENGTH_LONG).show();
            else if (ret)
                resultDone(Utils.getThumbImagePath(this.path));
            else {
                // The second pass reuses the relative or absolute path, so the constructor
                // resolves it the same way as the first pass did.
                SaveCrop ic = new SaveCrop(bitmap, path, true);
                ic.execute();
            }
        }

        /**
         * Resizing happens here on the calling thread, before execute; the full image uses a size
         * of 1600 and the thumbnail 100dp converted to pixels.
         */
        public SaveCrop(Bitmap bitmap, String path, boolean ret) {
            this.path = path;
            this.ret = ret;

            if (ret) {
                int p = Utils.dpToPx(CropActivity.this, 100);
                this.bitmap = Utils.reSizeBitmap(bitmap,p);
                // The thumbnail file is derived from the resolved full-image path, while
                // resultDone derives its returned path from the unresolved one. That path is
                // relative for a new image and absolute for an existing one.
                this.file = new File(Utils.getThumbImagePath((position == -1) ? getRealPath(path) : path));
            } else {
                this.bitmap = Utils.reSizeBitmap(bitmap,1600);
                this.file = new File((position == -1) ? getRealPath(path) : path);
            }

        }
    }

}
