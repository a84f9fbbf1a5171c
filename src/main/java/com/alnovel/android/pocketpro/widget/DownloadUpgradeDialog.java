/*
 * Shows one line of text in a MarqueeTextView inside a dialog anchored to the top of the window
 * that ignores outside touches. setTextContent stores the text and pushes it into the view once
 * the view exists. It therefore works before creation and also updates the message while the
 * dialog is showing.
 */
package com.alnovel.android.pocketpro.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;

import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.view.MarqueeTextView;

import java.util.Objects;

public class DownloadUpgradeDialog extends BaseDialog {

    private String mContentText;
    private MarqueeTextView mContentTv;

    public DownloadUpgradeDialog(Context context) {
        super(context);
    }

    public DownloadUpgradeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DownloadUpgradeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_download_upgrade_hint);
        setCanceledOnTouchOutside(false);
        // Objects.requireNonNull throws immediately if the dialog has no window, instead of
        // failing inside setGravity.
        Objects.requireNonNull(getWindow()).setGravity(Gravity.TOP);
        mContentTv = findViewById(R.id.tv_content);
        mContentTv.setText(mContentText);

    }

    public void setTextContent(String contentText) {
        mContentText = contentText;
        // The view is null before onCreate, which applies the stored text itself.
        if (mContentTv != null) {
            mContentTv.setText(mContentText);
        }
    }
}
