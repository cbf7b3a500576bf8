/*
 * Keeps two values in the app's private preferences file: the permanent uid and whether the policy
 * dialog is still due. Writes use apply, so reads in this process see them at once while the disk
 * write happens in the background.
 */
package com.evdavia.androidwebrtc.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHandler {

    private final SharedPreferences preferences;

    public PreferenceHandler(Context context) {
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /** The permanent UID, or "default" while none is stored. */
    public String getUID() {
        return preferences.getString("uid", "default");
    }

    public void setUID(String uid) {
        preferences.edit().putString("uid", uid).apply();
    }

    /** True until the policy is agreed to. */
    public boolean showAgreementDialog() {
        return preferences.getBoolean("show_agreement", true);
    }

    public void insertAgreement(boolean showAgreementDialog) {
        preferences.edit().putBoolean("show_agreement", showAgreementDialog).apply();
    }
}
