package com.firebase.jobdispatcher;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Google Play services' job scheduler, a host: it keeps the jobs by tag. */
public class GooglePlayDriver {

    public static final Map<String, Job> scheduledJobs = new LinkedHashMap<>();

    public GooglePlayDriver(Context context) {
    }

    void schedule(Job job) {
        if (job.replaceCurrent || !scheduledJobs.containsKey(job.tag)) scheduledJobs.put(job.tag, job);
    }
}
