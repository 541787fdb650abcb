/*
 * Shows the app's display settings, lets the user change them through dialogs, and stores each
 * choice at once in the private "pref" preferences file that the other screens read. onResume
 * fills every summary view from those preferences, and each dialog callback writes one key and
 * then updates only its own view. The picked background image is held in myBgBmp and saved by two
 * SaveBG tasks in a row, a full image and then a 400x600 thumbnail, with the thumbnail shown once
 * it is written. The reset menu item puts every key here except the PIN back to its default and
 * deletes both background files.
 */
package com.teltano.businessnotes.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.utils.GetPathFromURI;
import com.teltano.businessnotes.utils.Utils;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, ColorChooserDialog.ColorCallback {

    /**
     * Created in onCreate before any other method reads it; all reads and writes below go through
     * this one preferences object.
     */
    SharedPreferences sPref;
    TextView tvSetPinCode,
            tvTileColumnCount,
            tvFolderSize,
            tvFontSize,
            tvFontStyle,
            tvBarColor;
    ImageView ivFontColor,
            ivMyBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        sPref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        initToolbar();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The PIN row has three states: an empty stored hash means no PIN is set, otherwise
        // "pinenable" decides between on and off.
        tvSetPinCode.setText(sPref.getString("pinhash", "").equals("") ? R.string.pin_not_set
                : sPref.getBoolean("pinenable", false) ? R.string.pin_on : R.string.pin_off);
        // Each stored int is used directly as an index into its Utils array, so a saved value must
        // stay below that array's length. The defaults here (1, 0, 3, 0) are the same values
        // dialogReset writes back.
        tvTileColumnCount.setText(Utils.arrayColumnCount[sPref.getInt("columncount", 1)]);
        tvFolderSize.setText(Utils.arrayFolderSize[sPref.getInt("foldersize", 0)]);
        tvFontSize.setText(Utils.arrayFontSize[sPref.getInt("fontsize", 3)]);
        boolean italic = sPref.getBoolean("fontstyleitalic", false);
        boolean bold = sPref.getBoolean("fontstylebold", false);
        // The two booleans map to four labels and typefaces; for example, bold=true and
        // italic=false gives R.string.bold and Typeface.BOLD.
        tvFontStyle.setText(bold ? italic ? R.string.bold_italic : R.string.bold
                : italic ? R.string.italic : R.string.normal);
        tvFontStyle.setTypeface(null, bold ? italic ? Typeface.BOLD_ITALIC : Typeface.BOLD
                : italic ? Typeface.ITALIC : Typeface.NORMAL);
        ivFontColor.setColorFilter(sPref.getInt("fontcolor", Color.BLACK));
        tvBarColor.setText(Utils.arrayBarColor[sPref.getInt("setbarcolor", 0)]);
        // Done in onResume so the background preview and the PIN status show changes made while
        // another activity was in front.
        setImageBG();
    }

    private void initView() {
        // Each row reports to onClick below, which tells the rows apart by view id.
        findViewById(R.id.ll_set_pin_code).setOnClickListener(this);
        findViewById(R.id.ll_tile_column_count).setOnClickListener(this);
        findViewById(R.id.ll_folder_size).setOnClickListener(this);
        findViewById(R.id.ll_font_size).setOnClickListener(this);
        findViewById(R.id.ll_font_style).setOnClickListener(this);
        findViewById(R.id.ll_font_color).setOnClickListener(this);
        findViewById(R.id.ll_bar_color).setOnClickListener(this);
        findViewById(R.id.ll_my_bg).setOnClickListener(this);
        tvSetPinCode = (TextView) findViewById(R.id.tv_set_pin_code);
        tvTileColumnCount = (TextView) findViewById(R.id.tv_tile_column_count);
        tvFolderSize = (TextView) findViewById(R.id.tv_folder_size);
        tvFontSize = (TextView) findViewById(R.id.tv_font_size);
        tvFontStyle = (TextView) findViewById(R.id.tv_font_style);
        ivFontColor = (ImageView) findViewById(R.id.iv_font_color);
        tvBarColor = (TextView) findViewById(R.id.tv_bar_color);
        ivMyBg = (ImageView) findViewById(R.id.iv_my_bg);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle(getString(R.string.drawer_menu_setting));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_set_pin_code:
                // The PIN screen saves its own state; onResume rereads "pinhash" and "pinenable"
                // when this activity comes back.
                startActivity(new Intent(this, SetPINCodeActivity.class));
                break;
            case R.id.ll_tile_column_count:
                dialogColumnCount();
                break;
            case R.id.ll_folder_size:
                dialogFolderSize();
                break;
            case R.id.ll_font_size:
                dialogFontSize();
                break;
            case R.id.ll_font_style:
                dialogFontStyle();
                break;
            case R.id.ll_font_color:
                dialogFontColor();
                break;
            case R.id.ll_bar_color:
                dialogBarColor();
                break;
            case R.id.ll_my_bg:
                openGallery();
                break;
        }
    }

    public void dialogColumnCount() {
        new MaterialDialog.Builder(this)
                .title(R.string.column_count)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .items(Utils.arrayColumnCount)
                .itemsCallbackSingleChoice(sPref.getInt("columncount", 1), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        sPref.edit().putInt("columncount", which).commit();
                        tvTileColumnCount.setText(Utils.arrayColumnCount[which]);
                        return true;
                    }
                })
                .negativeText(R.string.close)
                .show();
    }

    public void dialogFolderSize() {
        new MaterialDialog.Builder(this)
                .title(R.string.folder_size)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .items(getArrayFromRes(Utils.arrayFolderSize))
                .itemsCallbackSingleChoice(sPref.getInt("foldersize", 0), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        sPref.edit().putInt("foldersize", which).commit();
                        tvFolderSize.setText(Utils.arrayFolderSize[which]);
                        return true;
                    }
                })
                .negativeText(R.string.close)
                .show();
    }

    String[] getArrayFromRes(int[] arrRes) {
        // Output keeps input order, so the dialog's item index equals the index into the Utils
        // array.
        String[] array = new String[arrRes.length];
        for (int i = 0; i < array.length; i++)
            array[i] = getString(arrRes[i]);
        return array;
    }

    public void dialogFontSize() {
        new MaterialDialog.Builder(this)
                .title(R.string.font_size)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .items(Utils.arrayFontSize)
                .itemsCallbackSingleChoice(sPref.getInt("fontsize", 3), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        sPref.edit().putInt("fontsize", which).commit();
                        tvFontSize.setText(Utils.arrayFontSize[which]);
                        return true;
                    }
                })
                .negativeText(R.string.close)
                .show();
    }

    public void dialogFontStyle() {
        new MaterialDialog.Builder(this)
                .title(R.string.font_style)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .items(getArrayFromRes(Utils.arrayFontStyle))
                .itemsCallbackMultiChoice(getChoiceFontStyle(), new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        boolean fontstylebold = false, fontstyleitalic = false;
                        sPref.edit().putBoolean("fontstylebold", fontstylebold).commit();
                        sPref.edit().putBoolean("fontstyleitalic", fontstyleitalic).commit();
                        StringBuilder sb = new StringBuilder();
                        // which holds only the checked items, so an item that is not present
                        // leaves its flag false; an empty array gives normal style.
                        for (Integer i : which) {
                            if (i == 0) fontstylebold = true;
                            if (i == 1) fontstyleitalic = true;
                        }
                        sPref.edit().putBoolean("fontstylebold", fontstylebold).commit();
                        sPref.edit().putBoolean("fontstyleitalic", fontstyleitalic).commit();
                        tvFontStyle.setText(fontstylebold ? fontstyleitalic ? R.string.bold_italic : R.string.bold
                                : fontstyleitalic ? R.string.italic : R.string.normal);
                        tvFontStyle.setTypeface(null, fontstylebold ? fontstyleitalic ? Typeface.BOLD_ITALIC : Typeface.BOLD
                                : fontstyleitalic ? Typeface.ITALIC : Typeface.NORMAL);
                        return true;
                    }
                })
                .negativeText(R.string.close)
                .alwaysCallMultiChoiceCallback()
                .show();
    }

    Integer[] getChoiceFontStyle() {
        boolean italic = sPref.getBoolean("fontstyleitalic", false);
        boolean bold = sPref.getBoolean("fontstylebold", false);
        // For example, bold only gives {0} and neither style gives an empty array, so no item is
        // checked.
        return bold ? italic ? new Integer[]{0, 1} : new Integer[]{0}
                : italic ? new Integer[]{1} : new Integer[]{};
    }

    void dialogFontColor() {
        // The builder is given this activity, which implements ColorChooserDialog.ColorCallback,
        // so the chosen color comes back through onColorSelection.
        new ColorChooserDialog.Builder(this, R.string.color_title)
                .allowUserColorInput(true)
                .allowUserColorInputAlpha(false)
                .titleSub(R.string.color_title_sub)
                .doneButton(R.string.done)
                .cancelButton(R.string.cancel)
                .backButton(R.string.back)
                .customButton(R.string.color_custom)
                .presetsButton(R.string.color_presets)
                .dynamicButtonColor(false)
                .show();
    }

    @Override
    public void onColorSelection(@NonNull ColorChooserDialog colorChooserDialog, @ColorInt int mColor) {
        // The color is stored as a packed ARGB int; alpha input is turned off in the dialog, and
        // the swatch is tinted with the same value.
        sPref.edit().putInt("fontcolor", mColor).commit();
        ivFontColor.setColorFilter(mColor);
    }

    public void dialogBarColor() {
        new MaterialDialog.Builder(this)
                .title(R.string.bar_color)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .items(getArrayFromRes(Utils.arrayBarColor))
                .itemsCallbackSingleChoice(sPref.getInt("setbarcolor", 0), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        sPref.edit().putInt("setbarcolor", which).commit();
                        tvBarColor.setText(Utils.arrayBarColor[which]);
                        return true;
                    }
                })
                .negativeText(R.string.close)
                .show();
    }

    private void setImageBG() {
        // The preview shows the thumbnail that the second SaveBG pass writes, not the full
        // background.
        String bgPath = getRealPath("Background/bg_thumb.nomedia");
        File bg = new File(bgPath);
        if (bg.exists()) {
            ivMyBg.setImageBitmap(BitmapFactory.decodeFile(bgPath));
            // Clears the gray tint that the placeholder branch sets, so a real image is not shown
            // grayed.
            ivMyBg.setColorFilter(Color.TRANSPARENT);
        } else {
            ivMyBg.setImageResource(R.drawable.ic_add);
            ivMyBg.setColorFilter(Color.GRAY);
        }
    }

    public String getRealPath(String path) {
        // Plain concatenation with no separator added, so the stored "appdirectory" value must end
        // with a path separator for "Background/..." to land inside it.
        return sPref.getString("appdirectory", "") + path;
    }

    void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // onActivityResult matches the result by this same request code 4.
        startActivityForResult(intent, 4);
    }

    /**
     * Set from the picked image and read by both SaveBG constructors, so it must stay set until
     * the thumbnail task has been built; it is cleared only after the thumbnail is saved.
     */
    Bitmap myBgBmp;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                // A cancelled pick leaves everything unchanged. Any failure while decoding or
                // resizing is swallowed, and no save task is started.
                if (resultCode == RESULT_OK) {
                    try {
                        // сделаем bitmap фоновой картинки
                        GetPathFromURI getPathFromURI = new GetPathFromURI(this);
                        myBgBmp = Utils.reSizeBitmap(BitmapFactory.decodeFile(getPathFromURI.getPath(data.getData())), 1024);

                        // false starts the first pass, which writes the full background; the
                        // thumbnail pass is started from its onPostExecute.
                        SaveBG saveBG = new SaveBG(false);
                        saveBG.execute();
                    } catch (Exception ex) {

                    }
                }
                break;
        }
    }

    /**
     * Writes one bitmap as JPEG into the Background folder. ret=false saves myBgBmp as
     * "bg.nomedia"; ret=true builds and saves the 400x600 thumbnail "bg_thumb.nomedia". result
     * records the outcome for onPostExecute: 1 written, 2 storage not mounted, 3 no bitmap, 0 if
     * an IOException stopped the write.
     */
    public class SaveBG extends AsyncTask<Void, Integer, Void> {

        boolean ret;
        File directory;
        String path_to;
        int len, result = 0;
        byte[] buffer = new byte[1024];
        Bitmap bitmap;

        public SaveBG(boolean ret) {
            this.ret = ret;
            // The constructor runs on the calling (UI) thread, so the folder is created and the
            // thumbnail is scaled before doInBackground starts.
            directory = new File(getRealPath("Background"));
            if (!directory.exists())
                directory.mkdirs();
            if (ret) {
                path_to = "bg_thumb.nomedia";
                // Width over height. For an image narrower than 2:3 the else branch scales to
                // width 400 and keeps the top 600 rows; for example, 600x1200 gives 0.5, scales to
                // 400x800 and is cropped to 400x600.
                float coof = (float) myBgBmp.getWidth() / myBgBmp.getHeight();
                float H = 600.0F;
                float Wsmall = 400.0F;
                // Ratio 2:3 or wider: scale to height 600, then crop the left 400 pixels. For
                // example, 1024x768 gives a ratio of 1.333, scales to 800x600 and is cropped to
                // 400x600.
                if (coof >= Wsmall / H)
                    bitmap = Bitmap.createBitmap(Bitmap.createScaledBitmap(myBgBmp, (int) (coof * H), (int) H, true), 0, 0, (int) Wsmall, (int) H);
                else
                    bitmap = Bitmap.createBitmap(Bitmap.createScaledBitmap(myBgBmp, (int) Wsmall, (int) (Wsmall / coof), true), 0, 0, (int) Wsmall, (int) H);
            } else {
                path_to = "bg.nomedia";
                // The full pass writes the bitmap as stored in myBgBmp, with no further scaling.
                bitmap = myBgBmp;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Checked before any writing; when storage is not mounted, result becomes 2 and no
            // file is touched.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                ByteArrayOutputStream bos;
                ByteArrayInputStream bis;
                OutputStream out;
                File file;
                try {
                    bos = new ByteArrayOutputStream();
                    if (bitmap != null) {
                        // The JPEG is first built in memory at quality 90 and then copied to the
                        // file in 1024-byte chunks through the shared buffer.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                        bis = new ByteArrayInputStream(bos.toByteArray());
                        file = new File(directory, path_to);
                        out = new FileOutputStream(file);
                        while ((len = bis.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                        bis.close();
                        out.close();
                        result = 1;
                    } else
                        result = 3;
                } catch (IOException e) {
                }
            } else
                result = 2;
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Only a successful write moves on: after the full image it builds the thumbnail pass
            // from the still-held myBgBmp, and after the thumbnail it refreshes the preview and
            // drops the bitmap. Results 0, 2 and 3 end the chain, and the preview stays as it was.
            if (result == 1) {
                if (ret) {
                    setImageBG();
                    myBgBmp = null;
                } else {
                    SaveBG saveBG = new SaveBG(true);
                    saveBG.execute();
                }
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        if (item.getItemId() == R.id.settings_menu_reset) {
            dialogReset();
            done = true;
        }
        // The reset item is handled here; any other item, such as the toolbar home button, goes to
        // the default handling.
        return done ? done : super.onOptionsItemSelected(item);
    }

    public void dialogReset() {
        new MaterialDialog.Builder(this)
                .title(R.string.reset_title)
                .content(R.string.reset_text)
                .titleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .positiveText(R.string.yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // These defaults match the fallback values used in onResume, so the views
                        // read back below show the same state a fresh install would. The PIN keys
                        // are not touched.
                        sPref.edit().putInt("columncount", 1).commit();
                        sPref.edit().putInt("foldersize", 0).commit();
                        sPref.edit().putInt("fontsize", 3).commit();
                        sPref.edit().putBoolean("fontstylebold", false).commit();
                        sPref.edit().putBoolean("fontstyleitalic", false).commit();
                        sPref.edit().putInt("fontcolor", Color.BLACK).commit();
                        sPref.edit().putInt("setbarcolor", 0).commit();
                        // Both the full background and its thumbnail are deleted, so setImageBG
                        // below falls back to the gray add icon.
                        Utils.deleteFileFromPath(getRealPath("Background") + File.separator + "bg.nomedia");
                        Utils.deleteFileFromPath(getRealPath("Background") + File.separator + "bg_thumb.nomedia");
                        tvTileColumnCount.setText(Utils.arrayColumnCount[sPref.getInt("columncount", 1)]);
                        tvFolderSize.setText(Utils.arrayFolderSize[sPref.getInt("foldersize", 0)]);
                        tvFontSize.setText(Utils.arrayFontSize[sPref.getInt("fontsize", 3)]);
                        boolean bold = sPref.getBoolean("fontstylebold", false);
                        boolean italic = sPref.getBoolean("fontstyleitalic", false);
                        tvFontStyle.setText(bold ? italic ? R.string.bold_italic : R.string.bold
                                : italic ? R.string.italic : R.string.normal);
                        tvFontStyle.setTypeface(null, bold ? italic ? Typeface.BOLD_ITALIC : Typeface.BOLD
                                : italic ? Typeface.ITALIC : Typeface.NORMAL);
                        ivFontColor.setColorFilter(sPref.getInt("fontcolor", Color.BLACK));
                        tvBarColor.setText(Utils.arrayBarColor[sPref.getInt("setbarcolor", 0)]);
                        setImageBG();
                    }
                })
                .negativeText(R.string.no)
                .show();
    }
}
