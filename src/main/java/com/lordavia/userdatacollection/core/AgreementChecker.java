package com.lordavia.userdatacollection.core;

import android.app.Activity;

import async.lib.Deferred;

/**
 * Asks the user to accept the privacy policy and the user agreement.
 */
public interface AgreementChecker {
    /**
     * True once the user has accepted; with ask false an unanswered request gives false at once.
     */
    Deferred<Boolean> requestConsent(Activity activity, boolean ask);
}
