/*
 * Callback that ApnDelegate instantiates by class name, passing it each pushed JSON message.
 */
package com.galnovio.wonderfie.apn;

import org.json.JSONObject;

/**
 * 推送消息监听器(推送消息接收)
 * 
 */
public interface PushListener {
	void receiveMessage(JSONObject msg);
}
