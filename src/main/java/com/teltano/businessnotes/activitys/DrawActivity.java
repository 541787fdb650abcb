/*
 * Hosts a drawing canvas with a tool bar, then saves the result as an image plus a smaller
 * thumbnail and returns the thumbnail path to the caller. The `activeTool` code and the saved
 * pencil, brush and eraser sizes decide which width, colour and alpha `setAction` and the size
 * dialogs pass to `DrawingView.setPaintStyle`; `switchActive` then tints the matching icons.
 * Colour and sizes are stored in the "pref" SharedPreferences, so they carry over to later
 * sessions. Saving runs two `SaveDraw` tasks in sequence, full image first and thumbnail second,
 * and they share a single progress dialog held in `progressDialog`.
 */
package com.teltano.businessnotes.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.utils.Utils;
import com.teltano.businessnotes.views.DrawingView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.color.CircleView;
import com.afollestad.materialdialogs.color.ColorChooserDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementing `ColorCallback` lets the colour chooser shown in `chooseColor` deliver its pick to
 * `onColorSelection`.
 */
public class DrawActivity extends AppCompatActivity implements ColorChooserDialog.ColorCallback {
    /**
     * Labels for the three size dialogs; list index `which` maps to size `which + 1`, so the 15
     * entries give sizes 1 to 15.
     */
    String[] size = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15"};
    SharedPreferences sPref;
    MaterialDialog progressDialog;
    /**
     * Drawing colour used when no "drawcolor" value has been saved yet.
     */
    public final int DEFAULT_COLOR = 0xffd224b5;
    /**
     * Only `activeTool` has an initializer here; the sizes and colours stay 0 until `initView`
     * reads them. The starting value 2 matches the pencil being tinted as active in `initView`.
     */
    int brushSize,
        eraserSize,
        bgColor,
        pencilSize,
        drawColor,
        activeTool = 2; //2-pencil*, 3-brush, 4-flood, 5-eraser, 6-pipette
    /**
     * Set only when switching into the pipette (6) from another tool, so it keeps the tool in use
     * before the pipette.
     */
    public int lastActiveTool;
    DrawingView drawView;
    Toolbar toolbar;
    RelativeLayout rlBtnsBottom;
    TextView tvPencilSize;
    TextView tvBrushSize;
    TextView tvEraserSize;
    public ImageView ivUndo;
    public ImageView ivRedo;
    public ImageView ivClear;
    public ImageView ivSave;

    ImageView ivColor;
    ImageView ivPipette;
    ImageView ivPencil;
    ImageView ivBrush;
    ImageView ivFill;
    ImageView ivEraser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw);
        // Must be opened before `initView`, which reads the saved colour and sizes from it.
        sPref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        initView();
        // Themes the bars with the caller's "color" extra, falling back to the given value when
        // the extra is absent; this runs after `initView` because it uses `rlBtnsBottom`.
        changeColor(getIntent().getIntExtra("color", 0xff0084e8));//default blue
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        rlBtnsBottom = (RelativeLayout) findViewById(R.id.rlBtnsBottom);

        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });


        // The canvas background is the same value as `Color.WHITE`; the eraser paints with it, so
        // erasing shows the background.
        bgColor = 0xffffffff;
        drawColor = sPref.getInt("drawcolor", DEFAULT_COLOR);
        // Defaults when nothing is saved: pencil 2, brush 6, eraser 15, all within the 1 to 15
        // dialog range.
        pencilSize = sPref.getInt("pencilsize", 2);
        brushSize = sPref.getInt("brushsize", 6);
        eraserSize = sPref.getInt("erasersize", 15);

        // The canvas is built in code and starts in pencil mode with full alpha, matching
        // `activeTool = 2`.
        drawView = new DrawingView(this);
        drawView.setBackGroundColor(bgColor);
        drawView.setPaintStyle(pencilSize, drawColor, 255);

        FrameLayout draw_frame = (FrameLayout) findViewById(R.id.draw_frame);
        draw_frame.addView(drawView);

        tvPencilSize = (TextView) findViewById(R.id.tv_pencil_size);
        tvBrushSize = (TextView) findViewById(R.id.tv_brush_size);
        tvEraserSize = (TextView) findViewById(R.id.tv_eraser_size);

        tvPencilSize.setText(String.valueOf(pencilSize));
        tvBrushSize.setText(String.valueOf(brushSize));
        tvEraserSize.setText(String.valueOf(eraserSize));

        // The pencil label starts active and the others inactive, the same scheme `switchActive`
        // applies later.
        tvPencilSize.setTextColor(Color.WHITE);
        tvBrushSize.setTextColor(0xffc0c0c0);
        tvEraserSize.setTextColor(0xffc0c0c0);

        ivUndo = (ImageView) findViewById(R.id.iv_undo);
        ivRedo = (ImageView) findViewById(R.id.iv_redo);
        ivClear = (ImageView) findViewById(R.id.iv_clear);
        ivSave = (ImageView) findViewById(R.id.iv_save);
        ivColor = (ImageView) findViewById(R.id.iv_color);
        ivPipette = (ImageView) findViewById(R.id.iv_pipette);
        ivPencil = (ImageView) findViewById(R.id.iv_pencil);
        ivBrush = (ImageView) findViewById(R.id.iv_brush);
        ivFill = (ImageView) findViewById(R.id.iv_fill);
        ivEraser = (ImageView) findViewById(R.id.iv_eraser);

        ivUndo.setColorFilter(0xffc0c0c0);
        ivRedo.setColorFilter(0xffc0c0c0);
        ivClear.setColorFilter(0xffc0c0c0);
        ivSave.setColorFilter(0xffc0c0c0);

        // The colour icon is tinted with the current drawing colour so it works as a swatch;
        // `colorSelection` keeps it updated.
        ivColor.setColorFilter(drawColor);
        ivPipette.setColorFilter(0xffc0c0c0);
        ivPencil.setColorFilter(Color.WHITE);
        ivBrush.setColorFilter(0xffc0c0c0);
        ivFill.setColorFilter(0xffc0c0c0);
        ivEraser.setColorFilter(0xffc0c0c0);

        // Undo, redo, clear, save, pipette and fill listen on their icons, while colour, pencil,
        // brush and eraser listen on their surrounding layouts, so the size label is tappable too.
        ivUndo.setOnClickListener(onClick);
        ivRedo.setOnClickListener(onClick);
        ivClear.setOnClickListener(onClick);
        ivSave.setOnClickListener(onClick);
        ivPipette.setOnClickListener(onClick);
        ivFill.setOnClickListener(onClick);
        findViewById(R.id.rl_color).setOnClickListener(onClick);
        findViewById(R.id.rl_pencil).setOnClickListener(onClick);
        findViewById(R.id.rl_brush).setOnClickListener(onClick);
        findViewById(R.id.rl_eraser).setOnClickListener(onClick);
       }//initView

    /**
     * Shared click handler for the tool bar, dispatching on view id.
     */
    public View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_save:
                    saveDrawing();
                    break;
                case R.id.iv_undo:
                    drawView.Undo();
                    break;
                case R.id.iv_redo:
                    drawView.Redo();
                    break;
                case R.id.iv_clear:
                    dialogClearAll();
                    break;
                case R.id.iv_pipette:
                    if (activeTool != 6)
                        setAction(6);
                    break;
                case R.id.rl_color:
                    chooseColor();
                    break;
                case R.id.rl_pencil:
                    // A first tap on pencil, brush or eraser selects it; a tap while it is already
                    // active opens its size dialog instead.
                    if (activeTool == 2) {
                        dialogPencilSize();
                    } else
                        setAction(2);
                    break;
                case R.id.rl_brush:
                    if (activeTool == 3) {
                        dialogBrushSize();
                    } else
                        setAction(3);
                    break;
                case R.id.rl_eraser:
                    if (activeTool == 5) {
                        dialogEraserSize();
                    } else
                        setAction(5);
                    break;
                case R.id.iv_fill:
                    if (activeTool != 4)
                        setAction(4);
                    break;
            }
        }
    };


    /**
     * Pushes the chosen tool's settings into `drawView`, records it as active, then refreshes the
     * icon tints.
     */
    public void setAction(int action) {
        if (action == 6) {
            drawView.setPipette(true);
            // The check keeps a second pipette selection from overwriting `lastActiveTool` with 6.
            if (activeTool != 6)
                lastActiveTool = activeTool;
        } else
            drawView.setPipette(false);
        drawView.setFloodFill(action == 4);
        // Width is pencil for 2, brush for 3 and eraser size for every other code; colour is the
        // background only for 5; alpha is 150 only for the brush. Example: `setAction(3)` with
        // brush size 6 gives width 6, `drawColor`, alpha 150.
        drawView.setPaintStyle(action == 2 ? pencilSize : (action == 3 ? brushSize : eraserSize),
                action == 5 ? bgColor : drawColor, action == 3 ? 150 : 255);
        activeTool = action;
        switchActive();
    }

    /**
     * Tints the active tool's icon and size label with the same value as `Color.WHITE` and every
     * other one with the inactive tint.
     */
    void switchActive() {
        ivPipette.setColorFilter(activeTool == 6 ? 0xffffffff : 0xffc0c0c0);
        ivPencil.setColorFilter(activeTool == 2 ? 0xffffffff : 0xffc0c0c0);
        ivBrush.setColorFilter(activeTool == 3 ? 0xffffffff : 0xffc0c0c0);
        ivFill.setColorFilter(activeTool == 4 ? 0xffffffff : 0xffc0c0c0);
        ivEraser.setColorFilter(activeTool == 5 ? 0xffffffff : 0xffc0c0c0);

        tvPencilSize.setTextColor(activeTool == 2 ? 0xffffffff : 0xffc0c0c0);
        tvBrushSize.setTextColor(activeTool == 3 ? 0xffffffff : 0xffc0c0c0);
        tvEraserSize.setTextColor(activeTool == 5 ? 0xffffffff : 0xffc0c0c0);

        tvPencilSize.setTextColor(activeTool == 2 ? 0xffffffff : 0xffc0c0c0);
        tvBrushSize.setTextColor(activeTool == 3 ? 0xffffffff : 0xffc0c0c0);
        tvEraserSize.setTextColor(activeTool == 5 ? 0xffffffff : 0xffc0c0c0);
    }

    /**
     * Colours the action bar, the bottom tool bar and, from Lollipop on, the system bars.
     */
    public void changeColor(int color) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar gets a shade of the colour produced by `CircleView.shiftColorDown`,
            // while the navigation bar gets the colour unchanged.
            getWindow().setStatusBarColor(CircleView.shiftColorDown(color));
            getWindow().setNavigationBarColor(color);
        }
        rlBtnsBottom.setBackgroundColor(color);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    //color choose
    private void chooseColor() {
        try {
            // Opens the colour picker with hex input and no alpha input; the pick comes back
            // through `onColorSelection`.
            new ColorChooserDialog.Builder(DrawActivity.this, R.string.color_title)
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
        } catch (Exception ex) {
        }
    }

    @Override
    public void onColorSelection(@NonNull ColorChooserDialog dialog, @ColorInt int selectedColor) {
        colorSelection(selectedColor);
    }

    /**
     * Saves the new drawing colour and updates the swatch icon, then reapplies paint using the
     * same width, colour and alpha rules as `setAction`.
     */
    public void colorSelection(int selectedColor) {
        drawColor = selectedColor;
        sPref.edit().putInt("drawcolor", selectedColor).commit();
        ivColor.setColorFilter(selectedColor);
        // While the eraser (5) is active, the paint keeps the background colour, so the new colour
        // only takes effect on the next switch to a drawing tool.
        drawView.setPaintStyle(activeTool == 2 ? pencilSize : (activeTool == 3 ? brushSize : eraserSize),
                activeTool == 5 ? bgColor : selectedColor, activeTool == 3 ? 150 : 255);
    }

    //user chooses pencil size
    private void dialogPencilSize() {
        new MaterialDialog.Builder(this)
                .title(getString(R.string.pencil_size))
                .theme(Theme.LIGHT)
                .items(size)
                .negativeText(R.string.cancel)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Example: choosing the entry "7" gives `which` 6, so the size becomes 7.
                        pencilSize = which + 1;
                        // `commit` writes synchronously, so the new size is stored before the
                        // dialog callback returns.
                        sPref.edit().putInt("pencilsize", pencilSize).commit();
                        tvPencilSize.setText(String.valueOf(pencilSize));
                        drawView.setPaintStyle(pencilSize, drawColor, 255);
                    }
                }).show();
    }

    //user chooses brush size
    private void dialogBrushSize() {
        new MaterialDialog.Builder(this)
                .title(getString(R.string.brush_size))
                .theme(Theme.LIGHT)
                .items(size)
                .negativeText(R.string.cancel)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        brushSize = which + 1;
                        sPref.edit().putInt("brushsize", brushSize).commit();
                        tvBrushSize.setText(String.valueOf(brushSize));
                        // Alpha 150 matches what `setAction(3)` uses, so resizing keeps the brush
                        // translucent.
                        drawView.setPaintStyle(brushSize, drawColor, 150);

                    }
                }).show();
    }

    //user chooses eraser size
    private void dialogEraserSize() {
        new MaterialDialog.Builder(this)
                .title(getString(R.string.eraser_size))
                .theme(Theme.LIGHT)
                .items(size)
                .negativeText(R.string.cancel)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        eraserSize = which + 1;
                        sPref.edit().putInt("erasersize", eraserSize).commit();
                        tvEraserSize.setText(String.valueOf(eraserSize));
                        // The eraser keeps painting with `bgColor`, so only its width changes.
                        drawView.setPaintStyle(eraserSize, bgColor, 255);
                    }
                }).show();
    }

    //user confirmed clear all canvas
    private void dialogClearAll() {
        new MaterialDialog.Builder(this)
                .title(getString(R.string.clear_draw))
                .content(getString(R.string.really_clear_draw))
                .theme(Theme.LIGHT)
                .negativeText(R.string.cancel)
                .positiveText(R.string.yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // After clearing, the pencil becomes the active tool again through
                        // `setAction(2)`.
                        drawView.clearAll();
                        setAction(2);
                    }
                })
                .show();
    }

    //make path to image and start saving the drawing
    private void saveDrawing() {
        // The file name is built from the stored "appdirectory" value and the current time in
        // milliseconds.
        String path = Utils.getFileName(2, sPref.getString("appdirectory", ""), String.valueOf(System.currentTimeMillis()));

        // The drawing cache has to be on for `getDrawingCache` to hand the canvas bitmap to the
        // task; it is destroyed again only after the thumbnail pass succeeds.
        drawView.setDrawingCacheEnabled(true);
        SaveDraw saveDraw = new SaveDraw(drawView.getDrawingCache(), path, false);
        saveDraw.execute();
    }

    //save draw
    public class SaveDraw extends AsyncTask<Void, Integer, Void> {
        /**
         * Output file and bitmap are fixed in the constructor, so `doInBackground` only compresses
         * and writes.
         */
        File file;
        Bitmap bitmap;

        /**
         * `result` codes: 0 means an `IOException` was hit, 1 means written, 2 means storage not
         * mounted, 3 means no bitmap. Any value other than 1 is reported as an error.
         */
        int len, result = 0;
        byte[] buffer = new byte[1024];
        String path;
        boolean ret;

        /**
         * `ret` false is the full pass, which writes a copy sized with 1600 under
         * `getRealPath(path)`. `ret` true is the thumbnail pass, sized with 100 dp converted to
         * pixels and written to the thumbnail path.
         */
        public SaveDraw(Bitmap bitmap, String path, boolean ret) {
            this.path = path;
            if (ret) {
                int thumb_size = Utils.dpToPx(DrawActivity.this, 100.0F);
                this.bitmap = Utils.reSizeBitmap(bitmap, thumb_size);
                file = new File(Utils.getThumbImagePath(getRealPath(path)));
            } else {
                this.bitmap = Utils.reSizeBitmap(bitmap, 1600);
                file = new File(getRealPath(path));
            }
            this.ret = ret;
        }

        /**
         * The thumbnail pass starts while the first pass's dialog is still open, so the null check
         * makes both passes share one dialog.
         */
        @Override
        protected void onPreExecute() {
            //show progress dialog when application compressed images
            if (progressDialog == null)
                showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Writing is tried only when external storage reports `MEDIA_MOUNTED`; otherwise code
            // 2 is set and nothing is written.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    if (bitmap != null) {
                        // The bitmap is encoded as JPEG at quality 100 into memory first, then
                        // copied to the file.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
                        OutputStream out = new FileOutputStream(file);

                        try {
                            // `read` returns -1 at the end of the data, which ends the loop; each
                            // pass copies at most 1024 bytes.
                            while ((len = bis.read(buffer)) > 0) {
                                out.write(buffer, 0, len);
                            }
                            bis.close();
                        } finally {
                            out.close();
                        }
                        // Reached only when compress and copy threw no `IOException`.
                        result = 1;//image bitmap was reduced and saved
                    } else result = 3;//bitmap is null
                } catch (IOException ex) {
                }
            } else
                result = 2;//sd card is not mounted
            // The outcome travels in the `result` field, not in the return value, so
            // `onPostExecute` reads `this.result`.
            return null;
        }

        //Callback when AsyncTask is finished, first time save resized bitmap, second - thumbnail copy of first bitmap
        @Override
        protected void onPostExecute(Void result) {
            if (this.result != 1) { // nothing was written: the drawing stays and the caller gets no path
                progressDialog.dismiss();
                progressDialog = null;
                Toast.makeText(DrawActivity.this, R.string.error, Toast.LENGTH_LONG).show();
            } else if (ret) { //if was saved thumbnail need destroy drawView cache  (memory free)
                // After the thumbnail is written, the cache is freed and the result returned after
                // a 1000 ms delay, on a `Handler` created on the main thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        drawView.destroyDrawingCache(); //release memory
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // The caller receives the thumbnail path built from the relative `path`,
                        // not from `getRealPath`.
                        resultDone(Utils.getThumbImagePath(path));
                    }
                }, 1000);
            } else {
                // This chains the thumbnail pass once the first pass has written the image.
                SaveDraw saveDraw = new SaveDraw(bitmap, path, true);
                // The second task receives the bitmap already resized by the first pass, not the
                // original drawing cache.
                saveDraw.execute();
            }
        }
    }//Async Task save bitmap

    /**
     * Joins the stored directory string and the relative path directly, with no separator added.
     */
    public String getRealPath(String path) {
        return sPref.getString("appdirectory", "") + path;
    }

    private void showProgressDialog() {
        // Indeterminate progress; `SaveDraw` dismisses it on an error or after the thumbnail pass.
        progressDialog = new MaterialDialog.Builder(DrawActivity.this)
                .content(getString(R.string.please_wait))
                .theme(Theme.LIGHT)
                .progress(true, 0)
                .progressIndeterminateStyle(false)
                .build();
        progressDialog.show();
    }

    //return thumbnail path of the drawing to the caller
    private void resultDone(String path) {
        // Reports the path under the "imagepath" extra and closes the activity.
        Intent intent = new Intent();
        intent.putExtra("imagepath", path);
        setResult(RESULT_OK, intent);
        finish();
    }

    void back() {
        // The save icon's tag is parsed as an integer; any non-zero value triggers the save
        // prompt, and zero leaves without asking.
        if (Integer.parseInt(ivSave.getTag().toString()) != 0)//if drawing was changed, ask before exit
            dialogExit();
        else
            setResultCancel();
    }

    //question about exit of canvas
    private void dialogExit() {
        // Three choices: neutral has no callback, so the activity stays open; No cancels and
        // leaves; Yes saves, which finishes through `resultDone` once both passes succeed.
        new MaterialDialog.Builder(this)
                .title(R.string.attention)
                .content(R.string.save_draw)
                .theme(Theme.LIGHT)
                .neutralText(R.string.cancel)
                .negativeText(R.string.no)
                .positiveText(R.string.yes)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        setResultCancel();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        saveDrawing();
                    }
                })
                .show();
    }

    //user don't need save drawing
    protected void setResultCancel() {
        // Called when leaving without saving; the caller gets `RESULT_CANCELED` and no image path.
        setResult(RESULT_CANCELED);
        finish();
    }

}
