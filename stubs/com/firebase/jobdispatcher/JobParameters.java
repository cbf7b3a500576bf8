package com.firebase.jobdispatcher;

/** Stand-in for what the scheduler hands a running job: see FirebaseJobDispatcher. */
public interface JobParameters {
}
