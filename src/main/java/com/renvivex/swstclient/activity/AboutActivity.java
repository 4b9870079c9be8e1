package com.renvivex.swstclient.activity;

import android.widget.TextView;

public class AboutActivity extends BaseInfoActivity {
    private static final String COPYRIGHT_TEXT =
      "Copyright\u00A92018 Example Company. All Rights Reserved.";

    @Override
    protected void showCopyright(TextView copyrightView) {
        copyrightView.setText(COPYRIGHT_TEXT);
    }
}
