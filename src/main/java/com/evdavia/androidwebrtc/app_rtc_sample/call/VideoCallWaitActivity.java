package com.evdavia.androidwebrtc.app_rtc_sample.call;

/** No video engine runs here: the waiting screen, titled Video Call in the manifest. */
public class VideoCallWaitActivity extends AudioCallWaitActivity {
}
