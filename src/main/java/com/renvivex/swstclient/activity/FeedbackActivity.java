/*
 * Takes feedback text of up to 400 characters and posts it, trimmed, with the session token as
 * ACTION_FEEDBACK. A listener registered in onCreate and removed in onDestroy ends the loading
 * dialog when the feedback result or a network failure comes back. LimitLengthEditText reports
 * length changes, which update the counter and turn the submit button on or off. The hotline line
 * is turned into a clickable span that opens the dialer.
 */
package com.renvivex.swstclient.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.easiair.client.R;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.action.UserActionHandler;
import com.renvivex.swstclient.session.UserSession;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.RegexUtils;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.transport.ToastUtils;
import com.renvivex.swstclient.view.LimitLengthEditText;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used both as the edit text's limit and as the counter's denominator.
     */
    private static final int MAX_LENGTH = 400;

    private LimitLengthEditText feedbackInput;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        registerListener(new EventListener() {
            @Override
            public void onEvent(EventMessage eventMessage, Object... params) {
                // Events with no action are ignored. A feedback result clears the input and shows
                // the success dialog; a failed request ends the loading with the error.
                if (eventMessage == null || eventMessage.getAction() == null) {
                    return;
                }

                if (isAction(eventMessage, UserActionHandler.ACTION_FEEDBACK)) {
                    DialogUtils.dismissLoading();
                    feedbackInput.setText("");
                    showSubmitSuccess();
                } else if (isAction(eventMessage, UserActionHandler.ACTION_NETWORK_FAILED)) {
                    DialogUtils.dismissLoading();
                    ToastUtils.show(FeedbackActivity.this, R.string.network_error);
                }
            }
        }, UserActionHandler.ACTION_FEEDBACK, UserActionHandler.ACTION_NETWORK_FAILED);

        ((ImageView) findViewById(R.id.back_imageView)).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_textView))
                .setText(getString(R.string.app_feedback));
        // submitButton must be assigned before setupLengthLimit, because the length listener
        // enables and disables it.
        submitButton = (Button) findViewById(R.id.feedback_submit);
        setupLengthLimit();
        setupHotline();
    }

    @Override
    protected void onResume() {
        super.onResume();
        focusInputDelayed();
    }

    /**
     * The counter starts at "0/400". At 400 or more it turns red and submit is enabled. At length
     * 0, or with only whitespace, submit is disabled and the colour is left as it was. Otherwise
     * the colour is normal and submit is enabled. For example, three spaces show "3/400" with
     * submit off.
     */
    private void setupLengthLimit() {
        feedbackInput = (LimitLengthEditText) findViewById(R.id.limit_length_edit_text);
        final TextView lengthView = (TextView) findViewById(R.id.text_length_limitation_view);
        lengthView.setText("0/" + MAX_LENGTH);
        feedbackInput.setLengthLimit(MAX_LENGTH);

        feedbackInput.setOnTextLengthChange(new LimitLengthEditText.TextLengthListener() {
            @Override
            public void onLengthChanged(int realLength) {
                //等于或者超过字数，变成红色提示
                if (realLength >= MAX_LENGTH) {
                    lengthView.setTextColor(getResources().getColor(R.color.feedback_length_out_of_range));
                    submitButton.setEnabled(true);
                } else if (realLength == 0 || TextUtils.isEmpty(feedbackInput.getText().toString().trim())) {
                    submitButton.setEnabled(false);
                } else {
                    lengthView.setTextColor(getResources().getColor(R.color.feedback_length_normal));
                    submitButton.setEnabled(true);
                }
                lengthView.setText(realLength + "/" + MAX_LENGTH);
            }
        });
    }

    private void setupHotline() {
        final TextView hotlineView = (TextView) findViewById(R.id.customer_hotline);
        // The label is followed by the number. The loop below finds the first ASCII digit; text
        // before it gets one colour, and text from it to the end becomes the clickable number. For
        // a label of "Hotline:", the first digit is at index 9, after the space.
        String hotline = getString(R.string.app_feedback_hotline) + " 555 010 0100";
        int firstIndex = 0;
        while (hotline.charAt(firstIndex) < '0' || hotline.charAt(firstIndex) > '9') {
            if (hotline.length() <= firstIndex) {
                break;
            }
            firstIndex++;
        }
        // The spans are applied only when a digit was found before the end of the string.
        if (firstIndex < hotline.length()) {
            SpannableString spannableString = new SpannableString(hotline);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.feedback_custom_hotline_text_color)), 0, firstIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new HotlineClickable(hotline.substring(firstIndex, hotline.length())), firstIndex, hotline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            hotlineView.setText(spannableString);
            hotlineView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void focusInputDelayed() {
        // Focus and the soft keyboard are requested 200 ms after resume, and the keyboard is shown
        // only if it is not already up.
        feedbackInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                feedbackInput.requestFocus();
                if (!ScreenUtils.isSoftInputShown(feedbackInput)) {
                    ScreenUtils.showSoftInput();
                }
            }
        }, 200);
    }

    @Override
    protected View getTopBarView() {
        return findViewById(R.id.activity_feedback_top_bar);
    }

    /**
     * Whitespace-only input gets a toast. Otherwise a loading dialog opens, and the request is
     * posted with the text and UserSession's token; the registered listener closes the dialog.
     */
    public void submitClicked(View view) {
        Analytics.trackEvent("client_settings_submit_feedback");
        String inputText = feedbackInput.getText().toString().trim();
        if (RegexUtils.isBlank(inputText)) {
            //输入内容全部空格
            ToastUtils.show(this, getString(R.string.feedback_message_limit));
        } else {
            DialogUtils.showLoading(this, this);
            postEvent(new EventMessage(UserActionHandler.ACTION_FEEDBACK), inputText, UserSession.getInstance().getToken());
        }
    }

    /**
     * A dialog with only an acknowledge button that does nothing more.
     */
    private void showSubmitSuccess() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.feedback_commit_success)
                .setMessage(R.string.feedback_commit_success_tips)
                .setPositiveButton(R.string.common_iknow, null).create().show();
    }

    @Override
    public void onClick(View view) {
        // Only the back image is wired to this listener, so any click here closes the screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes the two actions registered in onCreate before the base class is destroyed.
        unregisterListener(UserActionHandler.ACTION_FEEDBACK, UserActionHandler.ACTION_NETWORK_FAILED);
        super.onDestroy();
    }

    /**
     * Span over the hotline digits. A click opens the dialer with a "tel:" URI; with no dialer it
     * logs and shows a toast. The draw state sets the colours and removes the default underline.
     */
    private class HotlineClickable extends ClickableSpan implements View.OnClickListener {

        private String phoneNumber;

        HotlineClickable(String phoneNum) {
            phoneNumber = phoneNum;
        }

        @Override
        public void onClick(View widget) {
            try {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
            } catch (ActivityNotFoundException e) {
                Logger.error(TAG, "HotlineClickable: " + e);
                ToastUtils.show(FeedbackActivity.this, R.string.tips_not_support_phone);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.feedback_hotline_color));
            ds.bgColor = getResources().getColor(R.color.bg);
            ds.setUnderlineText(false);
        }
    }
}
