package com.alnovel.android.pocketpro.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * The live view player: tells its Callback when the render surface gets its size (the stream is
 * shown) and when the surface goes away (playback stopped, e.g. for a mode switch).
 */
public class CustomRenderVideoPlayer extends StandardGSYVideoPlayer {

    public interface Callback {
        void onSurfaceSizeChanged(Surface surface, int width, int height);

        void onSurfaceDestroyed(Surface surface);
    }

    private Callback mCallback;

    public CustomRenderVideoPlayer(Context context) {
        super(context);
    }

    public CustomRenderVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void onSurfaceSizeChanged(Surface surface, int width, int height) {
        super.onSurfaceSizeChanged(surface, width, height);
        if (mCallback != null) {
            mCallback.onSurfaceSizeChanged(surface, width, height);
        }
    }

    @Override
    protected void onSurfaceDestroyed(Surface surface) {
        super.onSurfaceDestroyed(surface);
        if (mCallback != null) {
            mCallback.onSurfaceDestroyed(surface);
        }
    }
}
