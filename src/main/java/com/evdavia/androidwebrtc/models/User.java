/*
 * Plain data for one waiting-list entry, mapped to and from Realtime Database nodes through the
 * no-argument constructor and the getters. The getter names give the keys uid_perm, uid_temp,
 * otheruid and waiting.
 */
package com.evdavia.androidwebrtc.models;

/** One user's node in the waiting list. */
public class User {

    private String uid_perm;
    private String uid_temp;
    private String otheruid;
    private boolean waiting;

    public User() {
        // for the database
    }

    public User(String uid_perm, String uid_temp, String otheruid, boolean waiting) {
        this.uid_perm = uid_perm;
        this.uid_temp = uid_temp;
        this.otheruid = otheruid;
        this.waiting = waiting;
    }

    public String getUid_perm() {
        return uid_perm;
    }

    public String getUid_temp() {
        return uid_temp;
    }

    public String getOtheruid() {
        return otheruid;
    }

    public boolean isWaiting() {
        return waiting;
    }
}
