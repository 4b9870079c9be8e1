/*
 * Returns a new list on each call: five functions in a fixed order, each pairing an id, a label
 * from the app's strings, an icon and the activity it opens, then the desktop entry, then blank
 * padding cells. Only receiverType and numColumns change the result.
 */
package com.renvivex.swstclient.transport;

import android.app.Application;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.activity.AVListActivity;
import com.renvivex.swstclient.activity.CameraActivity;
import com.renvivex.swstclient.activity.ControllerActivity;
import com.renvivex.swstclient.activity.DocumentListActivity;
import com.renvivex.swstclient.activity.PhotoListActivity;
import com.renvivex.swstclient.activity.RemoteDesktopActivity;
import com.renvivex.swstclient.model.FunctionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the function grid for the kind of display connected (ReceiverInfo's receiver type). A
 * display on a PC (type 1) offers every function; an Android display (type 2) has no PC desktop
 * to control. The list is filled with blank cells to whole rows.
 */
public class FunctionListBuilder {
    public static final int RECEIVER_PC = 1;
    public static final int RECEIVER_ANDROID = 2;

    private FunctionListBuilder() {
    }

    public static List<FunctionItem> build(Application app, int receiverType, int numColumns) {
        List<FunctionItem> items = new ArrayList<>();
        items.add(new FunctionItem("media_entrance", app.getString(R.string.function_media),
                R.drawable.icon_function_media, AVListActivity.class));
        items.add(new FunctionItem("photo_entrance", app.getString(R.string.function_photo),
                R.drawable.icon_function_photo, PhotoListActivity.class));
        items.add(new FunctionItem("document_entrance", app.getString(R.string.function_document),
                R.drawable.icon_function_document, DocumentListActivity.class));
        items.add(new FunctionItem("camera_entrance", app.getString(R.string.function_camera),
                R.drawable.icon_function_camera, CameraActivity.class));
        items.add(new FunctionItem("controller_entrance", app.getString(R.string.function_controller),
                R.drawable.icon_function_controller, ControllerActivity.class));
        // Only type 2 drops the desktop entry; RECEIVER_PC and any other value, such as 0, keep
        // it.
        if (receiverType != RECEIVER_ANDROID) {
            items.add(new FunctionItem("desktop_entrance", app.getString(R.string.function_desktop),
                    R.drawable.icon_function_desktop, RemoteDesktopActivity.class));
        }
        // Pads to a multiple of numColumns: 6 items in 4 columns leaves 6 % 4 = 2, so two blanks
        // make 8. An Android display in 3 columns has 5 items and gets one blank. A numColumns of
        // 0 or less skips padding and avoids dividing by zero.
        while (numColumns > 0 && items.size() % numColumns != 0) {
            // A blank cell has no id, empty text, icon 0 and no activity.
            items.add(new FunctionItem(null, "", 0, null));
        }
        return items;
    }
}
