/*
 * Holds a static push switch, which starts false, for ApnDelegate to read.
 */
package com.galnovio.wonderfie.apn;

public final class ApnSwitch {
	// 是否开启消息推动
	private static boolean enabled = false;

	public static boolean isEnabled() {
		return enabled;
	}
}
