package com.nordavik.adapterdelegate;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class AbsListItemAdapterDelegate<I extends T, T, VH extends RecyclerView.ViewHolder> extends AdapterDelegate<List<T>> {

    @Override
    public final boolean isForViewType(@NonNull List<T> items, int position) {
        return isForViewType(items.get(position), items, position);
    }

    protected abstract boolean isForViewType(@NonNull T item, @NonNull List<T> items, int position);

    @NonNull
    @Override
    public abstract VH onCreateViewHolder(ViewGroup parent);

    @Override
    public final void onBindViewHolder(@NonNull List<T> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        onBindViewHolder((I) items.get(position), (VH) holder, payloads);
    }


    protected abstract void onBindViewHolder(@NonNull I item, @NonNull VH holder, @NonNull List<Object> payloads);
}
