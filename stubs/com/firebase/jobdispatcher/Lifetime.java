package com.firebase.jobdispatcher;

/** Stand-in for the job dispatcher's lifetimes: see FirebaseJobDispatcher. */
public final class Lifetime {

    public static final int FOREVER = 2;
}
