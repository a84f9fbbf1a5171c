/*
 * Adds a 25dp gap below the item at one adapter position in the camera settings list.
 * getItemOffsets compares each view's adapter position with the stored one and, on a match, sets
 * only a bottom offset; onDraw adds nothing beyond the default, so the gap is just empty space.
 */
package com.alnovel.android.pocketpro.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.pocketpro.utils.DisplayUtil;

/**
 * 相机设置页面  指定条目下方留出间隔
 */
public class CameraSettingItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * 需要留出间隔的条目位置
     */
    private final int mDecPosition;

    private Context mContext;

    public CameraSettingItemDecoration(Context context , int decorationPosition) {
        mContext = context;
        mDecPosition = decorationPosition;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The default offsets are zero, so items that do not match get no gap.
        super.getItemOffsets(outRect, view, parent, state);

        // Converted from dp on every call, so the gap scales with screen density.
        int dividerSize = DisplayUtil.dip2px( mContext , 25);
        if(mDecPosition == parent.getChildAdapterPosition(view)){
            outRect.set(0, 0, 0, dividerSize);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }
}
