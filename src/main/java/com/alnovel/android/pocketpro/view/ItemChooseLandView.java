/*
 * Shows strings rotated a quarter turn so they run along the view's height, and lets the user pick
 * one by dragging vertically or by a quick tap. A drag shifts yOffset, and the item whose span
 * contains it becomes current; on release setSelectPosition snaps yOffset so that item sits at the
 * centre and tells the listener. String widths are cached in textWidths and re-measured when the
 * current item changes, because it uses the larger selected paint.
 */
package com.alnovel.android.pocketpro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alnovel.android.pocketpro.contract.ItemChooseListener;
import com.alnovel.android.pocketpro.utils.DisplayUtil;

import java.util.ArrayList;

public class ItemChooseLandView extends View implements ItemChoose {
    private static final String TAG = "ItemChooseLandView";


    //选择项内容
    private ArrayList<String> data;
    protected Paint selectedPaint;
    protected Paint unselectedPaint;


    //选择内容默认距离
    private float textSpace = 100;

    //当前位置
    private int currentPosition = 0;
    private int selectPosition = 0;
    //在手指放上去之前记录最后的位置Y
    private float lastDownY;
    //y轴上文字移动的偏移值
    private float yOffset;
    private float moveX;
    private float anOffset;
    private Path path;
    private long time;
    private float downX;

    /**
     * Reused buffer for text bounds, so measuring allocates no new Rect.
     */
    private Rect bound = new Rect();

    private ItemChooseListener listener;

    //选中文字的颜色
    private int mSelectedColor = Color.parseColor("#026dff");

    //未选中文字的颜色
    private int mUnselectedColor = Color.WHITE;

    //保存文字宽度的数组
    private ArrayList<Integer> textWidths = new ArrayList<>();

    public ItemChooseLandView(Context context) {
        this(context, null);
    }

    public ItemChooseLandView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemChooseLandView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Being clickable makes super.onTouchEvent return true, so move and up events keep
        // arriving after the down.
        setWillNotDraw(false);
        setClickable(true);
        initPaint(context);
    }

    protected void initPaint(Context context) {
        selectedPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // The selected item is drawn 8 px larger, so its cached width differs from its unselected
        // width.
        selectedPaint.setTextSize(DisplayUtil.sp2px(context, 15) + 8);

        selectedPaint.setStrokeWidth(2);
        selectedPaint.setColor(mSelectedColor);


        //设置未被选中的画笔
        unselectedPaint = new Paint();
        unselectedPaint.setColor(mUnselectedColor);
        unselectedPaint.setTextSize(DisplayUtil.sp2px(context, 15));

        //设置轨迹
        path = new Path();
        path.addArc(new RectF(), -80, 120);

    }

    public void setTextSpace(float textSpace) {
        this.textSpace = textSpace;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:

                lastDownY = event.getY();
                time = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging downward increases yOffset, and onDraw then moves every item down with
                // the finger.
                float dy = event.getY() - lastDownY;
                yOffset += dy;
                lastDownY = event.getY();
                //重新测量文字宽度
                calculateTextWidth();
                int offset = 0;
                for (int i = 0; i < data.size(); i++) {
                    // Picks the first item whose far edge along the strip exceeds yOffset. With
                    // textSpace 100 and widths 40 and 60, item 0 holds below 90 and item 1 below
                    // 250; past the last edge the current item is kept.
                    if (yOffset < textSpace / 2 + textWidths.get(i) + textSpace * i + offset) {
                        currentPosition = i;
                        break;
                    }
                    offset += textWidths.get(i);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                time = System.currentTimeMillis() - time;
                float upY = event.getY();
                //大于200毫秒不触发松手后效果
                if (time < 200) {
                    // A release in the upper half searches toward higher indices, which onDraw
                    // places higher on screen.
                    if (getHeight() / 2f - upY > 0) {
                        // With height 1000, textSpace 100, widths 40 and 60 and item 0 current,
                        // the first limit is 500 - 70 = 430; a release at 400 fails it, the limit
                        // becomes 500 - 230 = 270, and 400 passes, selecting item 1.
                        float y = textWidths.get(currentPosition) / 2f + textSpace / 2f;
                        int currentPos = currentPosition;
                        while (currentPos < data.size()) {
                            //判断上半边
                            if (upY > (getHeight() / 2f - y)) {
                                currentPosition = currentPos;
                                break;
                            }
                            currentPos++;
                            if (currentPos < data.size()) {
                                y += textSpace + textWidths.get(currentPos);
                            }
                        }
                    } else {
                        // Mirror of the upper search, walking toward index 0 with limits below the
                        // centre.
                        float y = textWidths.get(currentPosition) / 2f + textSpace / 2f;
                        int currentPos = currentPosition;
                        while (currentPos > -1) {

                            if (upY < (getHeight() / 2f + y)) {
                                currentPosition = currentPos;
                                break;
                            }
                            currentPos--;
                            if (currentPos > -1) {
                                y += textSpace + textWidths.get(currentPos);
                            }
                        }
                    }
                }
                // Runs on every release, recentring the strip and notifying the listener even when
                // the item is unchanged.
                setSelectPosition(currentPosition);
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 测量文字宽度
     */
    private void calculateTextWidth() {
        for (int i = 0; i < data.size(); i++) {
            String string = data.get(i);
            // Widths depend on currentPosition, so they must be refreshed after it changes.
            if (currentPosition == i) {
                selectedPaint.getTextBounds(string, 0, string.length(), bound);
            } else {
                unselectedPaint.getTextBounds(string, 0, string.length(), bound);
            }
            // 覆盖已有的宽度，避免列表不断增长
            if (i < textWidths.size()) {
                textWidths.set(i, bound.width());
            } else {
                textWidths.add(bound.width());
            }
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textWidths.size() < 1) {
            calculateTextWidth();
        }
        // After this turn, canvas x runs up the screen and canvas y runs right, so text reads
        // bottom to top.
        canvas.rotate(-90, 0, 0);
        int offset = 0;
        for (int i = 0; i < data.size(); i++) {
            String string = data.get(i);
            if (currentPosition == i) {
                Paint.FontMetricsInt fontMetricsInt = selectedPaint.getFontMetricsInt();
                // Canvas y maps to screen x, so this baseline puts the text near the middle of the
                // view's width.
                float baseline = getWidth() / 2f + (fontMetricsInt.bottom - fontMetricsInt.top) / 2f;
                // When yOffset equals the spacing and widths before item i, this reduces to
                // -height/2 - width/2, centring item i on the view's height.
                canvas.drawText(string, -getHeight() / 2f - yOffset + textSpace * i + offset - textWidths.get(i) / 2f, baseline, selectedPaint);
                offset += textWidths.get(i);
            } else {
                Paint.FontMetricsInt fontMetricsInt = unselectedPaint.getFontMetricsInt();
                float baseline = getWidth() / 2f + (fontMetricsInt.bottom - fontMetricsInt.top) / 2f;
                canvas.drawText(string, -getHeight() / 2f - yOffset + textSpace * i + offset - textWidths.get(i) / 2f, baseline, unselectedPaint);
                offset += textWidths.get(i);
            }

        }
    }

    public ArrayList<String> getData() {
        return data;
    }

    @Override
    public void setData(ArrayList<String> data) {
        // Keeps the list as given. Cached widths are refreshed only by touches, setSelectPosition,
        // or a draw with none cached, so they are dropped for the new list.
        this.data = data;
        textWidths.clear();
        invalidate();
    }

    @Override
    public void setOnSelectedListener(ItemChooseListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSelectPosition(int selectPosition) {
        // Clamps the index: with five items, 9 becomes 4 and -2 becomes 0. The listener is called
        // directly, so setOnSelectedListener has to come first.
        if (selectPosition > data.size() - 1) {
            selectPosition = data.size() - 1;
        } else if (selectPosition < 0) {
            selectPosition = 0;
        }
        currentPosition = selectPosition;
        listener.onClick(currentPosition);

        calculateTextWidth();
        yOffset = 0;
        // Example: textSpace 100, widths 40 and 60, position 2 gives yOffset 100 + 40 + 100 + 60 =
        // 300.
        for (int i = 1; i <= selectPosition; i++) {
            yOffset += textSpace + textWidths.get(i - 1);
        }
        invalidate();
    }


    @Override
    public int getCurrentPosition() {
        return currentPosition;
    }
}
