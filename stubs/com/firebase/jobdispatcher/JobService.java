package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Stand-in for the service that the scheduler runs a job in: see FirebaseJobDispatcher. */
public abstract class JobService extends Service {

    /** Returns whether work goes on after it returns. */
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
