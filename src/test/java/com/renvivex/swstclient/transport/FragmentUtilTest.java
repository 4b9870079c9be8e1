package com.renvivex.swstclient.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FragmentUtilTest {
    private static final int CONTAINER = 0x7f7f0001;

    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(inflater.getContext());
        }
    }

    private FragmentManager manager;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(CONTAINER);
        activity.setContentView(container);
        manager = activity.getFragmentManager();
    }

    @Test
    public void shownPageCoversTheRootUntilBackPopsIt() {
        Page root = new Page();
        Page page = new Page();
        FragmentUtil.addFragment(CONTAINER, manager, root);
        FragmentUtil.showFragmentWithArgument(CONTAINER, manager, page, "key_phone", "13812345678");
        manager.executePendingTransactions();

        assertEquals(1, manager.getBackStackEntryCount());
        assertTrue(root.isHidden());
        assertEquals("13812345678", page.getArguments().getString("key_phone"));

        manager.popBackStackImmediate();
        assertFalse(page.isAdded());
        assertFalse(root.isHidden());
    }

    @Test
    public void addedPageIsShownAgainWithoutNewEntry() {
        Page video = new Page();
        FragmentUtil.showFragment(CONTAINER, manager, video);
        FragmentUtil.hideFragment(manager, video);
        FragmentUtil.showFragment(CONTAINER, manager, video);
        manager.executePendingTransactions();

        assertEquals(1, manager.getBackStackEntryCount());
        assertFalse(video.isHidden());
    }
}
