/*
 * Shows a fixed refresh label with a 24dp icon on its left and draws a thin vertical divider along
 * its left edge. On each draw it shifts the canvas so the icon and text sit centred in the view.
 * All constructors end in the three-argument one, which sets the text, background and icon before
 * preparing the divider paint. onDraw then reads the compound drawables and text width that this
 * setup left behind.
 */
package com.renvivex.swstclient.view.input.antiflush;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.transport.DialogUtils;

@SuppressLint("AppCompatCustomView")
public class RefreshTextView extends TextView {
    private final static int ICON_WIDTH = DialogUtils.dpToPx(24);
    private final static int ICON_HEIGHT = DialogUtils.dpToPx(24);
    private final static int ICON_PADDING = DialogUtils.dpToPx(6);
    public final static int POSITION_LEFT = 0;
    private final static int TEXT_OFFSET = DialogUtils.dpToPx(10);
    private Paint dividerPaint;
    private int dividerMargin; //距离上下的长度

    public RefreshTextView(Context context) {
        this(context, null);
    }

    public RefreshTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initText(context);
        initPaint();
    }

    /**
     * The icon is always sized to 24dp by 24dp through its bounds, whatever the drawable's own
     * size, then placed by applyDrawable.
     */
    public void setIconAt(int position, int resId) {
        Drawable iconDrawable = getResources().getDrawable(resId);
        iconDrawable.setBounds(0, 0, ICON_WIDTH, ICON_HEIGHT);
        applyDrawable(position, iconDrawable);
    }

    /**
     * Only POSITION_LEFT is handled; any other position leaves the compound drawables unchanged.
     */
    private void applyDrawable(int position, Drawable iconDrawable) {
        switch (position) {
            case POSITION_LEFT:
                setCompoundDrawables(iconDrawable, null, null, null);
                break;
        }
    }

    private void initText(Context context) {
        setText(context.getString(R.string.ac_image_verif_code_refresh));
        setBackground(getResources().getDrawable(R.color.bg_video));
        setIconAt(POSITION_LEFT, R.drawable.icon_login_flush);
        setCompoundDrawablePadding(ICON_PADDING);
    }

    private void initPaint() {
        dividerMargin = getResources().getDimensionPixelSize(R.dimen.get_verification_margin_vertical);
        dividerPaint = new Paint();
        dividerPaint.setColor(getResources().getColor(R.color.login_line_color));
        dividerPaint.setStrokeWidth(1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The divider is drawn before the translate below, so it stays at x=1 while only the icon
        // and text move.
        canvas.drawLine(1, dividerMargin, 1, getHeight() - dividerMargin, dividerPaint);

        // 固定text和icon
        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            // POSITION_LEFT is 0, which is the left slot of the four-entry array that
            // getCompoundDrawables returns.
            Drawable leftDrawable = drawables[POSITION_LEFT];
            float textWidth = getPaint().measureText(getText().toString());
            if (leftDrawable != null) {
                setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                float textAndPadding = textWidth + getCompoundDrawablePadding();
                float contentWidth = leftDrawable.getIntrinsicWidth() + textAndPadding;
                if (getWidth() - contentWidth > 0) {
                    // Moves the content right by half the free space plus TEXT_OFFSET. For
                    // example, a 300px wide view with no padding, a 48px intrinsic icon, 100px of
                    // text and 12px drawable padding has 160px of content, so it shifts by 70px
                    // plus TEXT_OFFSET. The width here uses the icon's intrinsic width, not the
                    // 24dp bounds set in setIconAt.
                    canvas.translate((getWidth() - contentWidth - getPaddingRight() - getPaddingLeft()) / 2f + TEXT_OFFSET, 0);
                }
            }
        }
        super.onDraw(canvas);
    }

}
