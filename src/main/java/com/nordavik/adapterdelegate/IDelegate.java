/*
 * Contract for one view type: it claims positions in the data set T, creates and binds its view
 * holders, and receives recycle, attach and detach events. T is the whole data set, not one item.
 */
package com.nordavik.adapterdelegate;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public interface IDelegate<T> {

    boolean isForViewType(@NonNull T items, int position);

    @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

    void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads);

    void onViewRecycled(@NonNull RecyclerView.ViewHolder holder);

    boolean onFailedToRecycleView(@NonNull RecyclerView.ViewHolder holder);

    void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder);

    void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder);
}
