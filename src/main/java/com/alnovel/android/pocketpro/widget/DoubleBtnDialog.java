/*
 * Confirmation dialog with an optional title, a body text and left/right buttons. Each button
 * closes the dialog and then reports which one was pressed to a DialogListener. The setters only
 * record string resource ids, a string or flags. onCreate inflates the layout, wires the buttons
 * in initView and applies the recorded values in initDate, so every setter and setDialogListener
 * is meant to be called before the dialog is first shown.
 */
package com.alnovel.android.pocketpro.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alnovel.android.pocketpro.R;

// 两个按钮的Dialog
// 标题可选，默认不可见
public class DoubleBtnDialog extends BaseDialog {


    private boolean mTitleVisible = false;
    /**
     * Stays true until a setter supplies a resource id, so the layout's own button text is kept
     * otherwise.
     */
    private boolean isDefaultRightBtnText = true;
    private boolean isDefaultLeftBtnText = true;
    private String mContentTextStr;

    private TextView mDialogTitleTv;
    private TextView mDialogContentTv;
    private Button mLeftBtn;
    private Button mRightBtn;

    private int mLeftBtnText;
    private int mRightBtnText;
    /**
     * String resource id used for the body only when mContentTextStr is null.
     */
    private int mContentText;
    private int mTitleText;

    private DialogListener mListener;

    public DoubleBtnDialog(Context context) {
        super(context);
    }

    public DoubleBtnDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DoubleBtnDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_double_btn_dialog);
        // An outside touch cancels the dialog without calling either listener method.
        setCanceledOnTouchOutside(true);
        initView();
        initDate();
    }

    private void initView() {
        mDialogTitleTv = findViewById(R.id.dialog_title);
        mDialogContentTv = findViewById(R.id.dialog_content);
        mLeftBtn = findViewById(R.id.dialog_left_btn);
        mRightBtn = findViewById(R.id.dialog_right_btn);
        mLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss runs before the callback, and mListener is used without a null check, so
                // a listener must be set before a button can be pressed.
                dismiss();
                mListener.onClickLeftBtn();
            }
        });

        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mListener.onClickRightBtn();
            }
        });
    }

    private void initDate() {
        // The title is hidden by default. When it is visible, mTitleText is read as a string
        // resource id.
        if (!mTitleVisible) {
            mDialogTitleTv.setVisibility(View.GONE);
        } else {
            mDialogTitleTv.setText(mTitleText);
        }

        if (!isDefaultRightBtnText) {
            mRightBtn.setText(mRightBtnText);
        }

        if (!isDefaultLeftBtnText) {
            mLeftBtn.setText(mLeftBtnText);
        }

        // Exactly one of these two branches runs, and the string form wins. For example, after
        // setDialogContentTv("x") and setDialogContentTv(R.string.y), "x" is shown.
        if (mContentTextStr != null) {
            mDialogContentTv.setText(mContentTextStr);
        }

        // mContentText is passed as a resource id, so when no string is given the int form is
        // expected to hold a valid string resource.
        if (mContentTextStr == null) {
            mDialogContentTv.setText(mContentText);
        }
    }

    public void setRightBtnText(int rightBtnText) {
        isDefaultRightBtnText = false;
        mRightBtnText = rightBtnText;
    }

    public void setLeftBtnText(int leftBtnText) {
        isDefaultLeftBtnText = false;
        mLeftBtnText = leftBtnText;
    }

    public void setTitleVisible(boolean titleVisible) {
        mTitleVisible = titleVisible;
    }

    /**
     * Stores a string resource id, which is shown only if setTitleVisible(true) is also called.
     */
    public void setDialogTitleTv(int titleRes) {
        mTitleText = titleRes;
    }

    public void setDialogContentTv(int contentText) {
        mContentText = contentText;
    }

    public void setDialogContentTv(String contentText) {
        mContentTextStr = contentText;
    }

    public void setDialogListener(DialogListener listener) {
        mListener = listener;
    }

    public interface DialogListener {
        void onClickLeftBtn();

        void onClickRightBtn();
    }
}
