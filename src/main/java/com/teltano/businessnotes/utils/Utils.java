/*
 * Static helpers with no state beyond the public setting arrays, whose entries are looked up by
 * the index stored in preferences. getPaper tints its yellow sheet with getColorLighter, and sizes
 * given in dp go through dpToPx. File helpers return paths relative to the app folder, which the
 * caller joins to it, and getFileName also creates the subfolder. The Excel helpers chain
 * createWorkbook, createSheet and writeCell: a failed workbook travels on as null until writeCell,
 * which needs a real sheet.
 */
package com.teltano.businessnotes.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.activitys.MainActivity;

import net.objecthunter.exp4j.ExpressionBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class Utils {

    /*
    Значения настроек (в настройках хранится индекс)
     */
    public static String[] arrayColumnCount = {"1", "2", "3", "4"};
    // 0 - маленькая папка, 1 - большая
    public static int[] arrayFolderSize = {R.string.folder_size_small, R.string.folder_size_large};
    /**
     * Font sizes as text; a stored index of 2 means "16".
     */
    public static String[] arrayFontSize = {"12", "14", "16", "18", "20", "22", "24"};
    // 0 - жирный, 1 - курсив (множественный выбор)
    public static int[] arrayFontStyle = {R.string.bold, R.string.italic};
    // 0 - основной цвет, 1 - цвет папки, 2 - цвет фона заметки
    public static int[] arrayBarColor = {R.string.bar_color_default, R.string.bar_color_folder,
            R.string.bar_color_note};

    /*
    Цвета
     */
    public static int getColorLighter(int color, float factor) {
        // Moves each channel toward 255 by factor, since the expression equals c * (1 - factor) +
        // 255 * factor. Red 100 with factor 0.8 gives 20 + 204 = 224; factor 0 keeps the colour
        // and 1 gives white.
        int red = (int) ((Color.red(color) * (1 - factor) / 255 + factor) * 255);
        int green = (int) ((Color.green(color) * (1 - factor) / 255 + factor) * 255);
        int blue = (int) ((Color.blue(color) * (1 - factor) / 255 + factor) * 255);
        // Alpha passes through unchanged.
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    public static int getColorDarker(int color, float factor) {
        // Scales each channel by factor and truncates: red 200 at 0.8 gives 160. Factor 1 keeps
        // the colour and 0 gives black with the same alpha.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }

    public static int getColorAlpha(int color, int alpha) {
        // Replaces only the alpha (0 to 255) and keeps red, green and blue.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 12 dp at density 2.0 gives 24 px, and 1 dp at 1.5 gives 2
        // px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /*
    Рисунки
     */
    // Бумага: n 0 - желтая в линейку, 1 - белая в линейку, 2 - в клетку;
    // mode 0 - превью в диалоге, 1 - иконка списка, 2 - плитка, 3 - фон заметки
    public static Bitmap getPaper(Context context, int width, int height, int n, int mode) {
        // createBitmap rejects a zero or negative size, so an empty view gets null instead.
        if (width <= 0 || height <= 0) return null;
        // n 0 and 1 pick their own line colour; any other value draws with the cell colour.
        int line_color = ContextCompat.getColor(context, n == 0 ? R.color.paper_yellow_line
                : n == 1 ? R.color.paper_white_line : R.color.paper_cells_line);
        // Dialog previews and list icons use fixed steps of 15 and 10 pixels. Tiles use 12 dp and
        // every other mode uses 24 dp, so those keep their look across densities.
        int step = mode == 0 ? 15 : mode == 1 ? 10 : dpToPx(context, mode == 2 ? 12 : 24);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Yellow paper is its own line colour lightened by 0.8; the other kinds are white.
        canvas.drawColor(n == 0 ? getColorLighter(line_color, 0.8f) : Color.WHITE);

        Paint paint = new Paint();
        paint.setColor(line_color);
        // Note backgrounds get 1 dp lines; the smaller uses keep 1 pixel.
        paint.setStrokeWidth(mode == 3 ? dpToPx(context, 1) : 1);
        // Lines start one step down, not at 0: height 100 with step 15 draws at 15, 30 and so on
        // up to 90, six lines.
        for (int y = step; y < height; y += step)
            canvas.drawLine(0, y, width, y, paint);
        // Only cell paper adds vertical lines, giving a grid of equal squares.
        if (n == 2) {
            for (int x = step; x < width; x += step)
                canvas.drawLine(x, 0, x, height, paint);
        }
        return bitmap;
    }

    // Фон из картинки: масштабируем с заполнением и обрезаем по центру
    public static Bitmap getBackgroundFromBmp(Bitmap bmp, int width, int height) {
        if (bmp == null || width <= 0 || height <= 0) return null;
        // Takes the larger ratio so the image covers both sides of the target: 1000×500 into
        // 200×200 gives scale 0.4.
        float scale = Math.max((float) width / bmp.getWidth(), (float) height / bmp.getHeight());
        // Size of the source region that maps onto the target: 500×500 in that example.
        int src_w = (int) (width / scale);
        int src_h = (int) (height / scale);
        // Centres that region: left is (1000 - 500) / 2 = 250 and top is 0, so equal amounts are
        // cut from each side.
        int left = (bmp.getWidth() - src_w) / 2;
        int top = (bmp.getHeight() - src_h) / 2;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The filter flag smooths the scaled pixels.
        canvas.drawBitmap(bmp, new Rect(left, top, left + src_w, top + src_h),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return bitmap;
    }

    // Папка рисуется прозрачностью, цвет задает setColorFilter вызывающего
    public static Bitmap getFolderBackground(Context context, int width, int height, boolean check) {
        if (width <= 0 || height <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Corner radius is a sixteenth of the shorter side: 160×120 gives 7.5.
        float r = Math.min(width, height) / 16f;

        // задняя стенка с закладкой
        Path back = new Path();
        // The tab spans the top-left 40% of the width and 30% of the height; the second rectangle
        // is the back wall from 10% down, and both fill as one path.
        back.addRoundRect(new RectF(0, 0, width * 0.4f, height * 0.3f), r, r, Path.Direction.CW);
        back.addRoundRect(new RectF(0, height * 0.1f, width, height), r, r, Path.Direction.CW);
        // Alpha 150 of 255, so after tinting the back shows paler than the opaque front.
        paint.setColor(Color.argb(150, 128, 128, 128));
        canvas.drawPath(back, paint);
        // передняя стенка
        paint.setColor(Color.argb(255, 128, 128, 128));
        // The front covers from a quarter of the height down, leaving the tab and a band of the
        // back visible above it.
        canvas.drawRoundRect(new RectF(0, height * 0.25f, width, height), r, r, paint);

        if (check) {
            // CLEAR erases what it touches, so the tick becomes a transparent cut-out that the
            // caller's colour filter leaves uncoloured.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Stroke width is a twelfth of the height, so the tick keeps its proportions at any
            // size.
            paint.setStrokeWidth(height / 12f);
            // The tick runs down from (35%, 60%) to (47%, 75%), then up to (67%, 42%).
            canvas.drawLine(width * 0.35f, height * 0.6f, width * 0.47f, height * 0.75f, paint);
            canvas.drawLine(width * 0.47f, height * 0.75f, width * 0.67f, height * 0.42f, paint);
        }
        return bitmap;
    }

    // Рамка вокруг изображения
    public static Bitmap getImageBorder(Context context, Bitmap bmp) {
        if (bmp == null) return null;
        // The result grows by twice the border in each direction: 3 dp at density 2 adds 12 px to
        // the width and to the height.
        int border = dpToPx(context, 3);
        Bitmap bitmap = Bitmap.createBitmap(bmp.getWidth() + border * 2, bmp.getHeight() + border * 2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        // The outline sits on the outermost pixels; width - 1 and height - 1 keep it inside the
        // bitmap.
        canvas.drawRect(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1, paint);
        // The source is drawn offset by the border, leaving a white margin around it.
        canvas.drawBitmap(bmp, border, border, null);
        return bitmap;
    }

    // Уменьшение картинки до max_size по большей стороне
    public static Bitmap reSizeBitmap(Bitmap bitmap, int max_size) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // Returns the same object when it is already small enough, so callers cannot count on
        // getting a new bitmap.
        if (width <= max_size && height <= max_size) return bitmap;
        // Fits the longer side to max_size: 4000×3000 with 1000 gives scale 0.25 and a 1000×750
        // result.
        float scale = (float) max_size / Math.max(width, height);
        // Keeps at least 1 px per side, so a 5000×1 strip becomes 1000×1 instead of 0 pixels high.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    /*
    Файлы (пути относительно папки приложения)
     */
    // type 1 - аудио, 2 - изображение, 3 - экспорт таблицы
    public static String getFileName(int type, String app_directory, String name) {
        // Type 1 maps to Audio and .3gp, type 2 to Images and .jpg, and any other value to Tables
        // and .xls.
        String dir = type == 1 ? "Audio" : type == 2 ? "Images" : "Tables";
        String ext = type == 1 ? ".3gp" : type == 2 ? ".jpg" : ".xls";
        // app_directory is joined without a separator, so it must end with one; the subfolder is
        // created here as a side effect.
        new File(app_directory + dir).mkdirs();
        // Type 2 with name "5" gives "Images/5.jpg", relative to the app folder.
        return dir + File.separator + name + ext;
    }

    // Images/123.jpg -> Images/123_thumb.jpg
    public static String getThumbImagePath(String path) {
        // Expects a dot in the path; without one, lastIndexOf returns -1 and substring throws.
        int dot = path.lastIndexOf('.');
        // "Images/123.jpg" has its last dot at index 10, giving "Images/123" + "_thumb" + ".jpg".
        return path.substring(0, dot) + "_thumb" + path.substring(dot);
    }

    // Images/123_thumb.jpg -> Images/123.jpg
    public static String getImagePath(String path) {
        int i = path.lastIndexOf("_thumb.");
        // Skips the six characters of "_thumb" and keeps the dot. In "Images/123_thumb.jpg", i is
        // 10, so the result is "Images/123" + ".jpg". Paths without "_thumb." come back unchanged.
        return i == -1 ? path : path.substring(0, i) + path.substring(i + 6);
    }

    // Файл для снимка камеры
    public static Uri getPhotoUri(String app_directory) {
        // The name carries the current time in milliseconds, so photos taken at different
        // milliseconds get distinct files; only the folder is created, not the file.
        return Uri.fromFile(new File(app_directory
                + getFileName(2, app_directory, "photo_" + System.currentTimeMillis())));
    }

    public static String readNote(String path) {
        try {
            // Reads the whole file in 4 KB chunks; toString then decodes the bytes with the
            // platform's default charset.
            InputStream in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) > 0)
                out.write(buffer, 0, len);
            in.close();
            return out.toString();
        } catch (IOException e) {
            // A missing or unreadable file gives "", the same result as an empty note.
            return "";
        }
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static boolean deleteFileFromPath(String path) {
        // Returns false when the file is absent or cannot be removed.
        return new File(path).delete();
    }

    public static boolean deleteDir(String path) {
        File dir = new File(path);
        // listFiles gives null for a missing path or a plain file, which skips straight to
        // deleting the path itself.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) deleteDir(file.getPath());
                else file.delete();
            }
        }
        // Also returns true when the folder never existed, so "already gone" counts as success.
        return dir.delete() || !dir.exists();
    }

    public static String getFileSize(String path) {
        long size = new File(path).length();
        DecimalFormat df = new DecimalFormat("#.##");
        // Binary units with up to two decimals: 1536 bytes gives "1.5 KB", and a missing file has
        // length 0 and gives "0 B".
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return df.format(size / 1024f) + " KB";
        return df.format(size / (1024f * 1024f)) + " MB";
    }

    // Длительность в десятых долях секунды
    public static int getAudioDuration(String path) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            // The metadata is in milliseconds, and dividing by 100 gives tenths of a second, so
            // 12345 ms becomes 123. A bad path or an absent duration throws and yields 0.
            return Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 100;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                // Frees the retriever on every way out; an error while releasing is ignored.
                mmr.release();
            } catch (Exception e) {
            }
        }
    }

    /*
    Время
     */
    public static String getTimeFromFormat(long time, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        // формат без даты - это длительность, часовой пояс не нужен
        if (!format.contains("d")) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // With no 'd' in the format, the time is read as a span from zero in UTC: 65000 ms with
        // "mm:ss" gives "01:05" in every time zone.
        return sdf.format(new Date(time));
    }

    public static String getCurrentMonth() {
        // Year and month with US digits in the device's time zone; backup copies outside notes
        // into Notes/ followed by this text.
        return new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());
    }

    /*
    Текст и вычисления
     */
    // Зачеркнутый текст выполненной задачи
    public static SpannableString getStrokeText(Context context, String text, boolean check) {
        // Unchecked tasks come back as plain text with no spans.
        SpannableString span = new SpannableString(text);
        if (check) {
            // Both spans cover the whole text, striking it through and greying it with
            // text_secondary.
            span.setSpan(new StrikethroughSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_secondary)),
                    0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    public static boolean isFloat(String s) {
        try {
            // Accepts whatever Double.parseDouble does, such as "1e3", "NaN" or " 2.5 "; "" and
            // null give false.
            Double.parseDouble(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isExpressionValid(String expression) {
        try {
            // A broken expression such as "2+" gives false, whether build throws or validate
            // reports it; "2+3*4" gives true.
            return new ExpressionBuilder(expression).build().validate().isValid();
        } catch (Exception e) {
            return false;
        }
    }

    public static int[] convertListIntToArray(List<Integer> list) {
        // Unboxes each element; a null entry throws NullPointerException.
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++)
            array[i] = list.get(i);
        return array;
    }

    public static String getHash(String text, String algorithm) {
        try {
            // The text is hashed as UTF-8 bytes; an unknown algorithm name gives "" through the
            // catch.
            byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            return "";
        }
    }

    /*
    Таблицы Excel
     */
    public static WritableWorkbook createWorkbook(String path) {
        try {
            // A workbook that cannot be created gives null, which createSheet passes on.
            return Workbook.createWorkbook(new File(path));
        } catch (IOException e) {
            return null;
        }
    }

    public static WritableSheet createSheet(WritableWorkbook wb, String name, int index) {
        // A null workbook gives a null sheet instead of throwing.
        return wb == null ? null : wb.createSheet(name, index);
    }

    public static void writeCell(int column, int row, String text, boolean header, WritableSheet sheet)
            throws WriteException {
        // Column comes before row; header cells use bold Arial 10, and other cells the default
        // format.
        if (header)
            sheet.addCell(new Label(column, row, text,
                    new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD))));
        else
            sheet.addCell(new Label(column, row, text));
    }

    /*
    Отправка, буфер обмена, перезапуск
     */
    // type 0 - текст заметки, 1 - аудиозапись (файл и описание)
    public static void shareNote(Context context, int type, String path, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Type 1 attaches the file at path as an audio stream; every other type shares text only.
        if (type == 1) {
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        } else {
            intent.setType("text/plain");
        }
        // The text is sent in both cases, as the audio's description when there is one.
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser with no title lets the user pick the target app each time.
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void shareImage(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Always sent as JPEG.
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static boolean copyToClipboards(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns false only when the clipboard service is unavailable.
        if (clipboard == null) return false;
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        return true;
    }

    public static void restartApp(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK with CLEAR_TASK drops the whole current task, so MainActivity starts fresh with
        // nothing behind it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
