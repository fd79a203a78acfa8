/*
 * Stand-in for the consent platform's form (there is no consent server here). There is no
 * form to show: show only reports, on the main thread, that the form was dismissed.
 */
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * A consent form, given by UserMessagingPlatform.loadConsentForm.
 */
public class ConsentForm {

    ConsentForm() {
    }

    /**
     * Posts onConsentFormDismissed(null) to the main looper, so it never runs inside this call.
     */
    public void show(Activity activity, final OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConsentFormDismissed(null);
                }
            }
        });
    }

    public interface OnConsentFormDismissedListener {

        /**
         * @param formError null when the form closed without error
         */
        void onConsentFormDismissed(FormError formError);
    }
}
