/*
 * Adapter delegate for the pages whose file name FileUtils does not treat as an image. Binding
 * releases any earlier video in the holder, sets the player up with the file's path and name, and
 * shows a play button that starts playback when tapped. Recycling releases the player again. The
 * touch listener set on the delegate goes to every bound player, which is how the preview screen
 * learns about taps.
 */
package com.alnovel.android.pocketpro.album;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.pocketpro.R;
import com.nordavik.adapterdelegate.AdapterDelegate;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.util.List;

/**
 * Full-screen page for every item that is not a photo: the video, played from its path (the
 * camera's small .LRV or a downloaded file) when its play button is tapped.
 */
class PreviewVideoDelegate extends AdapterDelegate<List<AlbumBean>> {

    /**
     * One listener shared by all pages. It only reaches players bound after setOnClickListener is
     * called; before that they get null.
     */
    private View.OnTouchListener listener;

    public void setOnClickListener(View.OnTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isForViewType(@NonNull List<AlbumBean> items, int position) {
        // The choice rests on the file name alone, not on the content or the path.
        return !FileUtils.isImageFile(items.get(position).name);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preview_video, parent, false);
        return new PreviewVideoHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull List<AlbumBean> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        final PreviewVideoHolder videoHolder = (PreviewVideoHolder) holder;
        AlbumBean bean = items.get(position);
        // A recycled holder may still hold the previous page's video, so it is released before
        // setUp takes the new path.
        videoHolder.player.release();
        videoHolder.player.setUp(bean.path, false, bean.name);
        // Shown again on every bind, because an earlier tap on a recycled holder may have hidden
        // it.
        videoHolder.ivPlay.setVisibility(View.VISIBLE);
        videoHolder.ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button hides itself so it no longer covers the playing video.
                v.setVisibility(View.GONE);
                videoHolder.player.startPlayLogic();
            }
        });
        videoHolder.player.setOnTouchListener(listener);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        ((PreviewVideoHolder) holder).player.release();
    }

    /**
     * Caches the player and play-button views once per holder, so binding does not look them up
     * again.
     */
    static class PreviewVideoHolder extends RecyclerView.ViewHolder {
        private StandardGSYVideoPlayer player;
        private ImageView ivPlay;

        PreviewVideoHolder(@NonNull View itemView) {
            super(itemView);
            player = itemView.findViewById(R.id.video_player);
            ivPlay = itemView.findViewById(R.id.iv_play);
        }
    }
}
