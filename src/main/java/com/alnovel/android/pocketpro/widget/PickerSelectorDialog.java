/*
 * Shows a string wheel picker with cancel and confirm buttons. The items are held in mItemData,
 * which onCreate hands to the picker. setItemData also passes a new list to the picker once it
 * exists, so items set before or after creation both reach it. Confirm closes the dialog, then
 * reports the picker's selected position.
 */
package com.alnovel.android.pocketpro.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.view.StringScrollPicker;

import java.util.ArrayList;

/**
 * Dialog with a scroll picker over a list of strings; confirm reports the picked position.
 */
public class PickerSelectorDialog extends BaseDialog {

    private ArrayList<String> mItemData = new ArrayList<>();
    private StringScrollPicker mPicker;
    private PickerSelectorDialogListener mListener;

    public PickerSelectorDialog(Context context) {
        super(context);
    }

    public PickerSelectorDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_picker_selector_dialog);
        // onCreate runs on the first show, so the picker is null before then and setItemData only
        // stores the list.
        mPicker = findViewById(R.id.picker_selector);
        Button cancelBtn = findViewById(R.id.dialog_left_btn);
        Button confirmBtn = findViewById(R.id.dialog_right_btn);
        mPicker.setData(mItemData);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Nothing is reported for an empty list, where position 0 would point at no item.
                if (mListener != null && !mItemData.isEmpty()) {
                    mListener.onClickDialogBtn(mPicker.getSelectedPosition());
                }
            }
        });
    }

    /**
     * The items to pick from; call before show().
     */
    public void setItemData(ArrayList<String> itemData) {
        // A null list keeps the previous items rather than clearing them.
        if (itemData != null) {
            mItemData = itemData;
        }
        // Once the view exists, the new list goes straight to the picker, which resets an
        // out-of-range selection to 0.
        if (mPicker != null) {
            mPicker.setData(mItemData);
        }
    }

    public void setPickerSelectorDialogListener(PickerSelectorDialogListener listener) {
        mListener = listener;
    }

    public interface PickerSelectorDialogListener {
        void onClickDialogBtn(int position);
    }
}
