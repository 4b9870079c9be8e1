/*
 * Runs the display's remote-control screen. onCreate registers RemoteControlController through
 * ClassRegistry and subscribes eventListener to the controller's failure and exit actions. It then
 * posts the start request with the mode and shows either the requested pattern or the gallery.
 * showPattern is the only place that swaps the controller fragment and records the pattern as the
 * result. finish() posts a stop request, unregisters the listener and removes the controller, in
 * the reverse order of the setup in onCreate.
 */
package com.renvivex.swstclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.swstclient.action.ClassRegistry;
import com.renvivex.swstclient.action.RemoteControlController;
import com.renvivex.swstclient.adapter.ControllerGalleryAdapter;
import com.renvivex.swstclient.adapter.ControllerPopupAdapter;
import com.renvivex.swstclient.fragment.KeyPressControllerFragment;
import com.renvivex.swstclient.fragment.TouchBarControllerFragment;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.FragmentUtil;
import com.renvivex.swstclient.view.CustomGallery;

import java.util.Arrays;

/**
 * The display's remote: keys or a touch pad, whose input RemoteControlController sends over UDP.
 * The pattern shown comes in as key_pattern and goes back as the result, so the grid opens the
 * same one next time; without one the gallery lets the user pick. key_mode is the control
 * request's type: 1 for the plain remote, 3 after a document was sent (the desktop uses 2).
 */
public class ControllerActivity extends BaseFunctionActivity {
    /**
     * Extra names: both are read from the starting intent, and key_pattern is also written into
     * the result intent by showPattern.
     */
    private static final String KEY_PATTERN = "key_pattern";
    private static final String KEY_MODE = "key_mode";
    /** Patterns, in the popup list's order from 1. */
    private static final int PATTERN_TOUCH_BAR = 1;
    /**
     * A popup row maps to a pattern as position + 1, so a tap on the second row (key press) calls
     * showPattern(2).
     */
    private static final int PATTERN_KEY_PRESS = 2;
    /**
     * The actions eventListener handles; the same array is used to register in onCreate and to
     * unregister in finish, so the two stay in step.
     */
    private static final String[] ACTIONS = {RemoteControlController.actionServerDeny,
            RemoteControlController.actionControlFailed, RemoteControlController.actionControlOutOfRange,
            RemoteControlController.actionServerExit};

    private TextView titleView;
    private ListView popupView;
    private CustomGallery galleryView;
    private ControllerGalleryAdapter galleryAdapter;

    /**
     * A server exit closes the screen at once. The other three show a tip dialog whose action is
     * finishAction, so the screen ends when the dialog is dismissed. For actionControlFailed, the
     * first argument is cast to String and shown as the message.
     */
    private final EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(EventMessage message, Object... args) {
            if (isAction(message, RemoteControlController.actionServerExit)) {
                finish();
            } else if (isAction(message, RemoteControlController.actionControlFailed)) {
                DialogUtils.showTipDialog(ControllerActivity.this, (String) args[0], finishAction);
            } else if (isAction(message, RemoteControlController.actionControlOutOfRange)) {
                DialogUtils.showTipDialog(ControllerActivity.this, R.string.control_occupy, finishAction);
            } else if (isAction(message, RemoteControlController.actionServerDeny)) {
                DialogUtils.showTipDialog(ControllerActivity.this, R.string.desktop_refuse, finishAction);
            }
        }
    };

    /**
     * Shared by all three tip dialogs; it goes through finish(), so the control session is stopped
     * and the controller removed whichever dialog closes the screen.
     */
    private final Runnable finishAction = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controller);
        // The controller is added before the listener is registered and before the start request
        // is posted; finish undoes the same steps in reverse.
        postEvent(new EventMessage(ClassRegistry.ACTION_PUT), RemoteControlController.class);
        registerListener(eventListener, ACTIONS);
        // Without a key_mode extra the request is sent with mode 1.
        postEvent(new EventMessage(RemoteControlController.actionStartRequest), getIntent().getIntExtra(KEY_MODE, 1));

        findViewById(R.id.back_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.title_textView);
        titleView.setText(R.string.controller_title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title works as a toggle for the pattern popup.
                popupView.setVisibility(popupView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        popupView = (ListView) findViewById(R.id.controller_popup_listView);
        popupView.setAdapter(new ControllerPopupAdapter(this, Arrays.asList(
                getString(R.string.controller_touch_bar), getString(R.string.controller_key_press))));
        popupView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 gives PATTERN_TOUCH_BAR (1) and position 1 gives PATTERN_KEY_PRESS
                // (2).
                showPattern(position + 1);
            }
        });
        galleryView = (CustomGallery) findViewById(R.id.controller_gallery);
        galleryAdapter = new ControllerGalleryAdapter(this);
        galleryView.setAdapter(galleryAdapter);
        galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A page whose layout has no live controller here (body sense) only shows.
                int layout = (Integer) galleryAdapter.getItem(position);
                // Gallery items are layout resource ids, so the page is identified by comparing
                // the id with each controller fragment's layout.
                if (layout == R.layout.fragment_touch_bar_controller) {
                    showPattern(PATTERN_TOUCH_BAR);
                } else if (layout == R.layout.fragment_key_press_controller) {
                    showPattern(PATTERN_KEY_PRESS);
                }
            }
        });

        // With no extra the value is 0; 0, or any value other than 1 or 2, shows the gallery from
        // its first page instead of a controller.
        int pattern = getIntent().getIntExtra(KEY_PATTERN, 0);
        if (pattern == PATTERN_TOUCH_BAR || pattern == PATTERN_KEY_PRESS) {
            showPattern(pattern);
        } else {
            galleryView.setVisibility(View.VISIBLE);
            galleryView.setSelection(0);
        }
    }

    private void showPattern(int pattern) {
        // Both the popup and the gallery are hidden so that only the controller fragment is
        // visible.
        popupView.setVisibility(View.GONE);
        galleryView.setVisibility(View.GONE);
        titleView.setText(pattern == PATTERN_TOUCH_BAR ? R.string.controller_touch_bar : R.string.controller_key_press);
        // Any pattern other than 1 gets the key-press fragment. The fragment tag is the pattern as
        // text, for example "1" for the touch bar.
        FragmentUtil.replaceFragment(R.id.controller_content, getFragmentManager(),
                pattern == PATTERN_TOUCH_BAR ? TouchBarControllerFragment.newInstance() : KeyPressControllerFragment.newInstance(),
                String.valueOf(pattern));
        // The result is overwritten on every switch, so the caller gets the last pattern shown.
        // For example, touch bar followed by key press leaves 2.
        setResult(RESULT_OK, new Intent().putExtra(KEY_PATTERN, pattern));
    }

    @Override
    protected View getTopBarView() {
        // The remote's own bar inside activity_controller.
        return findViewById(R.id.controller_topBar);
    }

    @Override
    public void finish() {
        // The stop request is posted while the controller is still registered; it is removed only
        // after the listener is gone. Back, the dialogs and a server exit all end here.
        postEvent(new EventMessage(RemoteControlController.actionStopRequest));
        unregisterListener(ACTIONS);
        postEvent(new EventMessage(ClassRegistry.ACTION_REMOVE), RemoteControlController.class);
        super.finish();
    }
}
