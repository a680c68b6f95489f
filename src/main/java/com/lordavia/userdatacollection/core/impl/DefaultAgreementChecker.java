/*
 * The Deferred resolves at once from the stored flag when the user has already accepted or ask is
 * false. Otherwise it resolves when a button in a dialog is tapped. Only accepting writes the
 * flag. A refusal resolves false and stores nothing, so the dialog comes back on the next request
 * with ask true.
 */
package com.lordavia.userdatacollection.core.impl;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.lordavia.core.R;
import com.lordavia.userdatacollection.core.AgreementChecker;

import async.lib.Deferred;

/**
 * A dialog on the privacy policy and the user agreement, asked until the user accepts; the acceptance is
 * kept in the "agreement" preferences.
 */
public class DefaultAgreementChecker implements AgreementChecker {

    @Override
    public Deferred<Boolean> requestConsent(final Activity activity, boolean ask) {
        final Deferred<Boolean> result = new Deferred<>();
        final SharedPreferences prefs = activity.getSharedPreferences("agreement", Activity.MODE_PRIVATE);
        // With ask false and nothing accepted yet, this resolves false without showing anything.
        if (prefs.getBoolean("accepted", false) || !ask) {
            result.resolve(prefs.getBoolean("accepted", false));
            return result;
        }
        // The dialog cannot be cancelled, so back or an outside tap cannot close it and leave the
        // Deferred unresolved.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.agreement_title)
                .setMessage(R.string.agreement_message)
                .setCancelable(false)
                .setPositiveButton(R.string.agreement_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply() writes in the background, so the Deferred resolves without
                        // waiting for the disk.
                        prefs.edit().putBoolean("accepted", true).apply();
                        result.resolve(true);
                    }
                })
                .setNegativeButton(R.string.agreement_refuse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.resolve(false);
                    }
                })
                .show();
        return result;
    }
}
