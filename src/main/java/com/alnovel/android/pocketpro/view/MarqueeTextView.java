/*
 * Scrolls its text from right to left in a loop, drawing it directly instead of through TextView's
 * own drawing. onMeasure caches the text width, the view width and the baseline. Each onDraw draws
 * at a position shifted by step, advances step by 5 px and calls invalidate, so frames keep coming
 * while the view is shown. step and a flag travel through SavedState when instance state is saved
 * and restored.
 */
package com.alnovel.android.pocketpro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.alnovel.android.pocketpro.R;

public class MarqueeTextView extends AppCompatTextView {

    public static final String TAG = MarqueeTextView.class.getSimpleName();

    private float textLength = 0f;// 文本长度
    private float viewWidth = 0f;
    private float step = 0f;// 文字的横坐标
    private float y = 0f;// 文字的纵坐标
    private float temp_view_plus_text_length = 0.0f;// 用于计算的临时变量
    private float temp_view_plus_two_text_length = 0.0f;// 用于计算的临时变量
    private boolean isStarting = true; // 是否开始滚动
    private Paint paint = null;// 画笔
    private String text = "";// 文本内容

    public MarqueeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    /**
     * onMeasure and onDraw use paint, which this constructor assigns (the others call it).
     */
    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = getPaint();
        paint.setColor(getResources().getColor(R.color.wight_ffffff));
    }

    public MarqueeTextView(Context context) {
        this(context, null);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        text = getText().toString();
        textLength = paint.measureText(text);
        viewWidth = getMeasuredWidth();

        // Starting step at textLength puts the draw x at viewWidth, so the text enters from just
        // past the right edge.
        step = textLength;
        temp_view_plus_text_length = viewWidth + textLength;
        temp_view_plus_two_text_length = viewWidth + textLength * 2;
        // The baseline sits one text size below the top padding: size 42 with padding 10 puts it
        // at 52.
        y = getTextSize() + getPaddingTop();
    }

    public void onDraw(Canvas canvas) {
        text = getText().toString();
        canvas.drawText(text, temp_view_plus_text_length - step, y, paint);

        step += 5;// 文字滚动的速度
        // Speed is 5 px per frame, so it follows the frame rate. Example: view 500, text 200: x
        // starts at 500, and once step passes 900 x is below -200, the text is fully off the left
        // edge and step returns to 200.
        if (step > temp_view_plus_two_text_length) {
            step = textLength;
        }
        invalidate();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.step = this.step;
        ss.isStarting = this.isStarting;
        return (ss);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        this.step = ss.step;
        this.isStarting = ss.isStarting;
    }

    public static class SavedState extends BaseSavedState {
        boolean isStarting = false;
        float step = 0.0F;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            boolean[] flags = new boolean[1];
            // The flag travels as a one-element boolean array, read in the same order
            // writeToParcel writes: super state, flag, then step.
            in.readBooleanArray(flags);
            this.isStarting = flags[0];
            this.step = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeBooleanArray(new boolean[]{
                    this.isStarting
            });
            out.writeFloat(this.step);
        }

        /**
         * Parcelable needs this CREATOR field to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public MarqueeTextView.SavedState createFromParcel(Parcel in) {
                return new MarqueeTextView.SavedState(in);
            }

            public MarqueeTextView.SavedState[] newArray(int size) {
                return new MarqueeTextView.SavedState[size];
            }
        };
    }

}
