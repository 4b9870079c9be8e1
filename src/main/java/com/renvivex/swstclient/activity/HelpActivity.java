/*
 * A help screen template: onCreate fills the title, hint and content views from the three resource
 * ids the subclass supplies. The back button finishes the screen through onClick.
 */
package com.renvivex.swstclient.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvivex.easiair.client.R;

/**
 * A static help page: its title, a short hint and the help text come from the subclass.
 */
public abstract class HelpActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each of the three returns a string resource id that goes straight to setText.
     */
    protected abstract int getTitleRes();

    protected abstract int getHintRes();

    protected abstract int getContentRes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ((TextView) findViewById(R.id.title_textView)).setText(getTitleRes());
        ((TextView) findViewById(R.id.help_hint_textView)).setText(getHintRes());
        ((TextView) findViewById(R.id.help_content_textView)).setText(getContentRes());
        // The activity is its own click listener, and the back button is the only view it listens
        // to.
        findViewById(R.id.back_imageView).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected View getTopBarView() {
        return findViewById(R.id.top_bar);
    }
}
