/*
 * Paints a popup background: an 80 % opaque black rounded rectangle, inset by the triangle size on
 * every side, is merged with a triangle on one edge into a single path. That path is filled and
 * then stroked. The setters change the edge, the triangle's shift along it and the border colour,
 * and each one redraws the view. The padding equals the triangle size on all four sides, so
 * children are laid out clear of the triangle whichever edge carries it.
 */
package com.alnovel.android.pocketpro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alnovel.android.pocketpro.utils.DisplayUtil;

/**
 * Root of the popups: a rounded bubble with a triangle pointing at the popup's anchor. The angle
 * direction says on which edge the triangle sits (1 left, 2 top, 3 right, 4 bottom) and the
 * triangle offset moves it from the middle of that edge.
 */
public class BubbleLayout extends FrameLayout {

    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_TOP = 2;
    public static final int DIRECTION_RIGHT = 3;
    public static final int DIRECTION_BOTTOM = 4;

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();

    private final int mTriangleSize;
    private final int mCornerRadius;
    private int mAngleDirection = DIRECTION_BOTTOM;
    private int mTriangleOffset = 0;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // FrameLayout skips onDraw by default; without this call the bubble would never be
        // painted.
        setWillNotDraw(false);
        mTriangleSize = DisplayUtil.dip2px(context, 8);
        mCornerRadius = DisplayUtil.dip2px(context, 6);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(Color.argb(204, 0, 0, 0));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(DisplayUtil.dip2px(context, 1));
        // The border starts transparent, so it only shows after setBorderColor is called.
        mBorderPaint.setColor(Color.TRANSPARENT);
        // room for the triangle on whichever edge it is drawn
        setPadding(mTriangleSize, mTriangleSize, mTriangleSize, mTriangleSize);
    }

    public void setTriangleOffset(int triangleOffset) {
        mTriangleOffset = triangleOffset;
        invalidate();
    }

    public void setAngleDirection(int angleDirection) {
        mAngleDirection = angleDirection;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        mBorderPaint.setColor(borderColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int t = mTriangleSize;
        // The rectangle leaves a band t wide on every side, and the triangle fills that band out
        // to the view's edge.
        mRect.set(t, t, w - t, h - t);
        mPath.reset();
        mPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        // the triangle's tip, kept within the bubble's straight edge
        float cx = clamp(w / 2f + mTriangleOffset, t + mCornerRadius + t, w - t - mCornerRadius - t);
        // The same offset is used vertically for the left and right edges; each direction reads
        // only one of cx and cy.
        float cy = clamp(h / 2f + mTriangleOffset, t + mCornerRadius + t, h - t - mCornerRadius - t);
        // Any value other than 1, 2 or 3 falls to the bottom case.
        switch (mAngleDirection) {
            case DIRECTION_LEFT:
                addTriangle(0, cy, t, cy - t, t, cy + t);
                break;
            case DIRECTION_TOP:
                addTriangle(cx, 0, cx - t, t, cx + t, t);
                break;
            case DIRECTION_RIGHT:
                addTriangle(w, cy, w - t, cy - t, w - t, cy + t);
                break;
            case DIRECTION_BOTTOM:
            default:
                addTriangle(cx, h, cx - t, h - t, cx + t, h - t);
                break;
        }
        canvas.drawPath(mPath, mFillPaint);
        // The stroke follows the merged outline, so the border runs around the triangle rather
        // than across its base.
        canvas.drawPath(mPath, mBorderPaint);
        // Drawn before super.onDraw and the children, so the content lies on top of the bubble.
        super.onDraw(canvas);
    }

    private void addTriangle(float tipX, float tipY, float x1, float y1, float x2, float y2) {
        Path triangle = new Path();
        triangle.moveTo(tipX, tipY);
        triangle.lineTo(x1, y1);
        triangle.lineTo(x2, y2);
        triangle.close();
        // UNION makes the rectangle and the triangle one outline for both the fill and the stroke.
        mPath.op(triangle, Path.Op.UNION);
    }

    private static float clamp(float value, float min, float max) {
        if (max < min) {
            // When the view is too small for a valid range, the midpoint of the two bounds equals
            // the edge's centre, e.g. (66 + (w − 66)) / 2 = w / 2.
            return (min + max) / 2;
        }
        return Math.max(min, Math.min(max, value));
    }
}
