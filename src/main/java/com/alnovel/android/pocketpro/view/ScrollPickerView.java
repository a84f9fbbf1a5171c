/*
 * Models the wheel as a pixel offset around a selected index. Finger drags and Scroller flings
 * both go through moveBy, which shifts mOffset and steps mSelected each time an item crosses the
 * middle. When motion ends, snapToCenter animates the remaining offset to zero, and settle reports
 * the selection if it differs from the last one reported. The mSnapping flag tells computeScroll
 * whether the Scroller is running a snap or a fling. onDraw hands each row in range to the
 * subclass's drawItem.
 */
package com.alnovel.android.pocketpro.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel picker: the selected item sits in the middle row, the neighbours above and below.
 * A drag or fling scrolls the items, and once the wheel stops on another item than the one last
 * reported, OnSelectedListener is told. setSelectedPosition moves the wheel without telling it.
 */
public abstract class ScrollPickerView<T> extends View {

    public interface OnSelectedListener {
        void onSelected(ScrollPickerView scrollPickerView, int position);
    }

    /**
     * Number of rows visible at rest; the content height divided by this gives the item height.
     */
    private static final int VISIBLE_ITEM_COUNT = 3;

    private List<T> mData = new ArrayList<>();
    private int mSelected = 0;
    /**
     * The last position sent to the listener; settle compares against it, so settling again on the
     * same item does not notify twice.
     */
    private int mReported = 0;
    // how far the items are moved from their rest position, in px (positive: down)
    private float mOffset = 0;
    /**
     * Set on ACTION_DOWN and cleared only by settle or setSelectedPosition.
     */
    private boolean mScrolling = false;
    private boolean mSnapping = false;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mLastY;
    private float mDownY;
    /**
     * Scroller positions are absolute from 0, so the previous value is kept to turn each frame
     * into a delta.
     */
    private int mLastScrollerY;
    private OnSelectedListener mListener;

    public ScrollPickerView(Context context) {
        this(context, null);
    }

    public ScrollPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Draws one item whose vertical centre is at centerY; relative is its distance from the
     * selected row in items (0 = selected), fraction how far it is from the middle (0..1).
     */
    protected abstract void drawItem(Canvas canvas, T item, int relative, float centerY, float fraction);

    public void setData(List<T> data) {
        // The given list is stored itself, so later changes to it by the caller show on the next
        // draw.
        mData = data == null ? new ArrayList<T>() : data;
        // A selection past the new end, including any selection in an empty list, falls back to 0,
        // and mReported follows so this reset does not notify.
        if (mSelected >= mData.size()) {
            mSelected = 0;
        }
        mReported = mSelected;
        mOffset = 0;
        invalidate();
    }

    public List<T> getData() {
        return mData;
    }

    /**
     * Moves the wheel to position without telling the listener; positions out of the data are
     * ignored.
     */
    public void setSelectedPosition(int position) {
        if (position < 0 || position >= mData.size()) {
            return;
        }
        // Stops a running fling or snap; otherwise computeScroll would keep moving the wheel away
        // from the new position.
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }
        mSelected = position;
        mReported = position;
        mOffset = 0;
        mScrolling = false;
        mSnapping = false;
        invalidate();
    }

    public int getSelectedPosition() {
        return mSelected;
    }

    /**
     * True from the finger going down until the wheel has settled.
     */
    public boolean isScrolling() {
        return mScrolling;
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        mListener = listener;
    }

    protected int getItemHeight() {
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // At least 1 px, so the divisions by item height never divide by zero, e.g. before layout,
        // when the height is 0.
        return Math.max(1, h / VISIBLE_ITEM_COUNT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData.isEmpty()) {
            return;
        }
        int itemHeight = getItemHeight();
        // Vertical centre of the content area; the selected row sits here when mOffset is 0.
        float middle = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // One extra row on each side (relatives −2..2 for 3 visible rows), so an item sliding in
        // from the edge is drawn before it is fully inside.
        int half = VISIBLE_ITEM_COUNT / 2 + 1;
        for (int relative = -half; relative <= half; relative++) {
            int position = mSelected + relative;
            // Rows beyond either end of the data stay empty rather than wrapping around.
            if (position < 0 || position >= mData.size()) {
                continue;
            }
            float centerY = middle + relative * itemHeight + mOffset;
            // 0 at the middle and 1 at one item height or more; e.g. with itemHeight 60, a centre
            // 30 px from the middle gives 0.5.
            float fraction = Math.min(1f, Math.abs(centerY - middle) / itemHeight);
            drawItem(canvas, mData.get(position), relative, centerY, fraction);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for a disabled or empty picker lets the touch go to the parent.
        if (!isEnabled() || mData.isEmpty()) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touching stops a fling or snap where it is, so the wheel can be caught
                // mid-motion.
                mScroller.forceFinished(true);
                mSnapping = false;
                mScrolling = true;
                mLastY = event.getY();
                mDownY = event.getY();
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Finger movement maps one to one onto the offset; at an end of the data the
                // offset is held to half an item.
                moveBy(event.getY() - mLastY);
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Velocity in px per second, capped at the system's maximum fling speed.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float velocity = mVelocityTracker.getYVelocity();
                // Movement within the touch slop counts as a tap.
                if (Math.abs(event.getY() - mDownY) < mTouchSlop) {
                    // a tap on a row above or below the middle moves that row to the middle
                    float middle = getHeight() / 2f;
                    // E.g. with height 300 and item height 100, a tap at y 260 is 110 px below the
                    // middle and rounds to 1 row.
                    int rows = Math.round((event.getY() - middle) / getItemHeight());
                    // Clamped to the data, so a tap below the last item selects the last item.
                    int target = Math.max(0, Math.min(mData.size() - 1, mSelected + rows));
                    // Adding the row distance to the offset leaves the tapped item where it was
                    // drawn, and the snap then animates it to the middle.
                    mOffset += (target - mSelected) * getItemHeight();
                    mSelected = target;
                    snapToCenter();
                } else if (Math.abs(velocity) > mMinFlingVelocity) {
                    mLastScrollerY = 0;
                    // Starts an effectively unbounded fling from 0 (±100000 px); computeScroll
                    // feeds its positions into moveBy and stops it at an end of the data.
                    mScroller.fling(0, 0, 0, (int) velocity, 0, 0, -100000, 100000);
                    postInvalidateOnAnimation();
                } else {
                    snapToCenter();
                }
                // The tracker goes back to the pool after each gesture, and a new one is obtained
                // on the next touch event.
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps back to the nearest item.
                snapToCenter();
                recycleVelocityTracker();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // View drawing calls this on every redraw, so it returns early when no scroll is in
        // progress.
        if (!mScroller.computeScrollOffset()) {
            return;
        }
        int y = mScroller.getCurrY();
        float dy = y - mLastScrollerY;
        mLastScrollerY = y;
        if (mSnapping) {
            // A snap scrolls from 0 to the starting offset, so subtracting each step brings
            // mOffset close to 0; e.g. an offset of 40 takes steps that sum to 40.
            mOffset -= dy;
            if (mScroller.isFinished()) {
                settle();
            }
        } else {
            // A fling that hits an end of the data or runs out hands over to a snap toward the
            // nearest item.
            boolean blocked = !moveBy(dy);
            if (blocked || mScroller.isFinished()) {
                mScroller.forceFinished(true);
                snapToCenter();
                return;
            }
        }
        // Requests the next frame, which calls computeScroll again.
        postInvalidateOnAnimation();
    }

    /**
     * Moves the items by dy px, stepping the selection whenever an item passes the middle; false
     * when an end of the data stops it.
     */
    private boolean moveBy(float dy) {
        int itemHeight = getItemHeight();
        mOffset += dy;
        boolean free = true;
        // Loops, so one large step can pass several items; e.g. with itemHeight 100, an offset of
        // 260 steps up three items and leaves −40.
        while (mOffset > itemHeight / 2f) {
            if (mSelected == 0) {
                // At the first item the offset is held at half an item, the farthest the wheel can
                // be pulled past an end.
                mOffset = Math.min(mOffset, itemHeight / 2f);
                free = false;
                break;
            }
            mSelected--;
            mOffset -= itemHeight;
        }
        while (mOffset < -itemHeight / 2f) {
            if (mSelected == mData.size() - 1) {
                mOffset = Math.max(mOffset, -itemHeight / 2f);
                free = false;
                break;
            }
            mSelected++;
            mOffset += itemHeight;
        }
        invalidate();
        return free;
    }

    /**
     * Animates the items back to rest around the selected item, then settles.
     */
    private void snapToCenter() {
        // Under 1 px there is nothing worth animating, so the wheel settles at once.
        if (Math.abs(mOffset) < 1) {
            settle();
            return;
        }
        mSnapping = true;
        mLastScrollerY = 0;
        // A 200 ms animation whose progress computeScroll subtracts from mOffset.
        mScroller.startScroll(0, 0, 0, Math.round(mOffset), 200);
        postInvalidateOnAnimation();
    }

    private void settle() {
        // Clears the fraction left over from rounding in snapToCenter.
        mOffset = 0;
        mSnapping = false;
        mScrolling = false;
        invalidate();
        // Notifies only when the settled item differs from the last report, so snapping back to
        // the same item stays silent.
        if (mSelected != mReported) {
            mReported = mSelected;
            if (mListener != null) {
                mListener.onSelected(this, mSelected);
            }
        }
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
