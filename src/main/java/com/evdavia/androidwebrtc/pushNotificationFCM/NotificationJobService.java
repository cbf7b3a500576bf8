/*
 * Does all its work inside onStartJob on the calling thread. It makes sure the reminder channel
 * exists, posts the notification and returns false, so the job counts as finished and onStopJob
 * has nothing to cancel.
 */
package com.evdavia.androidwebrtc.pushNotificationFCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.evdavia.androidwebrtc.R;
import com.evdavia.androidwebrtc.app_rtc_sample.call.AudioCallWaitActivity;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/** The reminder job: a notification that opens the waiting screen. */
public class NotificationJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists only updates it, so repeating this on every
        // run is allowed.
        manager.createNotificationChannel(new NotificationChannel("reminder", "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, AudioCallWaitActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // The fixed id 1 makes a new reminder replace one still shown instead of stacking beside
        // it.
        manager.notify(1, new NotificationCompat.Builder(this, "reminder")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Start a call: someone may be waiting")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
        // done: nothing goes on in the background
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
