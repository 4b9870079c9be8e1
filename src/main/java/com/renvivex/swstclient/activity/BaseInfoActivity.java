package com.renvivex.swstclient.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.transport.ScreenUtils;

/**
 * Base of an info screen: the app's name and version over a copyright line the subclass writes.
 */
public abstract class BaseInfoActivity extends BaseActivity {

    protected abstract void showCopyright(TextView copyrightView);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_info);
        findViewById(R.id.back_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_textView)).setText(R.string.about);
        ((TextView) findViewById(R.id.about_version_view))
                .setText(getString(R.string.app_name) + " v" + ScreenUtils.getVersionName(this));
        showCopyright((TextView) findViewById(R.id.about_copyright));
    }

    @Override
    protected View getTopBarView() {
        // Returns the top bar of this screen's layout; before setContentView in onCreate there is
        // none to find.
        return findViewById(R.id.activity_about_top_bar);
    }
}
