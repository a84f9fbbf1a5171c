/*
 * Draws two vertical and two horizontal lines that split a thumbnail-sized rectangle into a
 * three-by-three grid with a translucent one-dip paint. setGridLinePosition must supply the sizes
 * first, since onDraw only reads the stored rectangle; before that every line has zero length.
 */
package com.alnovel.android.pocketpro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.utils.DisplayUtil;

public class GridLineView extends View{
    private Paint mPaint;
    private int mLinesX = 2;
    private int mLinesY = 2;
    private int mHeight;
    private int mWidth;
    private int mPointX;
    private int mPointY;
    private Context mContext;
    public GridLineView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public GridLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public GridLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(getResources().getColor(R.color.wight_ffffff));
        mPaint.setAlpha(100);
        mPaint.setStrokeWidth(DisplayUtil.dip2px(mContext,1));
    }

    /**
     * 设置网格线的范围
     */
    public void setGridLinePosition(View constraintLayout,int thumbnailWidth,int thumbnailHeight){
        // Centres the rectangle in the given view: a height of 1000 with a 700 thumbnail puts the
        // top at 150. The offsets go straight onto this view's canvas, and no redraw is requested
        // here.
        mPointY = (constraintLayout.getHeight()-thumbnailHeight)/2;
        mPointX = (constraintLayout.getWidth()-thumbnailWidth)/2;
        mWidth = thumbnailWidth;
        mHeight = thumbnailHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer spacing: a width of 301 gives 100, so lines sit at 100 and 200 and the last
        // column gets the spare pixel.
        int xEach = mWidth / (mLinesX + 1);
        int yEach = mHeight / (mLinesY + 1);

        // 画纵向线
        for (int i = 1; i <= mLinesX; i++) {
            int startX = mPointX + xEach * i;
            int startY = mPointY;

            canvas.drawLine(startX,startY,startX,mHeight+startY,mPaint);
    }

        // 画横向线
        for (int i = 1; i <= mLinesX; i++) {
            int startX = mPointX;
            int startY = mPointY + yEach * i;

            canvas.drawLine(startX,startY,startX+mWidth,startY,mPaint);
        }
    }
}
