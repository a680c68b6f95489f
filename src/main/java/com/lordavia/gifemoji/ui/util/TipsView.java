/*
 * Plays a show or hide animation on one view and keeps its visibility in step. The mode picks one
 * of four animation pairs, and the visible flag picks the in or out half of that pair. animate()
 * does nothing when the view already matches the target. Otherwise it makes the view visible as
 * the in animation starts, or hides it only when the out animation ends. The optional listener
 * then receives the resulting visibility.
 */
package com.lordavia.gifemoji.ui.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lordavia.gifemoji.R;

public class TipsView {
    private VisibilityListener listener;
    /**
     * 显示提示动画的 View
     */
    View view;

    /**
     * 显示与隐藏
     */
    boolean visible;

    Context context;

    /**
     * 0 从上方滑入滑出
     * 1 从下方滑入滑出
     * 2 从中心放大缩小
     * 3 渐隐渐显动画
     */
    int mode = 0;

    public TipsView(View v, boolean visible, int mode) {
        this.view = v;
        this.visible = visible;
        this.context = v.getContext();
        this.mode = mode;
    }

    /**
     * Maps mode and direction to an animation resource; a mode outside 0 to 3 yields 0.
     */
    int getAnimationRes() {
        if (mode == 0) {
            return visible ? R.anim.slide_in_from_top : R.anim.slide_out_to_top;
        } else if (mode == 1) {
            return visible ? R.anim.slide_in_from_bottom : R.anim.slide_out_to_bottom;
        } else if (mode == 2) {
            return visible ? R.anim.fade_pop_in_from_center : R.anim.fade_pop_out_to_center;
        } else if (mode == 3) {
            return visible ? R.anim.fade_in : R.anim.fade_out;
        }
        return 0;
    }

    public interface VisibilityListener {
        void onVisibilityChanged(boolean shown);
    }

    public TipsView setVisibilityListener(VisibilityListener listener){
        this.listener = listener;

        // Returns this so the listener can be set in the same expression as the constructor.
        return this;
    }

    public void animate() {
        // The hide check compares only against INVISIBLE, so a GONE view is still animated out.
        if (visible && view.getVisibility() == View.VISIBLE) return;
        if (!visible && view.getVisibility() == View.INVISIBLE) return;

        // Stops any animation still running, so a hide started during a show replaces it.
        view.clearAnimation();

        Animation ani = AnimationUtils.loadAnimation(context, getAnimationRes());
        ani.setAnimationListener(new AnimationCallbacks() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding waits for the end so the out animation stays on screen while it plays.
                if (!visible) {
                    view.setVisibility(View.INVISIBLE);
                }
                if (listener != null) {
                    listener.onVisibilityChanged(view.getVisibility()==View.VISIBLE);
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Showing sets VISIBLE at the start so the in animation can be seen.
                if (visible) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });
        view.startAnimation(ani);

    }

}
