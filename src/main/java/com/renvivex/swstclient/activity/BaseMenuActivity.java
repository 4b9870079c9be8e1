package com.renvivex.swstclient.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.adapter.SettingsMenu;

/**
 * Base of the menu screens: a top bar titled with the screen's label over the rows the subclass
 * builds in createMenu.
 */
public abstract class BaseMenuActivity extends BaseActivity {

    protected abstract SettingsMenu createMenu();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        findViewById(R.id.back_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_textView)).setText(getTitle());
        ((ViewGroup) findViewById(R.id.menu_container)).addView(createMenu().getView());
    }

    @Override
    protected View getTopBarView() {
        return findViewById(R.id.activity_menu_top_bar);
    }

    /** A view a screen may put between its groups; none here. */
    protected View createExtraView() {
        return null;
    }

    /** Whether connect codes are read in the advanced form, as a row shows it. */
    protected String getAdvancedPinCodeValue() {
        return getString(AppConfig.getAdvancedCode() ? R.string.advanced_pin_code_on : R.string.advanced_pin_code_off);
    }
}
