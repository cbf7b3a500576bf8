package com.firebase.jobdispatcher;

/** Stand-in for the job dispatcher library, which no registry serves: hands jobs to its driver. */
public class FirebaseJobDispatcher {

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job newJobBuilder() {
        return new Job();
    }

    public void mustSchedule(Job job) {
        driver.schedule(job);
    }
}
