/*
 * Loading dialog whose only configurable part is its title, given as a string resource id.
 * setDialogTitle only stores the id, and onCreate applies it once. It must therefore be called
 * before the dialog is first created, because later calls leave the shown title unchanged.
 */
package com.alnovel.android.pocketpro.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.alnovel.android.pocketpro.R;

// loading dialog
public class LoadingDialog extends BaseDialog {

    private TextView mDialogTitleTv;
    private int mResTitle;

    public LoadingDialog(Context context) {
        super(context);
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected LoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_loading_dialog);
        mDialogTitleTv = findViewById(R.id.dialog_title);
        // mResTitle is read as a resource id, so a title must have been set before the dialog is
        // created.
        mDialogTitleTv.setText(mResTitle);
    }

    public void setDialogTitle(int titleRes) {
        this.mResTitle = titleRes;
    }
}
