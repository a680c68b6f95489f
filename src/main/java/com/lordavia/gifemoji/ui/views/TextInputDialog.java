/*
 * Starts with the colour main_color and builds its views in onCreate, which runs the first time
 * the dialog is shown. setText therefore works only after the dialog has been shown. Tapping a
 * swatch changes the stored colour and the text colour. OK passes the text and the colour to the
 * listener and closes the dialog.
 */
package com.lordavia.gifemoji.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lordavia.gifemoji.R;

/** Asks for the text of a text sticker and its colour; OK hands both to the listener. */
public class TextInputDialog extends Dialog {

    public interface OnTextChangedListener {
        void onTextChanged(String content, int mainColor);
    }

    private EditText input;
    private OnTextChangedListener listener;
    /**
     * Keeps its value across shows, so the last colour picked stays in effect.
     */
    private int color;

    public TextInputDialog(Context context) {
        super(context);
        color = ContextCompat.getColor(context, R.color.main_color);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_text_input);
        input = findViewById(R.id.text_input);
        LinearLayout swatches = findViewById(R.id.text_input_colors);
        final int[] colors = getContext().getResources().getIntArray(R.array.text_input_colors);
        for (int i = 0; i < swatches.getChildCount(); i++) {
            // Swatch i takes entry i of the colour array, so the array needs at least as many
            // entries as the row has children.
            final int swatchColor = colors[i];
            swatches.getChildAt(i).setBackgroundColor(swatchColor);
            swatches.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    color = swatchColor;
                    input.setTextColor(color);
                }
            });
        }
        // Shows the current colour in the text from the start, before any swatch is tapped.
        input.setTextColor(color);
        findViewById(R.id.text_input_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The text is passed exactly as typed, including when it is empty.
                    listener.onTextChanged(input.getText().toString(), color);
                }
                // The dialog closes even when no listener is set.
                dismiss();
            }
        });
    }

    public void setText(String text) {
        input.setText(text);
        // Puts the cursor at the end of the text so typing continues it.
        input.setSelection(input.length());
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        this.listener = listener;
    }
}
