/*
 * Implements a finger-painting canvas that records each stroke, tap or flood fill as a LayerItem
 * and renders them into a cached bitmap. Touch events build a Path; on release a layer is appended
 * and drawBitmap adds it to drawBitmap, which onDraw shows together with the stroke still in
 * progress. Undo repaints from tempBitmap, a snapshot refreshed every 10 layers, so only recent
 * layers are replayed, while Redo draws the restored layer on top. Flood fills run through the
 * inner scanline filler, and DrawActivity's icons and save tag are updated as the layer lists
 * change, so the context must be a DrawActivity.
 */
package com.teltano.businessnotes.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;

import com.teltano.businessnotes.activitys.DrawActivity;
import com.teltano.businessnotes.items.LayerItem;
import com.teltano.businessnotes.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class DrawingView extends View {
    int bgColor;
    private ArrayList<LayerItem> layers = new ArrayList<>();
    /**
     * Layers removed by Undo, restored last-in-first-out by Redo and emptied by any new stroke,
     * dot or fill.
     */
    private ArrayList<LayerItem> undoneLayers = new ArrayList<>();
    /**
     * pipette and floodFill choose what a touch release does; isFloodFill keeps a second fill from
     * starting while one is in progress.
     */
    boolean pipette = false, floodFill = false, isFloodFill = false;
    /**
     * points counts the touch samples of the current stroke so a tap can be told from a drag;
     * tempIndex is how many leading layers tempBitmap holds.
     */
    int points = 0, tempIndex = 0;
    Context context;

    /**
     * The stroke being drawn; after release it is handed to its layer and replaced.
     */
    private Path drawPath;
    /**
     * drawPaint carries the user's current brush and draws the live stroke; bitmapPaint is
     * reconfigured from each layer while replaying, so it keeps the last replayed layer's
     * settings.
     */
    private Paint drawPaint, bitmapPaint;
    /**
     * drawBitmap is the displayed picture; tempBitmap is the snapshot of the first tempIndex
     * layers.
     */
    private Bitmap drawBitmap, tempBitmap;

    public DrawingView(Context context) {
        super(context);
        this.context = context;
        drawPaint = new Paint();
        drawPaint.setAntiAlias(true);
        drawPaint.setDither(true);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setPathEffect(new CornerPathEffect(20));

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setStyle(Paint.Style.STROKE);
        bitmapPaint.setStrokeJoin(Paint.Join.ROUND);
        bitmapPaint.setStrokeCap(Paint.Cap.ROUND);
        bitmapPaint.setPathEffect(new CornerPathEffect(20));

        drawPath = new Path();
    }

    public void setBackGroundColor(int color) {
        this.bgColor = color;
    }

    public void setPaintStyle(int strokeSize, int paintColor, int alpha) {
        // The brush size is doubled before conversion, e.g. a size of 5 passes 10 to Utils.dpToPx.
        this.drawPaint.setStrokeWidth(getSizePx(strokeSize));
        this.drawPaint.setColor(paintColor);
        this.drawPaint.setAlpha(alpha);
    }

    public void setFloodFill(boolean floodfill) {
        this.floodFill = floodfill;
    }

    public void setPipette(boolean pipett) {
        this.pipette = pipett;
    }

    int getSizePx(int brushSizeDp) {
        return Utils.dpToPx(context, brushSizeDp * 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both bitmaps are reallocated on every size change. The new one gets the background and
        // every older layer, drawBitmap adds the newest, and the empty snapshot is not used.
        drawBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        tempBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Resetting tempIndex makes Undo start from the background instead of from the blank
        // snapshot.
        tempIndex = 0;
        Canvas drawCanvas = new Canvas(drawBitmap);
        drawCanvas.drawColor(bgColor);
        for (int i = 0; i < layers.size() - 1; i++) {
            draw(drawCanvas, drawBitmap, bitmapPaint, layers.get(i));
        }

        drawBitmap();
    }

    /**
     * Moves the newest layer to the redo list and repaints drawBitmap from the snapshot or
     * background plus the layers after it. Example: with 20 layers and tempIndex 20, undo leaves
     * 19, the snapshot is rebuilt from the first 9 and layers 9 to 18 are replayed.
     */
    public void Undo() {
        Canvas drawCanvas = new Canvas(drawBitmap);
        if (layers.size() > 0) {
            undoneLayers.add(layers.remove(layers.size() - 1));
            // Rebuild the cached bitmap when the undo removes a layer its snapshot holds
            if (tempIndex > layers.size()) {
                // The rebuilt snapshot covers all but the last 10 layers, or none when 10 or fewer
                // remain, so at most 10 layers are replayed below.
                int SaveDraw = 0;
                if (layers.size() > 10) {
                    SaveDraw = layers.size() - 10;
                }
                tempIndex = SaveDraw;
                try {
                    // get() blocks until the background task returns, so the snapshot is complete
                    // before it is drawn.
                    AsyncTask<Void, Void, Bitmap> saveDraw = new CreateNewTempBitmap(tempBitmap, bitmapPaint, layers, bgColor, tempIndex).execute();
                    tempBitmap = saveDraw.get();
                } catch (Exception ex) {

                }
            }
            // tempIndex 0 means no snapshot is in use, so the background is painted instead.
            if (tempIndex > 0) {
                drawCanvas.drawBitmap(tempBitmap, 0, 0, new Paint());
            } else {
                drawCanvas.drawColor(bgColor);
            }
            for (int i = tempIndex; i < layers.size(); i++) {
                draw(drawCanvas, drawBitmap, bitmapPaint, layers.get(i));
            }
            invalidate();
        } else {
            drawCanvas.drawColor(bgColor);
        }
        ((DrawActivity) context).ivUndo.setColorFilter(layers.size() > 0 ? 0xffffffff : 0xffC0C0C0);
        ((DrawActivity) context).ivRedo.setColorFilter(undoneLayers.size() > 0 ? 0xffffffff : 0xffC0C0C0);
    }

    /**
     * Restores the most recently undone layer and draws only it over the current bitmap;
     * tempBitmap and tempIndex are left unchanged.
     */
    public void Redo() {
        if (undoneLayers.size() > 0) {
            layers.add(undoneLayers.remove(undoneLayers.size() - 1));
            Canvas drawCanvas = new Canvas(drawBitmap);
            draw(drawCanvas, drawBitmap, bitmapPaint, layers.get(layers.size() - 1));
            invalidate();
        }
        ((DrawActivity) context).ivUndo.setColorFilter(layers.size() > 0 ? 0xffffffff : 0xffC0C0C0);
        ((DrawActivity) context).ivRedo.setColorFilter(undoneLayers.size() > 0 ? 0xffffffff : 0xffC0C0C0);
    }

    private void drawBitmap() {
        Canvas drawCanvas = new Canvas(drawBitmap);
        // The tag starts as String "0" from the layout, is set as Integer 0 in clearAll and as
        // String "1" after the first stroke, so it is read through toString before parsing. The
        // background is painted only while it is 0;
        // otherwise the newest layer is added onto the existing pixels.
        if (Integer.parseInt(((DrawActivity) context).ivSave.getTag().toString()) == 0) {
            drawCanvas.drawColor(bgColor);
        }
        // Only the newest layer is drawn, since earlier ones are already in drawBitmap.
        if (layers.size() > 0) {
            draw(drawCanvas, drawBitmap, bitmapPaint, layers.get(layers.size() - 1));
            // Every 10th layer the current bitmap is copied into tempBitmap so that Undo can
            // restart from it. Example: at 10 layers, tempIndex becomes 10.
            if (layers.size() % 10 == 0) {
                Canvas tempCanvas = new Canvas(tempBitmap);
                tempCanvas.drawBitmap(drawBitmap, 0, 0, new Paint());
                tempIndex = layers.size();
            }
        }
        invalidate();
    }

    void draw(Canvas canvas, Bitmap bmp, Paint paint, LayerItem layer) {
        // Type 0 strokes the stored path, type 1 draws a single dot at (x, y), and type 4 flood
        // fills; other types draw nothing.
        if (layer.type == 0) {
            paint.setStrokeWidth(layer.paintstrokeWidth);
            paint.setColor(layer.paintColor);
            paint.setAlpha(layer.paintAlpha);
            canvas.drawPath(layer.path, paint);
        } else if (layer.type == 1) {
            paint.setStrokeWidth(layer.paintstrokeWidth);
            paint.setColor(layer.paintColor);
            paint.setAlpha(layer.paintAlpha);
            canvas.drawPoint(layer.x, layer.y, paint);
        } else if (layer.type == 4) {
            // The fill is computed from bmp's current pixels, so a fill layer depends on the
            // layers drawn before it into the same bitmap. The flag is cleared on success and on
            // any exception.
            if (isFloodFill == false) {
                try {
                    isFloodFill = true;
                    QueueLinearFloodFiller q = new QueueLinearFloodFiller(bmp, layer.targetColor, layer.newColor);
                    q.floodFill(layer.x, layer.y);
                    // The filler writes its result back into bmp; drawing bmp then puts it on the
                    // canvas, which, when the canvas wraps bmp itself, redraws the same pixels.
                    canvas.drawBitmap(bmp, 0, 0, paint);
                    isFloodFill = false;
                } catch (Exception ex) {
                    isFloodFill = false;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The in-progress stroke is painted above the cached picture with the live brush; it is
        // not stored until release.
        canvas.drawBitmap(drawBitmap, 0, 0, new Paint());
        canvas.drawPath(drawPath, drawPaint);
    }

    /**
     * Clears both layer lists and paints the background; the Integer 0 tag makes the next
     * drawBitmap paint the background and the next new layer enable the icons again.
     */
    public void clearAll() {
        Canvas canvas = new Canvas(drawBitmap);
        canvas.drawColor(bgColor);
        layers.clear();
        undoneLayers.clear();
        invalidate();
        ((DrawActivity)context).ivUndo.setColorFilter(0xffC0C0C0);
        ((DrawActivity)context).ivRedo.setColorFilter(0xffC0C0C0);
        ((DrawActivity)context).ivClear.setColorFilter(0xffC0C0C0);
        ((DrawActivity)context).ivSave.setColorFilter(0xffC0C0C0);
        ((DrawActivity)context).ivSave.setTag(0);
        // A nonzero tempIndex would let Undo paint the previous picture's snapshot.
        tempIndex = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!pipette && !floodFill) {
                    drawPath.reset();
                    drawPath.moveTo(touchX, touchY);
                    // Each down or move sample increments points; one sample at release means a
                    // tap.
                    points++;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pipette && !floodFill) {
                    drawPath.lineTo(touchX, touchY);
                    points++;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A fill or pipette released outside the view has no pixel to read, so it does
                // nothing.
                if ((pipette || floodFill) && (touchX < 0 || touchY < 0 || touchX >= drawBitmap.getWidth() || touchY >= drawBitmap.getHeight()))
                    break;
                // With pipette off, release finishes a stroke, dot or fill; otherwise it reads the
                // color under the finger.
                if (!pipette) {
                    if (!floodFill) {
                        // A single sample means the finger never moved, so a dot layer is stored
                        // instead of a path. The stroke width is truncated to int.
                        if (points == 1) {
                            layers.add(new LayerItem(1, null, (int) drawPaint.getStrokeWidth(), drawPaint.getColor(),drawPaint.getAlpha(), (int) touchX, (int) touchY, 0, 0));
                        } else {
                            layers.add(new LayerItem(0, drawPath, (int) drawPaint.getStrokeWidth(), drawPaint.getColor(),drawPaint.getAlpha(), 0, 0, 0, 0));
                        }
                        // The layer keeps the old Path object, so a new one is created rather than
                        // resetting it.
                        drawPath = new Path();

                        points = 0;
                        drawBitmap();
                    } else {
                        // The target color is the pixel under the finger now and the new color is
                        // the brush color; the fill itself runs inside drawBitmap through draw.
                        layers.add(new LayerItem(4, null, 0, 0, 0, (int) touchX, (int) touchY, drawBitmap.getPixel((int) touchX, (int) touchY), drawPaint.getColor()));
                        drawBitmap();
                    }
                    // Only the first layer after a clear or start finds the tag 0; it enables
                    // undo, clear and save and sets the tag so this runs once.
                    if (Integer.parseInt(((DrawActivity) context).ivSave.getTag().toString()) == 0 && layers.size() > 0) {
                        ((DrawActivity) context).ivUndo.setColorFilter(0xffffffff);
                        ((DrawActivity) context).ivRedo.setColorFilter(0xffC0C0C0);
                        ((DrawActivity) context).ivClear.setColorFilter(0xffffffff);
                        ((DrawActivity) context).ivSave.setColorFilter(0xffffffff);
                        ((DrawActivity) context).ivSave.setTag("1");
                    }
                    // A new stroke, dot or fill discards the redo history.
                    if (undoneLayers.size() > 0) {
                        undoneLayers.clear();
                        ((DrawActivity) context).ivUndo.setColorFilter(layers.size() > 0 ? 0xffffffff : 0xffC0C0C0);
                        ((DrawActivity) context).ivRedo.setColorFilter(undoneLayers.size() > 0 ? 0xffffffff : 0xffC0C0C0);
                    }
                } else {
                    ((DrawActivity) context).colorSelection(drawBitmap.getPixel((int) touchX, (int) touchY));
                    ((DrawActivity) context).setAction(((DrawActivity) context).lastActiveTool);
                    // The pipette is single-use: after one pick it hands the color to the
                    // activity, restores the previous tool and turns itself off.
                    setPipette(false);
                }
                break;
        }
        return true;
    }

    /**
     * Queue-based scanline fill over a copy of a bitmap's pixels: each horizontal run of matching
     * color is filled whole and queued, and the rows above and below each queued run are scanned
     * for new runs.
     */
    public class QueueLinearFloodFiller {

        protected Bitmap image = null;
        /**
         * Zero tolerances mean only an exact RGB match is filled; alpha is not compared.
         */
        protected int[] tolerance = new int[]{0, 0, 0}; // color tolerance
        protected int width = 0;
        protected int height = 0;
        protected int[] pixels = null;
        protected int fillColor = 0;
        protected int[] startColor = new int[]{0, 0, 0};
        /**
         * Marks every pixel already filled so no pixel starts a second run.
         */
        protected boolean[] pixelsChecked;
        protected Queue<FloodFillRange> ranges;

        public QueueLinearFloodFiller(Bitmap img, int targetColor, int newColor) {
            useImage(img);
            setFillColor(newColor);
            setTargetColor(targetColor);
        }

        /**
         * Only the RGB channels of the target are kept; its alpha is dropped.
         */
        public void setTargetColor(int targetColor) {
            startColor[0] = Color.red(targetColor);
            startColor[1] = Color.green(targetColor);
            startColor[2] = Color.blue(targetColor);
        }

        public void setFillColor(int value) {
            fillColor = value;
        }

        public Bitmap getImage() {
            return image;
        }

        // Usa essa imagem
        public void useImage(Bitmap img) {

            // Extrae informações de pixel
            width = img.getWidth();
            height = img.getHeight();
            image = img;
            // Pixels are stored row-major, so (x, y) sits at width * y + x; changes reach the
            // bitmap only through setPixels at the end of floodFill.
            pixels = new int[width * height];
            image.getPixels(pixels, 0, width, 0, 0, width, height);

        }

        protected void prepare() {

            // Created fresh per call, so one filler can run several fills.
            pixelsChecked = new boolean[pixels.length];
            ranges = new LinkedList<FloodFillRange>();

        }

        // Flood Fill
        public void floodFill(int x, int y) {

            // preparando dados
            prepare();

            // When the target's red channel is 0, the start color is read again from the pixel at
            // (x, y) in the copied array.
            if (startColor[0] == 0) {

                // Extraindo cor do pixel inicial
                int startPixel = pixels[(width * y) + x];
                startColor[0] = (startPixel >> 16) & 0xff;
                startColor[1] = (startPixel >> 8) & 0xff;
                startColor[2] = startPixel & 0xff;

            }

            // Começando o preenchimento
            LinearFill(x, y);

            // Enquanto houver algum gradiente para preencher
            while (ranges.size() > 0) {

                // Removendo queue
                FloodFillRange range = ranges.remove();

                // Preenchendo acima e abaixo
                int downPxIdx = (width * (range.Y + 1)) + range.startX;
                // upPxIdx is negative on row 0, but the range.Y > 0 test below runs first and
                // keeps it from being read; the downward index is guarded the same way on the last
                // row.
                int upPxIdx = (width * (range.Y - 1)) + range.startX;
                int upY = range.Y - 1;
                int downY = range.Y + 1;

                // Walking the run column by column, each unchecked matching pixel directly above
                // or below starts a new run; LinearFill marks that whole run, so later columns
                // touching it are skipped.
                for (int i = range.startX; i <= range.endX; i++) {

                    // Para cima
                    if (range.Y > 0 && (!pixelsChecked[upPxIdx]) && CheckPixel(upPxIdx))
                        LinearFill(i, upY);

                    // Para baixo
                    if (range.Y < (height - 1) && (!pixelsChecked[downPxIdx]) && CheckPixel(downPxIdx))
                        LinearFill(i, downY);

                    downPxIdx++;
                    upPxIdx++;
                }
            }

            // Writes the filled array back into the bitmap that was passed in.
            image.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        // Preenche barreada
        protected void LinearFill(int x, int y) {
            // Encontrando o intervalo esquerdo
            int lFillLoc = x, pxIdx = (width * y) + x;
            // Fills leftward from x, then rightward, and queues the run. Example: if columns 3 to
            // 7 match on row y and x is 5, the left walk fills 5, 4, 3 and stops at 2, the right
            // walk stops at 8, and range (3, 7, y) is queued. The start pixel is written without a
            // color test, so it must already belong in the fill.
            while (true) {
                pixels[pxIdx] = fillColor;
                pixelsChecked[pxIdx] = true;
                lFillLoc--;
                pxIdx--;
                // lFillLoc < 0 is tested first so the index before the row start is not read.
                if (lFillLoc < 0 || (pixelsChecked[pxIdx]) || !CheckPixel(pxIdx))
                    break;
            }
            // Step back to the last column actually filled.
            lFillLoc++;

            int rFillLoc = x;
            pxIdx = (width * y) + x;
            while (true) {
                pixels[pxIdx] = fillColor;
                pixelsChecked[pxIdx] = true;
                rFillLoc++;
                pxIdx++;
                // Same order on the right edge: rFillLoc >= width is tested before the index past
                // the row end is read.
                if (rFillLoc >= width || pixelsChecked[pxIdx] || !CheckPixel(pxIdx))
                    break;
            }
            rFillLoc--;
            FloodFillRange r = new FloodFillRange(lFillLoc, rFillLoc, y);
            ranges.offer(r);
        }

        /**
         * Unsigned shifts pull out each channel; the pixel passes when all three lie within
         * tolerance of startColor.
         */
        protected boolean CheckPixel(int px) {

            // Extraindo cor do pixel
            int red = (pixels[px] >>> 16) & 0xFF;
            int green = (pixels[px] >>> 8) & 0xFF;
            int blue = pixels[px] & 0xFF;

            return (
                    (red >= (startColor[0] - tolerance[0])) && (red <= (startColor[0] + tolerance[0])) &&
                            (green >= (startColor[1] - tolerance[1])) && (green <= (startColor[1] + tolerance[1])) &&
                            (blue >= (startColor[2] - tolerance[2])) && (blue <= (startColor[2] + tolerance[2]))
            );

        }

        /**
         * An inclusive span from startX to endX of filled pixels on row Y, waiting to have its
         * neighbouring rows scanned.
         */
        protected class FloodFillRange
        {
            public int startX;
            public int endX;
            public int Y;

            public FloodFillRange(int startX, int endX, int y)
            {
                this.startX = startX;
                this.endX = endX;
                this.Y = y;
            }
        }
    }

    /**
     * Rebuilds tempBitmap off the main thread: paints the background, then replays the first
     * tempindex layers through the outer draw, so it shares isFloodFill and the paint with the
     * view. The constructor keeps the caller's layers list itself, not a copy.
     */
    public class CreateNewTempBitmap extends AsyncTask<Void, Void, Bitmap> {
        Bitmap bitmap;
        Paint paint;
        ArrayList<LayerItem> layers;
        int bgcolor, tempindex;

        public CreateNewTempBitmap(Bitmap bitmap, Paint paint, ArrayList<LayerItem> layers, int bgcolor, int tempindex) {
            this.bitmap = bitmap;
            this.paint = paint;
            this.layers = layers;
            this.bgcolor = bgcolor;
            this.tempindex = tempindex;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Canvas tempCanvas = new Canvas(bitmap);
            tempCanvas.drawColor(bgcolor);
            for (int i = 0; i < tempindex; i++) {
                DrawingView.this.draw(tempCanvas, bitmap, paint, layers.get(i));
            }
            return bitmap;
        }
    }
}
