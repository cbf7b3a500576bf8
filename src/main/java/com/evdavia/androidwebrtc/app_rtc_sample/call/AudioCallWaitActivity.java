/*
 * Pairs anonymous users for audio calls through a shared waiting list in a Firebase Realtime
 * Database, keyed by a permanent per-install id, and opens the call screen with a per-search
 * temporary id as the room id. Start runs checkForOtherPerson: if someone is waiting,
 * callThisPerson marks their entry as not waiting and this side joins their room; otherwise this
 * user is added as waiting and a 10 s timer may give up. The waiting side learns of the match
 * through the listener on its own node, which onResume attaches. The flags callButtonCancellable,
 * searching, calledListenerInitial and _calling keep the button, the timer and the list entry in
 * step across cancels, phone calls, call results and lifecycle changes.
 */
package com.evdavia.androidwebrtc.app_rtc_sample.call;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evdavia.androidwebrtc.R;
import com.evdavia.androidwebrtc.ads.AnalyticSingaltonClass;
import com.evdavia.androidwebrtc.ads.AppController;
import com.evdavia.androidwebrtc.ads.GoogleAds;
import com.evdavia.androidwebrtc.ads.InterstitialAdSingleton;
import com.evdavia.androidwebrtc.ads.InterstitialAdSingletonCancel;
import com.evdavia.androidwebrtc.app_rtc_sample.web_rtc.Certification;
import com.evdavia.androidwebrtc.models.User;
import com.evdavia.androidwebrtc.pushNotificationFCM.NotificationJobService;
import com.evdavia.androidwebrtc.utils.Connection;
import com.evdavia.androidwebrtc.utils.PreferenceHandler;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class AudioCallWaitActivity extends AppCompatActivity {


    /**
     * Request code used to launch the call screen with startActivityForResult.
     */
    private static final int CONNECTION_REQUEST = 1;
    private static final int RC_CALL = 111;
    private static final int RC_CALL2 = 222;
    /**
     * CONNECTED_FLAG is the call-screen result code that onActivityResult treats as a completed
     * call.
     */
    private final int ERROR_FLAG = -112, CONNECTED_FLAG = 112;


    SpinKitView spinKitView;
    Button startCallButton;

    FirebaseDatabase database = FirebaseDatabase.getInstance();
    /**
     * rootRef points at the waiting list and currentRef at this install's own entry in it. Both
     * are set in setUpFirebase, which has to run before onResume attaches the own-node listener.
     */
    DatabaseReference rootRef = null, currentRef;

    private String TAG = "AudioCallWaitActivity";
    private String perm_uid;
    /**
     * temp_uid is this device's room id for the next call it receives while waiting. It is
     * regenerated after each connected call.
     */
    private String temp_uid;

    /**
     * calledListenerInitial stays true until the own-node listener has seen one existing snapshot,
     * so the value present at attach time cannot start a call. callButtonCancellable is true while
     * the button reads Cancel. searching is true while a search is pending, and it is what
     * stopWaiting checks.
     */
    private boolean calledListenerInitial = true, callButtonCancellable = false, weCalling = false, searching = false;
    private TelephonyManager tm;
    private GoogleAds googleAds;
    private DrawerLayout mDrawer;
    private NavigationView navigationView;
    private PreferenceHandler preferenceHandler;

    private String otherUid = "";
    /**
     * callTempUid is the room id passed to connectToRoom. It is this device's temp_uid when this
     * device was found while waiting, or the other user's temp id when this device placed the
     * call.
     */
    private String callTempUid;
    private TextView timerText;
    private boolean _calling = false;
    private ValueEventListener currentUserValueEventListener;
    private final CallStateListener phoneStateListener = new CallStateListener();

    /**
     * Counts returns from the rating screen so that the two interstitial singletons take turns.
     */
    private int ratingAdPosition = 0;
    /**
     * Holds only the give-up timer, so checkForOtherPerson can clear it without touching other
     * posted work, such as the delayed restart in startNewCall.
     */
    private final Handler stopHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_callwait);
        preferenceHandler = new PreferenceHandler(this);
        // "default" is what PreferenceHandler reports when no id has been stored. The first run
        // stores a random UUID and later runs reuse it, so the same key is used in the waiting
        // list across launches.
        if (preferenceHandler.getUID().equalsIgnoreCase("default")){
            // Add createUid permanently to preferences
            perm_uid = createUid();
            preferenceHandler.setUID(perm_uid);
        }
        else{
            // get createUid from the preferences
            perm_uid = preferenceHandler.getUID();
        }
        Log.e(TAG,"permanentUID = "+perm_uid);

        // The temporary id is new on every creation and becomes this device's room id while it
        // waits.
        temp_uid = createUid();
        callTempUid = temp_uid;
        setUpScreen();
    }

    /**
     * Order matters here. init finds the views used later and registers the phone listener, and
     * setUpFirebase sets the references that onResume needs. Certificate failures are only logged,
     * so the screen still opens if setCertificates throws.
     */
    private void setUpScreen() {
        init();
        initScheduler();
        initializeAds();
        sendAnalyticsData();
        setUpFirebase();
        initialPermission();
        try {
            setCertificate();
        } catch (CertificateException e) {
            Log.e(TAG,"Certification exception");
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG,"NoSuchAlgorithmException");
            e.printStackTrace();
        } catch (KeyStoreException e) {
            Log.e(TAG,"KeyStoreException");
            e.printStackTrace();
        } catch (KeyManagementException e) {
            Log.e(TAG,"KeyManagementException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG,"IOException");
            e.printStackTrace();
        }
    }

    private void setCertificate() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {

        Certification.setCertificates(this);
    }

    public void init() {

        startCallButton = findViewById(R.id.call_button);
        spinKitView = findViewById(R.id.spin_kit);
        mDrawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nvView);
        timerText = findViewById(R.id.timerText);
        setupDrawerContent(navigationView);

        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The listener stays registered for the life of the activity and is unregistered in
        // onDestroy with LISTEN_NONE.
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                menuItem -> {
                    log("set drawer some click with id " + menuItem.getItemId() + " pluse mine is " + R.id.audio_call);
                    // Every navigation choice except share also goes through showNavAd, which
                    // shows an interstitial on every second use.
                    switch (menuItem.getItemId()) {
                        case R.id.audio_call:
                            mDrawer.closeDrawer(GravityCompat.START);
                            showNavAd();
                            break;

                        case R.id.video_call:
                            startActivity(new Intent(AudioCallWaitActivity.this, VideoCallWaitActivity.class));
                            mDrawer.closeDrawer(GravityCompat.START);
                            showNavAd();
                            break;
                        case R.id.intro_menu:
                            startActivity(new Intent(AudioCallWaitActivity.this, IntroActivity.class));
                            showNavAd();
                            return true;
                        case R.id.privacy_menu:
                            startActivity(new Intent(AudioCallWaitActivity.this, AboutActivity.class));
                            showNavAd();
                            return false;
                        // Any exception while building or starting the share chooser is caught and
                        // discarded, and the drawer is left as it is.
                        case R.id.share_menu:
                            try {
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_SUBJECT, "Live Chat");
                                String shareText = "\nCheck out this awesome app\n\n";
                                shareText = shareText + "https://play.google.com/store/apps/details?id=" + getPackageName() + " ";
                                i.putExtra(Intent.EXTRA_TEXT, shareText);
                                startActivity(Intent.createChooser(i, "Select an App"));
                            } catch (Exception e) {
                                e.toString();
                            }
                    }
                    return true;
                });
    }

    private void initializeAds() {
        AdView adView = findViewById(R.id.adView);
        googleAds = new GoogleAds(this, adView);
    }

    private void setUpFirebase() {
        //initialize firebase

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_hamburger);


        // getInstance with a name needs a FirebaseApp already initialized under that name and
        // throws IllegalStateException otherwise. The waiting list lives under
        // audiowaitingusers/users in that app's database, with one child per permanent id.
        FirebaseApp secondApp = FirebaseApp.getInstance("mobologicsother");
        rootRef = FirebaseDatabase.getInstance(secondApp).getReference().child("audiowaitingusers").child("users");
        currentRef = rootRef.child(perm_uid);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");

        // Ads are paused here and restarted in onResume.
        googleAds.stopAdsCall();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing this device's entry on destroy keeps other users from matching with a screen
        // that no longer exists.
        if (currentRef != null)
            currentRef.removeValue();
        googleAds.destroyAds();
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private void sendAnalyticsData() {
        AnalyticSingaltonClass.getInstance(this).sendScreenAnalytics("Audio Call Index Activity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");

        Log.e(TAG, "onResume");
        googleAds.startAdsCall();
        // The flag is re-armed before the listener is attached because a Firebase value listener
        // fires once right away with the current data. That first callback must not be mistaken
        // for a match.
        calledListenerInitial = true;
        setCurrentFirebaseListeners();

    }

    private void setCurrentFirebaseListeners() {
        Log.e(TAG, "setCurrentFirebase");
        // Dropping the previous listener first keeps repeated resumes from stacking listeners on
        // the same node.
        if (currentUserValueEventListener != null)
            currentRef.removeEventListener(currentUserValueEventListener);
        currentUserValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node is ignored. Trace while waiting: attaching on resume with no node
                // leaves calledListenerInitial true. Writing the waiting entry fires with
                // isWaiting true and clears the flag. A caller then rewrites the entry with
                // waiting false and its own id, and that third callback connects to this device's
                // own temp_uid room.
                if (dataSnapshot.exists()) {
                    User value = dataSnapshot.getValue(User.class);
                    Log.e(TAG + "setCurrentFirebase ", "data change Value is: " + value.getUid_perm());
                    // All three conditions are needed: a callback that is not the initial one, an
                    // entry no longer marked waiting, and a search the user has not cancelled.
                    if (!calledListenerInitial && !value.isWaiting() && callButtonCancellable) {
                        Log.e(TAG, "value is waiting");
                        weCalling = false;
                        otherUid = value.getOtheruid();
                        connect();
                    } else {
                        Log.e(TAG, "value is not waiting");
                        calledListenerInitial = false;
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.e(TAG, "setCurrentFirebase Failed to read value.", error.toException());
            }
        };
        // onResume replaces the listener on each resume. connectToRoom removes it before a call
        // starts.
        currentRef.addValueEventListener(currentUserValueEventListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.call_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button, shown as a hamburger in setUpFirebase, opens the
                // drawer.
                mDrawer.openDrawer(GravityCompat.START);
                return true;
            case R.id.how_to_use:
                startActivity(new Intent(AudioCallWaitActivity.this, IntroActivity.class));
                return true;

        }

        return super.onOptionsItemSelected(item);

    }

    public void showNavAd() {
        // navAdPosition is a static counter in AppController, so it outlives this activity
        // instance. For example, the first call makes it 1 and shows nothing; the second makes it
        // 2, shows the ad and resets it to 0.
        AppController.navAdPosition++;
        if (AppController.navAdPosition >= 2) {
            InterstitialAdSingleton.getInstance(this).showInterstitial();
            AppController.navAdPosition = 0;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding to EasyPermissions lets it run connect, the method annotated with RC_CALL,
        // once that request is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(RC_CALL)
    private void connect() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO};
        // With all three permissions the call starts at once. Otherwise the request is made, and
        // after a grant EasyPermissions runs this method again, so the call starts then.
        if (EasyPermissions.hasPermissions(this, perms)) {
            connectToRoom(callTempUid);
        } else {
            EasyPermissions.requestPermissions(this, "Need some permissions",
                    RC_CALL, perms);
        }
    }

    private void initialPermission() {

        // Asks for the same three permissions up front with request code 232, so a later match can
        // find them already granted and connect does not need to prompt.
        ActivityCompat.requestPermissions(AudioCallWaitActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO}, 232);

    }

    /**
     * _calling is set so that onStop, which runs when the call screen covers this one, skips its
     * removal. searching is cleared so a pending stopWaiting does nothing. The own-node listener
     * is detached so no further change to the node can reach connect while the call runs.
     */
    private void connectToRoom(String roomId) {
        Intent intent = new Intent(AudioCallWaitActivity.this, AudioCallActivity.class);
        intent.putExtra("org.appspot.apprtc.ROOMID", roomId);
        _calling = true;
        searching = false;
        calledListenerInitial = true;
        currentRef.removeEventListener(currentUserValueEventListener);
        log("room id is : " + roomId);
        startActivityForResult(intent, CONNECTION_REQUEST);
        // The entry is removed after the call screen is launched, taking this user off the waiting
        // list for the duration of the call.
        removeNode(perm_uid);
    }

    /**
     * Claims a waiting user by overwriting their entry with waiting set to false and this device's
     * permanent id as the other uid; that write is what the other device's own-node listener
     * reacts to. Both sides then join the room named by the waiting user's temp id: here through
     * callTempUid, there through its own temp_uid.
     */
    public void callThisPerson(User other) {
        Log.e(TAG, "call this person" + other.getUid_perm() + " and is " + other.isWaiting());

        DatabaseReference newRef = rootRef.child(other.getUid_perm());
        // otherUid holds this device's own permanent id at this point, because that is the value
        // written into the other user's entry.
        otherUid = perm_uid;
        weCalling = true;
        Log.e(TAG, "other person ref " + newRef.toString());
        newRef.setValue(new User(other.getUid_perm(), other.getUid_temp(), otherUid, false));
        Log.e(TAG, "update other person");
        callTempUid = other.getUid_temp();
        connect();
    }

    public void startCallClicked(View view) {
        // Until the agreement is recorded, the policy dialog guards both starting and cancelling.
        // Its positive button runs the same toggle as the branch below, and declining only shows
        // an ad and a toast.
        if (preferenceHandler.showAgreementDialog()) {
            new MaterialDialog.Builder(this)
                    .title("POLICY AGREEMENT")
                    .content("Please Note that you cannot engage in any activity involving spam, nudity, sexual or abusive material on Live Chat app. Violations of this policy may result in immediate termination from using this app.\n\nIf you are under the age of 13, you may not download or use Live Chat.\n\nApplication does not store or share any of this information for any third party. We strongly advise our users not to share any personal information on calls.\n\nThis is a very secure application. It does not collect any information and allows you to be complete anonymous.\n\nHave fun!")
                    .positiveText("I AGREE")
                    .positiveColor(Color.parseColor("#07A9F9"))
                    .negativeText("DISAGREE")
                    .negativeColor(Color.parseColor("#CE0011"))
                    .onPositive((dialog, which) -> {
                        preferenceHandler.insertAgreement(false);
                        if (!callButtonCancellable) {
                            Log.e(TAG, "start clicked");
                            if (Connection.isConnected(this)) {
                                // ^= true flips the button from Start to Cancel. searching is
                                // set after the search starts, and the search's callbacks run
                                // later.
                                callButtonCancellable ^= true;
                                spinKitView.setVisibility(View.VISIBLE);
                                startCallButton.setText("Cancel");
                                checkForOtherPerson();
                                searching = true;
                            } else Toast.makeText(this, "Check Your Internet Connectivitiy", Toast.LENGTH_SHORT).show();
                        } else {
                            Log.e(TAG, "cancle clicked");
                            spinKitView.setVisibility(View.INVISIBLE);
                            callButtonCancellable ^= true;
                            startCallButton.setText("Start");
                            removeNode(perm_uid);
                            searching = false;
                            InterstitialAdSingleton.getInstance(this).showInterstitial();
                        }
                        InterstitialAdSingleton.getInstance(this).showInterstitial();
                    })
                    .onNegative((dialog, which) -> {
                        InterstitialAdSingleton.getInstance(this).showInterstitial();
                        Toast.makeText(this, "You Cannot Make Calls Without Agreeing to Policy", Toast.LENGTH_SHORT).show();
                    })
                    .show();
        } else {
            // Start flips the button and begins the search only when the connectivity check
            // passes. Cancel hides the spinner, removes this user's entry and clears searching.
            if (!callButtonCancellable) {
                Log.e(TAG, "start clicked");
                if (Connection.isConnected(this)) {
                    callButtonCancellable ^= true;
                    spinKitView.setVisibility(View.VISIBLE);
                    startCallButton.setText("Cancel");
                    checkForOtherPerson();
                    searching = true;
                } else Toast.makeText(this, "Check Your Internet Connectivitiy", Toast.LENGTH_SHORT).show();
            } else {
                Log.e(TAG, "cancel clicked");
                spinKitView.setVisibility(View.INVISIBLE);
                callButtonCancellable ^= true;
                startCallButton.setText("Start");
                removeNode(perm_uid);
                searching = false;
                InterstitialAdSingleton.getInstance(this).showInterstitial();
            }
        }
    }

    // Calls the first waiting user, or adds this user to the waiting list if none is found
    private void checkForOtherPerson() {
        Log.e(TAG, "check for other person");
        // A new search drops the timer of an earlier wait, which would otherwise end this one.
        stopHandler.removeCallbacksAndMessages(null);
        // The listener is detached inside its own first onDataChange in every branch, so this
        // works as a one-time read of the list.
        rootRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.e(TAG + "datachange", "checkForOtherPerson");
                long childrenCount = dataSnapshot.getChildrenCount();
                // An empty list makes this user the first waiting entry, with an empty other uid,
                // and starts the 10 s give-up timer.
                if (!dataSnapshot.exists() || childrenCount < 1) {
                    Log.e(TAG, "not exist add to list");
                    rootRef.removeEventListener(this);
                    rootRef.child(perm_uid).setValue(new User(perm_uid, temp_uid, "", true));
                    startCallStopListener();
                } else {
                    // The loop calls the first waiting user in the snapshot's order and stops.
                    // count shows when the last child has been checked: with three children and
                    // none waiting, the third pass sees count == 3 and adds this user as waiting
                    // instead. An entry that cannot be read as a User counts as not waiting.
                    long count = 0;
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        User other = postSnapshot.getValue(User.class);
                        count++;
                        if (other == null || !other.isWaiting()) {
                            if (count == childrenCount) {
                                Log.e(TAG, "not exist add to list");
                                rootRef.removeEventListener(this);
                                rootRef.child(perm_uid).setValue(new User(perm_uid, temp_uid, "", true));
                                startCallStopListener();
                            }
                        } else {
                            // Only one user is claimed per search, and the break ends the scan.
                            callThisPerson(other);
                            rootRef.removeEventListener(this);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.e(TAG, "Failed to read value.", error.toException());
            }
        });
    }

    /**
     * Runs on every creation. With setReplaceCurrent(true) and a fixed tag, each run replaces the
     * earlier job rather than adding another.
     */
    private void initScheduler() {
        // Create a new dispatcher using the Google Play driver.


        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));

        // Create the Job
        Job myJob = createJob(dispatcher);

        // Schedule the Job with the dispatcher
        dispatcher.mustSchedule(myJob);
    }

    /**
     * Worked window: start is 4 h 30 min, or 16200 s, and end is 5 h, or 18000 s. Each recurrence
     * of NotificationJobService therefore runs somewhere between those offsets, and only on an
     * unmetered network.
     */
    public static Job createJob(FirebaseJobDispatcher dispatcher) {
        // Use a builtin trigger to schedule the job.

        int start = (int) TimeUnit.HOURS.toSeconds(4) + (int) TimeUnit.MINUTES.toSeconds(30);
        int end = (int) TimeUnit.HOURS.toSeconds(5);

        // Create the Job
        return dispatcher.newJobBuilder()
                // Persist the task across boots
                .setLifetime(Lifetime.FOREVER)
                .setService(NotificationJobService.class)
                .setTag("NotificationJob")
                // Update current Job
                .setReplaceCurrent(true)
                // Recurring job
                .setRecurring(true)
                .setTrigger(Trigger.executionWindow(start, end))
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setConstraints(Constraint.ON_UNMETERED_NETWORK)
                .build();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While a call screen is open, _calling is true, so stopping this activity keeps the
        // entry. Otherwise, leaving the screen takes this user off the waiting list.
        if (!_calling && currentRef != null) {
            currentRef.removeValue();
        }
    }

    private String createUid() {
        Log.e(TAG, "createUid()");
        // A random UUID string, used both as the permanent id and as each temporary room id.
        return UUID.randomUUID().toString();
    }

    private void removeNode(String uid) {
        Log.e(TAG, "removeNode()" + uid);
        // When uid is perm_uid, deleting the child fires the own-node listener with a missing
        // snapshot, which that listener ignores.
        rootRef.child(uid).removeValue();
    }

    private void log(String message) {
        Log.e(TAG, message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode 201 is the rating screen. The two ad singletons alternate by the parity of
        // ratingAdPosition: the first return (ratingAdPosition=1) uses InterstitialAdSingleton
        // and the second (ratingAdPosition=2) uses InterstitialAdSingletonCancel.
        _calling = false;
        // The call or rating screen has returned by now, so _calling, cleared just above, lets a
        // later onStop remove this user's entry again.
        log("onActivityResult");
        if (requestCode == 201) {
            ratingAdPosition++;
            if (ratingAdPosition % 2 == 0) {
                InterstitialAdSingletonCancel.getInstance(this).showInterstitial();
            } else {
                InterstitialAdSingleton.getInstance(this).showInterstitial();
            }
            return;
        }

        // Only CONNECTED_FLAG (112) leads to the rating screen; any other result code just resets
        // the button. Both paths remove this device's entry and leave callButtonCancellable false,
        // so the next press starts a new search.
        if (resultCode == CONNECTED_FLAG) {
            currentRef.removeValue();

            // OK, connection was successful, show ratingview
            Log.e(TAG, "otherUid = " + otherUid);
            // A fresh temp_uid gives the next wait a new room id. callTempUid is reset with it
            // because it may still hold the other user's id from placing the call.
            temp_uid = createUid();
            callTempUid = temp_uid;
            startCallButton.setText("Start");
            spinKitView.setVisibility(View.INVISIBLE);
            callButtonCancellable = false;


            // Launched with request code 201, so its return is handled by the ad branch above and
            // not by this result check.
            startActivityForResult(new Intent(AudioCallWaitActivity.this, RatingActivity.class), 201);
        } else {
            currentRef.removeValue();
            startCallButton.setText("Start");
            spinKitView.setVisibility(View.INVISIBLE);
            callButtonCancellable = false;
            Log.e(TAG, "onActivityResult not connected thus not adding to list" + resultCode + requestCode);
        }

    }

    /**
     * Registered in init for call-state changes; it acts only on the ringing state.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // While the phone rings the user leaves the waiting list, and searching is
            // cleared so the pending stopWaiting does nothing.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                removeNode(perm_uid);
                callButtonCancellable = false;
                startCallButton.setText("Start");
                spinKitView.setVisibility(View.INVISIBLE);
                searching = false;
                Toast.makeText(AudioCallWaitActivity.this, "Incoming: " + incomingNumber, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A new temp uid gives the next search a new room id. The search restarts after 8000 ms when
     * connected; offline the button is reset.
     */
    public void startNewCall() {
        Log.e(TAG, "startNewCall called");
        temp_uid = createUid();
        callTempUid = temp_uid;
        searching = true;

        // A plain new Handler is used, not stopHandler, so the removeCallbacksAndMessages in
        // checkForOtherPerson cannot cancel this restart.
        new Handler().postDelayed(() -> {
            Log.e(TAG, "inside handler");
            // Connectivity is checked when the delay ends, not when the restart is scheduled.
            if (Connection.isConnected(this)) {
                callButtonCancellable = true;
                spinKitView.setVisibility(View.VISIBLE);
                startCallButton.setText("Cancel");
                checkForOtherPerson();
            } else {
                startCallButton.setText("Start");
                spinKitView.setVisibility(View.INVISIBLE);
            }

        }, 8000);
    }

    /**
     * Gives a waiting user 10 s before giving up. Only a new search cancels the task, so stopWaiting
     * relies on searching being cleared by cancel, connectToRoom or an incoming phone call.
     */
    private void startCallStopListener() {
        Log.e(TAG, "startCallStopListener()");
        stopHandler.postDelayed(() -> stopWaiting(), 10000);
    }

    private void stopWaiting() {
        Log.e(TAG, "stopWaiting()");
        // searching is still set only if this wait was neither cancelled nor turned into a
        // call, so the node is removed and the button reset.
        if (searching) {
            Log.e(TAG, "stopWaiting() _calling is false");
            Toast.makeText(this, "All users are busy, try again after a moment", Toast.LENGTH_SHORT).show();
            removeNode(perm_uid);
            callButtonCancellable = false;
            startCallButton.setText("Start");
            spinKitView.setVisibility(View.INVISIBLE);
        }
    }
}
