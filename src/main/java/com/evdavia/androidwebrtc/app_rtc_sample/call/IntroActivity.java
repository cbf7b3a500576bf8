/*
 * Only inflates the activity_intro layout; nothing here reads input, keeps state or sets a result
 * for the caller.
 */
package com.evdavia.androidwebrtc.app_rtc_sample.call;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evdavia.androidwebrtc.R;

/** How to use the app. */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
    }
}
