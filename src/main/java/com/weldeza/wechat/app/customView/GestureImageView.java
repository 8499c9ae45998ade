package com.weldeza.wechat.app.customView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image to the view and zooms it through the image matrix: pinch to zoom,
 * double tap to zoom in or back to fit, drag to move a zoomed image. Zoom stays between 1 (fit)
 * and the max zoom.
 */
public class GestureImageView extends ImageView {
    /**
     * A single matrix accumulates every scale and pan. fitImage replaces its whole content.
     */
    private Matrix matrix = new Matrix();
    private float maxZoom = 3f;
    /**
     * Zoom relative to the fitted size. zoomBy keeps it between 1 and maxZoom.
     */
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Above fit, 1/zoom brings the target back to exactly 1, so the image is refitted.
                // For example, zoom 2.5 gives factor 0.4. At fit, the zoom doubles, capped at
                // maxZoom.
                zoomBy(zoom > 1f ? 1f / zoom : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only a zoomed image moves. At fit, drags are consumed but ignored.
                if (zoom > 1f) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
    }

    /**
     * Takes effect on the next zoom step. A current zoom above the new limit is not reduced.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    private void zoomBy(float factor, float x, float y) {
        // Example: zoom 2.5 and factor 1.5 give 3.75, clamped to 3 with the default limit. The
        // matrix is then scaled by 3 / 2.5 = 1.2.
        float target = Math.max(1f, Math.min(maxZoom, zoom * factor));
        // Reaching 1 refits the image rather than scaling it, which discards any pan offset and
        // rounding drift.
        if (target == 1f) {
            fitImage();
            return;
        }
        // Scales by the ratio because the matrix already holds the current zoom.
        matrix.postScale(target / zoom, target / zoom, x, y);
        zoom = target;
        setImageMatrix(matrix);
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        zoom = 1f;
        // Zoom is reset to 1 even when fitting is not possible yet. onSizeChanged fits again once
        // the view has a size.
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor can call this before this class's fields are initialised,
        // while matrix is still null.
        if (matrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always returns true, so the view keeps receiving the rest of each gesture.
        return true;
    }
}
