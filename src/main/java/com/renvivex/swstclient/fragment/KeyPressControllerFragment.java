/*
 * Remote-control keypad screen that turns button taps and direction-key presses into events posted
 * through postEvent to RemoteControlController actions. Volume, menu, home and back use click
 * listeners and send numeric codes. The five direction keys use touch listeners instead: a press
 * sends that key's code and swaps the disk image to highlight the direction, and a release or
 * cancel restores the neutral image.
 */
package com.renvivex.swstclient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.action.RemoteControlController;

/**
 * 功能描述：按键控制界面
 */

public class KeyPressControllerFragment extends BaseFragment implements View.OnClickListener,
        View.OnTouchListener {

    /**
     * Index order is normal, up, left, center, right, down; sendDirectionKey and onTouch index
     * this array directly, so the order must not change.
     */
    private static final int[] DISK_DRAWABLES = new int[]{
            R.drawable.icon_controller_disk_normal,
            R.drawable.icon_controller_disk_up,
            R.drawable.icon_controller_disk_left,
            R.drawable.icon_controller_disk_center,
            R.drawable.icon_controller_disk_right,
            R.drawable.icon_controller_disk_down};

    private View rootView;
    private ImageView volumeDownButton, volumeUpButton, menuButton, homeButton, backButton;
    private ImageView upKeyView, leftKeyView, centerKeyView,
            rightKeyView, downKeyView, diskView;

    public static KeyPressControllerFragment newInstance() {
        return new KeyPressControllerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout attributes are not turned into
        // LayoutParams here.
        rootView = inflater.inflate(R.layout.fragment_key_press_controller, null, false);

        findViews();
        setListeners();

        return rootView;
    }

    private void findViews() {
        volumeDownButton = (ImageView) rootView.findViewById(R.id.controller_volume_decrease_imageView);
        volumeUpButton = (ImageView) rootView.findViewById(R.id.controller_volume_increase_imageView);
        menuButton = (ImageView) rootView.findViewById(R.id.controller_menu_imageView);
        homeButton = (ImageView) rootView.findViewById(R.id.controller_home_imageView);
        backButton = (ImageView) rootView.findViewById(R.id.controller_back_imageView);
        upKeyView = (ImageView) rootView.findViewById(R.id.controller_upKey_imageView);
        leftKeyView = (ImageView) rootView.findViewById(R.id.controller_leftKey_imageView);
        centerKeyView = (ImageView) rootView.findViewById(R.id.controller_centerKey_imageView);
        rightKeyView = (ImageView) rootView.findViewById(R.id.controller_rightKey_imageView);
        downKeyView = (ImageView) rootView.findViewById(R.id.controller_downKey_imageView);
        diskView = (ImageView) rootView.findViewById(R.id.controller_disk_imageView);
    }

    private void setListeners() {
        volumeDownButton.setOnClickListener(this);
        volumeUpButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        upKeyView.setOnTouchListener(this);
        leftKeyView.setOnTouchListener(this);
        centerKeyView.setOnTouchListener(this);
        rightKeyView.setOnTouchListener(this);
        downKeyView.setOnTouchListener(this);
    }

    /**
     * Maps each key to a code and its highlighted image: left 1, up 2, right 3, down 4, center 5.
     * For example, pressing down posts 4 and shows index 5. Any other view gives -1, so nothing is
     * posted and the image stays as it was.
     */
    private void sendDirectionKey(View view) {
        int directionValue;
        switch (view.getId()) {
            case R.id.controller_centerKey_imageView:
                directionValue = 5;
                diskView.setImageResource(DISK_DRAWABLES[3]);
                break;
            case R.id.controller_downKey_imageView:
                directionValue = 4;
                diskView.setImageResource(DISK_DRAWABLES[5]);
                break;
            case R.id.controller_leftKey_imageView:
                directionValue = 1;
                diskView.setImageResource(DISK_DRAWABLES[2]);
                break;
            case R.id.controller_rightKey_imageView:
                directionValue = 3;
                diskView.setImageResource(DISK_DRAWABLES[4]);
                break;
            case R.id.controller_upKey_imageView:
                directionValue = 2;
                diskView.setImageResource(DISK_DRAWABLES[1]);
                break;
            default:
                directionValue = -1;
                break;
        }

        if (directionValue != -1) {
            postEvent(new EventMessage(RemoteControlController.actionDirection), directionValue);
        }
    }

    @Override
    public void onClick(View v) {
        // Function codes are menu 1, home 2 and back 3; volume posts -1 to lower and 1 to raise.
        switch (v.getId()) {
            case R.id.controller_back_imageView:
                postEvent(new EventMessage(RemoteControlController.actionFunction), 3);
                break;

            case R.id.controller_home_imageView:
                postEvent(new EventMessage(RemoteControlController.actionFunction), 2);
                break;

            case R.id.controller_menu_imageView:
                postEvent(new EventMessage(RemoteControlController.actionFunction), 1);
                break;

            case R.id.controller_volume_decrease_imageView:
                postEvent(new EventMessage(RemoteControlController.actionVolume), -1);
                break;

            case R.id.controller_volume_increase_imageView:
                postEvent(new EventMessage(RemoteControlController.actionVolume), 1);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                sendDirectionKey(view);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                diskView.setImageResource(DISK_DRAWABLES[0]);
                break;
            default:
                break;
        }
        // Returning true consumes ACTION_DOWN, which is required for the later UP or CANCEL of the
        // same gesture to reach this listener and reset the disk image.
        return true;
    }
}
