package com.renvivex.swstclient.helper;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renvivex.easiair.client.R;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.ConnectedApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hidden log viewer: five quick taps on the main screen's title list the log files of the run. */
@RunWith(RobolectricTestRunner.class)
public class LogDialogHelperTest {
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
    public void fiveQuickTapsListTheLogFilesAndOpenOne() throws Exception {
        File logDir = new File(Logger.getLogDir());
        ConnectedApp.await(() -> logDir.list() != null && logDir.list().length > 0);
        ViewGroup topBar = app.main.findViewById(R.id.top_bar);
        for (int tap = 0; tap < 5; tap++) {
            topBar.getChildAt(0).performClick();
        }

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView files = dialog.getListView();
        String name = (String) files.getAdapter().getItem(0);
        assertTrue(name, name.endsWith("~log.log"));
        shadowOf(files).performItemClick(0);
        Intent view = shadowOf(app.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getDataString(), view.getDataString().endsWith("/" + name));
    }
}
