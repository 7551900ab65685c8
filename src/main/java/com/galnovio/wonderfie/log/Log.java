/*
 * Static logging facade: each level method checks WFApp's debug flag and only then builds a tagged
 * message; the long-named methods delegate to the short ones.
 */
package com.galnovio.wonderfie.log;

import com.galnovio.wonderfie.WFApp;

/**
 * Logging facade. Messages are only formatted in debug mode; no output is written.
 */
public final class Log {

	private static final String TAG = "";
	private static LogSink sink;
	
	static {
		sink = new DefaultLogSink();
	}
	
	/**
	 * WFApp.getInstance() is called on every log call, so the app instance must exist before any
	 * logging.
	 */
	public static void v(Class<?> clazz, String message) {
		if (WFApp.getInstance().isDebug()) {
			formatMessage(clazz, message);
		}
	}

	public static void d(Class<?> clazz, String message) {
		if (WFApp.getInstance().isDebug()) {
			formatMessage(clazz, message);
		}
	}

	public static void i(Class<?> clazz, String message) {
		if (WFApp.getInstance().isDebug()) {
			formatMessage(clazz, message);
		}
	}

	public static void w(Class<?> clazz, String message) {
		if (WFApp.getInstance().isDebug()) {
			formatMessage(clazz, message);
		}
	}

	public static void e(Class<?> clazz, String message) {
		if (WFApp.getInstance().isDebug()) {
			formatMessage(clazz, message);
		}
	}

	public static void verbose(Class<?> clazz, String message) {
		v(clazz, message);
	}

	public static void debug(Class<?> clazz, String message) {
		d(clazz, message);
	}

	public static void info(Class<?> clazz, String message) {
		i(clazz, message);
	}

	public static void warn(Class<?> clazz, String message) {
		w(clazz, message);
	}

	public static void error(Class<?> clazz, String message) {
		e(clazz, message);
	}

	/**
	 * [ClassName:MethodName] message content
	 * 
	 * @param clazz
	 * @param message
	 * @return
	 */
	private static String formatMessage(Class<?> clazz, String message) {
		// Builds "[SimpleName:method] : message". Stack frame 0 is formatMessage, 1 is the level
		// method and 2 is its caller; for Log.v(BaseActivity.class, "onResume") called from
		// onResume, the result is "[BaseActivity:onResume] : onResume". When a long-named method
		// such as verbose is used, frame 2 is that method.
		return "[" + clazz.getName().substring(clazz.getName().lastIndexOf('.') + 1) + ":" + new Exception().getStackTrace()[2].getMethodName() + "] : " + message;
	}

}
