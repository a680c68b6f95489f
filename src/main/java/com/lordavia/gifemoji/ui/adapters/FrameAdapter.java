/*
 * Shows each frame's bitmap with its 1-based position in a drag-sortable grid, using the advanced
 * RecyclerView library's draggable-adapter hooks. The frames list belongs to the caller and is
 * swapped in place here, so the caller's copy always matches the grid. Stable ids come from an
 * identity map, so a frame keeps its id while its position changes. The selection is keyed by
 * position, so after a swap the highlight stays on the slot and does not follow the frame.
 * setItemSize must be called before cells are created.
 */
package com.lordavia.gifemoji.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.StickerItem;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The editor's frame grid: a thumbnail and number per frame, the shown frame ({@link #selected})
 * highlighted and hidden frames dimmed. A dragged frame swaps places with the one it is dropped on.
 */
public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.ViewHolder>
        implements DraggableItemAdapter<FrameAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View clicked);
    }

    public interface OnItemSwapListener {
        void onItemSwap(int fromPosition, int toPosition);
    }

    /** The shown frame. */
    public SparseBooleanArray selected = new SparseBooleanArray();
    private final Context context;
    private final List<StickerItem> frames;
    /**
     * Keyed by object identity, so two frames that compare equal still get separate ids; the shown
     * code never removes entries, so ids are never reused.
     */
    private final Map<StickerItem, Long> ids = new IdentityHashMap<>();
    private int itemWidth;
    private int itemHeight;
    private OnItemClickListener clickListener;
    private OnItemSwapListener swapListener;

    public FrameAdapter(Context context, List<StickerItem> frames) {
        this.context = context;
        this.frames = frames;
        // Stable ids let RecyclerView match existing holders to the same frames when a swap
        // triggers a full refresh.
        setHasStableIds(true);
    }

    public void setItemSize(int width, int height) {
        itemWidth = width;
        itemHeight = height;
    }

    public void selectItem(int position) {
        // Clearing first keeps at most one marked position; the full refresh removes the old
        // highlight and draws the new one.
        selected.clear();
        selected.put(position, true);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemSwapListener(OnItemSwapListener listener) {
        swapListener = listener;
    }

    @Override
    public long getItemId(int position) {
        StickerItem item = frames.get(position);
        Long id = ids.get(item);
        // An id is assigned the first time a frame is asked for and equals the map's size then:
        // the first frame seen gets 0, the next new one 1, and so on.
        if (id == null) {
            id = (long) ids.size();
            ids.put(item, id);
        }
        return id;
    }

    @Override
    public int getItemCount() {
        return frames.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_frame, parent, false);
        // The size is applied only when a view is created, so a later setItemSize does not resize
        // views that already exist.
        view.getLayoutParams().width = itemWidth;
        view.getLayoutParams().height = itemHeight;
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StickerItem frame = frames.get(position);
        holder.image.setImageBitmap(frame.getBitmap());
        // Hidden frames stay in the grid but are drawn at 30% opacity.
        holder.image.setAlpha(frame.isHidden() ? 0.3f : 1f);
        // The number is the position plus one, so after a swap the numbers stay in order while the
        // pictures change places.
        holder.number.setText(String.valueOf(position + 1));
        // Positions that were never marked read as false, so only the one selected slot is
        // highlighted.
        holder.itemView.setSelected(selected.get(position));
    }

    @Override
    public boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
        // Any cell can start a drag from any touch point.
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
        // Null means no range limit: a frame may be dragged to any position.
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // A drop on the frame's own slot changes nothing and is not reported to the listener.
        if (fromPosition == toPosition) {
            return;
        }
        // This swaps rather than moves. For example, dragging frame 0 onto slot 3 exchanges frames
        // 0 and 3, and frames 1 and 2 keep their slots.
        Collections.swap(frames, fromPosition, toPosition);
        notifyDataSetChanged();
        if (swapListener != null) {
            // The listener is called after the list has already been swapped, with the same two
            // positions.
            swapListener.onItemSwap(fromPosition, toPosition);
        }
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Every drop target is accepted.
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    class ViewHolder extends AbstractDraggableItemViewHolder {
        final ImageView image;
        final TextView number;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.frame_image);
            number = itemView.findViewById(R.id.frame_number);
            // Only the image reacts to a tap. The listener receives the tapped view, not a
            // position.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(v);
                    }
                }
            });
        }
    }
}
