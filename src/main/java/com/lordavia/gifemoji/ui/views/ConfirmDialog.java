/*
 * Builds a dialog from the dialog_confirm layout with the window title turned off. Title, message
 * and button texts are written into the layout's views. A button is made visible only when it is
 * configured here, so a button left unconfigured keeps the visibility the layout gives it.
 */
package com.lordavia.gifemoji.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lordavia.gifemoji.R;

/**
 * A title, a message and two buttons; each button calls its listener and then closes the dialog.
 */
public class ConfirmDialog extends Dialog {

    private final TextView titleText;
    private final TextView messageText;

    public ConfirmDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        titleText = findViewById(R.id.confirm_title);
        messageText = findViewById(R.id.confirm_message);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes into the layout's text view instead of the window title, which is turned off.
        titleText.setText(title);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        setButton(R.id.confirm_ok, textId, listener, DialogInterface.BUTTON_POSITIVE);
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        setButton(R.id.confirm_cancel, textId, listener, DialogInterface.BUTTON_NEGATIVE);
    }

    private void setButton(int id, int textId, final DialogInterface.OnClickListener listener, final int which) {
        Button button = findViewById(id);
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener receives this dialog and the BUTTON_POSITIVE or BUTTON_NEGATIVE
                    // constant, so one listener can serve both buttons.
                    listener.onClick(ConfirmDialog.this, which);
                }
                // The dialog closes after the listener returns, and also when no listener was
                // given.
                dismiss();
            }
        });
    }
}
