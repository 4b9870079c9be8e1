/*
 * Holds one of two children at a time, a RefreshTextView or a VerificationImageView, and swaps
 * them by removing one and adding the other. showingImage records which child is attached, so a
 * repeated call for the same child does nothing. The switcher starts on the image. reset starts a
 * new picture request: it may show a loading dialog, empties the image and posts
 * ACTION_CHECK_PICTURE on the event bus.
 */
package com.renvivex.swstclient.view.input.antiflush;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.action.UserActionHandler;
import com.renvivex.swstclient.transport.DialogUtils;

public class VerificationSwitcher extends FrameLayout {
    private RefreshTextView refreshView;
    private VerificationImageView imageView;
    private boolean showingImage;
    /**
     * Kept so reset can check whether the context also acts as a dialog cancel listener.
     */
    private Context context;

    public VerificationSwitcher(@NonNull Context context) {
        this(context, null);
    }

    public VerificationSwitcher(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerificationSwitcher(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChildren(context);
    }

    private void initChildren(Context context) {
        this.context = context;
        refreshView = new RefreshTextView(context);
        imageView = new VerificationImageView(context);
        showImageView();
    }

    private void showImageView() {
        // showingImage starts false, so the first call from initChildren adds the image even
        // though neither child is attached yet.
        if (!showingImage) {
            removeView(refreshView);
            addView(imageView);
            showingImage = true;
        }
    }

    public void showRefreshView() {
        if (showingImage) {
            removeView(imageView);
            addView(refreshView);
            showingImage = false;
        }
    }

    public VerificationImageView getVerificationImageView() {
        return imageView;
    }

    public void reset() {
        // A loading dialog is shown only when the context implements OnCancelListener, and that
        // context then receives the cancel.
        if (context instanceof DialogInterface.OnCancelListener) {
            DialogUtils.showLoading(context, (DialogInterface.OnCancelListener) context);
        }
        // The image child stays empty until other code sets a new drawable through
        // getVerificationImageView.
        imageView.setImageDrawable(null);
        showImageView();
        EventBus.getInstance().post(new EventMessage(UserActionHandler.ACTION_CHECK_PICTURE));
    }
}
