// Stand-in for Firebase Analytics: firebase-analytics 17.0.0 brings the androidx libraries, whose
// resources clash with the support library 25.3.1 screens in aapt, and a play-services-basement
// that clashes with play-services-analytics 8.4.0. Events are only written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.v("FirebaseAnalytics", name + " " + params);
    }
}
