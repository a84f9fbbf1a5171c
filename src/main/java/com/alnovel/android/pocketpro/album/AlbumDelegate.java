/*
 * isForViewType accepts every position, so this delegate claims any item it is asked about. Each
 * bind reloads the thumbnail through Glide and sets the time, the check mark and the download icon
 * from the bean. It also installs new tap listeners tied to that bean, so a recycled cell always
 * reports the item it now shows.
 */
package com.alnovel.android.pocketpro.album;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.pocketpro.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nordavik.adapterdelegate.AdapterDelegate;

import java.util.List;

/**
 * Grid cell of the albums: the thumbnail, a video's length, the check mark of a chosen item and
 * the download state of a camera file. Taps go to the listener.
 */
class AlbumDelegate extends AdapterDelegate<List<AlbumBean>> {

    private AdapterListener<AlbumBean> listener;

    public AlbumDelegate(AdapterListener<AlbumBean> listener) {
        this.listener = listener;
    }

    @Override
    public boolean isForViewType(@NonNull List<AlbumBean> items, int position) {
        // Claims each position whatever the bean holds.
        return true;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
        return new AlbumHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull List<AlbumBean> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        AlbumHolder albumHolder = (AlbumHolder) holder;
        final AlbumBean bean = items.get(position);
        // A camera video is shown by its .THM thumbnail, a photo's path is already the .THM.
        String url = bean.path;
        // Only remote paths ending in .LRV or .MP4 change, and the match is case-sensitive.
        // Example: ".../SING0001.MP4" loses its last four characters (the dot and the extension)
        // and becomes ".../SING0001.THM". Local files and other suffixes are loaded as they are.
        if (url.startsWith("http") && (url.endsWith(".LRV") || url.endsWith(".MP4"))) {
            url = url.substring(0, url.length() - 4) + ".THM";
        }
        // DiskCacheStrategy.ALL caches both the fetched source and the resized result, so
        // scrolling back to a cell reads the disk cache instead of fetching again.
        Glide.with(albumHolder.ivThumb)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(albumHolder.ivThumb);
        albumHolder.tvTime.setText(bean.time);
        // A null time hides the field instead of leaving an empty gap.
        albumHolder.tvTime.setVisibility(bean.time == null ? View.GONE : View.VISIBLE);
        // Follows the bean's flag; the fragment flips the flag and then redraws.
        albumHolder.ivCheck.setVisibility(bean.isChecked ? View.VISIBLE : View.GONE);
        // Any state other than these two hides the icon. Each branch sets the visibility, because
        // the holder may still show a previous item's icon.
        switch (bean.downloadState) {
            case AlbumBean.DownloadState.DOWNLOADED:
                albumHolder.ivDownload.setImageResource(R.drawable.icon_pocket_downloaded_daochu);
                albumHolder.ivDownload.setVisibility(View.VISIBLE);
                break;
            case AlbumBean.DownloadState.DOWNLOADING:
                albumHolder.ivDownload.setImageResource(R.drawable.icon_pocket_download_daochu);
                albumHolder.ivDownload.setVisibility(View.VISIBLE);
                break;
            default:
                albumHolder.ivDownload.setVisibility(View.GONE);
        }
        // Set again on every bind and bound to this bean, so a reused view never reports an older
        // item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(bean, v);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) listener.onItemLongClick(bean, v);
                // Returning true consumes the long press, so the ordinary click does not also fire
                // after it.
                return true;
            }
        });
    }

    /**
     * Finds the four views once per inflated cell, so binding does not search the layout each
     * time.
     */
    static class AlbumHolder extends RecyclerView.ViewHolder {
        private ImageView ivThumb;
        private TextView tvTime;
        private ImageView ivCheck;
        private ImageView ivDownload;

        AlbumHolder(@NonNull View itemView) {
            super(itemView);
            ivThumb = itemView.findViewById(R.id.iv_album_thumb);
            tvTime = itemView.findViewById(R.id.tv_album_time);
            ivCheck = itemView.findViewById(R.id.iv_album_check);
            ivDownload = itemView.findViewById(R.id.iv_album_download);
        }
    }
}
