/*
 * Lists language names, each with a radio button, and shows exactly one of them as selected.
 * setLanguageList sets the names and the first selection. A tap on any other row sends that name
 * to the listener and moves the mark by rebinding the old row and the new one.
 */
package com.alnovel.android.pocketpro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.pocketpro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @Des 选择语言列表适配器
 **/
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {

    private static final String TAG = "LanguageAdapter";

    /**
     * This context is used only to inflate the rows.
     */
    private Context mContext;
    private List<String> mLanguageList = new ArrayList<>();
    /**
     * The value stays -1 until a list is set, so no radio button shows as checked before then.
     */
    private int mSelectPosition = -1;

    private ChoseLanguageListener mListener;

    public LanguageAdapter(Context context) {
        mContext = context;
    }

    public void setLanguageList(List<String> list, String selectLanguage){
        if(list == null){
            return;
        }
        mLanguageList = list;
        // indexOf compares strings exactly, so an unmatched language selects row 0. For example,
        // in [A, B, C], "B" gives 1 and "D" gives 0.
        mSelectPosition = mLanguageList.indexOf(selectLanguage) == -1 ? 0 : mLanguageList.indexOf(selectLanguage);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.item_language_view, parent, false);
        return new LanguageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
        holder.mItemTextTv.setText(mLanguageList.get(position));
        // The radio button shows only mSelectPosition, whatever state the recycled holder had.
        holder.mRadioButton.setChecked( mSelectPosition == position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the row that is already selected does nothing and sends no callback.
                if(mSelectPosition == position){
                    return;
                }
                // The listener is told before the mark moves and must be set before any tap.
                mListener.onChoseLanguage(mLanguageList.get(position));

                // The old row is redrawn first, while mSelectPosition still holds its index. The
                // index then changes, and the new row is redrawn.
                notifyItemChanged(mSelectPosition);
                mSelectPosition = position;
                notifyItemChanged(mSelectPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mLanguageList.size();
    }

    class LanguageViewHolder extends RecyclerView.ViewHolder{
        private TextView mItemTextTv;
        private RadioButton mRadioButton;

        LanguageViewHolder(@NonNull View itemView) {
            super(itemView);
            mItemTextTv = itemView.findViewById(R.id.item_title_view);
            mRadioButton = itemView.findViewById(R.id.rb_language_btn);
            // The radio button cannot take taps itself, so each tap reaches the row listener, and
            // its state comes only from mSelectPosition.
            mRadioButton.setClickable(false);
        }
    }

    public void setOnChoseLanguageListener(ChoseLanguageListener listener){
        mListener = listener;
    }
    public interface ChoseLanguageListener{
        void onChoseLanguage(String language);
    }
}
