/*
 * Wraps another drawable, handing it bounds, size, alpha and color filter, and paints a red circle
 * over its top right corner when the badge is on.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The device icon of the main screen with a red dot in its top right corner while another
 * phone's request waits.
 */
public class DeviceIconDrawable extends Drawable {

    private static final float BADGE_RADIUS_DP = 4f;

    private final Drawable icon;
    private final float badgeRadius;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean badgeVisible;

    private DeviceIconDrawable(Drawable icon, float badgeRadius) {
        this.icon = icon;
        this.badgeRadius = badgeRadius;
        badgePaint.setColor(Color.RED);
    }

    public static DeviceIconDrawable create(Context context, Drawable icon) {
        // The radius becomes pixels here, e.g. 4 dp at density 3 gives 12 px.
        return new DeviceIconDrawable(icon, BADGE_RADIUS_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setBadgeVisible(boolean visible) {
        // Redraws only when the state really changes.
        if (badgeVisible != visible) {
            badgeVisible = visible;
            invalidateSelf();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The icon fills the same bounds the badge is drawn in.
        icon.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        icon.draw(canvas);
        if (badgeVisible) {
            Rect bounds = getBounds();
            // The centre sits one radius in from the right and top edges, so the circle touches
            // both; bounds 0..48 with radius 12 put it at (36, 12).
            canvas.drawCircle(bounds.right - badgeRadius, bounds.top + badgeRadius, badgeRadius, badgePaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return icon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return icon.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and color filter reach the icon only; the badge stays opaque red.
        icon.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        icon.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the icon is, since the badge covers only part of the
        // bounds.
        return PixelFormat.TRANSLUCENT;
    }
}
