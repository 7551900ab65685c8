/*
 * Maps a fixed set of key codes to listener calls and ignores any key that arrives within 500 ms
 * of the previous one.
 */
package com.torrodor.analytics;

public final class KeyDispatcher {
	private static long lastDispatchTime;

	/**
	 * Holds exactly the codes the switch handles, so isKeyCode is true only for keys that
	 * dispatchKey acts on.
	 */
	private static int[] KEY_CODES = { 10, 11, 12, 13, 14, 15, 66, 24, 25 };

	public static void dispatchKey(int keyCode, KeyListener keyListener) {
		// Example: with keys at 0, 300 and 600 ms, the first is handled, the second is dropped and
		// the third is handled. The timer resets even for unmapped codes or a null listener.
		if (System.currentTimeMillis() - lastDispatchTime > 500) {
			if (null != keyListener) {
				switch (keyCode) {
				case 10:
					keyListener.onBackKey();
					break;
				case 11:
				case 12:
					keyListener.onLeftKey();
					break;
				case 13:
				case 24:
					keyListener.onUpKey();
					break;
				case 14:
				case 25:
					keyListener.onDownKey();
					break;
				case 15:
					keyListener.onMenuKey();
					break;
				case 66:
					keyListener.onEnterKey();
					break;
				default:
					break;
				}
			}
			lastDispatchTime = System.currentTimeMillis();
		}
	}

	public static boolean isKeyCode(int keyCode) {
		boolean isKeyCode = false;
		for (int key : KEY_CODES) {
			if (key == keyCode) {
				isKeyCode = true;
				break;
			}
		}
		return isKeyCode;
	}

	public interface KeyListener {
		public void onBackKey();

		public void onUpKey();

		public void onDownKey();

		public void onLeftKey();

		public void onEnterKey();

		public void onMenuKey();
	}

}
