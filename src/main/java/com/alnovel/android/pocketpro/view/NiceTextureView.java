/*
 * Sizes a TextureView so the video keeps its aspect ratio inside the parent's measure constraints.
 * adaptVideoSize and setRotation store new inputs and request layout. onMeasure swaps the width
 * and height specs at 90 or 270 degrees, because the rotated view fills the other axis. It then
 * fits the video ratio into whichever sides are fixed or capped. Until both video sides are
 * positive, the view takes getDefaultSize of the specs.
 */
package com.alnovel.android.pocketpro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class NiceTextureView extends TextureView {
    private int videoWidth;
    private int videoHeight;

    public NiceTextureView(Context context) {
        super(context);
    }

    public NiceTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NiceTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void adaptVideoSize(int videoWidth, int videoHeight) {
        // Relayout happens when the width or the height differs from the stored size.
        if (this.videoWidth != videoWidth || this.videoHeight != videoHeight) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            requestLayout();
        }

    }

    /**
     * Rotation decides which spec each side is measured against, so any change triggers a
     * relayout.
     */
    public void setRotation(float rotation) {
        if (rotation != this.getRotation()) {
            super.setRotation(rotation);
            requestLayout();
        }

    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float viewRotation = this.getRotation();
        if (viewRotation == 90.0F || viewRotation == 270.0F) {
            int temp = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = temp;
        }

        // With no video size yet, getDefaultSize gives the spec size for EXACTLY or AT_MOST and 0
        // for UNSPECIFIED.
        int finalWidth = getDefaultSize(this.videoWidth, widthMeasureSpec);
        int finalHeight = getDefaultSize(this.videoHeight, heightMeasureSpec);
        if (this.videoWidth > 0 && this.videoHeight > 0) {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
            finalWidth = widthSpecSize;
            finalHeight = heightSpecSize;
            int w;
            // With both sides exact, the side that is too long for the ratio shrinks. Example:
            // 1080x1080 box, 1920x1080 video gives height 1080 * 1080 / 1920 = 607.
            if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                w = this.videoWidth;
                int h = this.videoHeight;
                if (w * heightSpecSize < widthSpecSize * h) {
                    finalWidth = heightSpecSize * w / h;
                } else if (w * heightSpecSize > widthSpecSize * h) {
                    finalHeight = widthSpecSize * h / w;
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                finalWidth = widthSpecSize;
                w = this.videoHeight * widthSpecSize / this.videoWidth;
                if (heightSpecMode == MeasureSpec.AT_MOST && w > heightSpecSize) {
                    finalWidth = heightSpecSize * this.videoWidth / this.videoHeight;
                } else {
                    finalHeight = w;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                finalHeight = heightSpecSize;
                w = heightSpecSize * this.videoWidth / this.videoHeight;
                if (widthSpecMode == MeasureSpec.AT_MOST && w > widthSpecSize) {
                    finalHeight = widthSpecSize * this.videoHeight / this.videoWidth;
                } else {
                    finalWidth = w;
                }
            } else {
                w = this.videoWidth;
                int h = this.videoHeight;
                if (heightSpecMode == MeasureSpec.AT_MOST && h > heightSpecSize) {
                    finalHeight = heightSpecSize;
                    w = heightSpecSize * this.videoWidth / this.videoHeight;
                } else {
                    finalHeight = h;
                }

                if (widthSpecMode == MeasureSpec.AT_MOST && w > widthSpecSize) {
                    finalHeight = widthSpecSize * this.videoHeight / this.videoWidth;
                } else {
                    finalWidth = w;
                }
            }
        }

        this.setMeasuredDimension(finalWidth, finalHeight);
    }
}
