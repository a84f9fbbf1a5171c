/*
 * Draws a horizontal row of text items with the selected one centred and highlighted, and lets the
 * user drag or tap to pick another. onMeasure measures each string into itemWidth, then
 * setItemNowX lays out the left edges around currentPosition into itemNowX. onDraw paints every
 * item at its edge plus the live drag offset anOffset. onTouchEvent moves currentPosition while
 * dragging and picks a tapped item on a quick release. On release it rebuilds itemNowX and reports
 * a changed selection to the listener.
 */
package com.alnovel.android.pocketpro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alnovel.android.pocketpro.contract.ItemChooseListener;
import com.alnovel.android.pocketpro.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class ItemChooseView extends View implements ItemChoose {
    private float moveX; // 手指移动到View坐标
    /**
     * Horizontal distance from downX during the current drag; onDraw adds it to every item's x,
     * and ACTION_UP resets it to 0 once positions are rebuilt.
     */
    private float anOffset;
    private float downX; // 手指按下时的坐标
    private long currentMS; // 手指按下时的毫秒
    private int currentPosition = 0; // 当前选中项目

    private Paint selectedPaint, whitePaint; // 画笔

    private List<String> strings = new ArrayList<>(); // 传入的文本list

    private int textHeight = 0; // 当前文本高度
    private Rect rect = new Rect(); // 文本所在矩形

    /**
     * Holds one left edge per item plus one trailing entry for the right end of the last slot, so
     * it has strings.size() + 1 values once laid out.
     */
    private List<Integer> itemNowX; // 每个文本的x轴距离
    /**
     * Each value is the string's bounds width under the larger selected paint, plus 50 px of
     * padding.
     */
    private List<Integer> itemWidth; // 每个文本的宽度

    // 未选中文字颜色
    private int mUnselectedColor = Color.WHITE;

    // 选中文字颜色
    private int mSelectedColor = Color.parseColor("#02B9FF");
    /**
     * Last position reported to the listener, kept apart from currentPosition (which changes
     * during a drag), so onTouchEvent reports only when the settled position differs from it.
     */
    private int selectPosition = 0;
    private ItemChooseListener listener; // 监听器

    public ItemChooseView(Context context) {
        this(context, null);
    }

    public ItemChooseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemChooseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        // Being clickable makes View.onTouchEvent return true, so the view keeps receiving the
        // MOVE and UP events of a gesture.
        setClickable(true);
        initPaint(context);
    }

    /**
     * 初始化画笔
     */
    private void initPaint(Context context) {
        // 选中的文字画笔
        selectedPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        // The selected paint is 8 px larger than the unselected one, and widths are measured with
        // it, so each slot fits either style.
        selectedPaint.setTextSize(DisplayUtil.sp2px(context, 15.0F) + 8);
        selectedPaint.setStrokeWidth(2);
        selectedPaint.setColor(mSelectedColor);

        itemNowX = new ArrayList<>();
        itemWidth = new ArrayList<>();

        // 未选中的文字画笔
        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(mUnselectedColor);
        whitePaint.setTextSize(DisplayUtil.sp2px(context, 15.0F));
    }

    /**
     * 触碰处理
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 按下赋值参数
                downX = event.getX();
                moveX = event.getX();
                currentMS = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // 移动赋值参数
                anOffset = event.getX() - downX;
                // moveX changes only on ACTION_DOWN and when the selection steps, so direction is
                // judged against the last step point, not the previous event.
                if (event.getX() > moveX) { // 当手指向右滑动
                    // 超出父布局宽度则整体向右移动
                    if (currentPosition > 0 && itemNowX.get(currentPosition)
                            + anOffset - 25 > getWidth() / 2) {
                        // itemNowX is not rebuilt during a drag, so this test uses the layout from
                        // the gesture start and the cumulative anOffset. Example: width 1000,
                        // current left edge 400, drag +130 gives 400 + 130 - 25 = 505 > 500, so
                        // the previous item becomes current.
                        currentPosition--;
                        moveX = event.getX();
                    }
                } else { // 当手指向左滑动
                    // 超出父布局宽度则整体向左移动
                    if (currentPosition < strings.size() - 1) {
                        // Mirrors the right-drag test with the next item's left edge: with that
                        // edge at 650 and a drag of -130, 650 - 130 - 25 = 495 < 500 steps
                        // forward.
                        if (itemNowX.get(currentPosition + 1)
                                + anOffset - 25 < getWidth() / 2) {
                            currentPosition++;
                            moveX = event.getX();
                        }
                    }
                }
                invalidate();
                break;
            // The tap test reads anOffset from the last MOVE, or 0 if none came, since every
            // release resets it; the size check guarantees the trailing entry read by the i + 1
            // lookup.
            case MotionEvent.ACTION_UP:
                // 松开时始终在中间显示
                if ((System.currentTimeMillis() - currentMS) < 200 // 在快速抬起的情况下
                        && Math.abs(anOffset) < 20 // 移动的x轴距离小于20
                        && itemNowX.size() > strings.size()) {
                    // 如果按下时的X轴坐标在某个item范围内，则选中该item
                    for (int i = 0; i < strings.size(); i++) {
                        // Item i spans from its edge to the next entry (the trailing one for the
                        // last item); a press exactly on an edge or outside every span leaves the
                        // position unchanged.
                        if (itemNowX.get(i) < downX
                                && downX < itemNowX.get(i + 1)) {
                            currentPosition = i;
                        }
                    }
                }
                anOffset = 0;
                // Rebuilds the edges around the new position with anOffset already 0, so the
                // chosen item snaps to the centre.
                setItemNowX(getWidth()); // 赋值itemNowX
                if (selectPosition != currentPosition) {
                    selectPosition = currentPosition;
                    listener.onClick(selectPosition);
                }
                invalidate();
                break;
        }
        // Returns super's result, which is true here because the view is clickable.
        return super.onTouchEvent(event);
    }

    /**
     * 获取当前选中
     */
    @Override
    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制所有文本
        for (int i = 0; i < strings.size(); i++) {
            if (i == currentPosition) {
                // Text starts 20 px right of its edge, inside the slot padding; the baseline uses
                // the single textHeight from measuring to centre it vertically.
                canvas.drawText(strings.get(i), 20 + itemNowX.get(i) + anOffset,
                        getHeight() / 2 + textHeight / 2, selectedPaint);
            } else {
                canvas.drawText(strings.get(i), 20 + itemNowX.get(i) + anOffset,
                        getHeight() / 2 + textHeight / 2, whitePaint);
            }
        }
    }

    /**
     * 设置选中位置,需要在data设置之后
     */
    public void setSelectPosition(int position) {
        if (position < 0 || position >= strings.size()) {
            return;
        }
        // Both fields move together, so a later touch reports only further changes.
        currentPosition = position;
        selectPosition = position;
        listener.onClick(selectPosition);

        // 当itemwidth已经被赋值,可以进行重绘
        if (itemWidth.size() != 0) {
            setItemNowX(getWidth());
            invalidate();
        }
    }

    /**
     * 设置数据
     */
    public void setData(ArrayList<String> s) {
        // Stores the caller's list itself. Widths and positions are rebuilt only in onMeasure, so
        // a layout is requested for the new list.
        strings = s;
        currentPosition = 0;
        selectPosition = 0;
        requestLayout();
        invalidate();
    }

    /**
     * 测量时计算每个文本的宽度
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        itemWidth.clear();
        for (int i = 0; i < strings.size(); i++) {
            String str = strings.get(i);
            selectedPaint.getTextBounds(str, 0, str.length(), rect);
            itemWidth.add(rect.width() + 50);
            // textHeight ends as the height of the last string's bounds, and that one value
            // centres every item.
            textHeight = rect.height();
        }

        // Uses the measured width because getWidth is assigned only at layout, after this call.
        setItemNowX(getMeasuredWidth());
    }

    /**
     * 设置每个item的X轴位移
     */
    private void setItemNowX(int width) {
        itemNowX.clear();
        for (int i = 0; i < strings.size(); i++) {
            if (i < currentPosition) { // 在当前点之前的X坐标：全部的宽度+50/2
                int widthToCurrent = 0;
                for (int j = i; j < currentPosition; j++) {
                    widthToCurrent += itemWidth.get(j) + 50;
                }
                itemNowX.add(width / 2 - itemWidth.get(
                        currentPosition) / 2 - widthToCurrent);
            } else if (i == currentPosition) { // 当前位置坐标为控件/2 - 当前item的一半宽度
                itemNowX.add(width/2 - itemWidth.get(currentPosition) / 2);
                // When the current item is last, no later branch runs, so the trailing entry is
                // added here.
                if (i == strings.size() - 1) {
                    itemNowX.add(width/2 + itemWidth.get(currentPosition) / 2 + 50);
                }
            } else { // 在当前位置之后的x轴坐标：
                int itemX = width/2 + itemWidth.get(currentPosition) / 2 + 50;
                for (int j = currentPosition + 1; j <= i; j++) {
                    // The first item after the current one adds its own edge here and, after the
                    // loop, the next edge; each later item adds only the edge after itself,
                    // keeping one entry per item plus one.
                    if (i == currentPosition + 1) {
                        itemNowX.add(itemX);
                    }
                    itemX = itemX + itemWidth.get(j) + 50;
                }
                itemNowX.add(itemX);
            }
        }
    }

    /**
     * 设置点击事件
     */
    @Override
    public void setOnSelectedListener(ItemChooseListener listener) {
        this.listener = listener;
    }
}
