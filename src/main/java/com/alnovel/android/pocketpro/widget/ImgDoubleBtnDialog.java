/*
 * Dialog with a title, a body text, an image and two buttons, with the texts and image given as
 * resource ids. The setters store the ids. onCreate inflates the layout over a transparent window
 * background, wires the buttons in initView and applies the ids in initData. Each button calls its
 * listener method first and then dismisses, so the listener must be set before either button is
 * pressed.
 */
package com.alnovel.android.pocketpro.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnovel.android.pocketpro.R;

// 有img和两个按钮的Dialog
public class ImgDoubleBtnDialog extends BaseDialog {

    /**
     * String resource ids for the title and body, and a drawable resource id for the image, all
     * read once in initData.
     */
    private int mResTitle;
    private int mResContent;
    private int mResourceImg;

    private TextView mDialogTitleTv;
    private TextView mDialogContentTv;
    private ImageView mDialogImg;
    private Button mLeftBtn;
    private Button mRightBtn;

    private ImgDoubleBtnEventListener mImgDoubleEventListener;

    public ImgDoubleBtnDialog(Context context) {
        super(context);
    }

    public ImgDoubleBtnDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ImgDoubleBtnDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_img_double_btn_dialog);
        // With the window background transparent, only what the layout itself draws is visible
        // around the content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initView();
        initData();
    }

    private void initView() {
        mDialogTitleTv = findViewById(R.id.dialog_title);
        mDialogContentTv = findViewById(R.id.dialog_content);
        mDialogImg = findViewById(R.id.dialog_img);
        mLeftBtn = findViewById(R.id.dialog_left_btn);
        mRightBtn = findViewById(R.id.dialog_right_btn);

        mLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss here, the reverse of DoubleBtnDialog's order.
                mImgDoubleEventListener.onLeftBtnClickListener();
                dismiss();
            }
        });

        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImgDoubleEventListener.onRightClickListener();
                dismiss();
            }
        });
    }

    /**
     * The ids go straight to setText and setImageResource, so valid resources are expected to be
     * set before creation.
     */
    private void initData() {
        mDialogTitleTv.setText(mResTitle);
        mDialogContentTv.setText(mResContent);
        mDialogImg.setImageResource(mResourceImg);
    }

    public void setDialogTitle(int titleRes) {
        mResTitle = titleRes;
    }

    public void setDialogContent(int contentRes) {
        mResContent = contentRes;
    }

    public void setDialogImg(int img) {
        mResourceImg = img;
    }


    public void setImgDoubleEventListener(ImgDoubleBtnEventListener imgDoubleEventListener) {
        mImgDoubleEventListener = imgDoubleEventListener;
    }

    public interface ImgDoubleBtnEventListener {
        void onLeftBtnClickListener();

        void onRightClickListener();
    }
}
