/*
 * Forwards every RecyclerView adapter callback to an IDelegateManager and passes the stored items
 * along with each position-based call, so the manager can choose a delegate per item. The
 * no-argument constructor builds an AdapterDelegatesManager, and another manager can be passed in
 * instead. getItemCount is left to subclasses, because only they know how T holds its items.
 */
package com.nordavik.adapterdelegate;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter that hands every call to the delegate of the item's view type. T is the
 * whole data set; subclasses say how many items it holds.
 */
public abstract class AbsDelegationAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected IDelegateManager<T> delegatesManager;
    /**
     * Null until setItems is called, and handed to the manager exactly as stored.
     */
    protected T items;

    public AbsDelegationAdapter() {
        this(new AdapterDelegatesManager<T>());
    }

    public AbsDelegationAdapter(@NonNull IDelegateManager<T> delegatesManager) {
        this.delegatesManager = delegatesManager;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return delegatesManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Both bind variants pass the items and the adapter position, so the manager chooses the
        // delegate from the data itself.
        delegatesManager.onBindViewHolder(items, position, holder);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Payloads are forwarded unchanged; an empty list means a full bind.
        delegatesManager.onBindViewHolder(items, position, holder, payloads);
    }

    @Override
    public int getItemViewType(int position) {
        return delegatesManager.getItemViewType(items, position);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        delegatesManager.onViewRecycled(holder);
    }

    @Override
    public boolean onFailedToRecycleView(@NonNull RecyclerView.ViewHolder holder) {
        // Returning true lets RecyclerView recycle a holder still in a transient state; returning
        // false lets it discard the holder.
        return delegatesManager.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        delegatesManager.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        delegatesManager.onViewDetachedFromWindow(holder);
    }

    public T getItems() {
        return items;
    }

    public void setItems(T items) {
        // Does not notify the RecyclerView; call a notify method after replacing the data.
        this.items = items;
    }
}
