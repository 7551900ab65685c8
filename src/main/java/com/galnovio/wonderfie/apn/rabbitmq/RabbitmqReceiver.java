/*
 * Hands the extras Bundle of each broadcast it receives to ApnDelegate.onMessage.
 * RabbitmqService.dispatchMessage builds such a Bundle, with one string extra per key of the
 * message's content object.
 */
package com.galnovio.wonderfie.apn.rabbitmq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.ApnDelegate;
import com.galnovio.wonderfie.log.Log;

public class RabbitmqReceiver extends BroadcastReceiver {

	public RabbitmqReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.verbose(getClass(), "broadcast receive:" + WFApp.getInstance().getPackageName());
		// getExtras returns null for an intent without extras, and that null is passed on
		// unchanged.
		Bundle b = intent.getExtras();
		ApnDelegate.getInstance().onMessage(b);
	}
}
