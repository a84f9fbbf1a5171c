/*
 * Checks that a list adapter sends each item to the delegate whose isForViewType claims it, and
 * that the delegates manager hands out, guards and frees view types. ClassDelegate claims items by
 * their runtime class. It tags its TextView with its name and records every position it binds.
 * Fallback claims nothing itself and tags a plain View. The helper show creates and binds a holder
 * through the adapter, so each test reads which delegate acted from the holder's tag and the bound
 * lists.
 */
package com.nordavik.adapterdelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DelegateManagerTest {

    /** Draws the items of one class as a TextView tagged with the delegate's name. */
    static class ClassDelegate extends AdapterDelegate<List<Object>> {
        /**
         * Items that are instances of this class are claimed, subclasses included, because
         * isForViewType uses isInstance.
         */
        final Class<?> type;
        final String name;
        /**
         * Positions given to onBindViewHolder, in call order, so a test can tell which delegate
         * bound which item.
         */
        final List<Integer> bound = new ArrayList<>();

        ClassDelegate(Class<?> type, String name) {
            this.type = type;
            this.name = name;
        }

        @Override
        public boolean isForViewType(@NonNull List<Object> items, int position) {
            // An item that no delegate claims is left to the manager: it goes to the fallback, or
            // to an IllegalStateException when no fallback is set, as the second test expects.
            return type.isInstance(items.get(position));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            // The tag carries the delegate's name, so a test can tell from the view alone which
            // delegate created the holder.
            view.setTag(name);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(@NonNull List<Object> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
            // The position is recorded before the text is set, so bound reflects every call, even
            // if setting the text fails.
            bound.add(position);
            ((TextView) holder.itemView).setText(String.valueOf(items.get(position)));
        }
    }

    /**
     * Catches the items that no ClassDelegate claims; its views carry the "fallback" tag, and
     * binding does nothing.
     */
    static class Fallback extends AbsFallbackAdapterDelegate<List<Object>> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            View view = new View(parent.getContext());
            view.setTag("fallback");
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(@NonNull List<Object> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        }
    }

    /** Holder created and bound as RecyclerView does it, through the adapter. */
    private static RecyclerView.ViewHolder show(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, ViewGroup parent, int position) {
        // The view type is read first because createViewHolder chooses the delegate by it; binding
        // then follows creation, as in RecyclerView.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void adapterPicksTheDelegateOfEachItemsViewType() {
        ClassDelegate photos = new ClassDelegate(String.class, "photo");
        ClassDelegate videos = new ClassDelegate(Integer.class, "video");
        IbbListDelegateAdapter<List<Object>> adapter = new IbbListDelegateAdapter<>();
        // Registration order sets the view types: photos gets 0 and videos gets 1, as asserted
        // below.
        adapter.delegatesManager.addDelegate(photos).addDelegate(videos);
        adapter.setItems(Arrays.asList("a.JPG", 7, "b.JPG"));
        ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());

        assertEquals(3, adapter.getItemCount());
        // each added delegate got the next view type
        assertEquals(0, adapter.delegatesManager.getViewType(photos));
        assertEquals(1, adapter.delegatesManager.getViewType(videos));
        // Trace: "a.JPG" is a String, so photos claims it and the type is 0; 7 is an Integer, so
        // videos claims it and the type is 1; "b.JPG" gives 0 again.
        assertEquals(Arrays.asList(0, 1, 0), Arrays.asList(adapter.getItemViewType(0), adapter.getItemViewType(1), adapter.getItemViewType(2)));

        RecyclerView.ViewHolder first = show(adapter, parent, 0);
        RecyclerView.ViewHolder second = show(adapter, parent, 1);
        RecyclerView.ViewHolder third = show(adapter, parent, 2);
        assertEquals("photo", first.itemView.getTag());
        assertEquals("video", second.itemView.getTag());
        assertEquals("b.JPG", ((TextView) third.itemView).getText().toString());
        // photos bound positions 0 and 2 and videos bound only 1, so binding reached the delegate
        // of each item's own type and not just the first one registered.
        assertEquals(Arrays.asList(0, 2), photos.bound);
        assertEquals(Arrays.asList(1), videos.bound);
    }

    @Test
    public void fallbackTakesUnclaimedItemsAndViewTypesAreNotReplacedSilently() {
        AdapterDelegatesManager<List<Object>> manager = new AdapterDelegatesManager<>();
        ClassDelegate photos = new ClassDelegate(String.class, "photo");
        manager.addDelegate(photos);
        // 3.5 is a Double, which photos does not claim, so position 1 has no delegate until a
        // fallback is set.
        List<Object> items = Arrays.asList("a.JPG", 3.5);

        assertThrows(IllegalStateException.class, () -> manager.getItemViewType(items, 1));

        Fallback fallback = new Fallback();
        manager.setFallbackDelegate(fallback);
        // The fallback's view type is not checked by its value, only that it maps back to the
        // fallback.
        int type = manager.getItemViewType(items, 1);
        assertSame(fallback, manager.getDelegateForViewType(type));
        assertEquals(0, manager.getItemViewType(items, 0));

        ClassDelegate other = new ClassDelegate(Double.class, "other");
        // addDelegate with an explicit view type refuses 0 while photos holds it; the form that
        // takes true as well replaces the holder.
        assertThrows(IllegalArgumentException.class, () -> manager.addDelegate(0, other));
        manager.addDelegate(0, true, other);
        assertSame(other, manager.getDelegateForViewType(0));
        // after a removal the next added delegate takes a free view type
        manager.removeDelegate(other);
        manager.addDelegate(photos);
        // photos was replaced at 0 and other was then removed, so the re-added photos takes the
        // freed type 0.
        assertEquals(0, manager.getItemViewType(items, 0));
    }
}
