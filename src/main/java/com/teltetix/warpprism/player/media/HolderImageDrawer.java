/*
 * Loads an image through ImageLoader and paints it onto a SurfaceHolder. The loader's callback
 * keeps a non-null result in mBitmap and then draws mBitmap, so a null result redraws the last
 * image, or draws nothing if none has loaded. Drawing locks the canvas, fills it black, scales the
 * image to the surface width, centers it vertically and posts the frame.
 */
package com.teltetix.warpprism.player.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;

import com.teltetix.warpprism.util.ImageLoader;
import com.teltetix.warpprism.util.NoOpImageCallback;

public class HolderImageDrawer {

    private Bitmap mBitmap;
    private SurfaceHolder mHolder;

    public HolderImageDrawer(SurfaceHolder holder) {
        mHolder = holder;
    }

    public void loadImage(String url) {
        if (mHolder == null || url == null){
            return;
        }
        new ImageLoader(url).load(new NoOpImageCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                if (bitmap != null){
                    synchronized (this) {
                        if(bitmap != null) {
                            mBitmap = bitmap;
                        }
                    }
                }
                drawBitmapOnHolder(mBitmap, mHolder);
            }
        });
    }

    // Draws the bitmap scaled to the surface width and centered vertically on a black background.
    private void drawBitmapOnHolder(Bitmap bitmap, SurfaceHolder holder) {
        Log.d("EzHolderImageDrawer", "drawBitmapOnHolder");
        if (bitmap == null || holder == null) {
            return;
        }
        synchronized (holder) {
            if (holder == null || bitmap == null) {
                return;
            }
            // lockCanvas returns null when the surface cannot be drawn on, for example before it
            // exists; the frame is then skipped and nothing needs unlocking.
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            canvas.drawColor(Color.BLACK);
            Rect screenRect = holder.getSurfaceFrame();
            float screenWidth = screenRect.width();
            float screenHeight = screenRect.height();

            float imageWidth = bitmap.getWidth();
            float imageHeight = bitmap.getHeight();

            // Example: a 1080x1920 surface and a 540x300 image give ratio 2, a scaled height of
            // 600 and offsetY (1920 - 600) / 2 = 660; an image taller than the surface after
            // scaling gets a negative offset and is cropped top and bottom.
            float ratio = screenWidth / imageWidth;
            Matrix matrix = new Matrix();
            float offsetY = (screenHeight - (imageHeight * ratio))
                    / 2.0f;
            matrix.postTranslate(0,
                    offsetY);
            // preScale puts the scale before the translation, so offsetY stays in surface pixels
            // instead of being multiplied by ratio.
            matrix.preScale(ratio, ratio);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawBitmap(bitmap, matrix, paint);

            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
