/*
 * Binds a list of text items to rows that show each item's text, and reports a tapped row's
 * position to an optional click listener.
 */
package com.lordavia.gifemoji.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.TextItem;

import java.util.List;

public class ReferenceListAdapter extends RecyclerView.Adapter<ReferenceListAdapter.ReferenceViewHolder> {
    private List<TextItem> references;
    private OnReferenceClickListener listener;

    public ReferenceListAdapter(List<TextItem> references) {
        this.references = references;
        // The list must not be null, since its size is read here.
        Log.d("tian888", ""+references.size());
    }

    @Override
    public ReferenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reference_list, parent, false);
        return new ReferenceViewHolder(view);
    }

    public void setClickListener(OnReferenceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ReferenceViewHolder holder, int position) {
        TextItem referenceItem = references.get(position);
        // The row's position is stored as a tag at bind time and read back when the row is tapped.
        holder.itemView.setTag(position);
        holder.titleView.setText(referenceItem.getText());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is looked up at tap time, so setClickListener can be called after
                // rows are already bound. With no listener, taps do nothing.
                if (listener != null) {
                    listener.onReferenceClick((Integer) holder.itemView.getTag());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return references.size();
    }

    public interface OnReferenceClickListener {
        /**
         * index is the position in the list passed to the constructor.
         */
        void onReferenceClick(int index);
    }

    static class ReferenceViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public ReferenceViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_reference);
        }
    }

}
