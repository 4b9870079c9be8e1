/*
 * Contract for objects that take a view's touch events together with a desktop size; dispatchTouch
 * also carries an int direction.
 */
package com.renvivex.swstclient.helper.touch;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

public interface TouchDispatcher {
    void onTouch(View view, MotionEvent event, Point desktopSize);
    void dispatchTouch(View view, MotionEvent event, int direction, Point desktopSize);
}
