/*
 * Lists Photo entries in a grid. Header rows are drawn as bare TextViews showing the album name.
 * Every other row gets a square thumbnail cell whose delete button is hidden, with the image
 * loaded by Glide at the column width. Selection lives in two pieces of shared state, the
 * selectionMode flag and the checkedItems map keyed by adapter position. A long press turns
 * selection mode on and checks the pressed cell. In that mode a tap toggles the cell and still
 * reports the click. Callers read the checks through getCheckedItems and reset them with
 * clearSelection.
 */
package com.lordavia.gifemoji.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.Photo;

import java.util.HashMap;
import java.util.List;

/**
 * The GIF grid of My GIFs and of the history. A long press starts selection mode, in which taps
 * check and uncheck cells; header rows (type 1) span the row.
 */
public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Photo> data;
    /**
     * One RequestManager serves both thumbnail binding and ImageLoader, so pausing through
     * ImageLoader affects the loads started here.
     */
    private final RequestManager glide;
    private final ImageLoader imageLoader = new ImageLoader();
    private int columnWidth;
    private boolean selectionMode;
    /**
     * Keyed by adapter position, not by photo; a missing key reads as unchecked, the same as
     * false.
     */
    private final HashMap<Integer, Boolean> checkedItems = new HashMap<>();
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public HistoryAdapter(Context context, List<Photo> data) {
        this.data = data;
        this.glide = Glide.with(context);
    }

    public void setData(List<Photo> data) {
        // This only replaces the reference; the caller must notify the adapter before the grid
        // shows the new rows.
        this.data = data;
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    public int getItemType(int position) {
        return data.get(position).isHeader() ? 1 : 0;
    }

    public HashMap<Integer, Boolean> getCheckedItems() {
        // Returns the live map rather than a copy, so the caller's changes show on the next bind.
        return checkedItems;
    }

    public void clearSelection() {
        checkedItems.clear();
        notifyDataSetChanged();
    }

    /** 0 leaves selection mode. */
    public void setSelectionMode(int mode) {
        // Any non-zero value turns selection mode on. Existing checks are kept either way; only
        // clearSelection removes them.
        selectionMode = mode != 0;
        notifyDataSetChanged();
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // With no list set, the grid has no rows.
        return data == null ? 0 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
            // header's TextView.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gridview_pic_list, parent, false);
        // The shared cell layout includes a delete button, which this grid never shows.
        view.findViewById(R.id.delete).setVisibility(View.GONE);
        return new PicListAdapter.PicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Photo photo = data.get(position);
        // Rows are told apart by holder type; any holder that is not a picture cell is treated as
        // a header.
        if (!(holder instanceof PicListAdapter.PicViewHolder)) {
            ((TextView) holder.itemView).setText(photo.getAlbum());
            return;
        }
        PicListAdapter.PicViewHolder cell = (PicListAdapter.PicViewHolder) holder;
        ViewGroup.LayoutParams params = cell.image.getLayoutParams();
        params.width = columnWidth;
        params.height = columnWidth;
        // The image is resized on every bind, so a changed columnWidth reaches recycled cells as
        // well.
        cell.image.setLayoutParams(params);
        glide.load("file://" + photo.getData()).override(columnWidth, columnWidth).centerCrop().into(cell.image);
        boolean checked = Boolean.TRUE.equals(checkedItems.get(position));
        cell.mask.setBackgroundResource(checked ? R.drawable.item_checked_selector : R.drawable.item_unchecked_selector);
        cell.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than at bind time, so it stays
                // correct after rows shift.
                int pos = holder.getAdapterPosition();
                if (selectionMode) {
                    // Flips the cell's check, then rebinds only that cell so its mask background
                    // is redrawn.
                    checkedItems.put(pos, !Boolean.TRUE.equals(checkedItems.get(pos)));
                    notifyItemChanged(pos);
                }
                // The click is reported in both modes, after any toggle.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(pos);
                }
            }
        });
        cell.image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                selectionMode = true;
                // A long press always checks the cell and never unchecks it. The full refresh
                // redraws every cell for selection mode.
                checkedItems.put(pos, true);
                notifyDataSetChanged();
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(pos);
                }
                // Returning true consumes the long press, so no tap follows it.
                return true;
            }
        });
    }

    /** Cancels the thumbnail loads still running. */
    public class ImageLoader {
        public void cancelAll() {
            // Pauses every request of the shared RequestManager, so thumbnails bound afterwards
            // also wait until requests are resumed.
            glide.pauseRequests();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        /**
         * The adapter ignores the returned value.
         */
        boolean onItemLongClick(int position);
    }
}
