/*
 * Routes RecyclerView adapter callbacks to delegates keyed by view type. getItemViewType asks each
 * registered delegate in ascending view type order and returns the first match, or
 * FALLBACK_DELEGATE_VIEW_TYPE when none matches and a fallback is set. Every later callback
 * (create, bind, recycle, attach, detach) finds its delegate again through requireDelegate, using
 * the view type alone, so a view type must stay mapped to a delegate while holders of that type
 * exist. The sparse array and the fallback field are the only state.
 */
package com.nordavik.adapterdelegate;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

/**
 * Keeps the delegates by view type. addDelegate(delegate) gives each delegate the next free view
 * type (0, 1, 2...); getItemViewType asks them in view type order and the first that takes the
 * item wins, then the fallback delegate.
 */
public class AdapterDelegatesManager<T> implements IDelegateManager<T> {

    /**
     * The view type of the fallback delegate, kept apart from the ones addDelegate gives.
     */
    public static final int FALLBACK_DELEGATE_VIEW_TYPE = Integer.MAX_VALUE - 1;

    /**
     * SparseArrayCompat keeps its keys sorted, so index order here is view type order whatever
     * order delegates were added in.
     */
    private final SparseArrayCompat<IDelegate<T>> delegates = new SparseArrayCompat<>();
    private AbsFallbackAdapterDelegate<T> fallbackDelegate;

    @Override
    public IDelegateManager<T> addDelegate(@NonNull IDelegate<T> delegate) {
        // Starting at size() and stepping past taken keys always ends on a free key, but not
        // always the smallest one: keys {0, 5} give size 2, 2 is free, so the delegate gets 2 and
        // 1 stays unused.
        int viewType = delegates.size();
        while (delegates.get(viewType) != null) {
            viewType++;
        }
        return addDelegate(viewType, false, delegate);
    }

    @Override
    public IDelegateManager<T> addDelegate(int viewType, boolean allowsReplacingDelegate, @NonNull IDelegate<T> delegate) {
        // Refused even when replacing is allowed, because getDelegateForViewType answers this type
        // with the fallback and a delegate stored under it would never be reached.
        if (viewType == FALLBACK_DELEGATE_VIEW_TYPE) {
            throw new IllegalArgumentException("view type " + viewType + " is kept for the fallback delegate");
        }
        // With allowsReplacingDelegate true, put overwrites whatever delegate held this type, with
        // no error.
        if (!allowsReplacingDelegate && delegates.get(viewType) != null) {
            throw new IllegalArgumentException("view type " + viewType + " already has the delegate "
                    + delegates.get(viewType));
        }
        delegates.put(viewType, delegate);
        return this;
    }

    @Override
    public IDelegateManager<T> addDelegate(int viewType, @NonNull IDelegate<T> delegate) {
        return addDelegate(viewType, false, delegate);
    }

    @Override
    public IDelegateManager<T> setFallbackDelegate(@Nullable AbsFallbackAdapterDelegate<T> fallbackDelegate) {
        this.fallbackDelegate = fallbackDelegate;
        return this;
    }

    @Override
    public IDelegateManager<T> removeDelegate(@NonNull IDelegate<T> delegate) {
        // Only the first entry holding this delegate is removed; if it was added under several
        // view types, the others stay.
        int index = delegates.indexOfValue(delegate);
        if (index >= 0) {
            delegates.removeAt(index);
        }
        return this;
    }

    @Override
    public IDelegateManager<T> removeDelegate(int viewType) {
        delegates.remove(viewType);
        return this;
    }

    @Override
    public int getItemViewType(@NonNull T items, int position) {
        // With overlapping delegates, the one under the lowest view type takes the item.
        int count = delegates.size();
        for (int i = 0; i < count; i++) {
            if (delegates.valueAt(i).isForViewType(items, position)) {
                return delegates.keyAt(i);
            }
        }
        if (fallbackDelegate != null) {
            return FALLBACK_DELEGATE_VIEW_TYPE;
        }
        // Reached only when no delegate matched and no fallback is set.
        throw new IllegalStateException("no delegate for the item at position " + position);
    }

    @Override
    public int getViewType(@NonNull IDelegate<T> delegate) {
        int index = delegates.indexOfValue(delegate);
        // Gives RecyclerView.INVALID_TYPE for a delegate that is not registered. It never gives
        // the fallback type, because the fallback is not stored in the array.
        return index < 0 ? RecyclerView.INVALID_TYPE : delegates.keyAt(index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return requireDelegate(viewType).onCreateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder holder) {
        // An empty payload list asks the delegate for a full bind.
        onBindViewHolder(items, position, holder, Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List payloads) {
        // The holder's own view type picks the delegate that created it; isForViewType is not
        // asked again.
        requireDelegate(holder.getItemViewType()).onBindViewHolder(items, position, holder, payloads);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        requireDelegate(holder.getItemViewType()).onViewRecycled(holder);
    }

    @Override
    public boolean onFailedToRecycleView(@NonNull RecyclerView.ViewHolder holder) {
        return requireDelegate(holder.getItemViewType()).onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        requireDelegate(holder.getItemViewType()).onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        requireDelegate(holder.getItemViewType()).onViewDetachedFromWindow(holder);
    }

    @Override
    public AbsFallbackAdapterDelegate<T> getFallbackDelegate() {
        return fallbackDelegate;
    }

    @Override
    public IDelegate<T> getDelegateForViewType(int viewType) {
        // Checked before the array lookup because the fallback is held outside the array.
        if (viewType == FALLBACK_DELEGATE_VIEW_TYPE) {
            return fallbackDelegate;
        }
        return delegates.get(viewType);
    }

    /**
     * Turns a missing delegate into an IllegalStateException naming the type, for example when
     * removeDelegate(2) runs while holders of type 2 are still bound.
     */
    private IDelegate<T> requireDelegate(int viewType) {
        IDelegate<T> delegate = getDelegateForViewType(viewType);
        if (delegate == null) {
            throw new IllegalStateException("no delegate for view type " + viewType);
        }
        return delegate;
    }
}
