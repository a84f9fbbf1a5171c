/*
 * Upgrade prompt that shows a version, a size and a numbered list of change notes, and forwards
 * its two button taps to a listener after closing. The setters only store values, which initView
 * reads once from onCreate, so they must be called before the dialog is first shown. Each note
 * becomes its own TextView added to the content layout.
 */
package com.alnovel.android.pocketpro.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnelor.cameralib.utils.LogHelper;
import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.utils.DisplayUtil;

import java.util.ArrayList;

public class VersionUpgradeDialog extends BaseDialog {
    private static final String TAG = "VersionUpgradeDialog";

    public interface DialogClickListener {
        /**
         * Click button left
         */
        void onLeftClick();

        /**
         * Click button right
         */
        void onRightClick();
    }
    /**
     * Starts empty so setContentTextView can test isEmpty without a null check; passing null to
     * setContentText keeps the previous list.
     */
    private ArrayList<String> mContentTextList = new ArrayList<>();
    private String mVersionText;
    private String mSizeText;
    private DialogClickListener mListener;
    private Context mContext;

    public VersionUpgradeDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public VersionUpgradeDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }

    protected VersionUpgradeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_upgrade_dialog);
        initView();
    }

    private void initView() {
        Button cancelButton = findViewById(R.id.btn_left);
        Button positiveBtn = findViewById(R.id.btn_right);
        TextView versionTextView = findViewById(R.id.tv_upgrade_version);
        TextView sizeTextView = findViewById(R.id.tv_firmware_size);

        // setDialogClickListener must have been called before either button is tapped, since the
        // listener is invoked right after dismissing.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mListener.onLeftClick();
            }
        });

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mListener.onRightClick();
            }
        });
        // A null value leaves the text defined by the layout.
        if (mVersionText != null) {
            versionTextView.setText(mVersionText);
        }

        if (mSizeText != null) {
            sizeTextView.setText(mSizeText);
        }
        setContentTextView();
    }

    public void setContentText(ArrayList<String> contentTextList) {
        if (contentTextList != null) {
            // Stores the caller's list itself, so changes the caller makes before onCreate still
            // show up.
            this.mContentTextList = contentTextList;
        }
    }
    public void setVersionText(String versionText) {
        mVersionText = versionText;
    }
    public void setSizeText(String sizeText) {
        mSizeText = sizeText;
    }
    private void setContentTextView() {
        LinearLayout contentLayout = findViewById(R.id.ll_upgrade_content);

        if (mContentTextList.isEmpty()) {
            return;
        }
        String contentText;
        // j runs one ahead of i so notes are numbered from 1; ["Fix crash", "Faster"] become
        // "1.Fix crash" and "2.Faster".
        for (int i = 0, j = 1; i < mContentTextList.size(); i++, j ++) {
            TextView textView = new TextView(mContext);
            contentText = j + "." + mContentTextList.get(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 11dp top margin and the 209dp maximum width are converted to pixels for the
            // screen density.
            params.topMargin = DisplayUtil.dip2px(mContext, 11);
            textView.setLayoutParams(params);

            textView.setText(contentText);
            // With a single argument the size is taken in sp units.
            textView.setTextSize(14);
            textView.setTextColor(mContext.getResources().getColor(R.color.black));
            textView.setMaxWidth(DisplayUtil.dip2px(mContext, 209));
            contentLayout.addView(textView);
        }
        LogHelper.d(TAG, "setContentTextView: " + contentLayout.getMeasuredHeight());
    }

    /**
     * set dialog click listener
     *
     * @param listener DialogClickListener
     */
    public void setDialogClickListener(DialogClickListener listener) {
        this.mListener = listener;
    }

}
