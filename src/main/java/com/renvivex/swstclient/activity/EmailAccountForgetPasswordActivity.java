/*
 * Gives HelpActivity the title, hint and content string resources for email account password help.
 */
package com.renvivex.swstclient.activity;

import com.renvivex.easiair.client.R;

public class EmailAccountForgetPasswordActivity extends HelpActivity {

    @Override
    protected int getTitleRes() {
        return R.string.ac_help_hint;
    }

    @Override
    protected int getHintRes() {
        return R.string.ac_email_help_hint;
    }

    @Override
    protected int getContentRes() {
        return R.string.ac_email_help_content;
    }
}
