/*
 * Shows an icon with a numeric badge drawn over it, both centered in the frame. setBubble always
 * updates the badge text but shows the badge only when the number reaches the minShowCount
 * threshold. setMinShowBubble changes that threshold and takes effect from the next setBubble
 * call.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.easiair.client.R;

/**
 * 带数字气泡的图标视图
 */
public class BubbleView extends FrameLayout {

  private ImageView imageView;
  private TextView numberView;
  /**
   * Lowest number that makes the badge visible; with the default of 1, a count of 0 is hidden and
   * 1 is shown.
   */
  private int minShowCount = 1;

  public BubbleView(@NonNull Context context) {
    this(context, null);
  }

  public BubbleView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BubbleView(@NonNull final Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews(context, attrs);
  }

  private void initViews(@NonNull final Context context, @Nullable AttributeSet attrs) {
    imageView = new ImageView(context);
    LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    imageView.setLayoutParams(params);
    addView(imageView);

    numberView = new TextView(context);
    numberView.setTextColor(0xFFFFFFFF);
    // The size is applied in raw pixels because getDimensionPixelSize has already converted the
    // dimension resource to pixels.
    numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            getResources().getDimensionPixelSize(R.dimen.bubble_text_size));
    numberView.setBackgroundResource(R.drawable.bg_bubble_number);
    params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    numberView.setLayoutParams(params);
    numberView.setGravity(Gravity.CENTER);
    addView(numberView);

    // The badge stays hidden until setBubble receives a number at or above the threshold.
    numberView.setVisibility(View.GONE);
  }

  public void setMinShowBubble(int minShowCount) {
    this.minShowCount = minShowCount;
  }

  public void setBubble(int number) {
    numberView.setText(String.valueOf(number));
    // With threshold 1, setBubble(0) sets the text "0" but hides it, and setBubble(3) shows "3";
    // negative numbers are always hidden with the default threshold.
    if(number < minShowCount) {
      numberView.setVisibility(View.GONE);
    } else {
      numberView.setVisibility(View.VISIBLE);
    }
  }

  public void setImageResource(@DrawableRes int resId) {
    imageView.setImageResource(resId);
  }
}
