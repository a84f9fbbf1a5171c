/*
 * Two-option single-choice dialog. Tapping an option row marks that option, and the confirm button
 * reports the chosen index to the listener and closes the dialog. selectedIndex is the shared
 * state, and updateCheckBoxState mirrors it into the two check boxes so the rows are the only way
 * to change the choice. Texts are supplied through setters before showing and applied by initData
 * in onCreate. setCurrentSelected works both before and after creation.
 */
package com.alnovel.android.pocketpro.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alnovel.android.pocketpro.R;

// 单选dialog
public class DoubleSelectDialog extends BaseDialog {

    /**
     * Row containers whose clicks set selectedIndex to 0 or 1.
     */
    private ConstraintLayout mFistCl;
    private ConstraintLayout mSecondCl;
    private CheckBox mFirstCheckBox;
    private CheckBox mSecondCheckBox;
    private TextView mFirstSelectContentTv;
    private TextView mSecondSelectContentTv;
    private TextView mFirstSelectRemarkTv;
    private TextView mSecondSelectRemarkTV;
    private Button mConfirmBtn;

    /**
     * Any value other than 0 is shown as the second option being checked.
     */
    private int selectedIndex = 0;  // 选中项 默认为第一项

    private DoubleSelectDialogListener mListener;

    private int mResFirstContent;
    private int mResSecondContent;
    private String mFirstContent;
    private String mSecondContent;
    private int mResFirstRemark;
    private int mResSecondRemark;

    public DoubleSelectDialog(Context context) {
        super(context);
    }

    public DoubleSelectDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DoubleSelectDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_double_select_dialog);
        initView();
        initData();
    }

    private void initView() {
        mFistCl = findViewById(R.id.first_check_box_rl);
        mSecondCl = findViewById(R.id.second_check_box_rl);
        mFirstCheckBox = findViewById(R.id.first_check_box);
        mSecondCheckBox = findViewById(R.id.second_check_box);
        mFirstSelectContentTv = findViewById(R.id.first_select_content_tv);
        mSecondSelectContentTv = findViewById(R.id.second_select_content_tv);
        mFirstSelectRemarkTv = findViewById(R.id.first_select_remark_tv);
        mSecondSelectRemarkTV = findViewById(R.id.second_select_remark_tv);
        mConfirmBtn = findViewById(R.id.confirm_btn);
        // Disabling direct clicks keeps the boxes from toggling on their own, so both always
        // reflect selectedIndex.
        mFirstCheckBox.setClickable(false);
        mSecondCheckBox.setClickable(false);
        initEvent();
    }

    private void initEvent() {
        // Syncs the boxes with a selection set through setCurrentSelected before creation.
        updateCheckBoxState();
        mFistCl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = 0;
                updateCheckBoxState();
            }
        });
        mSecondCl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = 1;
                updateCheckBoxState();
            }
        });
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before dismiss and without a null check, so
                // setSelectListener must be called before confirm can be pressed.
                mListener.currentSelect(selectedIndex);
                dismiss();
            }
        });

    }

    private void initData() {
        // A resource id of 0 means "not set", so the layout's own text stays (remarks too).
        if (mResFirstContent != 0) {
            mFirstSelectContentTv.setText(mResFirstContent);
        }
        if (mResSecondContent != 0) {
            mSecondSelectContentTv.setText(mResSecondContent);
        }

        // String contents are applied after resource ids, so they win when both are set. For
        // example, setDialogContent(null, "b") overrides only the second row.
        if (mFirstContent != null) {
            mFirstSelectContentTv.setText(mFirstContent);
        }
        if (mSecondContent != null) {
            mSecondSelectContentTv.setText(mSecondContent);
        }

        if (mResFirstRemark != 0) {
            mFirstSelectRemarkTv.setText(mResFirstRemark);
        }
        if (mResSecondRemark != 0) {
            mSecondSelectRemarkTV.setText(mResSecondRemark);
        }
    }

    /**
     * Exactly one box ends up checked. Index 0 checks the first box, and 1 or any other value
     * checks the second.
     */
    private void updateCheckBoxState() {
        if (selectedIndex == 0) {
            mFirstCheckBox.setChecked(true);
            mSecondCheckBox.setChecked(false);
        } else {
            mFirstCheckBox.setChecked(false);
            mSecondCheckBox.setChecked(true);
        }
    }

    // 设置当前所选项
    public void setCurrentSelected(int index) {
        selectedIndex = index;
        // Before onCreate the views are null, so only the index is stored and initEvent syncs the
        // boxes later.
        if (mFirstCheckBox != null) {
            updateCheckBoxState();
        }
    }

    // 设置两个选项的文字内容
    public void setFirstContent(int contentDes) {
        mResFirstContent = contentDes;
    }

    /**
     * A null argument leaves that row's resource text or layout text in place.
     */
    public void setDialogContent(String str1, String str2) {
        mFirstContent = str1;
        mSecondContent = str2;
    }

    public void setSecondContent(int contentDes) {
        mResSecondContent = contentDes;
    }

    // 设置两个选项文字内容的补充内容

    public void setFirstRemark(int contentDes) {
        mResFirstRemark = contentDes;
    }

    public void setSecondRemark(int contentDes) {
        mResSecondRemark = contentDes;
    }

    public void setSelectListener(DoubleSelectDialogListener listener) {
        mListener = listener;
    }

    public interface DoubleSelectDialogListener {
        void currentSelect(int index);
    }
}
