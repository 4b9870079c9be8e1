/*
 * Animates the height of a blank child view with a Handler loop. Each public method sets
 * targetHeight and stepSize, removes pending step messages of both kinds, and posts one step. Each
 * step moves the height by at least one pixel and re-posts itself until it reaches or passes the
 * target, then clamps to the target and notifies the listener. The expanded flag chooses between
 * the full and collapsed heights in animateExpand, and the collapsed flag makes expand only record
 * the request. Both heights are computed once in initView from the screen height minus the status
 * bar and dimension resources.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.transport.ScreenUtils;

import java.lang.ref.WeakReference;

/**
 * Animates the height of blank_view towards targetHeight in steps 10 ms apart. The last instance
 * constructed is kept, weakly, as a static global view.
 */
public class ConnectBGAnimationView extends RelativeLayout {

  private View blankView;

  public interface AnimationListener {
    void onExpanded();
    void onCollapsed();
    void onAnimatingChanged(boolean expand);
  }

  /**
   * stepSize is the distance divided by 15 and truncated, so a pass can take more than 15 steps.
   * E.g. 100 px gives a step of 6, 17 steps, and the last one is clamped. Under 15 px a step
   * moves 1 px.
   */
  private static final int STEP_COUNT = 15;
  private static final int STEP_DELAY_MS = 10;

  /**
   * The message codes give the direction, and every entry point removes both before posting, so
   * only one step chain runs at a time.
   */
  private static final int MSG_COLLAPSE = 0x123;
  private static final int MSG_EXPAND = 0x124;
  private int stepSize;
  private int targetHeight;
  private int collapsedHeight;
  private int fullHeight;
  private boolean expanded;
  private boolean collapsed;

  /**
   * A Handler built with no Looper argument uses the looper of the thread that creates the view,
   * so steps run on the thread that inflated it.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_COLLAPSE: {
          ViewGroup.LayoutParams params = blankView.getLayoutParams();
          params.height -= Math.max(stepSize, 1);
          // This test also ends the loop when the view starts below the target: one step moves it
          // down, then the else branch snaps it up to targetHeight.
          if(params.height > targetHeight) {
            handler.sendEmptyMessageDelayed(MSG_COLLAPSE, STEP_DELAY_MS);
          } else {
            params.height = targetHeight;
            if(animationListener != null) {
              animationListener.onCollapsed();
            }
          }
          // The params object is changed in place, and setLayoutParams is what makes the view lay
          // out again; it runs in both branches so the clamped final height is applied.
          blankView.setLayoutParams(params);
          break;
        }
        case MSG_EXPAND: {
          ViewGroup.LayoutParams params = blankView.getLayoutParams();
          params.height += Math.max(stepSize, 1);
          // The same rule holds in reverse: a view taller than the target takes one step and is
          // then snapped down to targetHeight.
          if(params.height < targetHeight) {
            handler.sendEmptyMessageDelayed(MSG_EXPAND, STEP_DELAY_MS);
          } else {
            params.height = targetHeight;
            if(animationListener != null) {
              animationListener.onExpanded();
            }
          }
          blankView.setLayoutParams(params);
          break;
        }
      }
    }
  };
  private AnimationListener animationListener;


  /**
   * Returns the most recently constructed instance, or null if none has been built or the instance
   * has been garbage collected.
   */
  public static ConnectBGAnimationView getGlobalView() {
    return globalView == null ? null : globalView.get();
  }

  private static WeakReference<ConnectBGAnimationView> globalView;

  public ConnectBGAnimationView(@NonNull Context context) {
    this(context, null);
  }

  public ConnectBGAnimationView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ConnectBGAnimationView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context);
  }

  private void initView(@NonNull Context context) {
    globalView = new WeakReference<>(this);
    inflate(context, R.layout.connect_bg_animation_view_layout, this);
    blankView = findViewById(R.id.blank_view);
    fullHeight = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight(getContext());
    // The collapsed height is the full height minus the top bar height, the mirror view margin and
    // half the mirror view height.
    collapsedHeight = fullHeight - context.getResources().getDimensionPixelSize(R.dimen.top_bar_height) - context.getResources().getDimensionPixelSize(R.dimen.menu_mirror_view_margin) - context.getResources().getDimensionPixelSize(R.dimen.menu_mirror_view_height) / 2;
  }

  public void setAnimatorListener(AnimationListener animationListener) {
    this.animationListener = animationListener;
  }

  /**
   * Clears the flag without animating, so the next animateExpand targets collapsedHeight instead
   * of the full height.
   */
  public void markNotExpanded() {
    expanded = false;
  }

  /**
   * Grows toward the full height minus the top bar if expanded is set, otherwise toward
   * collapsedHeight. It clears collapsed, so later expand calls animate again.
   */
  public void animateExpand() {
    if(animationListener != null) {
      animationListener.onAnimatingChanged(true);
    }
    collapsed = false;
    handler.removeMessages(MSG_EXPAND);
    handler.removeMessages(MSG_COLLAPSE);
    targetHeight = expanded ? fullHeight - MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.top_bar_height) : collapsedHeight;
    // The step is based on the current measured height; for example, from 0 to 900 px the step is
    // 60, giving 15 steps.
    stepSize = Math.abs(targetHeight - blankView.getHeight()) / STEP_COUNT;
    handler.sendEmptyMessageDelayed(MSG_EXPAND, STEP_DELAY_MS);
  }

  /**
   * Shrinks the view to zero and sets collapsed, which blocks expand from animating until
   * animateExpand runs. The expanded flag is left unchanged.
   */
  public void animateCollapse() {
    if(animationListener != null) {
      animationListener.onAnimatingChanged(false);
    }
    collapsed = true;
    handler.removeMessages(MSG_EXPAND);
    handler.removeMessages(MSG_COLLAPSE);
    targetHeight = 0;
    stepSize = Math.abs(targetHeight - blankView.getHeight()) / STEP_COUNT;
    handler.sendEmptyMessageDelayed(MSG_COLLAPSE, STEP_DELAY_MS);
  }

  /**
   * A second call while already expanded does nothing. While collapsed it only sets the flag,
   * which animateExpand later reads to choose the full height.
   */
  public void expand() {
    if(expanded) {
      return;
    }
    expanded = true;

    if(collapsed) {
      return;
    }
    if(animationListener != null) {
      animationListener.onAnimatingChanged(true);
    }
    handler.removeMessages(MSG_EXPAND);
    handler.removeMessages(MSG_COLLAPSE);
    targetHeight = fullHeight - MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.top_bar_height);
    stepSize = Math.abs(targetHeight - blankView.getHeight()) / STEP_COUNT;
    handler.sendEmptyMessageDelayed(MSG_EXPAND, STEP_DELAY_MS);
  }



  /**
   * The expanded flag is cleared even when collapsed blocks the animation. The target
   * collapsedHeight can lie above the current height, in which case the step handler snaps the
   * view up to it.
   */
  public void collapse() {
    expanded = false;
    if(collapsed) {
      return;
    }
    if(animationListener != null) {
      animationListener.onAnimatingChanged(false);
    }
    handler.removeMessages(MSG_EXPAND);
    handler.removeMessages(MSG_COLLAPSE);
    targetHeight = collapsedHeight;
    stepSize = Math.abs(targetHeight - blankView.getHeight()) / STEP_COUNT;
    // When the distance to collapsedHeight is under 15 px, the step is instead sized from the
    // distance to the full expanded height.
    if(stepSize == 0)
      stepSize = Math.abs(fullHeight - MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.top_bar_height) - blankView.getHeight()) / STEP_COUNT;
    handler.sendEmptyMessageDelayed(MSG_COLLAPSE, STEP_DELAY_MS);
  }

  /**
   * Cancels any running step chain and sets the height to zero at once, with no listener callback
   * and no change to the expanded or collapsed flags.
   */
  public void clearBlankHeight() {
    handler.removeMessages(MSG_EXPAND);
    handler.removeMessages(MSG_COLLAPSE);
    ViewGroup.LayoutParams params = blankView.getLayoutParams();
    params.height = 0;
    blankView.setLayoutParams(params);
  }
}
