/*
 * Shows download instructions followed by the download site address in purple, with a close button
 * and a copy action that puts the address on the clipboard and confirms it with a toast.
 */
package com.renvivex.swstclient.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.transport.ToastUtils;

public class GuideActivity extends BaseActivity
        implements View.OnClickListener {

    private static final String SITE_URL = "http://download.example";
    private ImageView closeButton;
    private TextView copyUrlView;
    private TextView urlView;

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, which Android requires when
     * starting an activity from such a context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, GuideActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        closeButton = (ImageView) findViewById(R.id.guide_close);
        closeButton.setOnClickListener(this);
        copyUrlView = (TextView) findViewById(R.id.copy_url);
        copyUrlView.setOnClickListener(this);
        urlView = (TextView) findViewById(R.id.url_textView);
        // The step text is followed by the site address, whose colour span covers the whole
        // appended address.
        SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.connect_step_download));
        SpannableString ss = new SpannableString(SITE_URL);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(ss);
        urlView.setText(sb);
    }

    @Override
    protected View getTopBarView() {
        return findViewById(R.id.container);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.guide_close) {
            finish();
        } else if (v.getId() == R.id.copy_url) {
            copyUrlToClipboard();
        }
    }

    private void copyUrlToClipboard() {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the address as plain text with the clip label "Label", then shows a short
        // confirmation toast.
        ClipData cd = ClipData.newPlainText("Label", SITE_URL);
        cm.setPrimaryClip(cd);
        ToastUtils.show(this, R.string.copy_success, Toast.LENGTH_SHORT);
    }
}
