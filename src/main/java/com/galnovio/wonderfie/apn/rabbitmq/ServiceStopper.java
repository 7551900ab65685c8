/*
 * Stops RabbitmqService through an explicit intent built from the given context.
 * RabbitmqService.onDestroy uses it and reads its context field to start the service again.
 */
package com.galnovio.wonderfie.apn.rabbitmq;

import android.content.Context;
import android.content.Intent;

import com.galnovio.wonderfie.log.Log;

public final class ServiceStopper {

	/**
	 * Package-private so that RabbitmqService's restart thread can reach it.
	 */
	Context context;

	public ServiceStopper(Context context) {
		super();
		this.context = context;
	}

	public void stopService() {
		Intent intent = new Intent();
		String className = RabbitmqService.class.getName();
		Log.debug(getClass(), "RabbitmqService:" + className);
		intent.setClassName(context, className);
		if (context != null) {
			context.stopService(intent);
		}
	}
}
