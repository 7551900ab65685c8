/*
 * Keeps a RabbitMQ consumer running in the background and turns each message into a broadcast to
 * this app. onCreate derives and stores a client id, registers an encoded form of it with
 * ApnDelegate, sets up the connection factory, and starts a worker that calls CallBack_connect.
 * That method declares a queue named by the client id and blocks on deliveries, passing each body
 * to dispatchMessage until receiving fails; it then closes the connection. onDestroy stops the
 * worker, cancels the consumer, stops the service and starts it again on a new thread.
 */
package com.galnovio.wonderfie.apn.rabbitmq;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.ApnDelegate;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ScrambleCodec;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfie.util.WorkerThread;
import com.galnovio.wonderfieapn.R;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class RabbitmqService extends Service {

	private WorkerThread worker;
	private ConnectionFactory factory;
	/**
	 * Set by CallBack_connect on the worker thread and read by onDestroy to cancel the consumer.
	 */
	private QueueingConsumer consumer;

	/**
	 * The stored client id, which serves as both the queue name and the consumer tag.
	 */
	private String clientId;

	/**
	 * Expects JSON with an object under "content", and each of its keys becomes a string extra.
	 * For example, {"content":{"alert":"Hi","T":"Main"}} gives the extras alert and T. A message
	 * without that object throws JSONException, which is logged, and the message is dropped.
	 */
	private void dispatchMessage(String message) {
		try {
			JSONObject json = new JSONObject(message);

			String action = getPackageName() + ".rabbitmq.intent.RECEIVE";
			Intent intent = new Intent(action);
			Bundle bundle = new Bundle();
			JSONObject content = json.getJSONObject("content");
			Iterator<String> keys = content.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				bundle.putString(key, content.getString(key));
			}
			intent.putExtras(bundle);
			// to this app's own receiver: Android 8 and later deliver no implicit broadcast to it
			intent.setPackage(getPackageName());

			sendBroadcast(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * onCreate names this method by string in setTarget, so renaming it means changing that string
	 * too. The queue is non-durable, non-exclusive and auto-deleted.
	 */
	public void CallBack_connect(Map<String, Object> param, Map<String, Object> state) {
		Connection connection = null;

		long heartbeat;
		try {
			connection = factory.newConnection();

			Channel channel = connection.createChannel();
			channel.queueDeclare(clientId, false, false, true, null);
			heartbeat = connection.getHeartbeat();
			Log.verbose(getClass(), " [*] Waiting for messages. heartbeat is " + heartbeat);

			consumer = new QueueingConsumer(channel);
			// Auto-acknowledge is on, so the broker drops each message once it is delivered, even
			// if dispatching it fails afterwards.
			channel.basicConsume(clientId, true, clientId, consumer);

			// Only a failing nextDelivery leaves this loop. That happens, for example, after
			// onDestroy calls handleCancel or when the connection drops.
			while (true) {
				Log.info(getClass(), "running rabbitmq delivery");
				QueueingConsumer.Delivery delivery;
				try {
					delivery = consumer.nextDelivery();
				} catch (Exception e) {
					Log.debug(getClass(), "error nextDelivery");
					e.printStackTrace();
					break;
				}
				// The body is decoded with the platform default charset.
				String message = new String(delivery.getBody());
				Log.info(getClass(), " [x] Received '" + message + "'");

				dispatchMessage(message);
			}
		} catch (IOException | TimeoutException e) {
			e.printStackTrace();
		}

		try {
			if (connection != null && connection.isOpen()) {
				Log.debug(getClass(), "connect");
				// The close waits at most 10 milliseconds.
				connection.close(10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.debug(getClass(), "end");
	}

	@Override
	public void onCreate() {
		Log.verbose(getClass(), "onCreate");

		Context context = getApplicationContext();

		SharedPreferences preferences = context.getSharedPreferences("apn", Context.MODE_PRIVATE);
		// The id is computed only once and then reused from preferences.
		String id = preferences.getString("rabbitmq_clientID", "");
		if (TextUtils.isEmpty(id)) {
			// The id is the MD5 hex of the device id plus the date as yyyyMMdd, then encoded with
			// ScrambleCodec. Because it is stored, the date is that of the first run.
			String id1 = SystemUtils.getDeviceId();
			String time = SystemUtils.formatDate(new Date(), "yyyyMMdd");
			byte[] b = (id1 + time).getBytes();
			String text = CommonUtils.md5Hex(b);

			Log.verbose(RabbitmqService.class, "before encrypt:" + text);
			id = ScrambleCodec.encode(text, "SCRAMBLE_KEY");
			Log.verbose(RabbitmqService.class, "after encrypt:" + id);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("rabbitmq_clientID", id);
			editor.commit();
		}
		String id2 = preferences.getString("rabbitmq_clientID_reg", "");
		if (TextUtils.isEmpty(id2)) {
			// The registration id is the client id, a ';' and the app name, encoded the same way
			// and stored once.
			String rawText = id + ";" + getString(R.string.app_name);
			Log.verbose(RabbitmqService.class, "before enc:" + rawText);
			id2 = ScrambleCodec.encode(rawText, "SCRAMBLE_KEY");
			Log.verbose(RabbitmqService.class, "after enc:" + id2);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("rabbitmq_clientID_reg", id2);
			editor.commit();
		}

		WFApp.getInstance().setPushType("android_rabbitmq");
		ApnDelegate.getInstance().register(context, id2);

		clientId = id;

		factory = new ConnectionFactory();
		try {
			// the broker host is a setting: config.ini [Rabbitmq] host
			factory.setHost(AppConfig.getInstance().getString("Rabbitmq", "host"));
			// Port and credentials are fixed in code; only the host comes from configuration.
			factory.setPort(5655);
			factory.setUsername("USERNAME_PLACEHOLDER");
			factory.setPassword("PASSWORD_PLACEHOLDER");
			// Specify the virtual host to use.
			factory.setVirtualHost("/");
		} catch (Exception e) {
			// If setup fails, it is logged and the factory keeps whatever settings were applied
			// before the failure.
			e.printStackTrace();
		}

		worker = WorkerThread.getWorker("hv_apn_service");
		worker.setTarget(this, "CallBack_connect");
		Map<String, Object> param = new HashMap<String, Object>();
		worker.setParams(param);
		worker.requireNetwork();
		worker.requireSdCard();
		worker.setIntervalMinutes(60);
		worker.startWorker();

		Log.verbose(getClass(), "connect");
		worker.signalWorker();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.verbose(getClass(), "onBind()...");
		return null;
	}

	@Override
	public void onDestroy() {
		Log.verbose(getClass(), "onDestroy()...");

		// Terminating the worker and then cancelling the consumer ends the loop blocked in
		// CallBack_connect.
		worker.terminate(false);

		try {
			if (consumer != null) {
				consumer.handleCancel(clientId);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		final ServiceStopper stopper = new ServiceStopper(this);
		stopper.stopService();

		// starts the service again once it has been stopped
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClassName(stopper.context, RabbitmqService.class.getName());
				// A failing startService, such as one refused for a background start on newer
				// Android, is only logged.
				if (stopper.context != null) {
					try {
						stopper.context.startService(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	public void onRebind(Intent intent) {
		Log.verbose(getClass(), "onRebind()...");
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.verbose(getClass(), "onStart()...");
	}

}
