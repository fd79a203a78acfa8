/*
 * Stand-in for the consent platform's entry point (there is no consent server here). It hands
 * out a ConsentInformation that reads the stored consent, and a ConsentForm that shows
 * nothing; loading the form always succeeds, on the main thread.
 */
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Consent platform entry point.
 */
public final class UserMessagingPlatform {

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        Context appContext = context.getApplicationContext();
        // Some contexts have no application context; the given one is then kept.
        if (appContext == null) {
            appContext = context;
        }
        return new ConsentInformation(appContext);
    }

    /**
     * The success listener is posted to the main looper, so it never runs inside this call.
     */
    public static void loadConsentForm(Context context,
            final OnConsentFormLoadSuccessListener successListener,
            OnConsentFormLoadFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (successListener != null) {
                    successListener.onConsentFormLoadSuccess(new ConsentForm());
                }
            }
        });
    }

    public interface OnConsentFormLoadSuccessListener {

        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {

        void onConsentFormLoadFailure(FormError formError);
    }
}
