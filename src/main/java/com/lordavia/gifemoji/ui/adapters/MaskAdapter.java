/*
 * Shows one thumbnail cell per MaskOption and highlights the cell at checkPosition. A tap only
 * reports the tapped position; the highlight moves only when the caller passes that position back
 * through setCheckPosition.
 */
package com.lordavia.gifemoji.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.MaskOption;

import java.util.List;

/**
 * The grid of cutout templates; the checked cell is drawn on a highlighted background.
 */
public class MaskAdapter extends RecyclerView.Adapter<MaskAdapter.MaskHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private Context context;
    private List<MaskOption> masks;
    private OnItemClickListener onItemClickListener;
    /**
     * Starts at 0, so the first template is highlighted until a position is set.
     */
    private int checkPosition;

    public MaskAdapter(Context context, List<MaskOption> masks) {
        this.context = context;
        this.masks = masks;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setCheckPosition(int position) {
        checkPosition = position;
        // A full refresh is needed so the previously checked cell also loses its highlight.
        notifyDataSetChanged();
    }

    @Override
    public MaskHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MaskHolder(LayoutInflater.from(context).inflate(R.layout.item_mask, parent, false));
    }

    @Override
    public void onBindViewHolder(final MaskHolder holder, int position) {
        holder.thumb.setImageResource(masks.get(position).getThumbRid());
        // The highlight works through the view's selected state, which the item layout's
        // background responds to.
        holder.itemView.setSelected(position == checkPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position is read when the tap happens, so it stays correct after the
                    // list changes.
                    onItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return masks.size();
    }

    static class MaskHolder extends RecyclerView.ViewHolder {
        ImageView thumb;

        MaskHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.iv_mask);
        }
    }
}
