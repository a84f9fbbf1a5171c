// Stand-in for MagicIndicator's LinePagerIndicator (net.lucode.hackware.magicindicator), from a library no
// registry reached here serves. Written from the app's callers: a line along the bottom under the selected title,
// as wide as the title or (MODE_EXACTLY) the set line width centred under it, sliding between titles as the
// pages scroll.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LinePagerIndicator extends View implements IPagerIndicator {

    /** The line spans the title. */
    public static final int MODE_MATCH_EDGE = 0;
    /** The line is lineWidth wide, centred under the title. */
    public static final int MODE_EXACTLY = 2;

    private int mode = MODE_MATCH_EDGE;
    private float lineWidth;
    private final float lineHeight;
    private List<Integer> colors = new ArrayList<>();
    private final List<Rect> titlePositions = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF line = new RectF();

    public LinePagerIndicator(Context context) {
        super(context);
        lineHeight = UIUtil.dip2px(context, 3);
        lineWidth = UIUtil.dip2px(context, 10);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setColors(Integer... colors) {
        this.colors = Arrays.asList(colors);
    }

    @Override
    public void onPositionDataProvide(List<Rect> titlePositions) {
        this.titlePositions.clear();
        this.titlePositions.addAll(titlePositions);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (titlePositions.isEmpty()) return;
        Rect current = titleAt(position);
        Rect next = titleAt(position + 1);
        float left = lineLeft(current) + (lineLeft(next) - lineLeft(current)) * positionOffset;
        float right = lineRight(current) + (lineRight(next) - lineRight(current)) * positionOffset;
        line.set(left, getHeight() - lineHeight, right, getHeight());
        if (!colors.isEmpty()) {
            // The colour jumps to the nearer page's colour at the halfway point of a scroll,
            // unlike the library, which blends the two pages' colours as positionOffset goes from
            // 0 to 1.
            int page = Math.max(0, Math.round(position + positionOffset));
            paint.setColor(colors.get(page % colors.size()));
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        line.offsetTo(line.left, h - lineHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(line, paint);
    }

    private Rect titleAt(int index) {
        return titlePositions.get(Math.max(0, Math.min(index, titlePositions.size() - 1)));
    }

    private float lineLeft(Rect title) {
        // Any mode other than MODE_EXACTLY, including 1, spans the whole title here, unlike the
        // library, whose MODE_WRAP_CONTENT (1) spans only the title's content.
        return mode == MODE_EXACTLY ? title.centerX() - lineWidth / 2 : title.left;
    }

    private float lineRight(Rect title) {
        return mode == MODE_EXACTLY ? title.centerX() + lineWidth / 2 : title.right;
    }
}
