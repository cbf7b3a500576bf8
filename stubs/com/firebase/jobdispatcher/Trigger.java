package com.firebase.jobdispatcher;

/** Stand-in for the job dispatcher's triggers: see FirebaseJobDispatcher. Times are in seconds. */
public final class Trigger {

    public final int windowStart, windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }
}
