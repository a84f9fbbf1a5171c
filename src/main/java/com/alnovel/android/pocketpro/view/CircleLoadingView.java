/*
 * Paints a black background and twelve white rounded bars, each a copy of one horizontal bar
 * rotated about the canvas origin.
 */
package com.alnovel.android.pocketpro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleLoadingView extends View {

    private Paint paint;
    private RectF rectF;


    public CircleLoadingView(Context context) {
        super(context);
        init();
    }

    public CircleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CircleLoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        rectF = new RectF();
        // This runs in the constructor, where getHeight and getWidth are still 0, so the rect
        // becomes left 0, top -10, right 0, bottom 10; onDraw sets it from the view's size.
        rectF.bottom = getHeight() / 2 + 10;
        rectF.top = getHeight() / 2 - 10;
        rectF.left = 0;
        rectF.right = getWidth() / 4;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.BLACK);
        // The bar spans x 0 to a quarter of the width and is 20 px tall, centred vertically; a
        // 200x100 view gives 0,40 to 50,60.
        rectF.set(0, getHeight() / 2 - 10, getWidth() / 4, getHeight() / 2 + 10);


        for (int i = 0; i < 12; i++) {
            // The rotations add up because the canvas is not saved and restored, so bar i lies at
            // 15*i*(i+1) degrees: 0, 30, 90, 180 and so on.
            canvas.rotate(i * 30);

            // Corner radii are 10 px horizontally and half the view height vertically.
            canvas.drawRoundRect(rectF, 10, getHeight() / 2, paint);
        }


    }
}
