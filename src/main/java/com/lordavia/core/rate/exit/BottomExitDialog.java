/*
 * Shows a full-width bottom dialog when the user is leaving the host activity, and offers a rating
 * or an ad depending on RateManager.isRateDone. Before rating, the confirm button opens the rate
 * flow and the cancel button finishes the host activity. After rating, the buttons confirm exit or
 * cancel, the rate prompt layout is hidden, and the "exit_menu" ad is loaded into the container.
 * When that ad exists, the fragment's pause, resume and destroy callbacks are forwarded to it.
 */
package com.lordavia.core.rate.exit;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.lordavia.ad.AdFactory;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.StrategyAd;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.core.R;
import com.lordavia.core.rate.RateManager;

public class BottomExitDialog extends DialogFragment {

    /**
     * Assigned in onViewCreated; loadExitAd relies on that having happened first.
     */
    protected ViewGroup adContainer;
    /**
     * Non-null only after loadExitAd created an ad, so every lifecycle forward checks it.
     */
    private StrategyAd adHolder;

    public BottomExitDialog() {
        // Required empty public constructor
    }

    public static DialogFragment newInstance() {
        return new BottomExitDialog();
    }

    private void loadExitAd() {
        AdStrategy strategy = AdManager.getInstance().getStrategy("exit_menu");
        // A missing strategy or one with isShow false collapses the container with GONE, so it
        // takes no space.
        if (strategy == null || !strategy.isShow()) {
            adContainer.setVisibility(View.GONE);
            return;
        }

        adContainer.setVisibility(View.VISIBLE);
        adHolder = AdFactory.create(strategy);
        adHolder.show(adContainer);
    }

    @Override
    public int getTheme() {
        return R.style.ActionSheetDialogStyle;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature is requested on the freshly built dialog, before any content is set
        // on its window.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.dialog_bottom_exit, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adHolder != null) {
            adHolder.destroyAll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adHolder != null) {
            adHolder.pauseAd();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adHolder != null) {
            adHolder.resumeAd();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Anchored at the bottom, spanning the screen width and as tall as its content.
                // This is done in onStart, when the dialog's window exists.
                window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);// 底部
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ActionSheetDialogStyle);
        Button btnSure = view.findViewById(R.id.btn_sure);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        adContainer = view.findViewById(R.id.ad_container);
        // Not yet rated: "sure" leads to rating and "cancel" leaves the host activity.
        if (!RateManager.isRateDone(getActivity())) {
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the rate flow and closes the dialog, while the host activity stays
                    // open.
                    RateManager.goToRate(getActivity());
                    dismiss();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Dismisses first, then finishes the host activity.
                    getActivity().finish();
                }
            });
        } else {
            // Already rated: the labels change to an exit confirmation and a plain cancel, which
            // only dismisses.
            btnSure.setText(R.string.sure_exit_app);
            btnCancel.setText(android.R.string.cancel);
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    getActivity().finish();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // The rate prompt is hidden and the exit ad loaded only in the rated branch.
            view.findViewById(R.id.rate_prompt_layout).setVisibility(View.GONE);
            loadExitAd();
        }
    }
}
