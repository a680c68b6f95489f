/*
 * Shows a grid of image thumbnails from path strings. Each path is either a file on storage or, if
 * no such file exists, a path inside the app's assets. Each cell marks selection from
 * selectedItems, labels GIFs, and forwards taps, long presses and delete taps to listeners as the
 * cell's position. The map and the paths list are read on every bind, so changes show once the
 * adapter is notified.
 */
package com.lordavia.gifemoji.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.ui.views.SquareImageView;
import com.lordavia.gifemoji.utils.FileUtils;
import com.lordavia.gifemoji.utils.ScreenUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> paths;
    /**
     * Keys are item positions. Any key that is present shows the cell as checked, whatever its
     * value.
     */
    public Map<Integer, Boolean> selectedItems = new HashMap<>();
    private Context context;
    private int thumbSize;

    private OnPicActionListener actionListener;
    private OnItemLongClickListener longClickListener;

    public PicListAdapter(Context context, List<String> paths) {
        this.paths = paths;
        this.context = context;
        // The default thumbnail edge is 80dp converted to pixels.
        thumbSize = ScreenUtils.dpToPx(context, 80);
    }

    /**
     * Takes effect on the next bind; cells already drawn keep their old size until they are
     * rebound.
     */
    public void setThumbSize(int size) {
        thumbSize = size;
    }

    public void setActionListener(OnPicActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void selectItem(int position) {
        selectedItems.put(position, true);
        // A full refresh redraws every cell so the new checked mask appears.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return paths == null ? 0 : paths.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        PicViewHolder picHolder = (PicViewHolder) holder;
        picHolder.itemView.setTag(position);
        String path = paths.get(position);

        // The image view is forced to a thumbSize square on every bind, so a change from
        // setThumbSize also reaches recycled cells.
        ViewGroup.LayoutParams params = picHolder.image.getLayoutParams();
        params.width = thumbSize;
        params.height = thumbSize;
        picHolder.image.setLayoutParams(params);
        RequestBuilder<?> request;
        if (new File(path).exists()) { // 从SD卡加载
            picHolder.deleteButton.setVisibility(View.VISIBLE);
            request = Glide
                    .with(context)
                    .load("file:///" + path)
                    .override(thumbSize, thumbSize)
                    .centerCrop();
        } else { // 从assets加载
            picHolder.deleteButton.setVisibility(View.GONE);
            request = Glide
                    .with(context)
                    .load(Uri.parse("file:///android_asset/" + path))
                    .dontAnimate();
        }
        request.into(picHolder.image);
        picHolder.mask.setBackgroundResource(selectedItems.get(position) == null ? R.drawable.item_unchecked_selector : R.drawable.item_checked_selector);
        String ext = FileUtils.getFileExtension(path);
        // The extension test ignores case, so "GIF" and "gif" both get the label. A null type
        // leaves the label cleared.
        if (ext != null && ext.toLowerCase().endsWith("gif")) {
            picHolder.labelView.setBackgroundResource(R.drawable.label_background);
            picHolder.labelView.setText("GIF");
        } else {
            // The label is cleared explicitly because a recycled holder may still show GIF from an
            // earlier item.
            picHolder.labelView.setBackgroundColor(Color.TRANSPARENT);
            picHolder.labelView.setText("");
        }

        // 给图片设置点击事件
        picHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position comes from the tag set at bind time, not from the captured position
                // parameter.
                if (actionListener != null)
                    actionListener.onItemClick((Integer) picHolder.itemView.getTag());
            }
        });

        // 设置图片的长按事件
        picHolder.image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (longClickListener != null)
                    longClickListener.onItemLongClick((Integer) picHolder.itemView.getTag());
                // Returning false leaves the long press unconsumed, so the view may also deliver a
                // normal click.
                return false;
            }
        });

        // 给删除按钮添加事件
        picHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null)
                    actionListener.onDeleteClick((Integer) picHolder.itemView.getTag());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gridview_pic_list, parent, false);
        return new PicViewHolder(view);
    }

    public static class PicViewHolder extends RecyclerView.ViewHolder {
        SquareImageView image;
        ImageView deleteButton;
        View mask;
        ImageView checkIcon;
        TextView labelView;

        PicViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.img);
            mask = view.findViewById(R.id.mask_select);
            checkIcon = view.findViewById(R.id.iv_select);
            labelView = view.findViewById(R.id.tv_label);
            deleteButton = view.findViewById(R.id.delete);
            // This tag is replaced by the position on each bind, and that position is what the
            // click handlers read.
            view.setTag(this);
        }
    }

    /**
     * Positions are indices into the paths list given to the constructor.
     */
    public interface OnPicActionListener {
        /**
         * 点击图片事件。
         *
         * @param position 图片索引
         */
        void onItemClick(int position);

        /**
         * 点击删除事件。
         *
         * @param position 点击索引
         */
        void onDeleteClick(int position);
    }

    public interface OnItemLongClickListener {
        /**
         * 长按事件。当用户长按布局中某一项的时候，会调用到此方法。
         *
         * @param index 当前长按的下标
         */
        void onItemLongClick(int index);
    }
}
