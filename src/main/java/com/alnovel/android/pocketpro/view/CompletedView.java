/*
 * Draws a circular progress indicator: a filled disc, a full background ring, and a progress arc
 * that sweeps clockwise from the top, plus either a centred percentage or, in download mode, a
 * centred bitmap. Colours, stroke width, text size and the mode come from XML attributes in the
 * constructor, and the paints are built from them once. onMeasure then derives the radii and
 * bitmap bounds that onDraw reads, and setProgress stores the value and requests a redraw.
 */
package com.alnovel.android.pocketpro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.alnovel.android.pocketpro.R;

public class CompletedView extends View {

    private Paint mCirclePaint; // 外圈背景画笔

    private int mRingColor; // 圆环颜色

    private int   mRingBgColor; // 圆环背景颜色
    private float mCenterTextSize; // 中间进度百分比的字符串的字体
    private float mRadius; // 半径
    private float mRingRadius; // 圆环半径
    private float mStrokeWidth; // 圆环宽度
    private int   mXCenter; // 圆心x坐标
    private int   mYCenter; // 圆心y坐标
    /**
     * Progress is a share of this total, so a progress of 25 draws a quarter ring and the text
     * "25%".
     */
    private int   mTotalProgress = 100; // 总进度
    private int   mProgress; // 当前进度

    private float  mTxtHeight;// 字符串的高度
    private float  mTxtWidth; // 字符串的宽度
    private Paint  mRingPaint; // 画圆环的画笔
    private Paint  mRingPaintBg; // 画背景圆环的画笔
    private Paint  mTextPaint;// 写字的画笔
    private Bitmap downLoadBitmap;
    private RectF  bitmapRectF;
    private boolean isDownLoad;
    public CompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initAttrs(context, attrs);
        this.initVariable();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // Each getter falls back to its default when the attribute is absent: 10 px for ring width
        // and text size, white for both colours, and false for download mode.
        TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TasksCompletedView, 0, 0);
        mStrokeWidth  = typeArray.getDimension(R.styleable.TasksCompletedView_ringWidth, (float) 10);
        mCenterTextSize = typeArray.getDimension(R.styleable.TasksCompletedView_centerTextSize, (float) 10);
        mRingColor= typeArray.getColor(R.styleable.TasksCompletedView_ringColor, Color.WHITE);
        mRingBgColor = typeArray.getColor(R.styleable.TasksCompletedView_ringBgColor, Color.WHITE);
        isDownLoad = typeArray.getBoolean(R.styleable.TasksCompletedView_isDownLoad,false);
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.FILL);
        if(isDownLoad){
            // setColor writes the alpha channel as well, so the disc here is drawn opaque black;
            // the bitmap is decoded once and reused on every draw.
            mCirclePaint.setAlpha(0);
            mCirclePaint.setColor(Color.parseColor("#000000"));
            downLoadBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pocket_album_downloading);
        }else {
            mCirclePaint.setAlpha(0);
        }
    }

    private void initVariable() {

        mRingPaintBg = new Paint();
        mRingPaintBg.setAntiAlias(true);
        mRingPaintBg.setColor(mRingBgColor);
        mRingPaintBg.setStyle(Paint.Style.STROKE);
        mRingPaintBg.setStrokeWidth(mStrokeWidth);

        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);


        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        // Text uses the ring background colour; in download mode this paint also draws the bitmap.
        mTextPaint.setColor(mRingBgColor);
        mTextPaint.setTextSize(mCenterTextSize);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Full line height from ascent to descent, rounded up; onDraw drops the baseline by a
        // quarter of it to roughly centre the digits.
        mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mXCenter = getWidth() / 2;
        mYCenter = getHeight() / 2;
        canvas.drawCircle(mXCenter, mYCenter, mRadius, mCirclePaint);
        // Bounds of the ring's centre line, so with a stroke the outer edge reaches mRingRadius
        // plus half the stroke.
        RectF oval = new RectF();
        oval.left = mXCenter - mRingRadius;
        oval.top = mYCenter - mRingRadius;
        oval.right = mRingRadius * 2 + (mXCenter - mRingRadius);
        oval.bottom = mRingRadius * 2 + (mYCenter - mRingRadius);
        canvas.drawArc(oval, 0, 360, false, mRingPaintBg); // 绘制圆环背景
        if(isDownLoad){
            canvas.drawBitmap(downLoadBitmap, null, bitmapRectF, mTextPaint);
        }
        // At zero or below, no arc and no "0%" text are drawn.
        if (mProgress > 0) {
            RectF oval2 = new RectF();
            oval2.left = mXCenter - mRingRadius;
            oval2.top = mYCenter - mRingRadius;
            oval2.right = mRingRadius * 2 + (mXCenter - mRingRadius);
            oval2.bottom = mRingRadius * 2 + (mYCenter - mRingRadius);
            // The float cast comes before the division, so 25 of 100 gives 0.25 × 360 = 90 degrees
            // starting at -90, from twelve to three o'clock.
            canvas.drawArc(oval2, -90, (float) mProgress / mTotalProgress * 360, false, mRingPaint); // 绘制圆环进度
            String txt = mProgress+"%";
            if(!isDownLoad){
                mTxtWidth = mTextPaint.measureText(txt, 0, txt.length());
                // Example: text 40 px wide and 40 px tall in a 200 px view starts at x = 80 with
                // its baseline at y = 110.
                canvas.drawText(txt, mXCenter - mTxtWidth / 2, mYCenter + mTxtHeight / 4, mTextPaint); // 绘制进度数字
            }
        }
    }

    public void setProgress(int progress) {
        mProgress = progress;
        // postInvalidate may be called off the UI thread; the redraw happens later on the UI
        // thread.
        postInvalidate();
        Log.i("progress", progress+"111111");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Integer halving of the measured width (the laid-out width is still 0 on the first pass).
        // A 200 px width gives a ring radius of 95, and with a 10 px stroke mRadius is 90, so the
        // disc ends at the ring's inner edge.
        mRingRadius = getMeasuredWidth() / 2 - 5;
        mRadius = mRingRadius - ( mStrokeWidth / 2 );

        if(isDownLoad){
            // Centres the bitmap at its natural size using integer halves; a 48 px bitmap in a 200
            // px square spans 76 to 124 on both axes.
            bitmapRectF=new RectF(getMeasuredWidth()/2-downLoadBitmap.getWidth()/2,
                    getMeasuredHeight()/2-downLoadBitmap.getHeight()/2,
                    getMeasuredWidth()/2+downLoadBitmap.getWidth()/2,
                    getMeasuredHeight()/2+downLoadBitmap.getHeight()/2);
        }
    }
}
