/*
 * Checks the function grid after connecting: which entry keys it lists and in what order, which
 * screen each entry starts, and how a restricted account's grid differs. Keys come from the
 * FunctionItem entries in the grid adapter, skipping items without a key. The photo entry first
 * asks for storage permission. The test grants it and feeds the permission result back before
 * expecting the album screen.
 */
package com.renvivex.swstclient.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.GridView;

import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.activity.AVListActivity;
import com.renvivex.swstclient.activity.CameraActivity;
import com.renvivex.swstclient.activity.ControllerActivity;
import com.renvivex.swstclient.activity.DocumentListActivity;
import com.renvivex.swstclient.activity.PhotoListActivity;
import com.renvivex.swstclient.activity.RemoteDesktopActivity;
import com.renvivex.swstclient.model.FunctionItem;
import com.renvivex.swstclient.model.user.event.UserInfoChangedEvent;
import com.renvivex.swstclient.session.UserSession;
import com.renvivex.swstclient.transport.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The function grid the display's receiver message fills, each entry opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class ProjectionFragmentTest {
    private ConnectedApp app;

    @Before
    public void setUp() throws Exception {
        app = new ConnectedApp();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void gridFromTheDisplayOpensEachScreenOnceItsPermissionIsGranted() throws Exception {
        app.connect();
        // Six keys in this exact order, which the screens array below relies on.
        assertEquals(Arrays.asList("media_entrance", "photo_entrance", "document_entrance", "camera_entrance",
                "controller_entrance", "desktop_entrance"), keys(app.grid()));

        // Before permission is granted, opening the photo entry starts the system permission
        // request, whose first name must be read-external-storage.
        Intent asked = app.open("photo_entrance");
        String[] permissions = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, permissions[0]);
        // Camera is granted at the same time, since the loop below expects the camera entry to
        // open its screen at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        // -1 is Activity.RESULT_OK. The extras shape the result like the system's, with a single
        // grant.
        shadowOf(app.main).receiveResult(asked, -1, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertEquals(PhotoListActivity.class.getName(),
                shadowOf(app.main).getNextStartedActivity().getComponent().getClassName());

        // Screens match keys by index, so the grid must list no more than these six keys.
        Class<?>[] screens = {AVListActivity.class, PhotoListActivity.class, DocumentListActivity.class,
                CameraActivity.class, ControllerActivity.class, RemoteDesktopActivity.class};
        List<String> keys = keys(app.grid());
        for (int i = 0; i < keys.size(); i++) {
            assertEquals(screens[i].getName(), app.open(keys.get(i)).getComponent().getClassName());
        }
    }

    @Test
    public void restrictedAccountGetsNoRemoteEntries() throws Exception {
        // The student flag is set and the session updated before connecting, so the grid is built
        // for a restricted account.
        PrefsUtils.putBoolean("isStudent", true);
        UserSession.getInstance().update(new UserInfoChangedEvent());

        List<String> keys = keys(app.connect().grid());
        assertTrue(keys.contains("photo_entrance"));
        assertFalse(keys.contains("controller_entrance"));
        assertFalse(keys.contains("desktop_entrance"));
    }

    /**
     * Items with a null key are left out, so the list can be shorter than the adapter count.
     */
    private static List<String> keys(GridView grid) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            String key = ((FunctionItem) grid.getAdapter().getItem(i)).getKey();
            if (key != null) {
                keys.add(key);
            }
        }
        return keys;
    }
}
