/*
 * Shows the login identity choice as two radio buttons loaded from a layout, and reports which one
 * is checked as an integer code.
 */
package com.renvivex.swstclient.view.input;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.renvivex.easiair.client.R;

/**
 * 选择用户身份界面
 */
public class SelectIdentityView extends BaseInputView {

    private RadioButton teacherButton;
    private RadioButton studentButton;

    public SelectIdentityView(Context context) {
        this(context, null);
    }

    public SelectIdentityView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectIdentityView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // The child is added directly to this BaseInputView, so the findViewById calls below
        // search the inflated layout.
        addView(inflate(getContext(), R.layout.login_select_identity, null));
        teacherButton = findViewById(R.id.identity_teacher);
        studentButton = findViewById(R.id.identity_student);
    }

    /**
     * 获取当前选中的身份
     *
     * @return 1表示老师，2表示学生，0表示什么都没选择
     */
    public int getSelectedIdentity() {
        // The teacher button is checked first, so if both were somehow checked the result is 1.
        return teacherButton.isChecked() ? 1
                : (studentButton.isChecked() ? 2 : 0);
    }
}
