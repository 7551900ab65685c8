/*
 * Callback that takes an Android Message; callers in this package often pass null.
 */
package com.galnovio.wonderfie.util;

import android.os.Message;

public interface MessageHandler {
	public void handleMessage(Message message);
}
