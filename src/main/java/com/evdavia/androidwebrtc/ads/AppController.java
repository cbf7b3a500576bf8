package com.evdavia.androidwebrtc.ads;

import android.app.Application;

import com.evdavia.androidwebrtc.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public class AppController extends Application {

    /** Drawer navigations since the last interstitial, across screens. */
    public static int navAdPosition = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // the default app takes google_app_id and firebase_database_url from the strings
        FirebaseApp.initializeApp(this);
        FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                .setApplicationId(getString(R.string.other_app_id))
                .setDatabaseUrl(getString(R.string.other_database_url))
                .build(), "mobologicsother");
    }
}
