/*
 * Holds the context and view that presenters share; onDestroy clears the view, so any callback
 * that arrives later must check mView for null before using it.
 */
package com.alnovel.android.pocketpro.Presenter;

import android.content.Context;

import com.alnovel.android.pocketpro.Presenter.IView.IView;

/**
 * <p>
 * Fragment和Activity中的公共功能可以放到这
 */
public class BasePresenter<T extends IView> {
    protected Context mContext;
    protected T mView;

    protected BasePresenter(Context context, T view) {
        mContext = context;
        mView = view;
    }

    /**
     * 在View销毁时，置为null
     * (例如fragment在隐藏的时候，会被回收becomeInvisible)，
     * 此时如果有异步回调，则当异步回调返回时不一定会生效，所以需要一个销毁的回调，将view置为空，每个IView可以根据自己的需要在回调中为空做一些处理
     */
    public void onDestroy() {
        mView = null;
    }


}
