/*
 * Computes the battery charge as a whole percentage from a single battery-changed broadcast.
 * IspSender.start registers it, and it unregisters itself on its first delivery.
 */
package com.torrodor.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

final class BatteryLevelReceiver extends BroadcastReceiver {
    final IspSender sender;

    BatteryLevelReceiver(IspSender sender) {
        super();
        this.sender = sender;
    }

    public final void onReceive(Context context, Intent intent) {
        // Unregistering first makes each registration yield one reading.
        context.unregisterReceiver(this);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int percent = -1;
        // A missing extra reads as -1, and a zero scale would divide by zero; either case keeps
        // percent at -1.
        if (level >= 0 && scale > 0) {
            // Example: level 45 and scale 50 give 4500 / 50 = 90.
            percent = (level * 100) / scale;
        }
        new StringBuilder("Battery Level Remaining: ").append(percent).append("%");
    }
}
