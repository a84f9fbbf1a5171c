package com.nordavik.adapterdelegate;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Base of a delegate: it says which items it draws and creates and binds their holders. The
 * holder lifecycle callbacks do nothing unless overridden.
 */
public abstract class AdapterDelegate<T> implements IDelegate<T> {

    @Override
    public abstract boolean isForViewType(@NonNull T items, int position);

    @NonNull
    @Override
    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

    @Override
    public abstract void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads);

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
    }

    @Override
    public boolean onFailedToRecycleView(@NonNull RecyclerView.ViewHolder holder) {
        return false;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
    }
}
