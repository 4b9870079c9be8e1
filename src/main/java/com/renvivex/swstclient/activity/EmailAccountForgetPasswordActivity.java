package com.renvivex.swstclient.activity;

import com.renvivex.easiair.client.R;

/**
 * Help screen for email accounts. It only supplies the title, hint and content strings to
 * HelpActivity.
 */
public class EmailAccountForgetPasswordActivity extends HelpActivity {

    @Override
    protected int getTitleResId() {
        return R.string.ac_help_hint;
    }

    @Override
    protected int getHintResId() {
        return R.string.ac_email_help_hint;
    }

    @Override
    protected int getContentResId() {
        return R.string.ac_email_help_content;
    }
}
