/*
 * A horizontal carousel that snaps to one item at a time. setAdapter builds every item once into a
 * LinearLayout with no recycling and resizes each to 72% of the screen width. On touch release,
 * onTouchEvent reads HorizontalScrollView's private drag state by reflection and starts the fling
 * itself. FlingScroller, installed in place of the superclass's mScroller, turns that fling into a
 * fixed scroll to the next, previous or current item and updates selectedIndex. selectedIndex is
 * shared by setSelection, the fling logic and getScrollOffset. onScrollChanged scales the first
 * three items between 0.9 and 1 according to their distance from centerOffset.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.transport.ScreenUtils;

import java.lang.reflect.Field;

public class CustomGallery extends HorizontalScrollView implements View.OnClickListener{

  /**
   * Serves both as the container's right padding and as the x position that onScrollChanged treats
   * as the centered spot.
   */
  private int centerOffset;
  private LinearLayout container;
  private AdapterView.OnItemClickListener itemClickListener;
  private AdapterView.OnItemSelectedListener itemSelectedListener;
  private int selectedIndex;
  private OverScroller scroller;
  private int minFlingVelocity;
  private int maxFlingVelocity;
  /**
   * Scratch array holding the first three children, overwritten on every scroll change.
   */
  private View[] itemViews = new View[3];

  public CustomGallery(Context context) {
    this(context, null);
  }

  public CustomGallery(Context context, AttributeSet attrs) {
    super(context, attrs);
    setHorizontalScrollBarEnabled(false);
    initContainer(context);
    initFlingVelocity();
    setOverScrollMode(OVER_SCROLL_NEVER);
    replaceScroller();
    setOnClickListener(this);
  }

  private void initFlingVelocity() {
    ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
    minFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
    maxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
  }

  private void initContainer(Context context) {
    container = new LinearLayout(context);
    container.setOrientation(LinearLayout.HORIZONTAL);
    addView(container);
    // The left padding is one fifteenth of the screen width; on a 1080 px screen that is 72 px,
    // and centerOffset adds the item margin to it.
    int padding = ScreenUtils.getScreenWidth() / 15;
    centerOffset = padding + getResources().getDimensionPixelSize(R.dimen.pattern_horizontal_margin);
    container.setPadding(padding, 0, centerOffset, 0);

    ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    container.setLayoutParams(layoutParams);
  }


  /**
   * Replaces the superclass's private mScroller field through reflection, so that scrolling driven
   * by HorizontalScrollView goes through FlingScroller's snapping logic. Any failure is only
   * printed.
   */
  private void replaceScroller() {
    Class<?> superClass = getClass().getSuperclass();
    try {
      Field mScroller = ScreenUtils.findField(superClass, "mScroller");
      mScroller.setAccessible(true);
      scroller = new FlingScroller(getContext());
      mScroller.set(this, scroller);
      mScroller.setAccessible(false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setAdapter(BaseAdapter adapter) {
    if(adapter == null)
      return;
    int count = adapter.getCount();
    for (int i = 0; i < count; i++) {
      final View itemView = adapter.getView(i, null, container);
      itemView.setTag(i);
      container.addView(itemView);
      itemView.setOnClickListener(this);
      // The casts require each item root to be a ViewGroup whose first child carries FrameLayout
      // params, with the root itself carrying LinearLayout params.
      View view = ((ViewGroup)itemView).getChildAt(0);
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemView.getLayoutParams();
      FrameLayout.LayoutParams childParams = (FrameLayout.LayoutParams) view.getLayoutParams();

      float designWidth = layoutParams.width;
      layoutParams.width = ScreenUtils.getScreenWidth() * 72 / 100;
      // The width in the item's params is taken as the design width and replaced by 72% of the
      // screen width. The inner child is scaled by the same factor: a 600 px design on a 1000 px
      // screen becomes 720 px, the ratio is about 0.833, and a 300 by 200 child becomes 360 by
      // 240.
      float ratio = designWidth / layoutParams.width;

      layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.pattern_horizontal_margin);
      itemView.setLayoutParams(layoutParams);

      childParams.width = (int)(childParams.width / ratio);
      childParams.height = (int)(childParams.height / ratio);
      view.setLayoutParams(childParams);

      // 设置缩放中心为item中心
      itemView.post(new Runnable() {
        @Override
        public void run() {
          itemView.setPivotX(itemView.getWidth() / 2);
          itemView.setPivotY(itemView.getHeight() / 2);
        }
      });
    }
  }

  public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener itemSelectedListener) {
    this.itemSelectedListener = itemSelectedListener;
  }

  /**
   * Scales the chosen item to full size and the others to 0.9 at once, but defers the scroll until
   * layout, since the offset depends on item widths.
   */
  public void setSelection(int selection) {
    for (int i = 0; i < container.getChildCount(); i++) {
      if(selection == i) {
        container.getChildAt(i).setScaleX(1);
        container.getChildAt(i).setScaleY(1);
      } else {
        container.getChildAt(i).setScaleX(0.9f);
        container.getChildAt(i).setScaleY(0.9f);
      }
    }
    selectedIndex = selection;
    post(new Runnable() {
      @Override
      public void run() {
        scrollToSelected();
      }
    });
  }

  private void scrollToSelected() {
    if(container.getChildCount() > 0) {
      // This second post, on the first child, waits until that child has a measured width for
      // getScrollOffset to use.
      container.getChildAt(0).post(new Runnable() {
        @Override
        public void run() {
          if(selectedIndex >= 0) {
            scrollTo(getScrollOffset(selectedIndex), 0);
          }
        }
      });
    }
  }

  /**
   * Assumes every item has the first item's width. With 720 px items and a 30 px margin, index 2
   * gives (720 + 30) * 2 = 1500.
   */
  private int getScrollOffset(int selectedIndex) {
    return selectedIndex == 0
        ? 0
        : (container.getChildAt(0).getWidth()
           + getResources().getDimensionPixelSize(R.dimen.pattern_horizontal_margin))
          * selectedIndex;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // While a snap scroll is still running, every touch event is consumed so that it cannot be
    // interrupted.
    if(!scroller.isFinished()) {
      return true;
    }
    if((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
      VelocityTracker velocityTracker = (VelocityTracker) getSuperField("mVelocityTracker");
      // The superclass's handling of ACTION_UP is skipped only during an active drag; other
      // releases reach super.onTouchEvent as usual.
      if(velocityTracker != null && (Boolean) getSuperField("mIsBeingDragged")) {
        finishFling(velocityTracker);
        return true;
      }
    }
    return super.onTouchEvent(ev);
  }

  /**
   * Computes the velocity in pixels per second, capped at maxFlingVelocity. It then clears the
   * superclass's pointer id, drag flag and velocity tracker so its state reflects a finished
   * gesture.
   */
  private void finishFling(VelocityTracker velocityTracker) {
    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
    int activePointerId = (Integer) getSuperField("mActivePointerId");
    int initialVelocity = (int) velocityTracker.getXVelocity(activePointerId);
    if(container.getChildCount() > 0) {
      if(Math.abs(initialVelocity) > minFlingVelocity) {
        // The sign is inverted because finger movement and scroll direction are opposite. A speed
        // at or under minFlingVelocity becomes 0, which snaps back to the current item.
        fling(-initialVelocity);
      } else {
        fling(0);
      }
    }
    setSuperField("mActivePointerId", Integer.valueOf(-1));
    setSuperField("mIsBeingDragged", Boolean.valueOf(false));
    velocityTracker.recycle();
    setSuperField("mVelocityTracker", null);
  }

  /**
   * Returns null when the field lookup or read fails.
   */
  private Object getSuperField(String fieldName) {
    Class<?> clz = getClass().getSuperclass();
    Object value = null;
    try {
      Field field = ScreenUtils.findField(clz, fieldName);
      field.setAccessible(true);
      value = field.get(this);
      field.setAccessible(false);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }

  private void setSuperField(String fieldName, Object o) {
    Class<?> clz = getClass().getSuperclass();
    try {
      Field field = ScreenUtils.findField(clz, fieldName);
      field.setAccessible(true);
      field.set(this, o);
      field.setAccessible(false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private class FlingScroller extends OverScroller {

    public FlingScroller(Context context) {
      super(context);
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
      // With zero velocity, the scroll returns to the current item's offset in 100 ms, and the
      // bounds arguments are ignored.
      if(velocityX == 0) {
        int offset = getScrollOffset(selectedIndex) - startX;
        startScroll(startX, startY, offset, 0, 100);
      } else {
        int offset = computeFlingOffset(velocityX, startX);
        int duration = getScrollDuration(Math.abs(velocityX));
        startScroll(startX, startY, offset, 0, duration);
        // The listener is told of the new selection when the scroll starts, with a null parent
        // view.
        if(itemSelectedListener != null) {
          itemSelectedListener.onItemSelected(null, container.getChildAt(selectedIndex), selectedIndex,
                  container.getChildAt(selectedIndex).getId());
        }
      }
    }

    /**
     * selectedIndex is updated here, before the scroll runs. A velocity above 500 moves to the
     * next item and one below -500 moves to the previous one. At the first or last item the offset
     * returns to the current item.
     */
    private int computeFlingOffset(int velocityX, int startX) {
      int offset;
      if(velocityX > 0) {
        if(velocityX > 500) {
          if(selectedIndex < container.getChildCount() - 1) {
            offset = getScrollOffset(selectedIndex + 1) - startX;
            selectedIndex ++;
          } else {
            offset = getScrollOffset(selectedIndex) - startX;
          }
        } else {
          if(selectedIndex > 0) {
            offset = getScrollOffset(selectedIndex - 1) - startX;
            selectedIndex --;
          } else {
            offset = getScrollOffset(selectedIndex) - startX;
          }
        }
      } else {
        if(velocityX < -500) {
          if(selectedIndex > 0) {
            offset = getScrollOffset(selectedIndex - 1) - startX;
            selectedIndex --;
          } else {
            offset = getScrollOffset(selectedIndex) - startX;
          }
        } else {
          if(selectedIndex < container.getChildCount() - 1) {
            offset = getScrollOffset(selectedIndex + 1) - startX;
            selectedIndex ++;
          } else {
            offset = getScrollOffset(selectedIndex) - startX;
          }
        }
      }
      return offset;
    }

    /**
     * Faster flings get shorter scrolls: 2500 px/s takes 150 ms, 1500 takes 200 ms and 800 takes
     * 300 ms.
     */
    private int getScrollDuration(int absXVelocity) {
      if(absXVelocity > 2000) {
        return 150;
      } else if(absXVelocity > 1000) {
        return 200;
      } else {
        return 300;
      }
    }
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    // Only the first three children are rescaled, or fewer when the container holds fewer.
    int length = 3;
    if(container.getChildCount() < 3) {
      length = container.getChildCount();
    }
    for (int i = 0; i < length; i++) {
      itemViews[i] = container.getChildAt(i);
      // With a 720 px item whose left edge is 360 px from centerOffset, the scale is 1 - 0.5 * 0.1
      // = 0.95. At a distance of 720 px or more the scale is clamped to 0.9.
      float scale = 1 - ((Math.abs(centerOffset - (itemViews[i].getX() - l))) / ((float)itemViews[i].getWidth())) * 0.1f;
      if(scale > 1) {
        scale = 1;
      }
      // The negated test also catches NaN from a zero-width item, so an item that has not been
      // laid out gets 0.9.
      if(!(scale > 0.9f)) {
        scale = 0.9f;
      }
      itemViews[i].setScaleX(scale);
      itemViews[i].setScaleY(scale);
    }
    super.onScrollChanged(l, t, oldl, oldt);
  }

  @Override
  public void onClick(View v) {
    if(itemClickListener != null) {
      // The tag holds the item index set in setAdapter, and the view id is passed as the row id.
      itemClickListener.onItemClick(null, v, (Integer) v.getTag(), v.getId());
    }
  }
}
