/*
 * Makes the row a numeric code field with a get-code button at the right edge and the clear button
 * moved to its left. Pressing the button logs an event and calls the listener given to
 * setOnVerificationCodeGetClickListener. The caller calls startCountDown once a code is sent. That
 * disables the button and shows the seconds left until the timer enables it again. A running timer
 * is cancelled when a new countdown starts and when the view leaves the window.
 */
package com.renvivex.swstclient.view.input;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.transport.Analytics;

/**
 * An SMS code row with a get-code button. Once a code is sent the button counts down and can't be
 * pressed until another code may be asked for.
 */
public class VerificationCodeInputText extends ClearableInputView {

    /**
     * Sixty seconds between requests; the countdown ticks once a second across this span.
     */
    private static final long RESEND_INTERVAL_MS = 60 * 1000;

    private final TextView getCodeButton;
    private View.OnClickListener getCodeListener;
    private CountDownTimer countDownTimer;
    /** Names the form in the get-code button's analytics event. */
    private String verificationType;

    public VerificationCodeInputText(Context context) {
        this(context, null);
    }

    public VerificationCodeInputText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerificationCodeInputText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A number input type brings up a digit keyboard for the code.
        inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        getCodeButton = new TextView(context);
        getCodeButton.setId(View.generateViewId());
        getCodeButton.setGravity(Gravity.CENTER);
        getCodeButton.setText(R.string.ac_get_verif_code);
        // A colour state list, so the text colour can follow the button's enabled state while it
        // counts down.
        getCodeButton.setTextColor(getResources().getColorStateList(R.color.get_code_text_color));
        getCodeButton.setOnClickListener(this);
        LayoutParams buttonParams = new LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.get_verification_width), LayoutParams.MATCH_PARENT);
        buttonParams.addRule(ALIGN_PARENT_RIGHT);
        contentView.addView(getCodeButton, buttonParams);
        LayoutParams clearParams = (LayoutParams) clearButton.getLayoutParams();
        clearParams.removeRule(ALIGN_PARENT_RIGHT);
        // The clear button moves left of the get-code button, which now holds the right edge.
        clearParams.addRule(LEFT_OF, getCodeButton.getId());
    }

    public void setVerificationType(String verificationType) {
        this.verificationType = verificationType;
    }

    public void setOnVerificationCodeGetClickListener(View.OnClickListener listener) {
        getCodeListener = listener;
    }

    /** Asks for a code as if the button was pressed. */
    public void triggerGetCode() {
        // This goes through onClick, so the event is logged and the listener is called just as for
        // a tap.
        getCodeButton.performClick();
    }

    /** Called once a code was sent: the button counts down to the next allowed request. */
    public void startCountDown() {
        // A running timer is cancelled first, so two timers never write to the button at once.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        getCodeButton.setEnabled(false);
        countDownTimer = new CountDownTimer(RESEND_INTERVAL_MS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The whole seconds left are truncated: 59,400 ms left shows 59.
                getCodeButton.setText(getResources().getString(R.string.ac_verif_code_countdown,
                        (int) (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                // Only a countdown that finishes enables and relabels the button again.
                getCodeButton.setEnabled(true);
                getCodeButton.setText(R.string.ac_get_verif_code);
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        if (v == getCodeButton) {
            // verificationType is appended as it is, so with none set the event name ends in
            // "null".
            Analytics.trackEvent("client_account_get_code_" + verificationType);
            if (getCodeListener != null) {
                // With no listener set, a press only logs the event.
                getCodeListener.onClick(v);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the ticks from updating a view that has left the window.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
