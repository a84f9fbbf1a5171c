/*
 * MagicIndicator that can be locked. While touchable is false, it intercepts and consumes every
 * touch, so neither it nor its children react to taps or swipes. Setting touchable back to true,
 * the default, restores normal handling.
 */
package com.alnovel.android.pocketpro.album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.lucode.hackware.magicindicator.MagicIndicator;

public class AlbumIndicator extends MagicIndicator {

    private boolean touchable = true;

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public AlbumIndicator(Context context) {
        super(context);
    }

    public AlbumIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchable) return super.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true here sends the whole gesture to onTouchEvent, which then swallows it.
        if (touchable) return super.onInterceptTouchEvent(ev);
        return true;
    }
}
