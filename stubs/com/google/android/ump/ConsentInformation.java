/*
 * Stand-in for the consent platform's consent information (there is no consent server here).
 * The status is worked out from what is stored: OBTAINED when a TC string is kept under
 * IABTCF_TCString in the "<package>_preferences" file, where a consent platform writes it,
 * else NOT_REQUIRED. An update always succeeds, on the main thread.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * The user's consent status, given by UserMessagingPlatform.getConsentInformation.
 */
public class ConsentInformation {

    // Consent status values.
    private static final int NOT_REQUIRED = 1;
    private static final int OBTAINED = 3;

    // Application context, used to read the stored TC string.
    private final Context context;

    ConsentInformation(Context context) {
        this.context = context;
    }

    /**
     * Nothing is asked of a server: the success listener is posted to the main looper, so it
     * never runs inside this call.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            final OnConsentInfoUpdateSuccessListener successListener,
            OnConsentInfoUpdateFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (successListener != null) {
                    successListener.onConsentInfoUpdateSuccess();
                }
            }
        });
    }

    /**
     * @return 3 (obtained) when a non-empty TC string is stored, else 1 (not required)
     */
    public int getConsentStatus() {
        SharedPreferences preferences =
                context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String tcString = preferences.getString("IABTCF_TCString", "");
        if (tcString != null && !tcString.isEmpty()) {
            return OBTAINED;
        }
        return NOT_REQUIRED;
    }

    /**
     * @return whether a consent form can be loaded; always true here
     */
    public boolean isConsentFormAvailable() {
        return true;
    }

    public interface OnConsentInfoUpdateSuccessListener {

        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {

        void onConsentInfoUpdateFailure(FormError formError);
    }
}
