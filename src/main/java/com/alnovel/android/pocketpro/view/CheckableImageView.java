/*
 * An image view that switches between a checked and an unchecked image. Each image comes from a
 * resource id set by the setters or, while that id stays 0, from a drawable read from XML
 * attributes. Despite its name, toggle keeps the state and reapplies the image for it, then
 * notifies OnCheckChange. setChecked and both image setters call toggle, so each of them refreshes
 * the image and fires the listener.
 */
package com.alnovel.android.pocketpro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

import com.alnovel.android.pocketpro.R;

public class CheckableImageView extends AppCompatImageView implements Checkable{
    private static final String TAG = "CheckableImageView";
    private boolean isChecked=false;
    private int checkedImageResource=0;
    private int uncheckImageResource=0;

    private boolean needChangeImageWhileClick =false;
    private OnCheckChange onCheckChange;

    private Drawable checkDrawable;
    private Drawable uncheckDrawable;

    public CheckableImageView(Context context) {
        super(context);
    }

    /**
     * Reads the fallback drawables from XML; the one-argument constructor skips this and leaves
     * both null.
     */
    public CheckableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //没有设置图片的时候,使用这些
        TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.CheckableImageView);

        checkDrawable=a.getDrawable(R.styleable.CheckableImageView_checkedDrawable);
        uncheckDrawable=a.getDrawable(R.styleable.CheckableImageView_uncheckDrawable);
        a.recycle();
    }

    public CheckableImageView(Context context,AttributeSet attributeSet){
        this(context,attributeSet,0);
    }
    public void setOnCheckChange(OnCheckChange onCheckChange) {
        this.onCheckChange = onCheckChange;
    }


    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
    }

    @Override
    public void setChecked(boolean checked) {
        // Stores the new state; toggle then shows the image that matches it.
        isChecked=checked;
        //有点无赖，调用下toggle
        toggle();
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Uses the resource id when it is nonzero and the attribute drawable otherwise, then calls
     * onCheck or onUncheck if a listener is set.
     */
    @Override
    public void toggle() {
        if (isChecked()){
            if (checkedImageResource!=0) {
                setImageResource(checkedImageResource);
            }else{
                setImageDrawable(checkDrawable);
            }
            if (onCheckChange!=null) onCheckChange.onCheck(this);

        }else{
            if (uncheckImageResource!=0){
                setImageResource(uncheckImageResource);
            }else{
                setImageDrawable(uncheckDrawable);
            }
            if (onCheckChange!=null) onCheckChange.onUncheck(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts on the press, not the release. performClick runs the click listener, then the state
        // flips only when no checkedDrawable attribute was given. Returning true consumes every
        // event without calling the superclass.
        if (event.getAction()==MotionEvent.ACTION_DOWN&& isClickable()){
            performClick();
            if(checkDrawable==null)
            setChecked(!isChecked);
        }
        return true;
    }

    /**
     * 设置选中图片
     * @param checkedImageResource
     */
    public void setCheckedImageResource(int checkedImageResource) {
        this.checkedImageResource = checkedImageResource;
        toggle();
    }

    public void setUncheckImageResource(int uncheckImageResource) {
        this.uncheckImageResource = uncheckImageResource;
        toggle();
    }

    /**
     * 选择状态改变时的事件
     */
    public interface OnCheckChange{
        public void onCheck(CheckableImageView checkableImageView);
        public void onUncheck(CheckableImageView checkableImageView);
    }
}
