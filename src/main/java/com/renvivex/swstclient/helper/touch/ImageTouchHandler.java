/*
 * Turns touches on an ImageView into remote mouse actions posted on EventBus, and into zoom and
 * pan of an ImageCanvas. dispatchTouch routes each event to the current TouchState: press for one
 * finger, zoom for two, pan for three, and idle for more fingers or after a gesture ends. It then
 * feeds the same event to a GestureDetector, whose callbacks post clicks, double clicks, a
 * left-down on the first scroll, and a left-down or right-click on long press. The states and the
 * detector share the flag fields and lastPoint. Posting, zooming and panning use canvas without a
 * null check, so setCanvas must run first.
 */
package com.renvivex.swstclient.helper.touch;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.action.RemoteControlController;
import com.renvivex.swstclient.display.ImageCanvas;
import com.renvivex.swstclient.transport.ScreenUtils;

public class ImageTouchHandler implements TouchDispatcher {
    /**
     * One-finger handling: a press becomes a drag once the finger passes PAN_SLOP_PX, and drag
     * moves are sent as actionMove only while a scroll or long press has posted a left-down.
     */
    private class PressState implements TouchState {
        @Override
        public void onDown(MotionEvent event) {
            // lastPoint is not updated in this state's onMove, so the slop is measured from the
            // down point.
            lastPoint.set(event.getX(), event.getY());
            pressed = true;
            multiTouch = false;
            dragging = false;
            placeImageAt(event);
            // onScroll later posts the left-down at this point, so the remote drag starts where
            // the finger landed rather than where the scroll was detected.
            startX = (int) event.getX();
            startY = (int) event.getY();
        }

        @Override
        public void onUp(MotionEvent event) {
            // A left-up is posted only when a left-down went out earlier, either from onScroll
            // (scrolling) or from a long press in timeout mode 2 (longPressed).
            if (scrolling || longPressed) {
                EventBus.getInstance().post(new EventMessage(RemoteControlController.actionLeftUp),
                        (int) event.getX(), (int) event.getY(), canvas.getDesktopSize());
            }
            longPressed = false;
            scrolling = false;
            clearImage();
            resetFlags();
        }

        @Override
        public void onMove(MotionEvent event) {
            if (pressed || longPressed) {
                float xDiff = Math.abs(event.getX() - lastPoint.x);
                float yDiff = Math.abs(event.getY() - lastPoint.y);

                // Example: down at (100,100) and a move to (140,160) gives yDiff 60 > 50, so
                // dragging starts; a move to (140,140) stays a press.
                if (xDiff > PAN_SLOP_PX || yDiff > PAN_SLOP_PX) {
                    if (scrolling || longPressed) {
                        EventBus.getInstance().post(new EventMessage(RemoteControlController.actionMove),
                                (int) event.getX(), (int) event.getY(), canvas.getDesktopSize());
                    }
                    dragging = true;
                    pressed = false;
                }
            } else if (dragging && !multiTouch) {
                if (scrolling) {
                    EventBus.getInstance().post(new EventMessage(RemoteControlController.actionMove),
                            (int) event.getX(), (int) event.getY(), canvas.getDesktopSize());
                }
                placeImageAt(event);
            }
        }
    };

    /**
     * Two-finger handling: each move either scales the canvas or pans it, chosen in onZoomMove.
     */
    private class ZoomState implements TouchState {
        @Override
        public void onDown(MotionEvent event) {
            lastPoint.set(event.getX(), event.getY());
            // startDistance is the fixed reference that decides zoom versus pan, and lastDistance
            // is the base for each step's scale ratio.
            startDistance = pointerSpacing(event);
            lastDistance = startDistance;
            // A single-finger drag in progress is dropped when the second finger lands.
            if (dragging) {
                dragging = false;
                pressed = false;
            }
            zoomReady = true;
        }

        @Override
        public void onUp(MotionEvent event) {
            endGesture(event);
            resetFlags();
        }

        @Override
        public void onMove(MotionEvent event) {
            onZoomMove(event);
        }
    };

    /**
     * Three-finger handling: each move translates the canvas by the change since the previous
     * event.
     */
    private class PanState implements TouchState {
        @Override
        public void onDown(MotionEvent event) {
            lastPoint.set(event.getX(), event.getY());
        }

        @Override
        public void onUp(MotionEvent event) {
            endGesture(event);
            resetFlags();
        }

        @Override
        public void onMove(MotionEvent event) {
            onPanMove(event);
        }
    };

    /**
     * Absorbs events for four or more fingers and after a gesture ends, until the next down or
     * pointer-up changes the state.
     */
    private class IdleState implements TouchState {
        @Override
        public void onDown(MotionEvent event) {

        }

        @Override
        public void onUp(MotionEvent event) {

        }

        @Override
        public void onMove(MotionEvent event) {

        }
    };

    private static final int MODE_DRAG = 1;
    private static final int MODE_PINCH = 2;
    private static final int MODE_LONG_PRESS = 3;
    /**
     * Pixels a single finger must travel on either axis from its down point before it counts as a
     * drag.
     */
    private static final int PAN_SLOP_PX = 50;
    /**
     * Minimum change in finger spacing, in pixels, before a two-finger move can count as zoom.
     */
    private static final int ZOOM_MIN_DELTA = 15;
    private TouchState pressState;
    private TouchState zoomState;
    private TouchState panState;
    private TouchState idleState;
    private TouchState currentState;
    private ImageView imageView;
    private Context context;
    private boolean pressed = false;
    private boolean dragging = false;
    private boolean multiTouch = false;
    private GestureDetector gestureDetector;
    private PointF lastPoint;
    private float startDistance;
    private float lastDistance;
    private float currentDistance;
    private RectF imageBounds = new RectF();
    /**
     * Half the view's size at the first touch, used to centre the image view on the touch point.
     */
    private int halfWidth;
    private int halfHeight;
    private boolean scrolling;
    private boolean allowLongPress = true;
    private boolean longPressed;
    private int startX;
    private int startY;
    private ImageCanvas canvas;
    private boolean zoomReady;
    /**
     * Running zoom factor, kept between 1 and 4.
     */
    private float scale = 1.0f;

    public ImageTouchHandler(Context context) {
        pressState = new PressState();
        zoomState = new ZoomState();
        panState = new PanState();
        idleState = new IdleState();
        currentState = idleState;
        this.context = context;
        gestureDetector = new GestureDetector(context, new GestureListener(), null, false);
        lastPoint = new PointF();
    }

    @Override
    public void onTouch(View view, MotionEvent event, Point desktopSize) {
        // desktopSize is not passed on; posted events take the desktop size from canvas instead.
        dispatchTouch(view, event, 0, null);
    }

    @Override
    public void dispatchTouch(View view, MotionEvent event, int direction, Point desktopSize) {
        // The view and its half size are captured once, from the first event. Example: an 80x80
        // view gives halfWidth 40, so the image centres on the finger.
        if (imageView == null) {
            imageView = (ImageView) view;
            int vWidth = imageView.getWidth();
            int vHeight = imageView.getHeight();
            halfWidth = vWidth / 2;
            halfHeight = vHeight / 2;
        }

        // Masking removes the pointer-index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // With no break here, the first down also takes the pointer-down path: the image
                // is cleared and, with one pointer, onPointerDown runs the press state's onDown a
                // second time.
                currentState = pressState;
                currentState.onDown(event);
            case MotionEvent.ACTION_POINTER_DOWN:
                clearImage();
                onPointerDown(event);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Long press is enabled again only when the last finger lifts or the gesture is
                // cancelled. Falls through to end the state.
                allowLongPress = true;
            case MotionEvent.ACTION_POINTER_UP:
                currentState.onUp(event);
                // The pointer count on an up event still includes the finger being lifted. So
                // ACTION_UP reports 1 and returns to press, while lifting one of two or three
                // fingers reports 2 or 3 and leaves idle.
                updateStateForPointers(event);
                // Cleared only after onUp, so the press state can still see it and post the
                // left-up.
                scrolling = false;
                break;

            case MotionEvent.ACTION_MOVE:
                currentState.onMove(event);
                break;

            default:
                break;
        }

        // The detector runs after the state handling, so its callbacks see the state and flags
        // this event has just set.
        gestureDetector.onTouchEvent(event);
    }

    private void updateStateForPointers(MotionEvent event) {
        if (event.getPointerCount() == 1) {
            if (zoomReady) {
            }
            currentState = pressState;
        } else {
            currentState = idleState;
        }
    }

    public void setCanvas(ImageCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Example: startDistance 200, lastDistance 240, spacing now 260, first finger moved 10 px. The
     * spacing change of 60 is greater than 10 and greater than 15, so scale is multiplied by
     * sqrt(260/240) ≈ 1.04. A change of 15 or less, or one no greater than the finger's travel on
     * either axis, pans instead.
     */
    private void onZoomMove(MotionEvent event) {
        currentDistance = pointerSpacing(event);
        float xDiff = Math.abs(event.getX() - lastPoint.x);
        float yDiff = Math.abs(event.getY() - lastPoint.y);

        float diff = Math.abs(currentDistance - startDistance);

        // A pinch counts as zoom only if the spacing changed more than the fingers moved
        if (diff > xDiff && diff > yDiff && diff > ZOOM_MIN_DELTA) {
            // The square root damps each step, and the product is clamped to the 1 to 4 range.
            scale = (float) Math.sqrt(currentDistance / lastDistance) * scale;
            if (scale < 1.0f) {
                scale = 1.0f;
            } else if (scale > 4.0f) {
                scale = 4.0f;
            }
            canvas.setScale(scale);
        } else {
            onPanMove(event);
        }
        // The base is updated in both branches, so after a pan step the next ratio is measured
        // from the current spacing.
        lastDistance = currentDistance;
    }

    private void onPanMove(MotionEvent event) {
        // The deltas are measured from the previous event and lastPoint then moves, so the
        // translations add up to the first finger's travel.
        float dX = event.getX() - lastPoint.x;
        float dY = event.getY() - lastPoint.y;
        canvas.translate(dX, dY);
        lastPoint.set(event.getX(), event.getY());
    }

    private void moveImage(float distX, float distY) {
        if (canvas == null) {
            return;
        }
        if (imageBounds.width() < canvas.getWidth()) {
            distX = (canvas.getWidth() - imageBounds.width()) / 2 - imageBounds.left;
        }

        if (imageBounds.height() < canvas.getHeight()) {
            distY = (canvas.getHeight() - imageBounds.height()) / 2 - imageBounds.top;
        }

        float absX = distX / canvas.getWidth();
        float absY = distY / canvas.getHeight();
        canvas.translate(distX, distY);
    }

    /**
     * Entering zoom or pan turns off long press until the last finger lifts or the gesture is
     * cancelled.
     */
    private void onPointerDown(MotionEvent event) {
        switch (event.getPointerCount()) {
            case 1:
                break;
            case 2:
                // A second finger during a one-finger scroll first posts a left-up to end the
                // remote drag.
                if (scrolling) {
                    EventBus.getInstance().post(new EventMessage(RemoteControlController.actionLeftUp),
                            (int) event.getX(), (int) event.getY(), canvas.getDesktopSize());
                }
                currentState = zoomState;
                allowLongPress = false;

                break;
            case 3:
                currentState = panState;
                allowLongPress = false;
                break;
            default:
                currentState = idleState;
                break;
        }
        // The new state's onDown then records its starting point and, for zoom, the starting
        // spacing.
        multiTouch = false;
        currentState.onDown(event);
    }

    /**
     * Distance between the first two pointers, e.g. (0,0) and (30,40) give 50. With one pointer it
     * returns 1, so a ratio over this value never divides by zero.
     */
    private float pointerSpacing(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
        return 1;
    }

    /**
     * When the image view's tag holds a View, touch coordinates are scaled from the screen size to
     * that view's size. Example: tag view 540 wide, screen 1080 wide, x 400 becomes 200, then
     * setX(200 - halfWidth).
     */
    private void placeImageAt(MotionEvent event) {
        if (imageView == null) {
            return;
        }
        float x = event.getX();
        float y = event.getY();

        if (imageView.getTag() != null) {
            View v = (View) imageView.getTag();
            x = x * v.getWidth() / ScreenUtils.getScreenWidth();
            y = y * v.getHeight() / ScreenUtils.getScreenHeight();
            imageView.clearAnimation();
        }

        imageView.setX(x - halfWidth);
        imageView.setY(y - halfHeight);
        imageView.bringToFront();
    }

    /**
     * Same placement as placeImageAt, but it leaves any running animation in place.
     */
    private void placeImageAtLongPress(MotionEvent event) {
        if (imageView == null) {
            return;
        }
        float x = event.getX();
        float y = event.getY();

        if (imageView.getTag() != null) {
            View v = (View) imageView.getTag();
            x = x * v.getWidth() / ScreenUtils.getScreenWidth();
            y = y * v.getHeight() / ScreenUtils.getScreenHeight();
        }

        imageView.setX(x - halfWidth);
        imageView.setY(y - halfHeight);
        imageView.bringToFront();
    }

    /**
     * Relies on imageView, which dispatchTouch sets before any state method runs.
     */
    private void clearImage() {
        imageView.clearAnimation();
        imageView.setImageDrawable(null);
    }

    private void endGesture(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            multiTouch = true;
        }

        clearImage();
        currentState = idleState;
    }

    private void resetFlags() {
        pressed = false;
        dragging = false;
        multiTouch = false;
    }

    private interface TouchState {
        void onDown(MotionEvent event);
        void onUp(MotionEvent event);
        void onMove(MotionEvent event);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // A tap is confirmed only when no multi-finger lift has flagged the gesture.
            if (!multiTouch) {
                pressed = false;
                currentState = idleState;
                EventBus.getInstance().post(new EventMessage(RemoteControlController.actionLeftSingleClick),
                        (int) event.getX(), (int) event.getY(), canvas.getDesktopSize());
            }
            return super.onSingleTapConfirmed(event);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            pressed = false;

            EventBus.getInstance().post(new EventMessage(RemoteControlController.actionDoubleClick),
                    (int) event.getX(), (int) event.getY(), canvas.getDesktopSize());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only the first scroll of a one-finger press posts a left-down, at the down point;
            // later moves are sent by PressState.onMove.
            if (!scrolling && currentState == pressState) {
                scrolling = true;
                EventBus.getInstance().post(new EventMessage(RemoteControlController.actionLeftDown), startX, startY, canvas.getDesktopSize());
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent event) {
            pressed = false;
            // Only a held left button counts as a long press for the moves and the left-up.
            longPressed = allowLongPress && AppConfig.getTimeout() == 2;
            // In timeout mode 2 a long press becomes a held left button; otherwise it is a right
            // click. Nothing is posted if a multi-finger gesture turned long press off.
            if (allowLongPress) {
                if (AppConfig.getTimeout() == 2) {
                    EventBus.getInstance().post(new EventMessage(RemoteControlController.actionLeftDown),
                            (int) event.getX(), (int) event.getY(), canvas.getDesktopSize());
                } else {
                    EventBus.getInstance().post(new EventMessage(RemoteControlController.actionRightSingleClick),
                            (int) event.getX(), (int) event.getY(), canvas.getDesktopSize());
                }
            }
            // The image is placed even when no long-press action was posted.
            placeImageAtLongPress(event);

            super.onLongPress(event);
        }
    }
}
