/*
 * Progress dialog with a title, a body text, a progress bar and a percentage label, which ignores
 * outside touches. setDialogContent records the title and body resource ids and the maximum, and
 * onCreate applies them. setProgress is then called repeatedly to advance the bar and label. When
 * progress reaches the maximum, it notifies the listener and closes the dialog.
 */
package com.alnovel.android.pocketpro.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnovel.android.pocketpro.R;

// 带有ProgressBar的Dialog
public class ProgressBarDialog extends BaseDialog {

    private static final String TAG = "ProgressBarDialog";
    private TextView mDialogTitleTv;
    private TextView mDialogProgressPercent;
    private ProgressBar mDialogProgressBar;
    private TextView mDialogContentTv;

    // 操作监听
    private DialogListener mListener;

    // 初始数据变量
    private int mResTitle;
    private int mResContent;
    /**
     * Upper bound for the bar and the divisor for the percentage label.
     */
    private int mProgressMax;

    public ProgressBarDialog(Context context) {
        super(context);
    }

    public ProgressBarDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public ProgressBarDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_progress_bar_dialog);
        setCanceledOnTouchOutside(false);
        initView();
        // setProgress writes into the views found here, so it is meant to be called only after the
        // dialog has been created.
        initData();
    }

    private void initView() {
        mDialogTitleTv = findViewById(R.id.dialog_title);
        mDialogProgressPercent = findViewById(R.id.dialog_progress_percent);
        mDialogProgressBar = findViewById(R.id.dialog_progress_bar);
        mDialogContentTv = findViewById(R.id.dialog_content);
    }

    private void initData() {
        mDialogTitleTv.setText(mResTitle);
        mDialogContentTv.setText(mResContent);
        mDialogProgressBar.setMax(mProgressMax);
    }


    // 固定dialog里的content
    public void setDialogContent(int title, int content, int max) {
        mResTitle = title;
        mResContent = content;
        mProgressMax = max;
    }

    // 根据传入的progress做相应的显示
    public void setProgress(int progress) {
        // Uses float division followed by truncation. For example, progress 2 of max 3 gives
        // 0.666… × 100 = 66.6…, which is shown as "66%".
        int percent = (int) (((float) progress / (float) mProgressMax) * 100);
        String percentStr = percent + "%";
        mDialogProgressPercent.setText(percentStr);
        mDialogProgressBar.setProgress(progress);
        // Completion needs an exact match with mProgressMax. With max 100, a jump from 99 to 101
        // never triggers it.
        if (progress == mProgressMax) {
            // Without a listener the dialog stays open at completion and the caller has to close
            // it.
            if (mListener != null) {
                mListener.onCompleted();
                dismiss();
            }
        }
    }

    public void setDialogListener(DialogListener listener) {
        mListener = listener;
    }


    public interface DialogListener {
        // 进度完成时回调，之后关闭dialog
        void onCompleted();
    }
}
