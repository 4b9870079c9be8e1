/*
 * Adds an image-captcha input to a fragment: subclasses supply the input view and an anchor view,
 * and this base class sets the input up, reveals it on demand and reacts to captcha events. Once
 * the activity is created it registers captchaListener for the picture-check, picture-check-failed
 * and cancel-request actions, and removes them in onDestroyView. A successful picture-check
 * response stores its key in captchaKey and decodes the Base64 image into the input through Glide,
 * while any failure switches the input to its refresh view. Subclasses read the key and typed text
 * through getCaptchaKey and getCaptchaContent, and pass server status codes to handleCaptchaError.
 */
package com.renvivex.swstclient.fragment;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.client.R;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.action.UserActionHandler;
import com.renvivex.swstclient.model.user.http.check.CheckPictureResponseInfo;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.LoginHelper;
import com.renvivex.swstclient.transport.PrefsUtils;
import com.renvivex.swstclient.view.input.BaseInputView;
import com.renvivex.swstclient.view.input.ClearableInputView;
import com.renvivex.swstclient.view.input.antiflush.VerificationFlushInputText;

public abstract class BaseVerificationFragment extends BaseFragment {

    /**
     * Called once from onActivityCreated, so the subclass must have inflated this view by then.
     */
    protected @NonNull
    abstract VerificationFlushInputText getCaptchaInputView();

    /**
     * View placed directly below the captcha input when it is revealed outside a LinearLayout; its
     * layout params must then be RelativeLayout.LayoutParams or the cast in showCaptchaInput
     * fails.
     */
    protected @NonNull
    abstract View getAnchorView();

    /**
     * Key from the last successful picture-check response, null until one arrives; subclasses post
     * it together with the typed captcha text.
     */
    private String captchaKey;
    /**
     * Null until initCaptchaInput runs in onActivityCreated, so the accessors below need that to
     * have happened.
     */
    private VerificationFlushInputText captchaInput;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done before registering, so captchaListener has an input to update when the first
        // picture result comes in.
        initCaptchaInput();
        registerListener(captchaListener, UserActionHandler.ACTION_CHECK_PICTURE,
                UserActionHandler.ACTION_CHECK_PICTURE_FAILED, UserActionHandler.ACTION_CANCEL_REQUEST);
    }

    @Override
    public void onDestroyView() {
        // The same three actions registered in onActivityCreated, removed before the view is torn
        // down so no event reaches a destroyed input.
        unregisterListener(UserActionHandler.ACTION_CHECK_PICTURE,
                UserActionHandler.ACTION_CHECK_PICTURE_FAILED, UserActionHandler.ACTION_CANCEL_REQUEST);
        super.onDestroyView();
    }

    protected boolean isCaptchaVisible() {
        return captchaInput.getVisibility() == View.VISIBLE;
    }

    protected String getCaptchaContent() {
        return captchaInput.getContent();
    }

    private void initCaptchaInput() {
        captchaInput = getCaptchaInputView();
        captchaInput.setTitleText(R.string.ac_image_verif_code);
        captchaInput.setHintText(R.string.ac_image_verif_code);
        captchaInput.setClearType("code");
    }

    /**
     * 显示图形验证码输入控件
     */
    protected void showCaptchaInput() {
        // While the input is already visible this does nothing, so focus, picture refresh and
        // title widening run only on the hidden-to-visible change.
        if (captchaInput.getVisibility() != View.VISIBLE) {

            // In a LinearLayout, showing the input is enough to push later views down; otherwise
            // the anchor's BELOW rule is replaced so it sits under the captcha input instead of
            // overlapping it.
            if (captchaInput.getParent() instanceof LinearLayout) {
                captchaInput.setVisibility(View.VISIBLE);
            } else {
                View anchorView = getAnchorView();
                captchaInput.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) anchorView.getLayoutParams();
                params.removeRule(RelativeLayout.BELOW);
                params.addRule(RelativeLayout.BELOW, captchaInput.getId());
                anchorView.setLayoutParams(params);
            }

            captchaInput.requestInputFocus();
            captchaInput.refreshVerification();
            widenInputTitles();
        }
    }

    /**
     * 调整同一父布局中各输入框的标题宽度
     */
    private void widenInputTitles() {
        // Only ClearableInputView children of the captcha's parent get the large title width; any
        // other child is skipped.
        ViewGroup parent = (ViewGroup) captchaInput.getParent();
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            if (parent.getChildAt(i) instanceof ClearableInputView) {
                ((BaseInputView) parent.getChildAt(i)).setTitleWidthLarge();
            }
        }
    }

    protected void focusCaptchaInput() {
        captchaInput.requestInputFocus();
    }

    protected void refreshCaptcha() {
        captchaInput.refreshVerification();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a true flag is written; a hidden input leaves any earlier value in place. The null
        // check covers a save before onActivityCreated.
        if (captchaInput != null && captchaInput.getVisibility() == View.VISIBLE) {
            PrefsUtils.putBoolean("key_is_picture_code_show", true);
        }
    }

    protected String getCaptchaKey() {
        return captchaKey;
    }

    /**
     * Returns true when the code was handled here, false so the caller can try other handlers. For
     * example 10404 shows the ac_image_verif_code_error dialog, refocuses and refreshes the
     * picture; 10405 reveals the input if hidden and toasts; any other code returns false with no
     * side effect.
     */
    protected boolean handleCaptchaError(int statusCode) {
        boolean handled = true;
        switch (statusCode) {
            case 10404:
                showErrorDialog(R.string.ac_image_verif_code_error);
                focusCaptchaInput();
                refreshCaptcha();
                break;

            case 10405:
                showCaptchaInput();
                Toast.makeText(getActivity(), R.string.ac_image_verif_code_empty, Toast.LENGTH_SHORT).show();
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    private void handleCaptchaResponse(final CheckPictureResponseInfo response) {
        // The loading dialog and the getting-picture flag are cleared first, whatever the status
        // turns out to be.
        DialogUtils.dismissLoading();
        captchaInput.setIsGettingPicture(false);
        // Status 0 is success: the key is kept and the Base64 captcha string is decoded to bytes
        // that Glide loads into the input's image view.
        if (response.getStatusCode() == 0) {
            captchaKey = response.getData().getKey();
            Glide.with(getActivity()).load(Base64.decode(response.getData().getCaptcha(), Base64.DEFAULT))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                                    boolean isFirstResource) {
                            captchaInput.showRefreshView();
                            // Posting CHECK_PICTURE_FAILED also reaches captchaListener, which
                            // calls showRefreshView again, and any other listener of that action.
                            postEvent(new EventMessage(UserActionHandler.ACTION_CHECK_PICTURE_FAILED));
                            if (e != null) {
                                Logger.error(tag, e.getMessage());
                            }
                            // Returning false lets Glide go on with its normal failure handling on
                            // the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                       DataSource dataSource, boolean isFirstResource) {
                            captchaInput.setPictureType(VerificationFlushInputText.PICTURE_TYPE_CODE);
                            // Returning false lets Glide set the drawable on the image view as
                            // usual.
                            return false;
                        }
                    }).apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(captchaInput.getVerificationImageView());
        } else {
            // A non-zero status leaves the input on its refresh view and lets LoginHelper show the
            // message for that code.
            captchaInput.showRefreshView();
            LoginHelper.showErrorByCode(response.getStatusCode());
        }
    }

    private EventListener captchaListener = new EventListener() {
        @Override
        public void onEvent(EventMessage message, Object... params) {
            // Null messages or actions are ignored.
            if (message == null || message.getAction() == null) {
                return;
            }

            if (isAction(message, UserActionHandler.ACTION_CHECK_PICTURE)) {
                // For this action params[0] must be a CheckPictureResponseInfo; anything else
                // throws ClassCastException.
                handleCaptchaResponse((CheckPictureResponseInfo) params[0]);
            } else if (isAction(message, UserActionHandler.ACTION_CHECK_PICTURE_FAILED)) {
                captchaInput.showRefreshView();
            } else if (isAction(message, UserActionHandler.ACTION_CANCEL_REQUEST)) {
                // Only acts while a picture request is in flight, so cancelling some other request
                // leaves the captcha state alone.
                if (captchaInput != null && captchaInput.isGettingPicture()) {
                    captchaInput.showRefreshView();
                    captchaInput.setIsGettingPicture(false);
                }
            }
        }
    };

    /**
     * 显示错误提示
     *
     * @param errRes 错误提示资源
     */
    protected void showErrorDialog(int errRes) {
        // The confirm button has a null listener, so pressing it just closes the dialog.
        new AlertDialog.Builder(getActivity()).setMessage(errRes)
                .setPositiveButton(R.string.settings_confirm, null).create().show();
    }
}
