/*
 * Message dialog with an optional title, a body text given as a string resource id, an optional
 * body color and one button. The setters store these values, and onCreate applies them through
 * initView and initData, so they must be set before the dialog is first created. The button
 * notifies the optional listener and then dismisses the dialog in every case.
 */
package com.alnovel.android.pocketpro.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alnovel.android.pocketpro.R;

// 只有一个button的Dialog
public class SingleBtnDialog extends BaseDialog {

    private TextView mDialogContentTv;
    private TextView mDialogTitleTv;
    private Button mDialogBtn;
    private DialogClickDialog mListener;

    private int mResContent;
    /**
     * Null means no title, and the title view is hidden.
     */
    private String mTitleText;
    /**
     * A value of 0 keeps the layout's text color, so a fully transparent color (0x00000000) cannot
     * be applied through this field.
     */
    private int mContentTextColor;

    public SingleBtnDialog(Context context) {
        super(context);
    }

    public SingleBtnDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected SingleBtnDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_single_btn_dialog);
        initView();
        initData();
    }

    private void initView() {
        mDialogContentTv = findViewById(R.id.dialog_content);
        mDialogTitleTv = findViewById(R.id.tv_dialog_title);
        mDialogBtn = findViewById(R.id.dialog_button);

        if (mContentTextColor != 0) {
            mDialogContentTv.setTextColor(mContentTextColor);
        }

        if (mTitleText != null) {
            mDialogTitleTv.setText(mTitleText);
        } else {
            mDialogTitleTv.setVisibility(View.GONE);
        }

        mDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional here: with none set, the button only dismisses.
                if(mListener != null) {
                    mListener.onClickDialogBtn();
                }
                dismiss();
            }
        });
    }

    /**
     * Expects an ARGB color value, not a color resource id, because the value goes straight to
     * setTextColor.
     */
    public void setContentTvColor(int contentTextColor){
        mContentTextColor = contentTextColor;
    }

    public void setDialogTitle(String title){
        mTitleText = title;
    }

    public void setDialogContent(int dialogContent) {
        mResContent = dialogContent;
    }

    public void setDialogClickListener(DialogClickDialog listener) {
        mListener = listener;
    }

    private void initData() {
        // The id goes straight to setText, so setDialogContent must be called with a valid string
        // resource before creation.
        mDialogContentTv.setText(mResContent);
    }


    public interface DialogClickDialog {
        void onClickDialogBtn();
    }
}
