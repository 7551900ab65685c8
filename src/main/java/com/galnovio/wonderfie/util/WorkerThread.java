/*
 * Keyed registry of background threads, each draining a message queue into a handler method found
 * by reflection. A registry holder from getInstance() maps keys to workers; getWorker returns or
 * creates a worker, which is configured with setTarget, setIntervalMinutes and the require
 * methods, then started with startWorker. postMessage adds to a pending list under pendingLock and
 * signals. The run loop moves pending messages into the queue, handles them in order, then waits
 * on signalCondition until signalled or timed out. Flag setters such as pause, wake, terminate and
 * markFinished are read by the loop each pass; all but markFinished also signal.
 */
package com.galnovio.wonderfie.util;

import android.text.TextUtils;

import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.runtime.NetworkMonitor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class WorkerThread extends Thread {

	private static WorkerThread instance;

	public static WorkerThread getWorker(String key) {
		if (TextUtils.isEmpty(key)) {
			// A null or empty key gets a random name, for example "work_null_4821" or
			// "work__4821". Repeated empty keys usually give distinct workers, but equal random
			// numbers return the same one.
			key = "work_" + key + "_" + (int) (Math.random() * 10000);
		}
		return getInstance().getWorkerByKey(key);
	}

	public static WorkerThread getInstance() {
		if (instance == null) {
			// Created lazily; this instance only owns the registry map.
			instance = new WorkerThread();
		}
		return instance;
	}

	private Map<String, WorkerThread> workers;
	private String threadKey;

	private WorkerThread getWorkerByKey(String key) {
		if (this.workers == null) {
			this.workers = new HashMap<String, WorkerThread>();
		}
		synchronized (this.workers) {
			WorkerThread worker = this.workers.get(key);
			if (worker == null) {
				worker = new WorkerThread();
				// Each new worker gets an empty params map, so its handler receives that map
				// whenever the queue is empty. Registration does not start the thread.
				worker.params = new HashMap<String, Object>();
				worker.threadKey = key;
				this.workers.put(key, worker);
			}
			return worker;
		}
	}

	public static void notifyAllWorkers() {
		WorkerThread instance = getInstance();
		if (instance.workers == null) {
			instance.workers = new HashMap<String, WorkerThread>();
		}
		synchronized (instance.workers) {
			Iterator<WorkerThread> iterator = instance.workers.values().iterator();
			while (iterator.hasNext()) {
				WorkerThread worker = iterator.next();
				Log.info(instance.getClass(), "notify thread:" + worker.threadKey);
				// Each worker runs another pass or leaves its timed wait early.
				worker.signalWorker();
			}
		}
	}

	private boolean stopped = false;

	// 循环等待锁
	final Lock signalLock = new ReentrantLock();
	final Lock pendingLock = new ReentrantLock();
	// 提醒信号
	final Condition signalCondition = this.signalLock.newCondition();
	// 消息队列
	final Vector<Map<String, Object>> queue = new Vector<Map<String, Object>>();
	/**
	 * Producers add to pending under pendingLock, and only pollMessage moves entries into queue,
	 * so posting never touches the queue being drained.
	 */
	Vector<Map<String, Object>> pending = new Vector<Map<String, Object>>();
	// 是否暂停
	boolean suspended = false;
	// 处理完消息后结束线程
	boolean finishing = false;

	// 队列为空时发送给处理方法的默认消息
	Map<String, Object> params;

	// 唤醒请求，一次性的
	private boolean wakeRequested = false;

	// Set by any signal; a pass that sees it set runs again instead of waiting.
	private volatile boolean signalPending = false;

	int intervalMinutes;
	int waitSeconds;

	boolean requireNetwork;
	boolean requireWifi;
	boolean requireSdCard;

	Object target;
	String methodName;
	Method handlerMethod;
	private Callback callback;
	MessageHandler listener;

	public interface Callback {
	}

	// 取出下一条消息，队列为空时先合并待处理消息
	private Map<String, Object> pollMessage() {
		Map<String, Object> newMsg = null;
		if (this.queue.size() == 0) {
			try {
				// Pending messages are merged only when the queue is empty. If pendingLock is busy
				// past the short try, nothing is merged and messages posted meanwhile are picked
				// up on a later poll.
				if (this.pendingLock.tryLock(50, TimeUnit.MICROSECONDS)) {
					try {
						this.queue.addAll(this.pending);
						this.pending.clear();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						this.pendingLock.unlock();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (this.queue.size() != 0) {
			// First in, first out: the oldest message is taken first.
			newMsg = this.queue.firstElement();
			if (newMsg != null) {
				try {
					this.queue.remove(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return newMsg;
	}

	public final void markFinished() {
		this.finishing = true;
	}

	public final void setIntervalMinutes(int intervalMinutes) {
		this.intervalMinutes = intervalMinutes;
		// waitSeconds is derived only while it is unset, so an interval of 5 gives 300. A later
		// call with another interval keeps the first value.
		if (this.waitSeconds == 0) {
			this.waitSeconds = intervalMinutes * 60;
		}
	}

	public final void setListener(MessageHandler listener) {
		this.listener = listener;
	}

	public final void setTarget(Object target, String methodName) {
		this.target = target;
		this.methodName = methodName;
		// The handler must take (Map, Map) on the target's class; run() passes null as the first
		// argument and the message as the second.
		this.handlerMethod = CommonUtils.findMethod(this.target.getClass(), methodName, Map.class, Map.class);
	}

	public final void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public final void terminate(boolean clearQueue) {
		if (clearQueue) {
			// Suspending stops handling after the current message, and once stopped the loop ends
			// without draining the queue.
			this.suspended = true;
		}
		this.stopped = true;
		this.signalWorker();

		WorkerThread instance = getInstance();
		String key = this.threadKey;
		if (instance.workers == null) {
			instance.workers = new HashMap<String, WorkerThread>();
		}
		synchronized (instance.workers) {
			// After removal, getWorker with the same key creates a fresh worker.
			instance.workers.remove(key);
		}
	}

	public final void postMessage(Map<String, Object> message) {
		try {
			// The message is always queued; the worker is then signalled.
			this.pendingLock.lock();
			{
				try {
					this.pending.add(message);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					this.pendingLock.unlock();
				}
			}

			// Follows the same signalling steps as signalWorker.
			this.signalPending = true;
			if (this.signalLock.tryLock(50, TimeUnit.MICROSECONDS)) {
				try {
					Log.info(this.getClass(), "notify");
					this.signalCondition.signal();
				} catch (Exception e) {
					Log.info(this.getClass(), "InterruptedException");
				} finally {
					Log.info(this.getClass(), "notifyMsg unlock");
					this.signalLock.unlock();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public final void wakeAll() {
		// Only the registry holder has entries, so on any other worker this creates an empty map
		// and wakes nothing.
		if (this.workers == null) {
			this.workers = new HashMap<String, WorkerThread>();
		}
		synchronized (this.workers) {
			Iterator<WorkerThread> iterator = this.workers.values().iterator();
			while (iterator.hasNext()) {
				iterator.next().wake();
			}
		}
	}

	public final void resumeAll() {
		if (this.workers == null) {
			this.workers = new HashMap<String, WorkerThread>();
		}
		synchronized (this.workers) {
			Iterator<WorkerThread> iterator = this.workers.values().iterator();
			while (iterator.hasNext()) {
				// Clears suspended on every registered worker and signals each one.
				iterator.next().unpause();
			}
		}
	}

	public final void requireNetwork() {
		// Requirement flags are checked at the start of each pass. Any unmet one skips handling,
		// and the worker waits for a signal or timeout before checking again.
		this.requireNetwork = true;
	}

	public final void requireWifi() {
		this.requireWifi = true;
	}

	public final void requireSdCard() {
		this.requireSdCard = true;
	}

	public final void pause() {
		// Also breaks the handling loop after the message in progress.
		this.suspended = true;
		this.signalWorker();
	}

	public final void unpause() {
		this.suspended = false;
		this.signalWorker();
	}

	public final void wake() {
		// A one-shot flag: it ends the handling loop early and forces the waiting branch even when
		// finishing, then run() clears it.
		this.wakeRequested = true;
		this.signalWorker();
	}

	public final void signalWorker() {
		try {
			// Record the request, then signal if the lock is free right now; while run() holds it
			// outside await the recorded request makes the worker run another pass.
			this.signalPending = true;
			if (this.signalLock.tryLock(50, TimeUnit.MICROSECONDS)) {
				try {
					Log.info(this.getClass(), "notify");
					this.signalCondition.signal();
				} catch (Exception e) {
					Log.info(this.getClass(), "InterruptedException");
				} finally {
					Log.info(this.getClass(), "notifyMsg unlock");
					this.signalLock.unlock();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public final void startWorker() {
		if (!this.isAlive()) {
			Log.info(this.getClass(), "worker thread start");
			try {
				// A thread can be started only once. Once it has ended, isAlive is false and start
				// throws IllegalThreadStateException, which is caught here, so the worker is not
				// restarted.
				this.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			Log.info(this.getClass(), "worker thread already start");
		}
	}

	/*
	 * 在消息队列中快速处理消息，如果无消息时暂停，一定时间后Tick
	 */
	@Override
	public final void run() {
		while (!this.stopped) {
			// The lock is held for the whole pass, including handler calls, and is released only
			// inside await or by the unlock after the wait.
			this.signalLock.lock();
			// Signals that arrived before this point are covered by this pass.
			this.signalPending = false;

			boolean waitMode = false;
			if (this.requireNetwork && !SystemUtils.isNetworkConnected()) {
				waitMode = true;
				Log.info(this.getClass(), "network not available, wait ");
			}

			if (this.requireSdCard && !SystemUtils.isSdCardMounted()) {
				waitMode = true;
				Log.info(this.getClass(), "sdcard not available, wait ");
			}

			if (this.requireWifi && !NetworkMonitor.getInstance().isWifiConnected()) {
				waitMode = true;
				Log.info(this.getClass(), "wifi not available, wait ");
			}

			if (this.suspended) {
				waitMode = true;
			}

			if (!waitMode) {
				Map<String, Object> newMsg = this.pollMessage();
				if (newMsg == null) {
					// With an empty queue the default params are handled once. The next poll then
					// returns null unless something was posted meanwhile.
					newMsg = this.params;
				}

				while (newMsg != null) {
					if (this.callback == null) {
						// The handler runs only while callback is null.
						CommonUtils.invokeMethod(this.handlerMethod, this.target, null, newMsg);
					}
					if (this.suspended || this.wakeRequested) {
						break;
					}
					newMsg = this.pollMessage();
				}
			}

			// The worker exits only when finishing is set and no wake or suspension is pending;
			// markFinished therefore ends the thread after its next pass.
			if (this.wakeRequested || this.suspended || !this.finishing) {
				this.wakeRequested = false;

				int port;
				if (this.waitSeconds == 0) this.waitSeconds = this.intervalMinutes * 60;
				// For example, intervalMinutes 5 with waitSeconds unset waits 300 s in the
				// background and 5 s in the foreground. An interval of 0 gives an untimed await.
				if (!SystemUtils.isAppInForeground()) port = this.waitSeconds;
				else port = this.intervalMinutes;
				try {
					if (this.signalPending) {
						// A signal arrived during the pass; run again without waiting.
					}
					else if (port == 0) {
						this.signalCondition.await();
					}
					else {
						this.signalCondition.await(port, TimeUnit.SECONDS);
					}
				} catch (InterruptedException e) {
					Log.info(this.getClass(), "InterruptedException");
				}
				this.signalLock.unlock();
			}
			else {
				if (this.listener != null) {
					// On finishing, the listener gets null as its final message before the thread
					// ends.
					this.listener.handleMessage(null);
				}
				break;
			}
		}
	}
}
