/*
 * Decides whether to ask the user for a store rating and records the outcome in the private "rate"
 * preferences. showCommentIfNeeded checks a static showing flag and isRateDone before building the
 * dialog. The positive button goes through goToRate, which stores is_commented as true, opens the
 * store page through CoreConfig and notifies the context if it implements OnRatedListener. Once
 * that flag is stored, or when CoreConfig requires neither rating nor comment, the dialog is no
 * longer offered.
 */
package com.lordavia.core.rate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.lordavia.core.R;
import com.lordavia.core.market.CoreConfig;
import com.lordavia.core.rate.exit.BottomExitDialog;

import java.lang.ref.WeakReference;

/**
 * 打分对话框及打分记录
 */

public class RateManager {

	/**
	 * True from just after a comment dialog is shown until it is dismissed, so repeated calls to
	 * showCommentIfNeeded do not stack a second dialog.
	 */
	private static boolean dialogShowing;

	public static void goToRate(Context context) {
		// The flag is written before the store opens, so tapping the button counts as rated even
		// if the user leaves the store without rating.
		saveCommented(context, true);
		CoreConfig.getInstance().openStore(context, context.getPackageName());
        if(context instanceof OnRatedListener){
            ((OnRatedListener)context).onRated();
        }
	}

	private static void saveStartUpTimes(Context context, int times){
		getRatePrefs(context).edit().putInt("start_up_times", times).apply();
	}

	// 保存确认已经评论过的记录
	private static void saveCommented(Context context, boolean pref) {
		getRatePrefs(context).edit().putBoolean("is_commented", pref).apply();
	}

    public static void showExitDialog(AppCompatActivity activity){
        BottomExitDialog.newInstance().show(activity.getSupportFragmentManager(), "BottomExitDialogFragment");
    }

	public static void showCommentIfNeeded(final WeakReference<Activity> reference) {
		Activity context = reference.get();
		if(context == null){return;}
		if (!dialogShowing && needsComment(context)) {
			showCommentDialog(reference);
		}
	}

	private static void showCommentDialog(final WeakReference<Activity> reference) {

		if (reference.get() == null) {
			return;
		}
		View dialogView = LayoutInflater.from(reference.get()).inflate(R.layout.layout_comment_dialog, null);
		// A dialog is not shown on a finishing activity; in that case nothing appears and
		// dialogShowing stays false.
		if (!reference.get().isFinishing()) {
			new AlertDialog.Builder(reference.get())
					.setView(dialogView)
					.setPositiveButton(R.string.goto_now, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							goToRate(reference.get());
						}
					})
					.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							dialogShowing = false;
						}
					})
					.show();
			dialogShowing = true;
		}
	}

    public static boolean isRateDone(Context context){
        // With both requirements false the method returns true without reading preferences, so
        // needsComment is false and no dialog is ever built.
        if(CoreConfig.getInstance().isRateRequired() || CoreConfig.getInstance().isCommentRequired()){
            return getRatePrefs(context).getBoolean("is_commented", false);
        }else{
            return true;
        }
    }

	private static boolean needsComment(Context context) {
        // 检测是否曾经已经评过论了
		return !isRateDone(context);
	}

    public static int getStartUpTimes(Context context) {
        return getRatePrefs(context).getInt("start_up_times", 0);
    }

    @Deprecated
	public static void increaseStartUpTimes(Context context) {
		int times = getStartUpTimes(context);
		// The count stops at 3: a stored 3 is left as is, so callers can only tell 0, 1, 2 or at
		// least 3 launches.
		if (times < 3) {
			times ++;
			saveStartUpTimes(context, times);
		}
	}

    public interface OnRatedListener{
        void onRated();
    }

	private static SharedPreferences getRatePrefs(Context context) {
		return context.getSharedPreferences("rate", Context.MODE_PRIVATE);
	}

}
