package com.renvivex.swstclient.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renvivex.swstclient.model.FunctionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FunctionListBuilderTest {

    @Test
    public void androidDisplayHasNoDesktopAndBlankCellsFillTheRow() {
        List<FunctionItem> items = FunctionListBuilder.build(RuntimeEnvironment.getApplication(), 2, 4);
        assertEquals(Arrays.asList("media_entrance", "photo_entrance", "document_entrance", "camera_entrance",
                "controller_entrance", null, null, null), keys(items));
        assertNull(items.get(7).getActivityClass());
    }

    private static List<String> keys(List<FunctionItem> items) {
        List<String> keys = new ArrayList<>();
        for (FunctionItem item : items) {
            keys.add(item.getKey());
        }
        return keys;
    }
}
