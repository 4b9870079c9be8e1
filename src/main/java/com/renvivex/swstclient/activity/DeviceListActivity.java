package com.renvivex.swstclient.activity;

import android.os.Bundle;
import android.view.View;

import com.renvivex.easiair.client.R;

/**
 * The other phones connected to the display and their requests.
 */
public class DeviceListActivity extends BaseActivity3 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
    }

    @Override
    protected View getTopBarView() {
        return findViewById(R.id.top_bar);
    }
}
