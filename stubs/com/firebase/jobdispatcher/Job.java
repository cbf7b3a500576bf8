package com.firebase.jobdispatcher;

/** Stand-in for the job dispatcher's job, its own builder here: see FirebaseJobDispatcher. */
public class Job implements JobParameters {

    public String tag;
    public Class<? extends JobService> service;
    public int lifetime;
    public boolean recurring, replaceCurrent;
    public Trigger trigger;

    public Job setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public Job setService(Class<? extends JobService> service) {
        this.service = service;
        return this;
    }

    public Job setLifetime(int lifetime) {
        this.lifetime = lifetime;
        return this;
    }

    public Job setRecurring(boolean recurring) {
        this.recurring = recurring;
        return this;
    }

    public Job setReplaceCurrent(boolean replaceCurrent) {
        this.replaceCurrent = replaceCurrent;
        return this;
    }

    public Job setTrigger(Trigger trigger) {
        this.trigger = trigger;
        return this;
    }

    /**
     * This stub drops the retry strategy and, below, the constraints, both of which the job
     * dispatcher's builder keeps on the job.
     */
    public Job setRetryStrategy(RetryStrategy retryStrategy) {
        return this;
    }

    public Job setConstraints(int... constraints) {
        return this;
    }

    public Job build() {
        return this;
    }
}
