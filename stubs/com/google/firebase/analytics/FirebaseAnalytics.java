package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, which no registry here serves: it records each event it is
 * given in the log under the tag "FirebaseAnalytics" and sends nothing anywhere.
 */
public final class FirebaseAnalytics
{
    private static final String LOG_TAG = "FirebaseAnalytics";

    public static FirebaseAnalytics getInstance(Context context)
    {
        // A new object per call, unlike Firebase's single shared instance.
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params)
    {
        Log.i(LOG_TAG, name + " " + params);
    }
}
