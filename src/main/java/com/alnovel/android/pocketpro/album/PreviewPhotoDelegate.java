/*
 * Adapter delegate that shows preview items whose names pass FileUtils.isImageFile as zoomable
 * PhotoViews. Each bind shows a loading view and has Glide load the item's path with .THM swapped
 * for .JPG, at full source size. The loading view is hidden once the image is ready, and the
 * shared tap listener is attached.
 */
package com.alnovel.android.pocketpro.album;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.nordavik.adapterdelegate.AdapterDelegate;
import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.view.LoadingView;

import java.util.List;

class PreviewPhotoDelegate extends AdapterDelegate<List<AlbumBean>> {

    private String TAG = getClass().getSimpleName();
    private OnPhotoTapListener listener;
    private WindowManager wm;

    public void setOnClickListener(OnPhotoTapListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isForViewType(List<AlbumBean> items, int position) {
        // Decides by the item's name, while binding loads from its path.
        return FileUtils.isImageFile(items.get(position).name);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preview_photo, parent, false);
        // The window manager is cached here and read on every bind; any holder that gets bound was
        // first built by this method.
        wm = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
        return new PreviewPhotoHolder(view);
    }

    @Override
    public void onBindViewHolder(List<AlbumBean> items, int position, RecyclerView.ViewHolder holder, List<Object> payloads) {
        PreviewPhotoHolder photoHolder = (PreviewPhotoHolder) holder;
        // Shown at the start of each bind because a recycled holder may still have it hidden from
        // an earlier image.
        photoHolder.progressBar.setVisibility(View.VISIBLE);
        AlbumBean bean = items.get(position);
        // Swapping .THM for .JPG loads the same-named JPG; a path without .THM is loaded
        // unchanged.
        String url = bean.path.replace(".THM", ".JPG");
        Point outSize = new Point();
        wm.getDefaultDisplay().getSize(outSize);

        // Overriding the size with SIZE_ORIGINAL decodes at the image's own pixel size instead of
        // the view's, and DiskCacheStrategy.ALL caches both the source data and the decoded
        // result.
        Glide.with(photoHolder.ptView)
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide go on with its normal failure handling; the
                        // loading view stays visible.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        ((PreviewPhotoHolder) holder).progressBar.setVisibility(View.GONE);
                        // Returning false lets Glide still put the drawable into the PhotoView
                        // itself.
                        return false;
                    }
                })
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(photoHolder.ptView);
        // Set on every bind so a recycled holder picks up the listener currently stored, which is
        // null if none was given.
        photoHolder.ptView.setOnPhotoTapListener(listener);
    }

    /**
     * Holds the PhotoView and loading view, looked up once per inflated item.
     */
    static class PreviewPhotoHolder extends RecyclerView.ViewHolder {
        private PhotoView ptView;
        private LoadingView progressBar;

        public PreviewPhotoHolder(@NonNull View itemView) {
            super(itemView);
            ptView = itemView.findViewById(R.id.ptView);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }
    }
}
