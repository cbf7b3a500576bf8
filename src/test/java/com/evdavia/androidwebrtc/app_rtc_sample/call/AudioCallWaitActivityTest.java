/*
 * Runs the waiting screen under Robolectric against the users list in the mobologicsother
 * database, and each phone() call gives a fresh user on the shared preferences. Ads, analytics,
 * the banner and jobs are checked through static or public fields the test reads directly, so
 * shared lists are cleared before use. Main-looper idles stand in for elapsed time and for pending
 * database callbacks.
 */
package com.evdavia.androidwebrtc.app_rtc_sample.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.net.*;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.*;
import com.evdavia.androidwebrtc.R;
import com.evdavia.androidwebrtc.ads.AppController;
import com.evdavia.androidwebrtc.ads.TestAppController;
import com.evdavia.androidwebrtc.models.User;
import com.evdavia.androidwebrtc.pushNotificationFCM.NotificationJobService;
import com.evdavia.androidwebrtc.utils.PreferenceHandler;
import com.firebase.jobdispatcher.*;
import com.google.android.gms.ads.*;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

/** The waiting screen's jobs; two screens in one test are two phones. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestAppController.class)
public class AudioCallWaitActivityTest {

    /**
     * Intent extra key for the room id, the same one AudioCallActivity reads.
     */
    private static final String ROOM = "org.appspot.apprtc.ROOMID";
    /**
     * Granted in setUp; the launch test expects the screen to request exactly these, in this
     * order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO};

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceHandler preferences = new PreferenceHandler(app);
    /**
     * Taken from the FirebaseApp that AppController registers as mobologicsother, not from the
     * default app.
     */
    private final DatabaseReference users = FirebaseDatabase.getInstance(FirebaseApp.getInstance("mobologicsother")).getReference().child("audiowaitingusers").child("users");

    @Before
    public void setUp() {
        // Each test begins with permissions granted and the policy agreed, so a click goes
        // straight to the search unless a test overrides either.
        shadowOf(app).grantPermissions(PERMISSIONS);
        preferences.insertAgreement(false);
        // This list is static, so ads shown in earlier tests would otherwise still count.
        InterstitialAd.shownAdUnitIds.clear();
    }

    /** A new phone: a new user, its waiting screen resumed. */
    private ActivityController<AudioCallWaitActivity> phone() {
        // With the default uid the next screen creates a new user, as the launch test asserts, so
        // two phone() calls act as two users.
        preferences.setUID("default");
        ActivityController<AudioCallWaitActivity> phone = Robolectric.buildActivity(AudioCallWaitActivity.class).setup();
        // Drops intents started during setup, so started() sees only the ones a test's own actions
        // cause.
        shadowOf(phone.get()).clearNextStartedActivities();
        return phone;
    }

    /**
     * Advances the main looper's clock and runs whatever falls due; zero only drains queued work
     * such as database callbacks.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the label after the click: Cancel while waiting or searching, Start when idle, as
     * the tests read it.
     */
    private static String clickStart(Activity activity) {
        activity.findViewById(R.id.call_button).performClick();
        idle(0);
        return text(activity, R.id.call_button);
    }

    /**
     * Attaches a listener for one drain of the looper, long enough to receive the current value,
     * and returns the nodes keyed and sorted by uid_perm.
     */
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
        idle(0);
        users.removeEventListener(reader);
        return list;
    }

    private void setConnected(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity.getActiveNetworkInfo()).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * Fails, by assertion or by a null intent, unless the next started activity is the given
     * class.
     */
    private static Intent started(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String room(Activity activity) {
        return started(activity, AudioCallActivity.class).getStringExtra(ROOM);
    }

    @Test
    public void launchKeepsTheUidAndRunsTheBanner() {
        // Held to show that launching installs a new default HTTPS socket factory.
        javax.net.ssl.SSLSocketFactory factory = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        // Cleared so that events.get(0) is this launch's screen view.
        FirebaseAnalytics.getInstance(app).events.clear();
        ActivityController<AudioCallWaitActivity> first = Robolectric.buildActivity(AudioCallWaitActivity.class).setup();
        String uid = preferences.getUID();
        assertNotEquals("default", uid);
        // A second launch must keep the stored uid rather than create another.
        Robolectric.buildActivity(AudioCallWaitActivity.class).setup();
        assertEquals(uid, preferences.getUID());
        assertArrayEquals(PERMISSIONS, shadowOf(first.get()).getLastRequestedPermission().requestedPermissions);
        assertNotSame(factory, javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory());
        assertEquals("Audio Call Index Activity", FirebaseAnalytics.getInstance(app).events.get(0).second.getString("screen_name"));

        AdView banner = first.get().findViewById(R.id.adView);
        // The banner follows the activity: resumed after setup, then paused and destroyed along
        // with it.
        assertEquals("resumed", banner.state);
        first.pause();
        assertEquals("paused", banner.state);
        first.stop().destroy();
        assertEquals("destroyed", banner.state);
    }

    @Test
    public void policyIsAskedUntilAgreed() {
        // Overrides setUp, so the first click raises the policy dialog.
        preferences.insertAgreement(true);
        Activity activity = phone().get();
        clickStart(activity);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Declining only shows a toast; the next click asks again with a new dialog.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("You Cannot Make Calls Without Agreeing to Policy", ShadowToast.getTextOfLatestToast());
        clickStart(activity);
        assertNotSame(dialog, dialog = (MaterialDialog) ShadowDialog.getLatestDialog());
        // Agreeing starts the wait at once, so this user's node appears with waiting true.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle(0);
        assertTrue(waitingList().get(preferences.getUID()).isWaiting());
        // After Cancel and Start no new dialog appears, because the agreement is now stored.
        assertEquals("Start", clickStart(activity));
        assertEquals("Cancel", clickStart(activity));
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void searchSkipsBusyUsersAndClaimsTheFirstWaitingOne() {
        Activity activity = phone().get();
        // Offline, a click stays at Start and only shows a toast.
        setConnected(false);
        assertEquals("Start", clickStart(activity));
        assertEquals("Check Your Internet Connectivitiy", ShadowToast.getTextOfLatestToast());
        setConnected(true);

        // Here a is busy while b and c wait. The search must skip a and claim only b, writing this
        // phone's uid as otheruid and clearing waiting. It must then join b's uid_temp room.
        users.child("a").setValue(new User("a", "temp a", "", false));
        users.child("b").setValue(new User("b", "temp b", "", true));
        users.child("c").setValue(new User("c", "temp c", "", true));
        assertEquals("Cancel", clickStart(activity));
        assertEquals("temp b", room(activity));
        Map<String, User> list = waitingList();
        assertEquals(preferences.getUID(), list.get("b").getOtheruid());
        assertFalse(list.get("b").isWaiting());
        assertTrue(list.get("c").isWaiting());
    }

    @Test
    public void aWaitingUserIsClaimedIntoTheSameRoom() {
        Activity waiting = phone().get();
        // With an empty list, the first phone adds itself as waiting with an empty otheruid.
        clickStart(waiting);
        User node = waitingList().get(preferences.getUID());
        assertTrue(node.isWaiting());
        assertEquals("", node.getOtheruid());

        // The second phone claims that node. Both phones open its uid_temp room, and the node
        // leaves the list.
        Activity caller = phone().get();
        clickStart(caller);
        assertEquals(node.getUid_temp(), room(caller));
        assertEquals(node.getUid_temp(), room(waiting));
        assertTrue(waitingList().isEmpty());
    }

    @Test
    public void waitingEndsOnCancelTimeoutRingingAndLeaving() {
        ActivityController<AudioCallWaitActivity> controller = phone();
        Activity activity = controller.get();
        // Cancel removes the node and shows one interstitial.
        clickStart(activity);
        assertEquals("Start", clickStart(activity));
        assertTrue(waitingList().isEmpty());
        assertEquals(1, InterstitialAd.shownAdUnitIds.size());

        // The new wait's node still exists after 5 s but is gone, with the busy toast, by 10 s, so
        // the timeout lies between those two times. A click then starts waiting again.
        idle(5);
        clickStart(activity);
        idle(5);
        assertFalse(waitingList().isEmpty());
        idle(5);
        assertEquals("All users are busy, try again after a moment", ShadowToast.getTextOfLatestToast());
        assertTrue(waitingList().isEmpty());
        assertEquals("Cancel", clickStart(activity));

        // A ringing phone call ends the wait, showing the number in a toast and removing the node.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        idle(0);
        assertEquals("Incoming: 5550100", ShadowToast.getTextOfLatestToast());
        assertTrue(waitingList().isEmpty());
        assertEquals("Cancel", clickStart(activity));
        // Leaving the screen while waiting must also empty the list.
        controller.pause().stop();
        assertTrue(waitingList().isEmpty());
    }

    @Test
    public void aClaimWaitsForPermissions() {
        // Without permissions, the click that would claim w requests them with code 111. Only the
        // grant's result opens w's room.
        shadowOf(app).denyPermissions(PERMISSIONS);
        users.child("w").setValue(new User("w", "temp w", "", true));
        AudioCallWaitActivity activity = phone().get();
        clickStart(activity);
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(app).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(111, PERMISSIONS, new int[]{0, 0, 0});
        assertEquals("temp w", room(activity));
    }

    @Test
    public void startNewCallSearchesAgainUnderANewTempUid() {
        AudioCallWaitActivity activity = phone().get();
        // Start, note the uid_temp, then Cancel; startNewCall must be waiting again within 8 s
        // under a different uid_temp.
        clickStart(activity);
        String temp = waitingList().get(preferences.getUID()).getUid_temp();
        clickStart(activity);
        activity.startNewCall();
        idle(8);
        assertEquals("Cancel", text(activity, R.id.call_button));
        assertNotEquals(temp, waitingList().get(preferences.getUID()).getUid_temp());

        // Offline, startNewCall must leave the screen idle, so the click after reconnecting starts
        // a wait.
        clickStart(activity);
        setConnected(false);
        activity.startNewCall();
        idle(8);
        setConnected(true);
        assertEquals("Cancel", clickStart(activity));
    }

    @Test
    public void matchedPhonesConnectHangUpAndRate() {
        AudioCallWaitActivity waiting = phone().get();
        String waitingUid = preferences.getUID();
        clickStart(waiting);
        AudioCallWaitActivity caller = phone().get();
        clickStart(caller);
        // Both call screens join one room, so the first shows Connected and a single hang-up ends
        // both with 112.
        Intent waitingCall = started(waiting, AudioCallActivity.class);
        AudioCallActivity first = Robolectric.buildActivity(AudioCallActivity.class, waitingCall).setup().get();
        AudioCallActivity second = Robolectric.buildActivity(AudioCallActivity.class, started(caller, AudioCallActivity.class)).setup().get();
        assertEquals("Connected", text(first, R.id.status_text));
        second.hangUpClicked(null);
        assertEquals(112, shadowOf(first).getResultCode());
        assertEquals(112, shadowOf(second).getResultCode());

        // Result 112 on request 1 opens the rating screen with request code 201 and resets the
        // button. The next wait then uses a new uid_temp, not the old room.
        waiting.onActivityResult(1, 112, null);
        assertEquals(201, shadowOf(waiting).getNextStartedActivityForResult().requestCode);
        assertEquals("Start", text(waiting, R.id.call_button));
        clickStart(waiting);
        assertNotEquals(waitingCall.getStringExtra(ROOM), waitingList().get(waitingUid).getUid_temp());

        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class).setup().get();
        rating.submitClicked(null);
        assertTrue(rating.isFinishing());
        InterstitialAd.shownAdUnitIds.clear();
        // Two rating results in a row show the main interstitial first, then the cancel one.
        waiting.onActivityResult(201, 0, null);
        waiting.onActivityResult(201, 0, null);
        assertEquals(Arrays.asList("interstitial", "interstitial_cancel"), InterstitialAd.shownAdUnitIds);
    }

    @Test
    public void aCallThatNeverConnectsOnlyResetsTheButton() {
        // With no room extra, the call screen returns -112 at once.
        Activity noRoom = Robolectric.buildActivity(AudioCallActivity.class).setup().get();
        assertEquals(-112, shadowOf(noRoom).getResultCode());

        AudioCallWaitActivity activity = phone().get();
        clickStart(activity);
        // Nobody else joins this room, so hanging up gives -112. That result only resets the
        // waiting screen: no rating screen opens and no node is left in the list.
        AudioCallActivity alone = Robolectric.buildActivity(AudioCallActivity.class, new Intent().putExtra(ROOM, "alone")).setup().get();
        alone.hangUpClicked(null);
        assertEquals(-112, shadowOf(alone).getResultCode());
        activity.onActivityResult(1, -112, null);
        assertEquals("Start", text(activity, R.id.call_button));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(waitingList().isEmpty());
    }

    @Test
    public void drawerAndOptionsOpenTheirScreensWithAnAdEverySecondTime() throws Exception {
        // Resets the shared static counter: the first drawer navigation shows no ad and the second
        // shows one.
        AppController.navAdPosition = 0;
        Activity activity = phone().get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nvView)).getMenu();
        menu.performIdentifierAction(R.id.video_call, 0);
        assertTrue(InterstitialAd.shownAdUnitIds.isEmpty());
        // The video screen must carry the Video Call title and an idle Start button.
        Activity video = Robolectric.buildActivity(VideoCallWaitActivity.class, started(activity, VideoCallWaitActivity.class)).setup().get();
        assertEquals("Video Call", video.getTitle());
        assertEquals("Start", text(video, R.id.call_button));
        menu.performIdentifierAction(R.id.intro_menu, 0);
        assertEquals(1, InterstitialAd.shownAdUnitIds.size());
        assertTrue(content(started(activity, IntroActivity.class)).startsWith("Tap Start"));
        menu.performIdentifierAction(R.id.privacy_menu, 0);
        assertTrue(content(started(activity, AboutActivity.class)).startsWith("Privacy"));
        // Share must open a chooser wrapping text that contains ?id= followed by this app's
        // package name.
        menu.performIdentifierAction(R.id.share_menu, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("?id=" + app.getPackageName()));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Home opens the drawer, picking an entry closes it, and the how_to_use option opens the
        // intro screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(settledOpen(drawer));
        menu.performIdentifierAction(R.id.audio_call, 0);
        assertFalse(settledOpen(drawer));
        shadowOf(activity).clickMenuItem(R.id.how_to_use);
        started(activity, IntroActivity.class);
    }

    /**
     * Starts the screen an intent names and returns the text of its content frame's first child,
     * which must be a TextView.
     */
    private static String content(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        return ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    /** Animations don't run here: the clock moves on and the drawer works out where it is, as a frame would. */
    private static boolean settledOpen(DrawerLayout drawer) {
        idle(1);
        drawer.computeScroll();
        idle(0);
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void theReminderIsScheduledOnceAndOpensTheWaitingScreen() {
        // Cleared because the map is static. Two launches must leave one NotificationJob,
        // recurring and with a forever lifetime, for the reminder service.
        GooglePlayDriver.scheduledJobs.clear();
        phone();
        phone();
        assertEquals(1, GooglePlayDriver.scheduledJobs.size());
        Job job = GooglePlayDriver.scheduledJobs.get("NotificationJob");
        assertEquals(NotificationJobService.class, job.service);
        assertTrue(job.recurring);
        assertEquals(Lifetime.FOREVER, job.lifetime);
        assertEquals(16200, job.trigger.windowStart);
        assertEquals(18000, job.trigger.windowEnd);

        // Run directly, the job reports it is done and posts one notification that opens the
        // waiting screen.
        assertFalse(Robolectric.setupService(NotificationJobService.class).onStartJob(job));
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(AudioCallWaitActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
