/*
 * Runs one call through a RoomClient for the room named in the intent. join starts it, and
 * onPeerJoined marks it connected and starts the timer from now. Hang-up, the peer leaving and
 * destruction all end in disconnect, which leaves the room and finishes with the matching result
 * code.
 */
package com.evdavia.androidwebrtc.app_rtc_sample.call;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evdavia.androidwebrtc.R;

import org.appspot.apprtc.RoomClient;

/** The call in the room that the intent names; returns 112 if it connected, else -112. */
public class AudioCallActivity extends AppCompatActivity implements RoomClient.Events {

    private final int ERROR_FLAG = -112, CONNECTED_FLAG = 112;

    private RoomClient roomClient;
    private boolean connected = false;
    private TextView statusText;
    private Chronometer callTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String roomId = getIntent().getStringExtra("org.appspot.apprtc.ROOMID");
        // Without a room id the screen finishes before any layout or client exists, so the
        // onDestroy that follows finds roomClient null and returns early from disconnect.
        if (roomId == null || roomId.isEmpty()) {
            setResult(ERROR_FLAG);
            finish();
            return;
        }
        setContentView(R.layout.activity_audio_call);
        statusText = findViewById(R.id.status_text);
        callTimer = findViewById(R.id.call_timer);
        roomClient = new RoomClient(roomId, this);
        roomClient.join();
    }

    @Override
    public void onPeerJoined() {
        connected = true;
        statusText.setText("Connected");
        callTimer.setBase(SystemClock.elapsedRealtime());
        callTimer.setVisibility(View.VISIBLE);
        callTimer.start();
    }

    @Override
    public void onPeerLeft() {
        disconnect();
    }

    public void hangUpClicked(View view) {
        disconnect();
    }

    private void disconnect() {
        // Nulling roomClient makes later calls no-ops, so the finish below and the onDestroy after
        // it never leave the room or set the result twice.
        if (roomClient == null) return;
        roomClient.leave();
        roomClient = null;
        callTimer.stop();
        setResult(connected ? CONNECTED_FLAG : ERROR_FLAG);
        finish();
    }

    @Override
    protected void onDestroy() {
        disconnect();
        super.onDestroy();
    }
}
