/*
 * Checks ImageCanvas geometry with plain rectangle arithmetic: the touch area follows the view
 * size, and scaling then translating moves the desktop rectangle.
 */
package com.renvivex.swstclient.display;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageCanvasTest {

    /** Zoom keeps the middle in place; a pan stops where the desktop's edge meets the view's. */
    @Test
    public void zoomAboutTheMiddleAndPanWithinTheEdges() {
        ImageCanvas canvas = new ImageCanvas();
        RectF touchArea = new RectF();
        canvas.setDisplayRect(touchArea);
        canvas.setSize(1000, 500);
        assertEquals(new RectF(0, 0, 1000, 500), touchArea);

        // At scale 2 on a 1000 by 500 view, the 2000 by 1000 desktop stays centred: left is 500 -
        // 1000 = -500 and top is 250 - 500 = -250.
        canvas.setScale(2);
        assertEquals(new RectF(-500, -250, 1500, 750), canvas.getDesktopSize());

        // A pan of 800 right would put left at 300, so it stops at 0. The pan of 100 up stays in
        // range, taking top from -250 to -350 and bottom to 650.
        canvas.translate(800, -100);
        assertEquals(new RectF(0, -350, 2000, 650), canvas.getDesktopSize());
    }
}
