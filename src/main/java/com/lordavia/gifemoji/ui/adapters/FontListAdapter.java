/*
 * Shows each typeface as a row with a numbered sample text and marks the row at selectedPosition.
 * A click only reports the row's position to the listener. The selection changes only when the
 * owner calls setSelectedPosition, which rebinds every row.
 */
package com.lordavia.gifemoji.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavia.gifemoji.R;

import java.util.List;

/** One row per typeface, written in it; the chosen row is marked. */
public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.ViewHolder> {

    public interface FontSelectListener {
        void onFontSelected(int position);
    }

    private final Context context;
    private final List<Typeface> fonts;
    /**
     * Defaults to 0, so the first font is marked until setSelectedPosition is called.
     */
    private int selectedPosition;
    private FontSelectListener listener;

    public FontListAdapter(Context context, List<Typeface> fonts) {
        this.context = context;
        this.fonts = fonts;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Rebinds the whole list so that both the old and the new selected row redraw.
        notifyDataSetChanged();
    }

    public void setFontSelectListener(FontSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_font_list, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.name.setTypeface(fonts.get(position));
        // Rows are numbered from one; the third typeface, at position 2, shows sample 3.
        holder.name.setText(context.getString(R.string.font_sample, position + 1));
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reads the holder's position at click time rather than the bound position,
                    // which may have shifted since binding; it is -1 when the row is no longer in
                    // the adapter.
                    listener.onFontSelected(holder.getAdapterPosition());
                }
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.font_name);
        }
    }
}
