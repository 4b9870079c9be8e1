/*
 * Shows scaled previews of controller layouts in a gallery. Each bind clears the reused cell,
 * inflates the layout for its position, shrinks it toward the top-left corner, and may swap the
 * hint texts before adding it back.
 */
package com.renvivex.swstclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.transport.ScreenUtils;

public class ControllerGalleryAdapter extends ViewHolderAdapter {
    private static final float SCALE_X = 0.72f;
    private static final int DESIGN_HEIGHT = 560;
    private static final int PAGE_RIGHT_KEY = 0;
    private static final int PAGE_HINT = 1;
    private static final int[] LAYOUTS = {R.layout.fragment_touch_bar_controller, R.layout.fragment_body_sense_controller, R.layout.fragment_key_press_controller};
    private Context context;
    private LayoutInflater inflater;

    public ControllerGalleryAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // One less than LAYOUTS, so the last layout, the key-press controller, is never shown.
        return LAYOUTS.length - 1;
    }

    @Override
    public Object getItem(int position) {
        return Integer.valueOf(LAYOUTS[position]);
    }

    @Override
    protected View createView(ViewGroup parent) {
        return this.inflater.inflate(R.layout.item_controller_gallery, parent, false);
    }

    @Override
    protected void bindView(View view, int position) {
        ((ViewGroup) view).removeAllViews();
        View contentView = this.inflater.inflate(LAYOUTS[position], (ViewGroup) view, false);
        // A pivot at the origin keeps the scaled preview anchored to the cell's top-left corner.
        contentView.setPivotX(0.0f);
        contentView.setPivotY(0.0f);
        // The width scale is fixed at 0.72. The height scale subtracts half the gap between screen
        // height and width from the 560 design height, using integer division. For example, on a
        // 1920x1080 screen: (560 - 420) / 560 * 0.72 = 0.25 * 0.72 = 0.18.
        float scaleY = (DESIGN_HEIGHT - (ScreenUtils.getScreenHeight() - ScreenUtils.getScreenWidth()) / 2) * 1.0f / DESIGN_HEIGHT * SCALE_X;
        contentView.setScaleX(SCALE_X);
        contentView.setScaleY(scaleY);
        bindHint(contentView, position);
        ((ViewGroup) view).addView(contentView);
    }

    private void bindHint(View view, int position) {
        // Only when the timeout setting equals 2: the right-key page's label becomes the back
        // string and the hint page's text becomes the remote-click tips. Other positions and
        // values keep the layout's own text.
        if (AppConfig.getTimeout() == 2) {
            switch (position) {
                case PAGE_RIGHT_KEY:
                    ((TextView) view.findViewById(R.id.controller_rightKey_textView)).setText(this.context.getString(R.string.back));
                    return;
                case PAGE_HINT:
                    ((TextView) view.findViewById(R.id.controller_hint_textView)).setText(this.context.getString(R.string.remote_click_android_tips));
                    return;
                default:
                    return;
            }
        }
    }
}
