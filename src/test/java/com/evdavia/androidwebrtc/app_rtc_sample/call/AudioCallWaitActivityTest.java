package com.evdavia.androidwebrtc.app_rtc_sample.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evdavia.androidwebrtc.R;
import com.evdavia.androidwebrtc.models.User;
import com.evdavia.androidwebrtc.utils.PreferenceHandler;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

/** The waiting screen's jobs; two screens made in one test are two phones. */
@RunWith(RobolectricTestRunner.class)
public class AudioCallWaitActivityTest {

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO};

    private final Context app = RuntimeEnvironment.getApplication();
    private final PreferenceHandler preferences = new PreferenceHandler(app);
    private DatabaseReference users;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        preferences.insertAgreement(false);
        users = FirebaseDatabase.getInstance(FirebaseApp.getInstance("mobologicsother")).getReference().child("audiowaitingusers").child("users");
        InterstitialAd.shownAdUnitIds.clear();
    }

    /** A new phone: a new user, its waiting screen resumed. */
    private ActivityController<AudioCallWaitActivity> phone() {
        preferences.setUID("default");
        return Robolectric.buildActivity(AudioCallWaitActivity.class).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String clickStart(AudioCallWaitActivity activity) {
        activity.findViewById(R.id.call_button).performClick();
        idle();
        return ((Button) activity.findViewById(R.id.call_button)).getText().toString();
    }

    private Map<String, User> waitingList() {
        Map<String, User> list = new TreeMap<>();
        ValueEventListener reader = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) list.put(child.getValue(User.class).getUid_perm(), child.getValue(User.class));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        users.addValueEventListener(reader);
        idle();
        users.removeEventListener(reader);
        return list;
    }

    private static String room(AudioCallWaitActivity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AudioCallActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent.getStringExtra("org.appspot.apprtc.ROOMID");
    }

    @Test
    public void policyMustBeAgreedToOnce() {
        preferences.insertAgreement(true);
        AudioCallWaitActivity activity = phone().get();
        clickStart(activity);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("You Cannot Make Calls Without Agreeing to Policy", ShadowToast.getTextOfLatestToast());
        assertTrue(waitingList().isEmpty());

        assertEquals("Start", clickStart(activity));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(waitingList().get(preferences.getUID()).isWaiting());
        assertEquals("Start", clickStart(activity));
        assertEquals("Cancel", clickStart(activity));
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void launchKeepsTheUidAndStartsTheScreen() throws Exception {
        javax.net.ssl.SSLSocketFactory before = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        ActivityController<AudioCallWaitActivity> first = Robolectric.buildActivity(AudioCallWaitActivity.class).setup();
        String uid = preferences.getUID();
        assertNotEquals("default", uid);
        Robolectric.buildActivity(AudioCallWaitActivity.class).setup();
        assertEquals(uid, preferences.getUID());

        assertArrayEquals(PERMISSIONS, shadowOf(first.get()).getLastRequestedPermission().requestedPermissions);
        assertNotSame(before, javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory());
        assertEquals("Audio Call Index Activity", FirebaseAnalytics.getInstance(app).events.get(0).second.getString("screen_name"));
        assertEquals(View.INVISIBLE, first.get().findViewById(R.id.spin_kit).getVisibility());
        AdView banner = first.get().findViewById(R.id.adView);
        assertEquals("resumed", banner.state);
        first.pause();
        assertEquals("paused", banner.state);
        first.stop().destroy();
        assertEquals("destroyed", banner.state);
    }

    @Test
    public void searchSkipsBusyUsersAndClaimsTheFirstWaitingOne() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        AudioCallWaitActivity activity = phone().get();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("Start", clickStart(activity));
        assertEquals("Check Your Internet Connectivitiy", ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        users.child("a").setValue(new User("a", "temp a", "x", false));
        users.child("b").setValue(new User("b", "temp b", "", true));
        users.child("c").setValue(new User("c", "temp c", "", true));
        assertEquals("Cancel", clickStart(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spin_kit).getVisibility());
        assertEquals("temp b", room(activity));
        Map<String, User> list = waitingList();
        assertFalse(list.get("b").isWaiting());
        assertEquals(preferences.getUID(), list.get("b").getOtheruid());
        assertEquals("x", list.get("a").getOtheruid());
        assertTrue(list.get("c").isWaiting());
    }

    @Test
    public void aWaitingUserIsClaimedIntoTheSameRoom() {
        AudioCallWaitActivity waiting = phone().get();
        String waitingUid = preferences.getUID();
        clickStart(waiting);
        User node = waitingList().get(waitingUid);
        assertTrue(node.isWaiting());
        assertEquals("", node.getOtheruid());
        assertNotEquals(waitingUid, node.getUid_temp());

        AudioCallWaitActivity caller = phone().get();
        clickStart(caller);
        assertEquals(node.getUid_temp(), room(caller));
        assertEquals(node.getUid_temp(), room(waiting));
        assertTrue(waitingList().isEmpty());
    }

    @Test
    public void waitingEndsOnCancelTimeoutRingingAndLeaving() {
        ActivityController<AudioCallWaitActivity> controller = phone();
        AudioCallWaitActivity activity = controller.get();
        String uid = preferences.getUID();
        clickStart(activity);
        assertEquals("Start", clickStart(activity));
        assertTrue(waitingList().isEmpty());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(1, InterstitialAd.shownAdUnitIds.size());

        clickStart(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("All users are busy, try again after a moment", ShadowToast.getTextOfLatestToast());
        assertTrue(waitingList().isEmpty());
        assertEquals("Start", ((Button) activity.findViewById(R.id.call_button)).getText().toString());

        assertEquals("Cancel", clickStart(activity));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        idle();
        assertEquals("Incoming: 5550100", ShadowToast.getTextOfLatestToast());
        assertTrue(waitingList().isEmpty());
        assertEquals("Start", ((Button) activity.findViewById(R.id.call_button)).getText().toString());

        clickStart(activity);
        assertTrue(waitingList().containsKey(uid));
        controller.pause().stop();
        assertTrue(waitingList().isEmpty());
    }

    @Test
    public void aClaimWaitsForPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        users.child("w").setValue(new User("w", "temp w", "", true));
        AudioCallWaitActivity activity = phone().get();
        clickStart(activity);
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).clearNextStartedActivities();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(111, PERMISSIONS, new int[]{0, 0, 0});
        assertEquals("temp w", room(activity));
    }

    @Test
    public void startNewCallSearchesAgainUnderANewTempUid() {
        AudioCallWaitActivity activity = phone().get();
        clickStart(activity);
        String temp = waitingList().get(preferences.getUID()).getUid_temp();
        clickStart(activity);
        activity.startNewCall();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("Cancel", ((Button) activity.findViewById(R.id.call_button)).getText().toString());
        assertNotEquals(temp, waitingList().get(preferences.getUID()).getUid_temp());
    }
}
