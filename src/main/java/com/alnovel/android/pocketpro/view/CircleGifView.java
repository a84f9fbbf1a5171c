/*
 * Draws a looping spinner: a full blue ring with a white 270-degree arc over it whose start angle
 * moves 8 degrees on each frame.
 */
package com.alnovel.android.pocketpro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleGifView extends View {
    /**
     * Start angle of the white arc in degrees. It runs 8, 16, up to 360 and then drops to 0, so
     * the cycle repeats every 46 frames.
     */
    private int arcNumber = 0;

    private RectF arcRectF;
    private Paint whitePaint;
    private Paint bulePaint;

    public CircleGifView(Context context) {
        super(context);
        init();
    }

    public CircleGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleGifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init () {
        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStrokeWidth(5);
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setAntiAlias(true);


        bulePaint = new Paint();
        bulePaint.setColor(Color.parseColor("#30C3EA"));
        bulePaint.setStrokeWidth(5);
        bulePaint.setStyle(Paint.Style.STROKE);
        bulePaint.setAntiAlias(true);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sweep of 360 draws the full blue ring beneath the moving white arc.
        canvas.drawArc(arcRectF,0,360,false,bulePaint);

        if (arcNumber >= 360) {
            arcNumber = 0;
        }else {
            arcNumber += 8;
        }
        canvas.drawArc(arcRectF,arcNumber,270,false,whitePaint);

        // Requesting a redraw from inside onDraw keeps the animation running on every frame while
        // the view is drawn.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Inset 2 px on each side; a 100x100 view gives a rect from 2,2 to 98,98. onDraw relies on
        // this having been set by a measure pass.
        arcRectF = new RectF(2,2,getMeasuredWidth()-2,getMeasuredHeight()-2);
    }
}
