package com.alnovel.android.pocketpro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.alnovel.android.pocketpro.utils.DisplayUtil;

/**
 * Scroll picker of strings: the selected one is larger and blue, the others smaller, white and
 * fading towards the edges.
 */
public class StringScrollPicker extends ScrollPickerView<String> {

    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float mSelectedTextSize;
    private final float mTextSize;
    private final int mSelectedColor = Color.parseColor("#026dff");
    private final int mColor = Color.WHITE;

    public StringScrollPicker(Context context) {
        this(context, null);
    }

    public StringScrollPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StringScrollPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSelectedTextSize = DisplayUtil.sp2px(context, 18);
        mTextSize = DisplayUtil.sp2px(context, 14);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Moves to the first item equal to text; text not in the data leaves the selection.
     */
    public void setSelectString(String text) {
        setSelectedPosition(getData().indexOf(text));
    }

    @Override
    protected void drawItem(Canvas canvas, String item, int relative, float centerY, float fraction) {
        mPaint.setTextSize(mSelectedTextSize - (mSelectedTextSize - mTextSize) * fraction);
        mPaint.setColor(fraction < 0.5f ? mSelectedColor : mColor);
        mPaint.setAlpha((int) (255 - 100 * fraction));
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float baseline = centerY - (fm.ascent + fm.descent) / 2;
        canvas.drawText(item, getWidth() / 2f, baseline, mPaint);
    }
}
