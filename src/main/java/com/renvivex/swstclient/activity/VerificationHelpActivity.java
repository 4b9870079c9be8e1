/*
 * Fills the three HelpActivity text slots with the verification-code help title, hint and content
 * strings.
 */
package com.renvivex.swstclient.activity;

import com.renvivex.easiair.client.R;

public class VerificationHelpActivity extends HelpActivity {

    @Override
    protected int getTitleRes() {
        return R.string.ac_help_hint;
    }

    @Override
    protected int getHintRes() {
        return R.string.ac_verif_code_help_hint;
    }

    @Override
    protected int getContentRes() {
        return R.string.ac_verif_code_help_content;
    }
}
