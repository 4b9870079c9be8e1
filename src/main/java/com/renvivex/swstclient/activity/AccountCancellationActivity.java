/*
 * Shows the account cancellation screen: a top bar with a back button and title, and a content
 * text whose hotline part is colored and tappable. Tapping the hotline opens the dialer with the
 * number through an ACTION_DIAL intent; if no app can handle it, the error is logged and a toast
 * is shown. initViews must run after setContentView so that the views it looks up exist.
 */
package com.renvivex.swstclient.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.transport.ToastUtils;

public class AccountCancellationActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_cancellation);
        initViews();
    }

    private void initViews() {
        ImageView back_button = findViewById(R.id.back_imageView);
        back_button.setOnClickListener(this);
        TextView titleTV = findViewById(R.id.title_textView);
        titleTV.setText(R.string.account_cancellation);

        TextView tv = findViewById(R.id.hotLineTV);
        String mail = getString(R.string.account_cancellation_content);
        // The content string must be at least 45 characters long, or setSpan throws
        // IndexOutOfBoundsException for these fixed offsets.
        SpannableString pmString = new SpannableString(mail);
        // The hotline number occupies characters 33..45 of the content text
        pmString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.feedback_custom_hotline_text_color)), 33, 33 + 12, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        pmString.setSpan(new HotlineSpan("400 000 0000"), 33, 33 + 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(pmString);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, so the
        // hotline would not react.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected View getTopBarView() {
        // findViewById returns null if the inflated layout has no view with this id.
        return findViewById(R.id.activity_about_top_bar);
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener, so any other id falls through with
        // no action.
        switch (v.getId()) {
            case R.id.back_imageView:
                onBackPressed();
                break;
        }
    }

    /**
     * It is a non-static inner class so it can reach the activity's startActivity, getResources
     * and TAG.
     */
    private class HotlineSpan extends ClickableSpan implements View.OnClickListener {
        private String phone;

        HotlineSpan(String phoneNumber) {
            super();
            phone = phoneNumber;
        }

        @Override
        public void onClick(View widget) {
            try {
                // ACTION_DIAL only fills in the number in the dialer and needs no call permission;
                // the user still places the call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
            } catch (ActivityNotFoundException e) {
                Logger.error(TAG, "HotlineClickable: " + e);
                ToastUtils.show(AccountCancellationActivity.this, R.string.tips_not_support_phone);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Runs on every draw. It paints the hotline in its own color on the bg color and turns
            // off the underline that ClickableSpan adds by default.
            ds.setColor(getResources().getColor(R.color.feedback_hotline_color));
            ds.bgColor = getResources().getColor(R.color.bg);
            ds.setUnderlineText(false);

        }
    }


}
