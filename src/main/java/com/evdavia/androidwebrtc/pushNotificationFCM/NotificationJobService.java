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

    private static final String CHANNEL_ID = "reminder";

    @Override
    public boolean onStartJob(JobParameters job) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, AudioCallWaitActivity.class), PendingIntent.FLAG_IMMUTABLE);
        manager.notify(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Someone may be waiting to talk: start a call")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
        // the work is done: nothing goes on in the background
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
