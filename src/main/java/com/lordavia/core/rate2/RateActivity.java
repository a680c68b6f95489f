/*
 * Base activity that keeps interstitial ads and the rate prompt from showing at the same time,
 * using flags kept in CoreApplication. super.onStart and super.onStop run the application's
 * lifecycle callbacks, so the started-activity count is already updated when these overrides read
 * it. onStart may show a frequency-limited interstitial. When a top-most stop preceded it, onStart
 * checks for a relaunch after more than 20 s hidden and posts a 1.5 s delayed rate prompt. onStop
 * cancels that task and starts the hidden timer once the app is in the background. Nothing happens
 * unless the application is a CoreApplication.
 */
package com.lordavia.core.rate2;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.AdShownListener;
import com.lordavia.core.CoreApplication;
import com.lordavia.core.rate.RateManager;

import java.lang.ref.WeakReference;

/**
 * 有可能出现评论验证dialog 和 插屏广告同时出现的情况，因此这了处理一下:
 * a. 有弹窗或交互阶段 不做任何处理
 * b. 如果两者都不出现，尝试一个延迟的处理(delayTask)，如果在这个时间段内有其它activity 进来，则取消这个处理
 */
public abstract class RateActivity extends AppCompatActivity implements AdShownListener{
    /**
     * Stamps the time the app went to the background; onStart compares against it to detect a
     * relaunch.
     */
    private ResumeChecker resumeChecker = new TimeResumeChecker();
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by onActivityResult and cleared at the end of each onStart, so it affects only one
     * start.
     */
    private boolean resultReceived = false;
    /**
     * Holds the last posted popup so it can be cancelled before another is posted or when the
     * activity stops.
     */
    private DelayedPopupTask delayedPopup;


    private void relaunchIfExpired(CoreApplication app) {
        // When expired, the checker is reset before onRelaunch, so one background period triggers
        // at most one relaunch.
        if (resumeChecker != null && resumeChecker.isExpired()) {
            resetResumeChecker();
            onRelaunch();
        }
    }

    /**
     * The app came back after more than 20 s in the background.
     */
    protected abstract void onRelaunch();

    private void log(String msg) {
    }

    @Deprecated
    @Override
    public void onShown() {
    }

    /**
     * 显示弹窗，由onStart()中的延迟任务触发，子类可以手动触发
     */
    public void showRatePrompt() {
        // Passes a WeakReference to RateManager.showCommentIfNeeded.
        RateManager.showCommentIfNeeded(new WeakReference<Activity>(this));
    }

    /**
     * 注册广告事件监听
     */
    public void registerAdListener() {
        AdManager.getInstance().setEventListener(this);
    }

    protected void resetResumeChecker() {
        if (resumeChecker != null) {
            resumeChecker.reset();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.resultReceived = true;
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (!(this.getApplication() instanceof CoreApplication)) {
            return;
        }

        CoreApplication app = (CoreApplication) this.getApplication();
        app.markTopMostActivityStarted();
        boolean planB = app.getPlanBPending();
        // No interstitial after an activity result or on a start that brought the app from the
        // background. For example, the first launch sets enteredFromBackground, so that start
        // skips it.
        if (!this.resultReceived && !app.getEnteredFromBackground() && app.getAdDue()) {
            AdManager.getInstance().showInterstitialByFrequency(this, null);
        }

        app.clearEnteredFromBackground();
        // A start after an activity result clears the shared flags and the timer and schedules no
        // popup.
        if (this.resultReceived) {
            app.resetFlags();
            if (resumeChecker != null) {
                resumeChecker.reset();
            }
        } else if (planB) {
            // The expiry check must run before the reset below, or the stamp from onStop would be
            // lost.
            this.relaunchIfExpired(app);
            if (resumeChecker != null) {
                resumeChecker.reset();
            }

            log("planB try to delay popup rate or ad ");
            // Cancels any earlier popup, so at most one is pending from this activity.
            if (delayedPopup != null) {
                handler.removeCallbacks(delayedPopup);
            }

            delayedPopup = new DelayedPopupTask();
            // The 1.5 s delay lets a following activity start and stop first. Its onStop clears
            // topMostActivityStarted, which cancels the popup.
            handler.postDelayed(delayedPopup, 1500L);
        }

        this.resultReceived = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.getApplication() instanceof CoreApplication) {
            CoreApplication app = (CoreApplication) this.getApplication();
            // Only the first stop after a start marks the stop and sets planBPending for the next
            // onStart.
            if (app.getTopMostActivityStarted()) {
                log("planB last topMostActivityStopped try to reset delay runnable");
                app.markTopMostActivityStopped();
                if (delayedPopup != null) {
                    handler.removeCallbacks(delayedPopup);
                    delayedPopup = null;
                }
            }

            if (resumeChecker != null) {
                // True only when this stop brought the started count to 0, so switching between
                // the app's own activities does not start the timer.
                boolean isEntryBg = app.getAppInBackground();
                if (isEntryBg) {
                    log(" resumeChecker.onHidden() isEntryBackground:" + isEntryBg);
                    resumeChecker.markHidden();
                }
            }

        }
    }

    private void showDelayedPopup() {
        // Skipped if any RateActivity stopped after the popup was scheduled; otherwise the prompt
        // shows only while rating is enabled.
        if (!((CoreApplication) this.getApplication()).getTopMostActivityStarted()) {
            log("show RateDialog or show interstitial Ad canceled because activity stopped ");
        } else if (((CoreApplication) this.getApplication()).getRateEnabled()) {
            showRatePrompt();
        }
    }

    public interface ResumeChecker {
        void markHidden();

        boolean isExpired();

        void reset();
    }

    private class TimeResumeChecker implements ResumeChecker {
        private long lastResumeTime;

        @Override
        public void markHidden() {
            this.lastResumeTime = System.currentTimeMillis();
        }

        @Override
        public boolean isExpired() {
            // A zero stamp means the app has not been hidden since the last reset, so it never
            // counts as expired.
            if (this.lastResumeTime == 0L) {
                return false;
            } else {
                long now = System.currentTimeMillis();
                // Example: hidden at 10 000 ms and checked at 35 000 ms gives a gap of 25 000 ms,
                // more than 20 000, so it is expired. Checked at 15 000 ms, the gap is 5 000, so
                // it is not.
                if (now - this.lastResumeTime > 20000L) {
                    return true;
                } else {
                    // A check that is not expired moves the stamp to now, so the 20 s window
                    // restarts from that check.
                    this.lastResumeTime = now;
                    return false;
                }
            }
        }

        @Override
        public void reset() {
            this.lastResumeTime = 0L;
        }

    }

    private final class DelayedPopupTask implements Runnable {
        @Override
        public void run() {
            // Re-checks the application type, since showDelayedPopup casts it without a check.
            if (RateActivity.this.getApplication() != null && RateActivity.this.getApplication() instanceof CoreApplication) {
                RateActivity.this.showDelayedPopup();
            }

        }
    }

}
