package com.renvivex.swstclient.fragment;

import static com.renvivex.swstclient.activity.PhotoListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.renvivex.easiair.client.R;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.action.ClassRegistry;
import com.renvivex.swstclient.action.ClientActions;
import com.renvivex.swstclient.activity.PhotoListActivity;
import com.renvivex.swstclient.model.FunctionItem;
import com.renvivex.swstclient.model.user.event.UserInfoChangedEvent;
import com.renvivex.swstclient.session.UserSession;
import com.renvivex.swstclient.transport.PrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The function grid, filled when the display says what it is, opening the photo albums. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProjectionFragmentTest {
    private static final int CONTAINER = 0x7f7f0002;
    private Activity activity;

    @After
    public void tearDown() {
        EventBus.getInstance().post(new EventMessage(ClassRegistry.ACTION_REMOVE), ClientActions.class);
        PrefsUtils.putBoolean("isStudent", false);
        UserSession.getInstance().update(new UserInfoChangedEvent());
    }

    @Test
    public void gridFillsFromTheReceiverTypeAndOpensTheAlbums() throws Exception {
        GridView grid = showGrid();
        assertEquals(6, keys(grid).size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        int photos = keys(grid).indexOf("photo_entrance");
        // Taps closer than 500 ms after the clock's start count as a double tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        grid.performItemClick(grid.getAdapter().getView(photos, null, grid), photos, photos);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoListActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void studentGetsNoRemoteEntries() throws Exception {
        PrefsUtils.putBoolean("isStudent", true);
        UserSession.getInstance().update(new UserInfoChangedEvent());

        List<String> keys = keys(showGrid());
        assertFalse(keys.contains("controller_entrance"));
        assertFalse(keys.contains("desktop_entrance"));
    }

    private GridView showGrid() throws InterruptedException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(CONTAINER);
        activity.setContentView(container);
        ProjectionFragment fragment = ProjectionFragment.newInstance();
        fragment.setRootVisibility(true);
        activity.getFragmentManager().beginTransaction().add(CONTAINER, fragment).commitNow();
        // MainActivity puts the connection's forwarding handler on the bus.
        EventBus.getInstance().post(new EventMessage(ClassRegistry.ACTION_PUT), ClientActions.class);
        EventBus.getInstance().post(new EventMessage(ClientActions.ACTION_RECEIVER_TYPE), 1, 7);
        GridView grid = activity.findViewById(R.id.screen_projection_function_gridView);
        waitFor(() -> grid.getAdapter() != null);
        return grid;
    }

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
