package com.evdavia.androidwebrtc.ads;

import com.google.firebase.FirebaseApp;

/** The app as each test starts it: a new process, so the FirebaseApps of the test before go. */
public class TestAppController extends AppController {

    @Override
    public void onCreate() {
        FirebaseApp.clearInstancesForTest();
        super.onCreate();
    }
}
