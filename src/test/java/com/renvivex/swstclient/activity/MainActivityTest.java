package com.renvivex.swstclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.connect.CommandClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A signed-in launch opens the main screen; the display's code typed on its keypad connects and
 * fills the function grid; the display going away brings the keypad back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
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
    public void codeConnectsAndShowsTheGridUntilTheDisplayLeaves() throws Exception {
        app.connect();
        assertEquals(6, app.grid().getCount());
        assertTrue(app.logged("1/1"));

        app.command("disconnect");
        ConnectedApp.await(() -> !CommandClient.getInstance().isConnected()
                && app.main.findViewById(R.id.connect_keyboard_gridView).getVisibility() == View.VISIBLE);
    }
}
