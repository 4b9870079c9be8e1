/*
 * Turns a clearable input into a verification-code field. A VerificationSwitcher is added at the
 * right end of the inherited RelativeLayout, the clear button is moved to its left, and the text
 * field is set up as hidden input with a next action. Clicks on the switcher, and calls to
 * refreshVerification, set gettingPicture and reset the switcher, which starts a new picture
 * request. Outside code reads and clears that flag through isGettingPicture and
 * setIsGettingPicture, while pictureType only decides which analytics event a switcher click
 * sends.
 */
package com.renvivex.swstclient.view.input.antiflush;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.view.input.ClearableInputView;

public class VerificationFlushInputText extends ClearableInputView {

    /**
     * The default equals PICTURE_TYPE_CODE, so clicks report the code event until showRefreshView
     * switches the type.
     */
    private static final int DEFAULT_PICTURE_TYPE = 1;
    public static final int PICTURE_TYPE_REFRESH = 0;
    public static final int PICTURE_TYPE_CODE = 1;
    private VerificationSwitcher flushView;
    private final static int RIGHT_MARGIN = DialogUtils.dpToPx(1);
    private int pictureType = DEFAULT_PICTURE_TYPE;
    private boolean gettingPicture; //获取新验证码

    public VerificationFlushInputText(Context context) {
        this(context, null, 0);
    }

    public VerificationFlushInputText(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerificationFlushInputText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * createFlushView must run before adjustImageLayout, because the clear button's LEFT_OF rule
     * needs the switcher's generated id. The first picture request is started only if the view is
     * visible at construction.
     */
    private void initViews(Context context) {
        createFlushView(context);
        adjustImageLayout();
        configureInput();
        gettingPicture = true;
        if (getVisibility() == View.VISIBLE) {
            flushView.reset();
        }
    }

    /**
     * The second child of this layout must be a RelativeLayout or the cast throws
     * ClassCastException. The switcher goes into it with this view as its click listener.
     */
    private void createFlushView(Context context) {
        flushView = new VerificationSwitcher(context);
        flushView.setId(View.generateViewId());
        flushView.setOnClickListener(this);
        flushView.setLayoutParams(getFlushParams());
        ((RelativeLayout) getChildAt(1)).addView(flushView);
    }

    /**
     * The clear button loses its right alignment and instead sits just left of the switcher, 1dp
     * away.
     */
    private void adjustImageLayout() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) clearButton.getLayoutParams();
        layoutParams.rightMargin = RIGHT_MARGIN;
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.LEFT_OF, flushView.getId());
        clearButton.setLayoutParams(layoutParams);
    }

    private void configureInput() {
        inputEditText.setCustomInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inputEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }

    /**
     * The switcher fills the parent's height at a fixed resource width and is pinned to the right
     * edge, with a 1px bottom margin.
     */
    private RelativeLayout.LayoutParams getFlushParams() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.get_verification_width), RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.password_visible_icon_left_margin);
        layoutParams.bottomMargin = 1;
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        return layoutParams;
    }

    @Override
    protected View getInputView() {
        return inputEditText;
    }

    public void showRefreshView() {
        pictureType = PICTURE_TYPE_REFRESH;
        flushView.showRefreshView();
    }

    public void setPictureType(int newType) {
        pictureType = newType;
    }

    public VerificationImageView getVerificationImageView() {
        return flushView.getVerificationImageView();
    }

    public boolean isGettingPicture() {
        return gettingPicture;
    }

    public void setIsGettingPicture(boolean gettingPicture) {
        this.gettingPicture = gettingPicture;
    }

    /**
     * Only clicks on the switcher are handled here; every other view's click goes to the parent's
     * handler.
     */
    @Override
    public void onClick(View v) {
        if (flushView == v) {
            reportClickEvent();
            gettingPicture = true;
            flushView.reset();
        } else {
            super.onClick(v);
        }

    }

    /**
     * A click does not reset pictureType, so after showRefreshView every later click reports the
     * refresh event until setPictureType sets PICTURE_TYPE_CODE again.
     */
    private void reportClickEvent() {
        if (pictureType == PICTURE_TYPE_CODE) {
            Analytics.trackEvent("client_account_click_code");
        } else {
            Analytics.trackEvent("client_account_refresh_code");
        }
    }

    public void refreshVerification() {
        gettingPicture = true;
        flushView.reset();
    }

    @Override
    public String getContent() {
        return inputEditText.getText().toString();
    }
}
