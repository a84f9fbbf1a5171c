/*
 * Shows one bitmap fitted to the view, next to its previous and next images, and turns touches
 * into panning, pinch zoom, double-tap zoom, page swipes and click messages. onTouchEvent updates
 * shared offset and ratio fields and sets mCurrentStatus. onDraw reads that status and calls one
 * drawing routine, which rebuilds the shared matrix from those fields. Animations (the slide-in
 * after new images are set, the snap back after a short drag and the double-tap zoom) run as
 * chains of runSwitchImage, which steps a value every STEP_TIME ms and invalidates until a drawing
 * routine removes it or a step is zero. Page turns, clicks and toolbar hiding go out as messages
 * to the handlers given to setPageChange; that method and setPlayBtn must be called before the
 * first touch.
 */
package com.selnelor.cameralib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.utils.LogHelper;

/**
 * The view draws its bitmaps itself in onDraw through one Matrix and holds no drawable of its own.
 */
public class SwitchImageView extends View {
    //当前视图状态信息
    private int mCurrentStatus;
    /**
     * Values of mCurrentStatus. onDraw switches on them, and touch handling and runSwitchImage set
     * them. Any status other than STATUS_INIT lasts until the next assignment, and every redraw in
     * between repeats its routine.
     */
    private static final int STATUS_NO_NULL = 0;
    private static final int STATUS_INIT = 1;
    private static final int STATUS_SHOW_DOUBLE_ZOOM = 2;
    private static final int STATUS_ZOOM = 3;
    private static final int STATUS_MOVE = 4;
    private static final int STATUS_CHECK = 5;
    private static final int STATUS_MOVEUP = 6;
    private static final int STATUS_UPDATE = 7;
    private static final int STATUS_BACK = 8;
    private static final int STATUS_SHOW_NORMAL = 9;


    //手指双击状态下消息传递信息
    private static final int SHOW_CURIMAGE = 1;
    private static final int SWITCH_IMAGE = 2;
    private static final int ZOOM_IMAGE = 3;
    //最大缩放倍数
    private static final int ZOOM_MAX_TIMES = 4;
    //双击时放大 / 缩放，阶段耗时；
    private static final int STEP_TIME = 30;
    //双击时放大 / 缩放，阶段步数；

    private static final int ZOOM_STEP_NUM = 10;
    //切换图片过程所需步数；
    private static final int SWITCH_STEP_NUM = 8;
    /**
     * Number of ticks a snap back is split into: fBackProgress is the remaining distance divided
     * by 10.
     */
    private static final int CUR_IMAGE_STEP_NUM = 10;
    /**
     * OnDoubleClick uses this twice: a ratio above twice mInitRatio counts as zoomed in, and
     * viewWidth / 2 is where the tapped point is aimed.
     */
    private static final float REF_TIMES = 2f;
    /**
     * Position and scale of the neighbour as move() last drew it. The sign of lastXImgMove chooses
     * the slide direction in the next STATUS_INIT. switchImageMove draws a neighbour beside the
     * sliding image with lastImgRatio and lastYImgMove. onLayout clears lastXImgMove.
     */
    private float lastXImgMove = 0;
    private float lastYImgMove = 0;
    private float lastImgRatio = 0;
    private float lastImgbmpWidth = 0;
    /**
     * Animated x offset of the current image during a slide-in or snap back; mTotalTranslateX then
     * holds the offset where the animation stops.
     */
    private float oriTranslateX;
    private float oriTranslateY;
    /**
     * Fit ratio and centring offsets of the neighbours, computed by nextInitBitmap and
     * backInitBitmap. backBitmapWidth is the scaled width needed to place the back image left of
     * the current one.
     */
    private float nextInitRatio;
    private float backInitRatio;
    private float backBitmapWidth;
    private float nextTotalTranslateX;
    private float nextTotalTranslateY;
    private float backTotalTranslateX;
    private float backTotalTranslateY;

    /**
     * The toolbar timer ticks every 100 ms and sends HIDE_TOOLBAR once its count reaches 40, so
     * about four seconds pass with no touch. Each touch event sets the count back to 0.
     */
    private static final int HIDE_TOOLBAR_COUNT = 40;
    private static final int HIDE_TOOLBAR_TIME = 100;

    // 缩放、平移后记录上一次缩放总值；
    private float mTotalRatio;

    /**
     * Per-tick x step of the slide-in (fSwitchProgress) and of the snap back (fBackProgress); a
     * step of zero stops runSwitchImage from reposting.
     */
    private float fSwitchProgress = 0;
    private float fBackProgress = 0;
    // 记录平移值，进行图片加载时需要对图片绘制位置进行归中；
    private float mTotalTranslateX;
    private float mTotalTranslateY;
    // 对图片进行缩放、平移、初始化时的临时变量；
    private float mInitRatio;
    /**
     * Finger distance at the previous pinch event. Each zoom step uses the ratio of the new
     * distance to this one, so scaling is applied incrementally.
     */
    private double mLastFingerDis;
    private float mCenterPointX;
    private float mCenterPointY;
    /**
     * Ratio of the latest pinch step, also used by zoom() to keep the pinch centre fixed.
     */
    private float mScaledRatio;
    /**
     * Size of the current image as last drawn, in view pixels; used for edge checks, page
     * thresholds and centring margins.
     */
    private float mCurrentBitmapWidth;
    private float mCurrentBitmapHeight;
    /**
     * Drag delta of the latest single-finger move, added to the stored offsets by move().
     */
    private float pointMovedDistanceX;
    private float pointMovedDistanceY;
    // 对图片进行手指触摸翻页时变量；
    private float lastPointXMove = -1;
    private float lastPointYMove = -1;
    // 点击屏幕变量；
    private float xDownLocal = -1;
    private float yDownLocal = -1;
    private float xUpLocal = -1;
    private float yUpLocal = -1;


    /**
     * Per-tick steps of the double-tap zoom. The offset steps are truncated to int, so their sum
     * can fall short; ShowNormalImage snaps to the targets at the end.
     */
    private int nZoomProgressX = 0;
    private int nZoomProgressY = 0;

    private float fZoomProgressRatio = 0;
    /**
     * End values of the double-tap zoom, set by OnDoubleClick.
     */
    private float targetTotalTranslateX = 0;
    private float targetTotalTranslateY = 0;
    private float targetTotalRatio = 0;
    /**
     * Tap tolerance in pixels: a movement of 11.9 px still counts as a tap, 12 px does not.
     */
    private static final int ERROR_VALUE = 12;
    /**
     * viewWidth / 8 is the swipe threshold, the slide-in step and the gap between the current
     * image and a neighbour; at 800 px wide that is 100 px.
     */
    private static final int WIDTH_WEIGHT = 8;

    private Bitmap mSourceBitmap;
    private Bitmap nextBitmap;
    private Bitmap backBitmap;
    /**
     * Shared by every drawing routine. Each one resets it and then applies scale before translate,
     * so the scale always acts about the origin.
     */
    private Matrix matrix = new Matrix();

    private int viewWidth;
    private int viewHeight;
    /**
     * Receives BACK_PAGE, NEXT_PAGE and ZOOM_IMAGE, the last one sent when a slide-in ends.
     */
    private Handler pagehandle = null;
    /**
     * Receives SHORT_CLICK, LONG_CLICK and HIDE_TOOLBAR.
     */
    private Handler onClickHandle = null;

    private static final String TAG = "SwitchImageView";
    /**
     * When true, pinch and double-tap zoom are ignored and the play button is shown while the view
     * is idle.
     */
    private boolean bVideo = true;
    private ImageView imgPlay = null;
    /**
     * While false, every touch event is consumed and ignored. It is cleared when a page turn, a
     * slide-in end or a double-tap zoom begins, and set again by the routines that finish a
     * redraw.
     */
    private boolean bEnableTouch = true;
    /**
     * Runs the animation, click and toolbar runnables; a no-argument Handler uses the looper of
     * the thread that creates the view.
     */
    private Handler handler = new Handler();

    /**
     * mWaitDouble is true when no first tap is pending. mTouchUp tells runOnclick whether the
     * finger was lifted before the double-click delay ended.
     */
    private boolean mWaitDouble = true;
    private boolean mTouchUp = true;
    private int mHidetoolbarTime = 0;

    public SwitchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the current image and redraws it fitted to the view through STATUS_UPDATE, which
     * also re-enables touch; a null bitmap only re-enables touch.
     */
    public void updateImageBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            mSourceBitmap = bitmap;
            mCurrentStatus = STATUS_UPDATE;
            invalidate();
        } else {
            bEnableTouch = true;
        }
    }

    /**
     * Stores the next neighbour and recomputes its fit without redrawing; the new values show on
     * the next drag or animation frame.
     */
    public void updateImageNext(Bitmap bitmap) {
        if (bitmap != null) {
            nextBitmap = bitmap;
            nextInitBitmap();
            LogHelper.d(TAG, "nextBitmap.viewWidth = " + bitmap.getWidth() + ", nextBitmap.getHeight = " + bitmap.getHeight());
        }
    }

    /**
     * Same as updateImageNext for the previous neighbour, and it also refreshes backBitmapWidth.
     */
    public void updateImageBack(Bitmap bitmap) {
        if (bitmap != null) {
            backBitmap = bitmap;
            backInitBitmap();
            LogHelper.d(TAG, "backBitmap.viewWidth = " + bitmap.getWidth() + ", backBitmap.getHeight = " + bitmap.getHeight());
        }
    }

    /**
     * Sets all three images and queues STATUS_INIT, which refits them and starts the slide-in.
     * imgPlay must already be set. With isRepaint false nothing is redrawn now, and the status
     * takes effect on the next redraw.
     */
    public void setImageBitmap(Bitmap bitmap, Bitmap next, Bitmap back, boolean isVideo, boolean isRepaint) {
        mSourceBitmap = bitmap;
        nextBitmap = next;
        backBitmap = back;
        mCurrentStatus = STATUS_INIT;
        bVideo = isVideo;
        if (bVideo) {
            imgPlay.setVisibility(View.VISIBLE);
        } else {
            imgPlay.setVisibility(View.GONE);
        }
        if (isRepaint) {
            invalidate();
            LogHelper.d(TAG, "STATUS_INIT");
        }
    }

    public void setPlayBtn(ImageView img) {
        imgPlay = img;
    }

    /**
     * Removes every pending post of runHideToolBar, which stops its chain.
     */
    public void shutHidetoolbarTime() {
        handler.removeCallbacks(runHideToolBar);
    }

    /**
     * Starts a tick chain from a count of zero. Each call posts a separate chain, and two running
     * chains would advance the count twice per interval.
     */
    public void openHidetoolbarTime() {
        mHidetoolbarTime = 0;
        handler.postDelayed(runHideToolBar, HIDE_TOOLBAR_TIME);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cached sizes are refreshed only on a size change. lastXImgMove is cleared so the next
        // STATUS_INIT draws without a slide.
        if (changed) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            lastXImgMove = 0;
            LogHelper.d(TAG, "lastXImgMove = " + lastXImgMove);
        }
    }

    /**
     * Runs on ACTION_DOWN before the new down point is stored, so the checks still see the
     * previous tap's down and up points. A first press arms runOnclick after
     * HiDefine.DOUBLE_CLICK_TIME. A second press before it runs consumes the pending tap, so
     * runOnclick then does nothing; it also zooms if the first tap moved less than ERROR_VALUE.
     */
    private void processPressEvent() {
        if (mWaitDouble) {
            mWaitDouble = false;
            mTouchUp = false;
            handler.postDelayed(runOnclick, HiDefine.DOUBLE_CLICK_TIME);
        } else {
            mWaitDouble = true;
            if (xDownLocal - xUpLocal < ERROR_VALUE && (xDownLocal - xUpLocal) > -ERROR_VALUE && yDownLocal - yUpLocal < ERROR_VALUE && (yDownLocal - yUpLocal) > -ERROR_VALUE) {
                OnDoubleClick();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogHelper.d(TAG, "event.getActionMasked() = " + event.getActionMasked());
        // Any touch, even while touch is disabled, restarts the toolbar countdown.
        mHidetoolbarTime = 0;
        // Returning true keeps the gesture coming to this view while it is ignored.
        if (bEnableTouch == false) {
            LogHelper.d(TAG, "bEnableTouch = " + bEnableTouch);
            return true;
        }
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_UP: {
                lastPointXMove = -1;
                lastPointYMove = -1;
                mTouchUp = true;
                xUpLocal = event.getX();
                yUpLocal = event.getY();
                // The page action is decided only when the last finger lifts. scrollLeft is the
                // centring margin of an image narrower than the view, so gaps are measured from
                // the centred position. A left or right gap over viewWidth/8 sends BACK_PAGE or
                // NEXT_PAGE and disables touch; a smaller positive gap snaps back over 10 ticks.
                // Example: view 800 wide, image width 800, dragged right 150: 150 > 100 gives
                // BACK_PAGE. Dragged right 60, it snaps with fBackProgress (0 - 60) / 10 = -6.
                if (event.getPointerCount() == 1) {
                    float scrollLeft = 0;
                    Message message = pagehandle.obtainMessage();
                    message.what = 0;
                    if (viewWidth > mCurrentBitmapWidth) {
                        scrollLeft = (viewWidth - mCurrentBitmapWidth) / (float) 2;
                    }
                    // The snap animation starts from the released position, and mTotalTranslateX
                    // is then reset to its end point.
                    oriTranslateX = mTotalTranslateX;
                    if ((mTotalTranslateX - scrollLeft) > (viewWidth * 1.0f / WIDTH_WEIGHT)) {
                        message.what = HiDefine.BACK_PAGE;
                        bEnableTouch = false;
                    } else if ((mTotalTranslateX - scrollLeft) <= (viewWidth * 1.0f / WIDTH_WEIGHT) && (mTotalTranslateX - scrollLeft) > 0) {
                        mTotalTranslateX = 0;
                        if (viewWidth > mCurrentBitmapWidth) {
                            mTotalTranslateX = (viewWidth - mCurrentBitmapWidth) / (float) 2;
                        }
                        mCurrentStatus = STATUS_MOVEUP;
                        fBackProgress = (mTotalTranslateX - oriTranslateX) / CUR_IMAGE_STEP_NUM;
                        invalidate();
                    } else if ((viewWidth - mCurrentBitmapWidth - mTotalTranslateX - scrollLeft) > (viewWidth * 1.0f / WIDTH_WEIGHT)) {
                        message.what = HiDefine.NEXT_PAGE;
                        bEnableTouch = false;
                    } else if ((viewWidth - mCurrentBitmapWidth - mTotalTranslateX - scrollLeft) <= (viewWidth * 1.0f / WIDTH_WEIGHT) && (viewWidth - mCurrentBitmapWidth - mTotalTranslateX - scrollLeft) > 0) {
                        mTotalTranslateX = viewWidth - mCurrentBitmapWidth;
                        if (viewWidth > mCurrentBitmapWidth) {
                            mTotalTranslateX = (viewWidth - mCurrentBitmapWidth) / (float) 2;
                        }
                        mCurrentStatus = STATUS_MOVEUP;
                        fBackProgress = (mTotalTranslateX - oriTranslateX) / CUR_IMAGE_STEP_NUM;
                        invalidate();
                    } else {
                        LogHelper.d(TAG, "no-operation");
                    }
                    // what stays 0 when no page action was chosen; only then is the play button
                    // shown again for video.
                    if (message.what != 0) {
                        pagehandle.sendMessage(message);
                    } else {
                        if (bVideo) {
                            imgPlay.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            break;
            case MotionEvent.ACTION_DOWN:
                imgPlay.setVisibility(View.GONE);
                // Must run before the new down point is stored; see processPressEvent.
                processPressEvent();
                xDownLocal = event.getX();
                yDownLocal = event.getY();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Going from two fingers to one: clearing the last point makes the next move start
                // a fresh drag instead of jumping by the distance to the lifted finger.
                if (event.getPointerCount() == 2) {
                    lastPointXMove = -1;
                    lastPointYMove = -1;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Baseline distance for the pinch that starts now.
                if (event.getPointerCount() == 2) {
                    mLastFingerDis = distanceBetweenFingers(event);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    float x = event.getX();
                    float y = event.getY();

                    // -1 marks that no baseline exists yet, so the first move of a drag has zero
                    // delta.
                    if (lastPointXMove == -1 && lastPointYMove == -1) {
                        lastPointXMove = x;
                        lastPointYMove = y;
                    }

                    mCurrentStatus = STATUS_MOVE;
                    pointMovedDistanceX = x - lastPointXMove;
                    pointMovedDistanceY = y - lastPointYMove;

                    // 滑动使用户看到图片的一部分边界；
                    // A drag to the right opens the left side, where the previous image is
                    // drawn; a drag to the left opens the right side, for the next image.
                    if ((mTotalTranslateX + pointMovedDistanceX) > 0 && pointMovedDistanceX > 0) {
                        // With no previous image, the horizontal part of this move is dropped, so
                        // the left edge cannot be dragged open.
                        if (backBitmap == null) {
                            pointMovedDistanceX = 0;
                        }
                    } else if (viewWidth - (mTotalTranslateX + pointMovedDistanceX) > mCurrentBitmapWidth && pointMovedDistanceX < 0) {
                        if (nextBitmap == null) {
                            pointMovedDistanceX = 0;
                        }
                    }

                    // Vertical drag is dropped whenever it would open a gap at the top or bottom,
                    // so an image no taller than the view never moves vertically.
                    if ((mTotalTranslateY + pointMovedDistanceY) > 0) {
                        pointMovedDistanceY = 0;
                    } else if (viewHeight - (mTotalTranslateY + pointMovedDistanceY) > mCurrentBitmapHeight) {
                        pointMovedDistanceY = 0;
                    }
                    // Redraw only when something moved; STATUS_MOVE stays set either way.
                    if (pointMovedDistanceX != 0 || pointMovedDistanceY != 0) {
                        invalidate();
                    }
                    lastPointXMove = x;
                    lastPointYMove = y;
                } else if (event.getPointerCount() == 2) {
                    // Video items ignore pinches.
                    if (bVideo) return true;
                    centerPointBetweenFingers(event);
                    double fingerDis = distanceBetweenFingers(event);
                    mCurrentStatus = STATUS_ZOOM;
                    if (mTotalRatio <= (mInitRatio * ZOOM_MAX_TIMES) && mTotalRatio >= mInitRatio) {
                        // 双指动作缩放系数情况下屏蔽缩放手势；
                        mScaledRatio = (float) (fingerDis / mLastFingerDis);
                        // At the cap with fingers spreading, only the baseline is updated. The
                        // 10e-8 tolerance absorbs float error in the clamped value.
                        if (Math.abs(mTotalRatio - (mInitRatio * ZOOM_MAX_TIMES)) < (10e-8) && mScaledRatio >= 1) {
                            mLastFingerDis = fingerDis;
                            return true;
                        }
                        // Example: mInitRatio 0.5 caps at 2.0. At 1.8 with fingers going from 200
                        // to 250 px, 1.8 * 1.25 = 2.25, which is clamped to 2.0.
                        mTotalRatio = mTotalRatio * mScaledRatio;
                        if (mTotalRatio > (mInitRatio * ZOOM_MAX_TIMES)) {
                            mTotalRatio = mInitRatio * ZOOM_MAX_TIMES;
                            LogHelper.d(TAG, "mTotalRatio = " + mTotalRatio);
                        } else if (mTotalRatio < mInitRatio) {
                            mTotalRatio = mInitRatio;
                        }
                        invalidate();
                        mLastFingerDis = fingerDis;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Draws whatever the current status asks for. Animation states post runSwitchImage from here,
     * so a frame can schedule the next tick.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Any exception from drawing, such as one from a recycled bitmap, is caught and logged, so
        // that frame is dropped instead of escaping onDraw.
        try {
            super.onDraw(canvas);
            LogHelper.d(TAG, "mCurrentStatus = " + mCurrentStatus);
            switch (mCurrentStatus) {
                // First frame of the double-tap zoom: draws the start state and posts the first
                // ZOOM_IMAGE tick.
                case STATUS_SHOW_DOUBLE_ZOOM:
                    mChangeStatus = ZOOM_IMAGE;
                    ShowNormalImage(canvas);
                    handler.postDelayed(runSwitchImage, STEP_TIME);
                    break;
                // The status is reset first, so redraws inside this frame or later only repaint
                // with the current matrix. The sign of lastXImgMove, recorded by move(), picks the
                // slide direction. Each step moves oriTranslateX by 1/8 of viewWidth. When
                // lastXImgMove is 0, no slide is started and no step is applied.
                case STATUS_INIT:
                    mCurrentStatus = STATUS_NO_NULL;
                    // With a null canvas, initBitmap only computes the fit; switchImageMove below
                    // does the drawing.
                    initBitmap(null);
                    nextInitBitmap();
                    backInitBitmap();
                    pointMovedDistanceX = 0;
                    pointMovedDistanceY = 0;
                    oriTranslateX = lastXImgMove;
                    if (lastXImgMove > 0) {
                        fSwitchProgress = -(viewWidth * 1.0f / WIDTH_WEIGHT);
                    } else if (lastXImgMove < 0) {
                        fSwitchProgress = (viewWidth * 1.0f / WIDTH_WEIGHT);
                    } else {
                        fSwitchProgress = 0;
                    }
                    oriTranslateY = mTotalTranslateY;
                    mChangeStatus = SWITCH_IMAGE;
                    oriTranslateX += fSwitchProgress;
                    switchImageMove(canvas);
                    // Only a nonzero offset starts the tick chain; otherwise the single
                    // switchImageMove call above is the whole slide.
                    if (lastXImgMove != 0) {
                        handler.postDelayed(runSwitchImage, 0);
                    }
                    break;
                // Redraws the image set by updateImageBitmap at its fitted scale and position,
                // which discards any zoom.
                case STATUS_UPDATE:
                    initBitmap(canvas);
                    break;
                case STATUS_ZOOM:
                    if (bVideo == true) {
                        break;
                    } else {
                        zoom(canvas);
                    }
                    break;
                case STATUS_MOVE:
                    move(canvas);
                    break;
                // Slide-in frame drawn after each SWITCH_IMAGE tick.
                case STATUS_CHECK:
                    switchImageMove(canvas);
                    break;
                // First frame of the snap back: arms the SHOW_CURIMAGE tick and draws the first
                // step.
                case STATUS_MOVEUP:
                    mChangeStatus = SHOW_CURIMAGE;
                    handler.postDelayed(runSwitchImage, STEP_TIME);
                    moveSlowUp(canvas);
                    break;
                // Later snap-back frames, reached after each tick.
                case STATUS_BACK:
                    moveSlowUp(canvas);
                    break;
                case STATUS_SHOW_NORMAL:
                    ShowNormalImage(canvas);
                    break;
                // Static frame: redraws with whatever matrix the last routine left.
                case STATUS_NO_NULL:
                    if (mSourceBitmap != null) {
                        canvas.drawBitmap(mSourceBitmap, matrix, null);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.d(TAG, "trying to use a recycled bitmap");
        }
    }

    /**
     * Double-tap zoom frame. Once the ratio reaches or passes targetTotalRatio in the direction of
     * the step, it snaps ratio and offsets to their targets, removes the tick chain and re-enables
     * touch. Until then it draws the in-between values stepped by runSwitchImage.
     */
    private void ShowNormalImage(Canvas canvas) {
        if (fZoomProgressRatio > 0 && mTotalRatio >= targetTotalRatio || fZoomProgressRatio < 0 && mTotalRatio <= targetTotalRatio) {
            handler.removeCallbacks(runSwitchImage);
            mTotalRatio = targetTotalRatio;
            mTotalTranslateX = targetTotalTranslateX;
            mTotalTranslateY = targetTotalTranslateY;
            bEnableTouch = true;
            LogHelper.d(TAG, "removeCallbacks");
        }
        matrix.reset();
        matrix.postScale(mTotalRatio, mTotalRatio);
        matrix.postTranslate(mTotalTranslateX, mTotalTranslateY);
        if (mSourceBitmap != null) {
            canvas.drawBitmap(mSourceBitmap, matrix, null);
        }
    }

    /**
     * Handlers for page and click messages. Both must be set before touch events arrive, since the
     * code calls them without null checks.
     */
    public void setPageChange(Handler pHandle, Handler onClickH) {
        pagehandle = pHandle;
        onClickHandle = onClickH;
    }

    /**
     * Pinch frame: draws at mTotalRatio and stores the offsets and drawn size for the next event.
     * A null source draws nothing and leaves bEnableTouch unchanged.
     */
    private void zoom(Canvas canvas) {

        if (mSourceBitmap == null) {
            return;
        }

        matrix.reset();
        matrix.postScale(mTotalRatio, mTotalRatio);
        // 缩放后对图片进行偏移，以保证缩放后中心点位置不变
        float scaledWidth = mSourceBitmap.getWidth() * mTotalRatio;
        float scaledHeight = mSourceBitmap.getHeight() * mTotalRatio;
        float translateX = 0f;
        float translateY = 0f;
        // 如果当前图片宽度小于屏幕宽度，则按屏幕中心进行缩放，否则按两指中心点缩放。
        if (mCurrentBitmapWidth < viewWidth) {
            translateX = (viewWidth - scaledWidth) / 2f;
        } else {
            // Keeps the pinch centre over the same image point with T' = T*s + c*(1-s). Example: T
            // = -100, c = 400, s = 1.1 gives -110 - 40 = -150. The point 500 px into the image,
            // now at 550, stays at 400.
            translateX = mTotalTranslateX * mScaledRatio + mCenterPointX
                    * (1 - mScaledRatio);
            // 进行边界检查，保证图片缩放后在水平方向上不会偏移出屏幕
            if (translateX > 0) {
                translateX = 0;
            } else if ((viewWidth - translateX) > scaledWidth) {
                translateX = viewWidth - scaledWidth;
            }
        }
        // The vertical axis follows the same rule with the centre y, and the choice uses the
        // height from before this step.
        if (mCurrentBitmapHeight < viewHeight) {
            translateY = (viewHeight - scaledHeight) / 2f;
        } else {
            translateY = mTotalTranslateY * mScaledRatio + mCenterPointY
                    * (1 - mScaledRatio);
            if (translateY > 0) {
                translateY = 0;
            } else if ((viewHeight - translateY) > scaledHeight) {
                translateY = viewHeight - scaledHeight;
            }
        }
        matrix.postTranslate(translateX, translateY);
        // Stored so the next pinch step and the next drag start from this frame.
        mTotalTranslateX = translateX;
        mTotalTranslateY = translateY;
        mCurrentBitmapWidth = scaledWidth;
        mCurrentBitmapHeight = scaledHeight;
        canvas.drawBitmap(mSourceBitmap, matrix, null);
        bEnableTouch = true;
    }

    /**
     * Snap-back frame: moves oriTranslateX one fBackProgress step toward mTotalTranslateX. On
     * reaching or passing it, it clamps, removes the tick chain and re-enables touch.
     * runSwitchImage also adds fBackProgress on each tick, so after the first frame oriTranslateX
     * moves two steps per tick.
     */
    private void moveSlowUp(Canvas canvas) {
        if (mSourceBitmap == null) {
            handler.removeCallbacks(runSwitchImage);
            bEnableTouch = true;
            return;
        }
        matrix.reset();
        matrix.postScale(mTotalRatio, mTotalRatio);
        oriTranslateX += fBackProgress;
        // The sign of the step gives the direction, so the end test flips with it.
        if (fBackProgress > 0) {
            if (oriTranslateX >= mTotalTranslateX) {
                oriTranslateX = mTotalTranslateX;
                handler.removeCallbacks(runSwitchImage);
                bEnableTouch = true;
            }
        } else {
            if (oriTranslateX <= mTotalTranslateX) {
                oriTranslateX = mTotalTranslateX;
                handler.removeCallbacks(runSwitchImage);
                bEnableTouch = true;
            }
        }
        matrix.postTranslate(oriTranslateX, mTotalTranslateY);
        canvas.drawBitmap(mSourceBitmap, matrix, null);

        // A positive step means the image returns rightward after a left drag, so nextBitmap may
        // show in the right gap. Otherwise backBitmap may show on the left. Each shows only while
        // its gap exceeds viewWidth/8.
        int scrollLeft = 0;
        if (fBackProgress > 0) {
            if (viewWidth > mCurrentBitmapWidth) {
                scrollLeft = (int) (viewWidth - mCurrentBitmapWidth) / 2;
            }
            if ((viewWidth - mCurrentBitmapWidth - oriTranslateX) - scrollLeft > viewWidth / (float) WIDTH_WEIGHT) {
                if (nextBitmap != null) {
                    matrix.reset();
                    matrix.postScale(nextInitRatio, nextInitRatio);
                    matrix.postTranslate(mCurrentBitmapWidth + oriTranslateX + scrollLeft + viewWidth / (float) WIDTH_WEIGHT + nextTotalTranslateX, nextTotalTranslateY);
                    canvas.drawBitmap(nextBitmap, matrix, null);
                }
            }
        } else {
            if (oriTranslateX > viewWidth / (float) WIDTH_WEIGHT) {
                if (backBitmap != null) {
                    matrix.reset();
                    matrix.postScale(backInitRatio, backInitRatio);
                    matrix.postTranslate(oriTranslateX - viewWidth / (float) WIDTH_WEIGHT - backBitmapWidth - backTotalTranslateX - mTotalTranslateX, backTotalTranslateY);
                    canvas.drawBitmap(backBitmap, matrix, null);
                }
            }
        }
    }

    /**
     * Drag frame: adds the pending delta to the stored offsets and draws the current image. When a
     * side gap exceeds viewWidth/8, it draws that side's neighbour and records its position and
     * the current scale in the last* fields for the next STATUS_INIT slide-in. When neither gap is
     * that wide, those fields keep their earlier values.
     */
    private void move(Canvas canvas) {

        matrix.reset();
        float translateX = mTotalTranslateX + pointMovedDistanceX;
        float translateY = mTotalTranslateY + pointMovedDistanceY;
        matrix.postScale(mTotalRatio, mTotalRatio);
        matrix.postTranslate(translateX, translateY);
        mTotalTranslateX = translateX;
        mTotalTranslateY = translateY;
        if (mSourceBitmap != null) {
            canvas.drawBitmap(mSourceBitmap, matrix, null);
        }
        if (mTotalTranslateX > viewWidth / (float) WIDTH_WEIGHT) {
            matrix.reset();
            matrix.postScale(backInitRatio, backInitRatio);
            // Left edge of the back image: the current left offset minus the gap, its scaled width
            // and its own centring offset. A current image narrower than the view also subtracts
            // its own centring margin.
            lastXImgMove = -backBitmapWidth - backTotalTranslateX + mTotalTranslateX - viewWidth / (float) WIDTH_WEIGHT;
            if (viewWidth > mCurrentBitmapWidth) {
                lastXImgMove = lastXImgMove - (viewWidth - mCurrentBitmapWidth) / 2;
            }
            lastYImgMove = mTotalTranslateY;
            lastImgRatio = mTotalRatio;
            lastImgbmpWidth = mCurrentBitmapWidth;
            matrix.postTranslate(lastXImgMove, backTotalTranslateY);
            if (backBitmap != null) {

                canvas.drawBitmap(backBitmap, matrix, null);
            }

        } else if (viewWidth - mCurrentBitmapWidth - mTotalTranslateX > viewWidth / (float) WIDTH_WEIGHT) {
            matrix.reset();
            matrix.postScale(nextInitRatio, nextInitRatio);
            lastYImgMove = mTotalTranslateY;
            lastImgRatio = mTotalRatio;
            lastImgbmpWidth = mCurrentBitmapWidth;
            // Left edge of the next image: the current image's right edge plus the gap and the
            // neighbour's centring offset, plus the margin when the current image is narrower than
            // the view.
            lastXImgMove = mCurrentBitmapWidth + mTotalTranslateX + viewWidth / (float) WIDTH_WEIGHT + nextTotalTranslateX;
            if (viewWidth > mCurrentBitmapWidth) {
                lastXImgMove = lastXImgMove + (viewWidth - mCurrentBitmapWidth) / 2;
            }
            matrix.postTranslate(lastXImgMove, nextTotalTranslateY);
            if (nextBitmap != null) {
                canvas.drawBitmap(nextBitmap, matrix, null);
            }

        }
    }

    /**
     * Tick of every animation. mChangeStatus picks what to step: the snap back, the slide-in or
     * the double-tap zoom. The tick then sets the matching frame status, invalidates and reposts
     * itself every STEP_TIME ms. The chain stops when a drawing routine removes it, or here when a
     * slide step is zero.
     */
    Runnable runSwitchImage = new Runnable() {
        @Override
        public void run() {

            switch (mChangeStatus) {
                case SHOW_CURIMAGE:
                    mCurrentStatus = STATUS_BACK;
                    oriTranslateX += fBackProgress;
                    if (fBackProgress == 0) {
                        return;
                    }
                    break;
                case SWITCH_IMAGE:
                    oriTranslateX += fSwitchProgress;
                    mCurrentStatus = STATUS_CHECK;
                    if (fSwitchProgress == 0) {
                        return;
                    }
                    break;
                // The zoom steps are applied here; ShowNormalImage only draws and checks for the
                // end.
                case ZOOM_IMAGE:
                    mCurrentStatus = STATUS_SHOW_NORMAL;
                    mTotalTranslateY = mTotalTranslateY + nZoomProgressY;
                    mTotalTranslateX = mTotalTranslateX + nZoomProgressX;
                    mTotalRatio = mTotalRatio + fZoomProgressRatio;
                    break;
            }
            invalidate();
            handler.postDelayed(this, STEP_TIME);
        }
    };
    /**
     * Self-reposting idle counter; see HIDE_TOOLBAR_COUNT. It keeps running after sending and
     * counts again from 1.
     */
    Runnable runHideToolBar = new Runnable() {
        @Override
        public void run() {
            if (mHidetoolbarTime >= HIDE_TOOLBAR_COUNT) {
                Message message = onClickHandle.obtainMessage();
                message.what = HiDefine.HIDE_TOOLBAR;
                onClickHandle.sendMessage(message);
                mHidetoolbarTime = 0;
            }
            mHidetoolbarTime++;
            handler.postDelayed(this, HIDE_TOOLBAR_TIME);
        }
    };
    /**
     * Which step runSwitchImage applies; onDraw sets it just before the first tick is posted.
     */
    private int mChangeStatus;

    /**
     * Runs once per first tap, after the double-click delay. If a second tap already came,
     * mWaitDouble is true and nothing happens. A lifted finger that moved less than ERROR_VALUE
     * gives SHORT_CLICK. A finger still down gives LONG_CLICK whatever its movement.
     */
    Runnable runOnclick = new Runnable() {
        @Override
        public void run() {
            if (!mWaitDouble) {
                if (mTouchUp) {
                    mWaitDouble = true;
                    if (xDownLocal - xUpLocal < ERROR_VALUE && (xDownLocal - xUpLocal) > -ERROR_VALUE && yDownLocal - yUpLocal < ERROR_VALUE && (yDownLocal - yUpLocal) > -ERROR_VALUE) {
                        Message message = onClickHandle.obtainMessage();
                        message.what = HiDefine.SHORT_CLICK;
                        onClickHandle.sendMessage(message);
                    }
                } else {
                    mWaitDouble = true;
                    Message message = onClickHandle.obtainMessage();
                    message.what = HiDefine.LONG_CLICK;
                    onClickHandle.sendMessage(message);
                }
            }
        }
    };


    /**
     * Slide-in frame. The image is drawn at oriTranslateX until it reaches its fitted
     * mTotalTranslateX, from above for a non-negative lastXImgMove and from below for a negative
     * one. Then it is drawn there, the chain is removed, the play button returns for video,
     * ZOOM_IMAGE goes to pagehandle and touch is disabled. Example: view 800 wide,
     * mTotalTranslateX 0, lastXImgMove 900: frames are drawn at 800, 700 and so on down to 0,
     * where the slide stops.
     */
    private void switchImageMove(Canvas canvas) {
        if (mSourceBitmap == null) {
            handler.removeCallbacks(runSwitchImage);
            bEnableTouch = true;
            return;
        }
        matrix.reset();
        float translateX = oriTranslateX + pointMovedDistanceX;
        float translateY = oriTranslateY + pointMovedDistanceY;
        matrix.postScale(mTotalRatio, mTotalRatio);
        if (lastXImgMove < 0) {
            if (mTotalTranslateX <= oriTranslateX) {
                matrix.postTranslate(mTotalTranslateX, translateY);
                canvas.drawBitmap(mSourceBitmap, matrix, null);
                handler.removeCallbacks(runSwitchImage);
                if (bVideo) {
                    imgPlay.setVisibility(View.VISIBLE);
                }
                Message message = pagehandle.obtainMessage();
                message.what = ZOOM_IMAGE;
                pagehandle.sendMessage(message);
                bEnableTouch = false;
                return;
            }
        } else if (mTotalTranslateX >= oriTranslateX) {
            matrix.postTranslate(mTotalTranslateX, translateY);
            canvas.drawBitmap(mSourceBitmap, matrix, null);
            handler.removeCallbacks(runSwitchImage);
            if (bVideo) {
                imgPlay.setVisibility(View.VISIBLE);
            }
            Message message = pagehandle.obtainMessage();
            message.what = ZOOM_IMAGE;
            pagehandle.sendMessage(message);
            bEnableTouch = false;
            return;
        }
        matrix.postTranslate(translateX, translateY);
        canvas.drawBitmap(mSourceBitmap, matrix, null);
        // While the slide leaves a gap wider than viewWidth/8, the neighbour on that side is drawn
        // with the scale and y that move() recorded.
        if (lastXImgMove < 0) {
            if ((viewWidth - mCurrentBitmapWidth - translateX) > (viewWidth / (float) WIDTH_WEIGHT)) {
                if (nextBitmap != null) {
                    matrix.reset();
                    matrix.postScale(lastImgRatio, lastImgRatio);
                    matrix.postTranslate(mCurrentBitmapWidth + translateX + viewWidth / (float) WIDTH_WEIGHT + nextTotalTranslateX + mTotalTranslateX, lastYImgMove);
                    canvas.drawBitmap(nextBitmap, matrix, null);
                }
            }
        } else {
            if (translateX > viewWidth / (float) WIDTH_WEIGHT) {
                if (backBitmap != null) {
                    matrix.reset();
                    matrix.postScale(lastImgRatio, lastImgRatio);
                    matrix.postTranslate(translateX - viewWidth / (float) WIDTH_WEIGHT - lastImgbmpWidth - backTotalTranslateX - mTotalTranslateX, lastYImgMove);
                    canvas.drawBitmap(backBitmap, matrix, null);
                }
            }
        }
    }

    /**
     * Toggles between fitted and maximum zoom around the first tap's down point, then animates
     * over ZOOM_STEP_NUM ticks with touch disabled. Video items and a null source are ignored.
     */
    private void OnDoubleClick() {
        if (bVideo) return;
        if (mSourceBitmap == null) {
            return;
        }
        // Above twice the fit ratio, zoom back out to the fitted, centred state.
        if (mInitRatio * REF_TIMES < mTotalRatio) {

            targetTotalRatio = mInitRatio;
            mCurrentBitmapWidth = targetTotalRatio * mSourceBitmap.getWidth();
            mCurrentBitmapHeight = targetTotalRatio * mSourceBitmap.getHeight();
            targetTotalTranslateX = (viewWidth - mCurrentBitmapWidth) / 2;
            targetTotalTranslateY = (viewHeight - mCurrentBitmapHeight) / 2;

        } else {
            // Otherwise zoom to the cap. The delta is the tapped point's distance from the image's
            // left edge at the new scale. The target puts that point at viewWidth / 2, clamped
            // between 0 and viewWidth minus the new width. Example: view 800 wide, 1600 px bitmap
            // fitted at 0.5 with offset 0, tap at x 600: new width 3200, delta 600 * 4 = 2400,
            // target 400 - 2400 = -2000.
            targetTotalRatio = mInitRatio * ZOOM_MAX_TIMES;
            float deltaTotalTranslateX;
            deltaTotalTranslateX = (xDownLocal - mTotalTranslateX) * (targetTotalRatio * mSourceBitmap.getWidth() / mCurrentBitmapWidth);
            mCurrentBitmapWidth = targetTotalRatio * mSourceBitmap.getWidth();
            if (viewWidth / REF_TIMES + deltaTotalTranslateX > mCurrentBitmapWidth) {
                targetTotalTranslateX = viewWidth - mCurrentBitmapWidth;
            } else {
                if (deltaTotalTranslateX - viewWidth / REF_TIMES < 0) {
                    targetTotalTranslateX = 0;
                } else {
                    targetTotalTranslateX = -deltaTotalTranslateX + viewWidth / REF_TIMES;
                }
            }
            float deltaTotalTranslateY;
            // Same rule vertically, against viewHeight.
            deltaTotalTranslateY = (yDownLocal - mTotalTranslateY) * targetTotalRatio * mSourceBitmap.getHeight() / mCurrentBitmapHeight;
            mCurrentBitmapHeight = targetTotalRatio * mSourceBitmap.getHeight();
            if (viewHeight / REF_TIMES + deltaTotalTranslateY > mCurrentBitmapHeight) {
                targetTotalTranslateY = viewHeight - mCurrentBitmapHeight;

            } else {
                if (deltaTotalTranslateY - viewHeight / REF_TIMES < 0) {
                    targetTotalTranslateY = 0;
                } else {
                    targetTotalTranslateY = -deltaTotalTranslateY + viewHeight / REF_TIMES;
                }
            }
        }
        // The size fields already hold the target size here, while the ratio and offsets reach
        // their targets over ten ticks.
        nZoomProgressX = (int) ((targetTotalTranslateX - mTotalTranslateX) / ZOOM_STEP_NUM);
        nZoomProgressY = (int) ((targetTotalTranslateY - mTotalTranslateY) / ZOOM_STEP_NUM);
        fZoomProgressRatio = (targetTotalRatio - mTotalRatio) / ZOOM_STEP_NUM;
        mCurrentStatus = STATUS_SHOW_DOUBLE_ZOOM;
        LogHelper.d(TAG, "mTotalRatio = " + mTotalRatio + ", targetTotalRatio = " + targetTotalRatio);
        bEnableTouch = false;
        invalidate();
    }

    /**
     * Fits the current image to the view and stores its fit ratio, offsets and drawn size;
     * mTotalRatio restarts at the fit ratio. Example: view 800x1200, bitmap 1600x900: 2.0 > 0.75,
     * so width limits, ratio 0.5, size 800x450, y offset (1200 - 450) / 2 = 375. With a null
     * canvas nothing is drawn and touch is not re-enabled.
     */
    private void initBitmap(Canvas canvas) {
        if (mSourceBitmap != null) {
            // 获取图片宽高
            int bitmapWidth = mSourceBitmap.getWidth();
            int bitmapHeight = mSourceBitmap.getHeight();
            // 记录首图偏移值
            mTotalTranslateY = 0;
            mTotalTranslateX = 0;

            if (bitmapWidth <= viewWidth && bitmapHeight <= viewHeight) {
                // 图片宽高都小于屏幕宽高时，无需缩放直接将图片居中显示
                mTotalTranslateX = (viewWidth - mSourceBitmap.getWidth()) / (float) 2;
                mTotalTranslateY = (viewHeight - mSourceBitmap.getHeight()) / (float) 2;
                mInitRatio = 1;
                mTotalRatio = mInitRatio;
                mCurrentBitmapWidth = bitmapWidth;
                mCurrentBitmapHeight = bitmapHeight;
            } else {
                // 图片宽或高大于屏幕宽高时
                if ((1.0f * bitmapWidth / viewWidth) > (1.0f * bitmapHeight / viewHeight)) {
                    // 图片宽高比大于屏幕宽高比时，将图片按比例缩小至宽与屏幕宽相等，居中显示。
                    mInitRatio = (float) viewWidth / (float) bitmapWidth;
                    mTotalRatio = mInitRatio;
                    mTotalTranslateY = (viewHeight - (mInitRatio * mSourceBitmap.getHeight())) / (float) 2;
                } else {
                    // 图片宽高比小于于屏幕宽高比时，将图片按比例缩小至高与屏幕高相等，居中显示。
                    mInitRatio = (float) viewHeight / (float) bitmapHeight;
                    mTotalRatio = mInitRatio;
                    mTotalTranslateX = (viewWidth - (mInitRatio * bitmapWidth)) / (float) 2;
                }
                mCurrentBitmapWidth = bitmapWidth * mInitRatio;
                mCurrentBitmapHeight = bitmapHeight * mInitRatio;
            }
            if (canvas != null) {
                matrix.reset();
                matrix.postScale(mInitRatio, mInitRatio);
                matrix.postTranslate(mTotalTranslateX, mTotalTranslateY);
                canvas.drawBitmap(mSourceBitmap, matrix, null);
                bEnableTouch = true;
            }
        }
    }

    /**
     * Same fit rule for the previous image, kept in the back* fields; backBitmapWidth places it
     * left of the current image. Nothing is drawn here.
     */
    private void backInitBitmap() {
        if (backBitmap != null) {
            // 获取图片宽高
            int bitmapWidth = backBitmap.getWidth();
            int bitmapHeight = backBitmap.getHeight();
            // 记录首图偏移值
            backTotalTranslateY = 0;
            backTotalTranslateX = 0;

            if (bitmapWidth <= viewWidth && bitmapHeight <= viewHeight) {
                // 图片宽高都小于屏幕宽高时，无需缩放直接将图片居中显示
                backTotalTranslateX = (viewWidth - backBitmap.getWidth()) / (float) 2;
                backTotalTranslateY = (viewHeight - backBitmap.getHeight()) / (float) 2;
                backInitRatio = 1;
                backBitmapWidth = bitmapWidth;
            } else {
                // 图片宽或高大于屏幕宽高时
                if ((1.0f * bitmapWidth / viewWidth) > (1.0f * bitmapHeight / viewHeight)) {
                    // 图片宽高比大于屏幕宽高比时，将图片按比例缩小至宽与屏幕宽相等，居中显示。
                    backInitRatio = (float) viewWidth / (float) bitmapWidth;
                    backTotalTranslateY = (viewHeight - (backInitRatio * backBitmap.getHeight())) / (float) 2;
                } else {
                    // 图片宽高比小于于屏幕宽高比时，将图片按比例缩小至高与屏幕高相等，居中显示。
                    backInitRatio = (float) viewHeight / (float) bitmapHeight;
                    backTotalTranslateX = (viewWidth - (backInitRatio * bitmapWidth)) / (float) 2;
                }
                backBitmapWidth = bitmapWidth * backInitRatio;
            }
        }
    }

    /**
     * Same fit rule for the next image. No width is kept, because it is placed from the current
     * image's right edge.
     */
    private void nextInitBitmap() {
        if (nextBitmap != null) {
            // 获取图片宽高
            int bitmapWidth = nextBitmap.getWidth();
            int bitmapHeight = nextBitmap.getHeight();
            // 记录首图偏移值
            nextTotalTranslateY = 0;
            nextTotalTranslateX = 0;

            if (bitmapWidth <= viewWidth && bitmapHeight <= viewHeight) {
                // 图片宽高都小于屏幕宽高时，无需缩放直接将图片居中显示
                nextTotalTranslateX = (viewWidth - nextBitmap.getWidth()) / (float) 2;
                nextTotalTranslateY = (viewHeight - nextBitmap.getHeight()) / (float) 2;
                nextInitRatio = 1;
            } else {
                // 图片宽或高大于屏幕宽高时
                if ((1.0f * bitmapWidth / viewWidth) > (1.0f * bitmapHeight / viewHeight)) {
                    // 图片宽高比大于屏幕宽高比时，将图片按比例缩小至宽与屏幕宽相等，居中显示。
                    nextInitRatio = (float) viewWidth / (float) bitmapWidth;
                    nextTotalTranslateY = (viewHeight - (nextInitRatio * nextBitmap.getHeight())) / (float) 2;
                } else {
                    // 图片宽高比小于于屏幕宽高比时，将图片按比例缩小至高与屏幕高相等，居中显示。
                    nextInitRatio = (float) viewHeight / (float) bitmapHeight;
                    nextTotalTranslateX = (viewWidth - (nextInitRatio * bitmapWidth)) / (float) 2;
                }
            }
        }
    }

    /**
     * Straight-line distance between pointers 0 and 1; it is called only while two pointers are
     * down.
     */
    private double distanceBetweenFingers(MotionEvent event) {
        float disX = Math.abs(event.getX(0) - event.getX(1));
        float disY = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(disX * disX + disY * disY);
    }

    /**
     * Midpoint of pointers 0 and 1, used by zoom() as the fixed point.
     */
    private void centerPointBetweenFingers(MotionEvent event) {
        float xPoint0 = event.getX(0);
        float yPoint0 = event.getY(0);
        float xPoint1 = event.getX(1);
        float yPoint1 = event.getY(1);
        mCenterPointX = (xPoint0 + xPoint1) / 2;
        mCenterPointY = (yPoint0 + yPoint1) / 2;
    }
}
