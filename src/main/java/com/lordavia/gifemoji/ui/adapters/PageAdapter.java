/*
 * Shows the page bitmaps followed by one trailing add cell, so the row count is always
 * pages.size() + 1. Selection is a position mark in selectedPositions that is drawn on bind. Taps
 * report the tapped position, including pages.size() for the add cell, and the listener must tell
 * the two kinds of cell apart. Cells are square, with the size set through setItemWidth before
 * they are created.
 */
package com.lordavia.gifemoji.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lordavia.gifemoji.R;

import java.util.ArrayList;

/**
 * The strip of page thumbnails of the drawing screen, followed by one "add page" cell whose
 * position is pages.size(). The selected page is the one marked in selectedPositions.
 */
public class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageHolder> {

    public interface OnPageSelectedListener {
        void onPageSelected(View itemView, int pos);
    }

    /**
     * Keyed by position; unmarked positions read as not selected.
     */
    public SparseBooleanArray selectedPositions = new SparseBooleanArray();
    private ArrayList<Bitmap> pages;
    private Context context;
    private OnPageSelectedListener onPageSelectedListener;
    /**
     * Used for both width and height, so every cell is square.
     */
    private int itemWidth;

    public PageAdapter(ArrayList<Bitmap> pages, Context context) {
        this.pages = pages;
        this.context = context;
    }

    public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
        this.onPageSelectedListener = onPageSelectedListener;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setCurrentPosition(int position) {
        // Only updates the marks and does not refresh; the caller must notify the adapter for the
        // highlight to move.
        selectedPositions.clear();
        selectedPositions.put(position, true);
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_page, parent, false);
        view.getLayoutParams().width = itemWidth;
        view.getLayoutParams().height = itemWidth;
        return new PageHolder(view);
    }

    @Override
    public void onBindViewHolder(final PageHolder holder, int position) {
        // The position just past the last page is the add cell. For example, with 3 pages,
        // position 3 shows the add icon.
        if (position == pages.size()) {
            holder.page.setImageResource(R.drawable.ic_add_pic_gray);
        } else {
            holder.page.setImageBitmap(pages.get(position));
        }
        holder.itemView.setSelected(selectedPositions.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPageSelectedListener != null) {
                    // pos can equal pages.size() when the add cell is tapped, and that is not a
                    // valid index into pages.
                    onPageSelectedListener.onPageSelected(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return pages.size() + 1;
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        ImageView page;

        PageHolder(View itemView) {
            super(itemView);
            page = itemView.findViewById(R.id.iv_page);
        }
    }
}
