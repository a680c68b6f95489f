/*
 * Builds a seek bar and a text label in code, side by side. The seek bar runs from 0 to MAX − MIN,
 * and MIN is added to turn progress into a delay. For example, progress 0 means 20 ms and progress
 * 980 means 1000 ms. Each change updates the label and reports the delay to the listener.
 */
package com.lordavia.gifemoji.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordavia.gifemoji.R;

/** A seek bar for the frame delay, from MIN to MAX ms, with the value shown beside it. */
public class SpeedValueSeekBarView extends LinearLayout {
    public static final int MIN = 20;
    public static final int MAX = 1000;

    public interface OnValueChangeListener {
        void onValueChanged(int value);
    }

    private final SeekBar seekBar;
    private final TextView label;
    private OnValueChangeListener listener;

    public SpeedValueSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        seekBar = new SeekBar(context);
        // The seek bar has no minimum setting, so its range is shifted to start at 0.
        seekBar.setMax(MAX - MIN);
        label = new TextView(context);
        // A width of 0 with weight 1 makes the seek bar take all the width the label leaves.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(label);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                label.setText(getContext().getString(R.string.frame_delay_ms, progress + MIN));
                if (listener != null) {
                    listener.onValueChanged(progress + MIN);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setValue(int value) {
        // SeekBar calls onProgressChanged whenever the progress changes, so the listener also
        // hears values set here. setProgress clamps to the bar's range, but the label shows the
        // value exactly as given.
        seekBar.setProgress(value - MIN);
        label.setText(getContext().getString(R.string.frame_delay_ms, value));
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }
}
