package com.renvivex.swstclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that shows progress out of max; subclasses draw the frame and call drawProgress for the
 * part done.
 */
public class ProgressView extends View {
    public static final int STYLE_STROKE = 0;
    public static final int STYLE_FILL = 1;

    protected int max = 100;
    protected int progress;

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        postInvalidate();
    }

    /** An arc from the top, clockwise: a ring for STYLE_STROKE, a sector for STYLE_FILL. */
    protected void drawProgress(Paint paint, int style, Canvas canvas, RectF rect) {
        if (progress == 0 || max <= 0) {
            return;
        }
        paint.setStyle(style == STYLE_FILL ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawArc(rect, -90, 360f * progress / max, style == STYLE_FILL, paint);
    }
}
