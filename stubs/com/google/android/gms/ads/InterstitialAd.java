package com.google.android.gms.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the ad service's full-screen ad: loaded at once, blank, each show recorded. */
public class InterstitialAd {

    public static final List<String> shownAdUnitIds = new ArrayList<>();

    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) shownAdUnitIds.add(adUnitId);
        loaded = false;
    }
}
