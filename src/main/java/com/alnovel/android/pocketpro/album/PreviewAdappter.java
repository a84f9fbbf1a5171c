/*
 * List adapter for the full-screen preview that registers a photo delegate and a video delegate,
 * then binds the given AlbumBean list. Both delegates are kept as fields so the click setters can
 * hand listeners to them after construction. Photos take a tap listener and videos a touch
 * listener.
 */
package com.alnovel.android.pocketpro.album;

import android.view.View;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.nordavik.adapterdelegate.ListDelegationAdapter;

import java.util.List;

class PreviewAdappter extends ListDelegationAdapter<List<AlbumBean>> {

    private PreviewPhotoDelegate photoDelegate;
    private PreviewVideoDelegate videoDelegate;

    public PreviewAdappter(List<AlbumBean> items) {
        super();
        photoDelegate = new PreviewPhotoDelegate();
        videoDelegate = new PreviewVideoDelegate();
        delegatesManager.addDelegate(photoDelegate);
        delegatesManager.addDelegate(videoDelegate);
        setItems(items);
    }

    public void setOnPhotoClickListener(OnPhotoTapListener listener) {
        photoDelegate.setOnClickListener(listener);
    }

    public void setOnVideoClickListener(View.OnTouchListener listener) {
        videoDelegate.setOnClickListener(listener);
    }
}
