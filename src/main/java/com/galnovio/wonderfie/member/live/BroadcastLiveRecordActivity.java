package com.galnovio.wonderfie.member.live;

import android.app.Activity;

/** The list of the member's past broadcasts; an empty screen until issue 10 (the live broadcast). */
public class BroadcastLiveRecordActivity extends Activity {
}
