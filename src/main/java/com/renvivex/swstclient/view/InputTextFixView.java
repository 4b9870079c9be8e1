/*
 * A ScrollView that keeps one chosen descendant in view whenever its own size changes. A
 * ViewSizeWatcher is created on attach and detached on detach. On each size change, the listener
 * sums the descendant's y offsets up to the scroll content root and adds its height plus 20 px.
 * After 200 ms it scrolls so that this bottom edge lines up with the view's bottom, or back to the
 * top if it already fits.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.renvivex.swstclient.helper.ViewSizeWatcher;

public class InputTextFixView extends ScrollView {

  public static final int SCROLL_DELAY_MS = 200;
  private ViewSizeWatcher sizeWatcher;
  private View observeView;
  private float observeBottom;

  public InputTextFixView(Context context) {
    this(context, null);
  }

  public InputTextFixView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public InputTextFixView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setupScrolling();
  }

  private void setupScrolling() {
    setVerticalScrollBarEnabled(false);
    setOverScrollMode(OVER_SCROLL_NEVER);
    setVerticalFadingEdgeEnabled(false);
    setHorizontalFadingEdgeEnabled(false);
    setFadingEdgeLength(0);
  }

  /**
   * A null argument is ignored, so any previously set view stays observed.
   */
  public void setObserveView(View observeView) {
    if (observeView != null) {
      this.observeView = observeView;
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    sizeWatcher = new ViewSizeWatcher(this, sizeListener);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    sizeWatcher.detach();
  }

  private ViewSizeWatcher.OnSizeChangeListener sizeListener = new ViewSizeWatcher.OnSizeChangeListener() {
    @Override
    public void onSizeChanged() {

      if (observeView != null) {
        View view = observeView;
        View scrollTarget = getChildAt(0);
        // get bottom y dimension between view and child root
        observeBottom = view.getY();
        // The observed view must be a descendant of the first child. Each pass adds one parent's
        // y, so the total is measured from the content root, and getY includes any translation.
        while (view.getParent() != scrollTarget) {
          view = (View) view.getParent();
          observeBottom = observeBottom + view.getY();
        }
        observeBottom = observeBottom + (observeView.getHeight() + 20);

        postDelayed(new Runnable() {
          @Override
          public void run() {
            // With a bottom of 1300 px and a height of 1000 px, the view scrolls to 300.
            int to = (int) (observeBottom - getHeight());
            if (observeBottom > getHeight()) {
              smoothScrollTo(0, to);
            } else {
              smoothScrollTo(0, 0);
              View scrollTarget = getChildAt(0);
              ViewGroup.LayoutParams params = scrollTarget.getLayoutParams();
              // When the observed view fits, the content root's height is pinned to the current
              // viewport height.
              params.height = getHeight();
              scrollTarget.setLayoutParams(params);
            }
          }
        }, SCROLL_DELAY_MS);
      }
    }
  };
}
