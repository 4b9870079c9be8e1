/*
 * Hosts a password-reset fragment under a title bar, giving it the phone number from the
 * "key_phone" extra or, when that is empty, the current session's phone. The title-bar back icon
 * and the hardware back key both go through one handler. That handler asks for confirmation before
 * leaving whenever the fragment reports that a code was sent. The title bar is restyled from an
 * intent extra before the fragment is shown.
 */
package com.renvivex.swstclient.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.fragment.ResetPasswordFragment;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.FragmentUtil;
import com.renvivex.swstclient.session.UserSession;

public class ModifyPasswordActivity extends BaseActivity {
    /**
     * Intent extra read by applyTitleBarStyle; when it is absent the style is STYLE_DEFAULT.
     */
    public static final String titleBarExtraKey = "key_title_bar";
    public static final int STYLE_DEFAULT = 0;
    public static final int STYLE_TRANSPARENT = 1;
    private ResetPasswordFragment passwordController;
    private FrameLayout topBarLayout;
    private ImageView backButton;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        initViews(savedInstanceState);
    }

    private void initViews(Bundle savedInstanceState) {
        topBarLayout = (FrameLayout) findViewById(R.id.activity_reset_password_top_bar);
        backButton = (ImageView) findViewById(R.id.back_imageView);
        titleText = (TextView) findViewById(R.id.title_textView);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });

        applyTitleBarStyle();

        // TextUtils.isEmpty treats null and "" alike, so a missing or blank extra both fall back
        // to the session phone.
        String phone = getIntent().getStringExtra("key_phone");
        passwordController = ResetPasswordFragment.newInstance(TextUtils.isEmpty(phone) ? UserSession.getInstance().getPhone() : phone);
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the one it already holds, so adding it again would stack a second copy; that
        // one is the fragment on screen.
        if (savedInstanceState == null) {
            FragmentUtil.showFragment(R.id.fragment_content, getFragmentManager(), passwordController);
        } else {
            passwordController = (ResetPasswordFragment) getFragmentManager().findFragmentById(R.id.fragment_content);
        }
    }

    /**
     * Shared by the title-bar back icon and the hardware back key, so both paths behave the same.
     */
    private void handleBackPressed() {
        // Once a code was sent, leaving needs confirmation: "exit" logs true and finishes, while
        // "wait" only logs false and lets the dialog close with the activity still open.
        if (passwordController.isCodeSent()) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.ac_verif_code_back_tips))
                    .setNegativeButton(getString(R.string.ac_back_exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Analytics.trackBackConfirm(true, "reset");
                            ModifyPasswordActivity.this.finish();
                        }
                    }).setPositiveButton(getString(R.string.ac_back_wait), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Analytics.trackBackConfirm(false, "reset");
                }
            }).show();
        } else {
            finish();
        }
    }

    /**
     * Only STYLE_DEFAULT, which is also used when the extra is missing, changes the bar;
     * STYLE_TRANSPARENT or any other value keeps the layout's own look.
     */
    private void applyTitleBarStyle() {
        int style = getIntent().getIntExtra(titleBarExtraKey, STYLE_DEFAULT);
        if (style == STYLE_DEFAULT) {
            topBarLayout.setBackground(null);
            backButton.setImageDrawable(getDrawable(R.drawable.user_back));
            titleText.setTextColor(getResources().getColor(R.color.black));
            titleText.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Looks the bar up again by id instead of returning the field, so it also works before
     * initViews has run.
     */
    @Override
    protected View getTopBarView() {
        return findViewById(R.id.activity_reset_password_top_bar);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed;
        // Returning true consumes the back key, so the framework does not finish the activity
        // itself and the confirmation in handleBackPressed is not skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPressed();
            processed = true;
        } else {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }
}
