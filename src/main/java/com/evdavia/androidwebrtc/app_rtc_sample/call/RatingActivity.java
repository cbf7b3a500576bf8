/*
 * Inflates activity_rating and closes when the layout's submit handler runs. It never sets a
 * result, so its caller receives the default canceled code, 0.
 */
package com.evdavia.androidwebrtc.app_rtc_sample.call;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evdavia.androidwebrtc.R;

/** Asks how the call went after a connected call. */
public class RatingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
    }

    public void submitClicked(View view) {
        finish();
    }
}
