package com.renvivex.swstclient.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.action.ImagePlayController;

/**
 * A photo page that pinches and pans. Its view is (centerX, centerY, scale): the point of the
 * photo, in fractions of its size, at the view's centre, and the zoom over the fitted size, 1 to
 * 3. The user's changes go to the display as ImagePlayController.actionScale; the display's own
 * zoom comes back through setScale.
 */
public class PhotoView extends ImageView {
    private static final double MAX_SCALE = 3.0;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;
    private double centerX = 0.5;
    private double centerY = 0.5;
    private double scale = 1.0;
    private boolean touchable = true;

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(1.0, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                changeByUser();
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                double shown = shownScale();
                if (scale <= 1.0 || shown <= 0) {
                    return false;
                }
                centerX += dx / (getDrawable().getIntrinsicWidth() * shown);
                centerY += dy / (getDrawable().getIntrinsicHeight() * shown);
                changeByUser();
                return true;
            }
        });
    }

    /** Shows the photo as the display shows it. */
    public void setScale(double centerX, double centerY, double scale) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.scale = scale;
        applyMatrix();
    }

    /** A page takes gestures only once the display has the photo. */
    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /** Empties the page before it is reused for another photo. */
    public void release(Context context) {
        setImageDrawable(null);
        setScale(0.5, 0.5, 1.0);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable || getDrawable() == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        panDetector.onTouchEvent(event);
        // The pager swipes only an unzoomed photo.
        getParent().requestDisallowInterceptTouchEvent(scale > 1.0 || event.getPointerCount() > 1);
        return true;
    }

    private void changeByUser() {
        applyMatrix();
        EventBus.getInstance().post(new EventMessage(ImagePlayController.actionScale), centerX, centerY, scale);
    }

    /** Pixels on screen per pixel of the photo, or 0 before there is a photo and a size. */
    private double shownScale() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
            return 0;
        }
        double fit = Math.min((double) getWidth() / drawable.getIntrinsicWidth(),
                (double) getHeight() / drawable.getIntrinsicHeight());
        return fit * scale;
    }

    private void applyMatrix() {
        double shown = shownScale();
        if (shown <= 0) {
            return;
        }
        int width = getDrawable().getIntrinsicWidth();
        int height = getDrawable().getIntrinsicHeight();
        // The centre stays where the photo still covers the view's middle.
        double halfX = Math.min(0.5, getWidth() / (2 * width * shown));
        double halfY = Math.min(0.5, getHeight() / (2 * height * shown));
        centerX = Math.max(halfX, Math.min(1 - halfX, centerX));
        centerY = Math.max(halfY, Math.min(1 - halfY, centerY));
        Matrix matrix = new Matrix();
        matrix.setScale((float) shown, (float) shown);
        matrix.postTranslate((float) (getWidth() / 2.0 - centerX * width * shown),
                (float) (getHeight() / 2.0 - centerY * height * shown));
        setImageMatrix(matrix);
    }
}
