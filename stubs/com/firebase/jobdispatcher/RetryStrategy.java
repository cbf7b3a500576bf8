package com.firebase.jobdispatcher;

/** Stand-in for the job dispatcher's retry strategies: see FirebaseJobDispatcher. */
public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy();
}
