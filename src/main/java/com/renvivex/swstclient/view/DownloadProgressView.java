/*
 * Draws a horizontal progress bar. The whole view is filled with the normal color, and then a
 * highlight rectangle is drawn from the left edge with a width equal to the given percentage of
 * the view's width. setProgress uses postInvalidate, so it can be called from any thread.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.renvivex.easiair.client.R;

public class DownloadProgressView extends View {

  private int progress;
  private Rect progressRect;
  private Paint paint;
  private int highlightColor = getResources().getColor(R.color.about_progress_highlight_color);
  private int normalColor = getResources().getColor(R.color.about_progress_normal_color);

  public DownloadProgressView(Context context) {
    this(context, null);
  }

  public DownloadProgressView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DownloadProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    progressRect = new Rect();
    paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(highlightColor);
  }

  public void setProgress(int progress) {
    this.progress = progress;
    postInvalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.drawColor(normalColor);
    // Multiplying before dividing keeps precision: 400 px at 25 gives 100 px. Values outside 0 to
    // 100 are not clamped.
    progressRect.set(0, 0, getWidth() * progress / 100, getHeight());
    canvas.drawRect(progressRect, paint);
  }
}
