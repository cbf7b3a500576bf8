/*
 * Provides a second process-wide interstitial on the cancel ad unit. Its own static instance means
 * it loads and shows independently of the base singleton's ad.
 */
package com.evdavia.androidwebrtc.ads;

import android.content.Context;

import com.evdavia.androidwebrtc.R;

/** The second interstitial, with its own ad unit. */
public class InterstitialAdSingletonCancel extends InterstitialAdSingleton {

    private static InterstitialAdSingletonCancel instance;

    private InterstitialAdSingletonCancel(Context context) {
        super(context, R.string.interstitial_cancel_ad_unit_id);
    }

    public static synchronized InterstitialAdSingletonCancel getInstance(Context context) {
        if (instance == null) instance = new InterstitialAdSingletonCancel(context);
        return instance;
    }
}
