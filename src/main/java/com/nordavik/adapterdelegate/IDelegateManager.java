/*
 * Declares a registry that maps integer view types to delegates. getItemViewType picks the type
 * for a position, and create, bind and lifecycle calls are keyed by type or holder. A fallback
 * delegate can be set, and add, remove and set calls return the manager, so they can be chained.
 */
package com.nordavik.adapterdelegate;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public interface IDelegateManager<T> {
    IDelegateManager<T> addDelegate(@NonNull IDelegate<T> delegate);

    IDelegateManager<T> addDelegate(int viewType, boolean allowsReplacingDelegate, @NonNull IDelegate<T> delegate);

    IDelegateManager<T> addDelegate(int viewType, @NonNull IDelegate<T> delegate);

    IDelegateManager<T> setFallbackDelegate(@Nullable AbsFallbackAdapterDelegate<T> fallbackDelegate);

    IDelegateManager<T> removeDelegate(@NonNull IDelegate<T> delegate);

    IDelegateManager<T> removeDelegate(int viewType);

    int getItemViewType(@NonNull T items, int position);

    int getViewType(@NonNull IDelegate<T> delegate);

    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder holder);

    /**
     * payloads is a raw List here, while IDelegate takes List<Object>.
     */
    void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List payloads);

    void onViewRecycled(@NonNull RecyclerView.ViewHolder holder);

    boolean onFailedToRecycleView(@NonNull RecyclerView.ViewHolder holder);

    void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder);

    void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder);

    AbsFallbackAdapterDelegate<T> getFallbackDelegate();

    IDelegate<T> getDelegateForViewType(int viewType);

}
