package com.renvivex.swstclient.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.listener.CallbackClickListener;
import com.renvivex.swstclient.view.SettingsItemView;

/**
 * The rows of a menu screen, in groups set apart by a gap, as one view.
 */
public class SettingsMenu {

    private final View view;

    private SettingsMenu(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    /** Rows and views go into the group that is open, or straight into the menu when none is. */
    public static class Builder {
        private final Context context;
        private final LinearLayout menu;
        private LinearLayout group;

        public Builder(Context context) {
            this.context = context;
            menu = new LinearLayout(context);
            menu.setOrientation(LinearLayout.VERTICAL);
        }

        public Builder startGroup() {
            group = new LinearLayout(context);
            group.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.settings_group_gap);
            menu.addView(group, params);
            return this;
        }

        public Builder endGroup() {
            group = null;
            return this;
        }

        /** A row showing value; a non-null listener can later change that value through dispatch. */
        public Builder addItem(int icon, String title, String value, CallbackClickListener listener) {
            return addView(new SettingsItemView(context, icon, title, value, listener));
        }

        public Builder addItem(int icon, String title, View.OnClickListener listener) {
            return addView(new SettingsItemView(context, icon, title, (String) null, listener));
        }

        /** A null view adds nothing. */
        public Builder addView(View view) {
            if (view != null) {
                (group != null ? group : menu).addView(view);
            }
            return this;
        }

        public SettingsMenu build() {
            return new SettingsMenu(menu);
        }
    }
}
