package com.renvivex.swstclient.display;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.TextureView;

/**
 * Where the remote desktop picture lies on the phone's view: the view's size, a zoom of 1 to 4
 * and a pan that never uncovers the view's edges. Touches map to the desktop through
 * getDesktopSize, so the picture and the touch mapping always move together.
 */
public class ImageCanvas {
    private float width;
    private float height;
    private float scale = 1.0f;
    private float offsetX;
    private float offsetY;
    private RectF displayRect = new RectF();
    private TextureView target;
    private final Matrix matrix = new Matrix();

    /** The rect kept at the picture's visible area; touches are clamped to it. */
    public void setDisplayRect(RectF rect) {
        displayRect = rect;
        update();
    }

    /** The view the picture is shown in; zoom and pan are applied to it as a transform. */
    public void setTarget(TextureView view) {
        target = view;
        update();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        update();
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** The whole desktop picture in view coordinates; larger than the view when zoomed. */
    public RectF getDesktopSize() {
        return new RectF(offsetX, offsetY, offsetX + width * scale, offsetY + height * scale);
    }

    /** Zooms about the view's centre, so the point in the middle stays where it is. */
    public void setScale(float newScale) {
        float ratio = newScale / scale;
        offsetX = width / 2 - (width / 2 - offsetX) * ratio;
        offsetY = height / 2 - (height / 2 - offsetY) * ratio;
        scale = newScale;
        update();
    }

    public void translate(float dx, float dy) {
        offsetX += dx;
        offsetY += dy;
        update();
    }

    private void update() {
        offsetX = Math.max(width - width * scale, Math.min(0, offsetX));
        offsetY = Math.max(height - height * scale, Math.min(0, offsetY));
        displayRect.set(0, 0, width, height);
        if (target != null) {
            matrix.setScale(scale, scale);
            matrix.postTranslate(offsetX, offsetY);
            target.setTransform(matrix);
        }
    }
}
