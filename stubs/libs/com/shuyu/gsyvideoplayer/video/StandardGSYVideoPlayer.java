// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (com.shuyu.gsyvideoplayer.video), a video player view
// whose library no registry reached here serves and whose native ijk decoder could not run here. A plain
// stand-in renderer, written from the app's callers (PreviewActivity, video.CustomRenderVideoPlayer): it takes
// the URL, the title and the options in GSYVideoManager, opens no connection and decodes nothing, and reports
// that it plays: startPlayLogic goes to preparing, then on the main thread to playing, and the render surface
// (black) is reported with its size through onSurfaceSizeChanged; a restart or release first reports the old
// surface through onSurfaceDestroyed.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class StandardGSYVideoPlayer extends FrameLayout {

    private static final String TAG = "StandardGSYVideoPlayer";

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_ERROR = 7;

    protected int mCurrentState = CURRENT_STATE_NORMAL;
    protected String mUrl;
    protected TextView mTitleTextView;
    protected View mRenderView;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    private final Runnable prepared = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState != CURRENT_STATE_PREPAREING) return;
            mCurrentState = CURRENT_STATE_PLAYING;
            showSurface();
        }
    };

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.BLACK);
        mRenderView = new View(context);
        addView(mRenderView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTitleTextView = new TextView(context);
        mTitleTextView.setTextColor(Color.WHITE);
        addView(mTitleTextView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));
        mRenderView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
                if (surface == null) {
                    showSurface();
                } else {
                    onSurfaceSizeChanged(surface, right - left, bottom - top);
                }
            }
        });
    }

    /** Takes the stream to play and the title shown over it. Nothing is cached: cacheWithPlay has no effect. */
    public void setUp(String url, boolean cacheWithPlay, String title) {
        mUrl = url;
        mTitleTextView.setText(title);
    }

    /** Starts (or restarts) playing the URL given to setUp; without one the player goes to the error state. */
    public void startPlayLogic() {
        mainHandler.removeCallbacks(prepared);
        releaseSurface();
        if (TextUtils.isEmpty(mUrl)) {
            mCurrentState = CURRENT_STATE_ERROR;
            return;
        }
        if (IjkPlayerManager.getLogLevel() != IjkMediaPlayer.IJK_LOG_SILENT) {
            Log.i(TAG, "play " + mUrl + " with " + GSYVideoManager.instance().getOptionModelList());
        }
        mCurrentState = CURRENT_STATE_PREPAREING;
        mainHandler.post(prepared);
    }

    public boolean isInPlayingState() {
        return mCurrentState == CURRENT_STATE_PREPAREING || mCurrentState == CURRENT_STATE_PLAYING;
    }

    public void release() {
        mainHandler.removeCallbacks(prepared);
        releaseSurface();
        mCurrentState = CURRENT_STATE_NORMAL;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    /** The render surface has this size (first report included). For subclasses. */
    protected void onSurfaceSizeChanged(Surface surface, int width, int height) {
    }

    /** The render surface is going away. For subclasses. */
    protected void onSurfaceDestroyed(Surface surface) {
    }

    /** Makes the render surface once playing and laid out, and reports its size. */
    private void showSurface() {
        if (surface != null || mCurrentState != CURRENT_STATE_PLAYING) return;
        int width = mRenderView.getWidth();
        int height = mRenderView.getHeight();
        if (width <= 0 || height <= 0) return;
        surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.setDefaultBufferSize(width, height);
        surface = new Surface(surfaceTexture);
        onSurfaceSizeChanged(surface, width, height);
    }

    private void releaseSurface() {
        if (surface == null) return;
        Surface old = surface;
        surface = null;
        onSurfaceDestroyed(old);
        old.release();
        surfaceTexture.release();
        surfaceTexture = null;
    }
}
