package com.firebase.jobdispatcher;

/** Stand-in for the job dispatcher's constraints: see FirebaseJobDispatcher. */
public final class Constraint {

    public static final int ON_UNMETERED_NETWORK = 1;
}
