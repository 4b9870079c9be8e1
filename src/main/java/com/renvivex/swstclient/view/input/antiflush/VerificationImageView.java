/*
 * Shows the verification picture on a fixed background colour. It draws a 1px vertical divider at
 * its left edge, inset by dividerMargin at top and bottom, using the same colour and margin
 * resources as RefreshTextView.
 */
package com.renvivex.swstclient.view.input.antiflush;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renvivex.easiair.client.R;

@SuppressLint("AppCompatCustomView")
public class VerificationImageView extends ImageView {
    private Paint dividerPaint;
    private int dividerMargin; //距离上下的长度

    public VerificationImageView(Context context) {
        this(context, null);
    }

    public VerificationImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerificationImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupBackground();
        initPaint();
    }

    private void setupBackground() {
        setBackground(getResources().getDrawable(R.color.bg_video));
    }

    private void initPaint() {
        dividerMargin = getResources().getDimensionPixelSize(R.dimen.get_verification_margin_vertical);
        dividerPaint = new Paint();
        dividerPaint.setColor(getResources().getColor(R.color.login_line_color));
        dividerPaint.setStrokeWidth(1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The divider is drawn before the image, so a picture drawn over x=1 covers it.
        canvas.drawLine(1, dividerMargin, 1, getHeight() - dividerMargin, dividerPaint);
        super.onDraw(canvas);
    }

}
