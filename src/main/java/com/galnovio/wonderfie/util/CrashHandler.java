/*
 * Process-wide handler for uncaught exceptions. install saves the previous default handler and
 * puts this singleton in its place. Each uncaught throwable then goes to the app, then to the
 * previous handler, and finally ends the process.
 */
package com.galnovio.wonderfie.util;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.runtime.ActivityStack;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

	/** 系統默認的UncaughtException處理類 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	private static CrashHandler instance = new CrashHandler();

	private CrashHandler() {
	}

	/**
	 * 獲取CrashHandler實例 ,單例模式
	 */
	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * 初始化
	 */
	public final void install() {
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}


	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		// Skips the app's own crash handling when it is disabled or the throwable is null.
		if (!(WFApp.getInstance().isCrashHandlingDisabled()) && ex != null) {
			WFApp.getInstance().handleCrash(ex);
		}
		if (this.defaultHandler != null) {
			this.defaultHandler.uncaughtException(thread, ex);
		}
		// Once any previous handler returns, finishes all activities and kills the process,
		// exiting with status 1.
		ActivityStack.getInstance().finishAll();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
	}

}
