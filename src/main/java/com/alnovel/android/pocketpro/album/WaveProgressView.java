package com.alnovel.android.pocketpro.album;

import android.content.Context;
import android.util.AttributeSet;

import com.alnovel.android.pocketpro.view.CompletedView;

/**
 * The album's download progress ring: a CompletedView that also gives back its progress.
 */
public class WaveProgressView extends CompletedView {

    private int mProgress;

    public WaveProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setProgress(int progress) {
        mProgress = progress;
        super.setProgress(progress);
    }

    public int getProgress() {
        return mProgress;
    }
}
