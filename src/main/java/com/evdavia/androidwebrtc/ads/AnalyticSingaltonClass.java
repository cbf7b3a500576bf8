/*
 * Logs screen views to Firebase Analytics through one process-wide instance. The first getInstance
 * call creates it, and later calls reuse it whatever context they pass.
 */
package com.evdavia.androidwebrtc.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticSingaltonClass {

    private static AnalyticSingaltonClass instance;

    private final FirebaseAnalytics firebaseAnalytics;

    private AnalyticSingaltonClass(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    public static synchronized AnalyticSingaltonClass getInstance(Context context) {
        if (instance == null) instance = new AnalyticSingaltonClass(context);
        return instance;
    }

    public void sendScreenAnalytics(String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        // Sent as a screen_view event with the name under screen_name.
        firebaseAnalytics.logEvent("screen_view", bundle);
    }
}
