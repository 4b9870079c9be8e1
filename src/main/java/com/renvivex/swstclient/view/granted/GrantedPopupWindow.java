package com.renvivex.swstclient.view.granted;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvivex.easiair.client.R;

/**
 * The one-time guide under the device icon once the display lets this phone in: other phones'
 * requests are found behind the icon. A tap closes it.
 */
public class GrantedPopupWindow extends PopupWindow {

    public GrantedPopupWindow(Activity activity) {
        super(new TextView(activity), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView guide = (TextView) getContentView();
        guide.setText(R.string.granted_guide);
        guide.setBackgroundResource(R.drawable.bg_granted_guide);
        guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void showPopup(View anchor) {
        showAsDropDown(anchor);
    }
}
