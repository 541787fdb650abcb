// Stand-in for the image cropper library's CropImageView, which can't be had here.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an image fitted into the view with a crop rectangle over it. Dragging near a corner
 * resizes the rectangle, dragging inside it moves it. The rectangle is kept in bitmap pixels.
 */
public class CropImageView extends View {

    private static final int MAX_SIDE = 2048;

    private Bitmap bitmap;
    private Uri uri;
    private int degrees;
    private final RectF cropRect = new RectF();

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchRadius;
    private final float minSize;

    private float scale;
    private float offsetX, offsetY;

    private static final int NONE = 0, MOVE = 1, CORNER = 2;
    private int dragMode = NONE;
    private boolean dragLeft, dragTop;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0xAA000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(2));
        touchRadius = dp(24);
        minSize = dp(40);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setImageUriAsync(Uri uri) {
        this.uri = uri;
        degrees = 0;
        new LoadTask(uri, 0, null).execute();
    }

    public void rotateImage(int degrees) {
        if (bitmap == null) {
            return;
        }
        this.degrees = (this.degrees + degrees) % 360;
        bitmap = rotate(bitmap, degrees);
        resetCropRect();
    }

    public void resetCropRect() {
        if (bitmap == null) {
            return;
        }
        cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        invalidate();
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Rect r = new Rect();
        cropRect.round(r);
        r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Cuts from the bitmap held in the view, which decode may have sampled down, so in this
        // stub a large photo gives a smaller crop; the library decodes the region again from the
        // URI at full resolution when it loaded a sampled image.
        return Bitmap.createBitmap(bitmap, r.left, r.top, Math.max(1, r.width()), Math.max(1, r.height()));
    }

    private static Bitmap rotate(Bitmap source, int degrees) {
        if (degrees % 360 == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Decodes the pixels as they are stored and never reads the EXIF orientation, so a photo
     * tagged as turned shows sideways in this stub, unlike the library, which turns the loaded
     * image by its EXIF orientation.
     */
    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        // Halves the size until the longer side is within MAX_SIDE.
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        in = getContext().getContentResolver().openInputStream(uri);
        Bitmap result = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return result;
    }

    /**
     * Decodes off the main thread, applies the rotation, then shows the bitmap with the given crop
     * rectangle or, for null, the whole image.
     */
    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {

        private final Uri uri;
        private final int degrees;
        private final RectF rect;

        LoadTask(Uri uri, int degrees, RectF rect) {
            this.uri = uri;
            this.degrees = degrees;
            this.rect = rect;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                Bitmap decoded = decode(uri);
                return decoded == null ? null : rotate(decoded, degrees);
            } catch (IOException | SecurityException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bitmap = result;
            if (result == null) {
                return;
            }
            if (rect != null) {
                cropRect.set(rect);
                invalidate();
            } else {
                resetCropRect();
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putParcelable("uri", uri);
        state.putInt("degrees", degrees);
        state.putParcelable("rect", bitmap == null ? null : new RectF(cropRect));
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        uri = bundle.getParcelable("uri");
        degrees = bundle.getInt("degrees");
        if (uri != null) {
            new LoadTask(uri, degrees, (RectF) bundle.getParcelable("rect")).execute();
        }
    }

    private void updateScale() {
        scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        offsetX = (getWidth() - bitmap.getWidth() * scale) / 2;
        offsetY = (getHeight() - bitmap.getHeight() * scale) / 2;
    }

    private RectF toView(RectF r) {
        return new RectF(offsetX + r.left * scale, offsetY + r.top * scale,
                offsetX + r.right * scale, offsetY + r.bottom * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        updateScale();
        RectF image = toView(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        canvas.drawBitmap(bitmap, null, image, bitmapPaint);

        RectF crop = toView(cropRect);
        canvas.drawRect(image.left, image.top, image.right, crop.top, dimPaint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, dimPaint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, dimPaint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, dimPaint);
        canvas.drawRect(crop, borderPaint);
        float r = dp(5);
        borderPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(crop.left, crop.top, r, borderPaint);
        canvas.drawCircle(crop.right, crop.top, r, borderPaint);
        canvas.drawCircle(crop.left, crop.bottom, r, borderPaint);
        canvas.drawCircle(crop.right, crop.bottom, r, borderPaint);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        updateScale();
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF crop = toView(cropRect);
                dragLeft = Math.abs(x - crop.left) < Math.abs(x - crop.right);
                dragTop = Math.abs(y - crop.top) < Math.abs(y - crop.bottom);
                float distX = Math.abs(x - (dragLeft ? crop.left : crop.right));
                float distY = Math.abs(y - (dragTop ? crop.top : crop.bottom));
                if (distX < touchRadius && distY < touchRadius) {
                    dragMode = CORNER;
                } else if (crop.contains(x, y)) {
                    dragMode = MOVE;
                } else {
                    return false;
                }
                lastX = x;
                lastY = y;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float width = bitmap.getWidth();
                float height = bitmap.getHeight();
                if (dragMode == MOVE) {
                    float dx = clamp((x - lastX) / scale, -cropRect.left, width - cropRect.right);
                    float dy = clamp((y - lastY) / scale, -cropRect.top, height - cropRect.bottom);
                    cropRect.offset(dx, dy);
                } else if (dragMode == CORNER) {
                    float min = Math.min(minSize / scale, Math.min(width, height));
                    float bx = (x - offsetX) / scale;
                    float by = (y - offsetY) / scale;
                    if (dragLeft) {
                        cropRect.left = clamp(bx, 0, cropRect.right - min);
                    } else {
                        cropRect.right = clamp(bx, cropRect.left + min, width);
                    }
                    if (dragTop) {
                        cropRect.top = clamp(by, 0, cropRect.bottom - min);
                    } else {
                        cropRect.bottom = clamp(by, cropRect.top + min, height);
                    }
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = NONE;
                return true;
        }
        return false;
    }
}
