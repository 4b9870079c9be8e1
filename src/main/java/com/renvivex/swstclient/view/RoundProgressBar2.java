/*
 * Draws a circular progress indicator: a full ring in circleColor with a progress arc on top,
 * drawn by ProgressView's drawProgress. Colors, ring width, max and style are read by index from
 * the RoundProgressBar styleable. Geometry is recomputed from the view width on every draw.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.AttrIds;

public class RoundProgressBar2 extends ProgressView {
    private Paint paint;
    private int circleColor;
    private int progressColor;
    private float roundWidth;
    private RectF progressRect;
    private int progressStyle;

    public RoundProgressBar2(Context context) {
        this(context, null);
    }

    public RoundProgressBar2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        // Indexes 0 to 4 are positions in the RoundProgressBar styleable; the defaults are max
        // 100, ring width 7 px and style 0.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, AttrIds.Styleables.RoundProgressBar);
        //获取自定义属性和默认值
        int resourceColor = context.getResources().getColor(R.color.color_video_round);
        circleColor = mTypedArray.getColor(1, resourceColor);
        resourceColor = context.getResources().getColor(R.color.color_video_progress);
        progressColor = mTypedArray.getColor(2, resourceColor);
        roundWidth = mTypedArray.getDimension(3, 7);
        // max is inherited from ProgressView, which uses it when drawing progress.
        max = mTypedArray.getInteger(0, 100);
        progressStyle = mTypedArray.getInt(4, 0);
        mTypedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centreX = getWidth() / 2;
        // Both centres come from the width, so the view is treated as square and its height is
        // ignored. Example: width 200, roundWidth 10 gives centre (100,100) and radius 95, so the
        // stroke's outer edge just reaches the sides.
        int centreY = centreX;
        int radius = (int) (centreX - roundWidth / 2);

        paint.setColor(circleColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setAntiAlias(true);
        canvas.drawCircle(centreX, centreY, radius, paint);

        paint.setStrokeWidth(roundWidth);
        paint.setColor(progressColor);
        // The arc bounds are set on every draw from the ring's, so size and stroke-width changes
        // move both.
        if (progressRect == null) {
            progressRect = new RectF();
        }
        // With the numbers above, the arc rect is 5,5 to 195,195, the same circle as the ring.
        progressRect.set(centreX - radius, centreY - radius, centreX + radius, centreY + radius);
        drawProgress(paint, progressStyle, canvas, progressRect);
    }

    public int getCricleColor() {
        return circleColor;
    }

    /**
     * Setters only store the value; it shows on the next onDraw and does not trigger a redraw
     * itself.
     */
    public void setCricleColor(int cricleColor) {
        this.circleColor = cricleColor;
    }

    public int getCricleProgressColor() {
        return progressColor;
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.progressColor = cricleProgressColor;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }
}
