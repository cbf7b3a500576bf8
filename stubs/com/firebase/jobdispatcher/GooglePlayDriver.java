package com.firebase.jobdispatcher;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' job scheduler, a host that can't run here: it keeps the
 * scheduled jobs by tag for the whole process, and a job that replaces current takes its tag's place.
 */
public class GooglePlayDriver {

    public static final Map<String, Job> scheduledJobs = new LinkedHashMap<>();

    public GooglePlayDriver(Context context) {
    }

    void schedule(Job job) {
        synchronized (scheduledJobs) {
            if (job.replaceCurrent || !scheduledJobs.containsKey(job.tag)) scheduledJobs.put(job.tag, job);
        }
    }
}
