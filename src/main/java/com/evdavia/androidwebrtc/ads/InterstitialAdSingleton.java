/*
 * Keeps one interstitial ad loaded for the whole process. The constructor requests the first ad,
 * and each show request displays it only if loading has finished, then requests a fresh one.
 */
package com.evdavia.androidwebrtc.ads;

import android.content.Context;

import com.evdavia.androidwebrtc.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/** One interstitial for the whole app: each show loads the next. */
public class InterstitialAdSingleton {

    private static InterstitialAdSingleton instance;

    private final InterstitialAd interstitialAd;

    /**
     * Package-private so the cancel subclass can pass its own ad unit string resource.
     */
    InterstitialAdSingleton(Context context, int adUnitId) {
        interstitialAd = new InterstitialAd(context.getApplicationContext());
        interstitialAd.setAdUnitId(context.getString(adUnitId));
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public static synchronized InterstitialAdSingleton getInstance(Context context) {
        if (instance == null) instance = new InterstitialAdSingleton(context, R.string.interstitial_ad_unit_id);
        return instance;
    }

    public void showInterstitial() {
        // An ad that is still loading is skipped, not waited for.
        if (interstitialAd.isLoaded()) interstitialAd.show();
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
