package com.prinevia.sdk;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the events of one payment. FileUtils.clearCache moves them into a cache file, which
 * CacheUploadTask posts to the server.
 */
public class EventTracker {
	private static EventTracker instance;

	/** Id of the current payment, sent to the server as "oid". */
	public String operateId;
	public String sessionId;
	public String country;
	public String channelName;

	private JSONArray events = new JSONArray();

	public static synchronized EventTracker getInstance() {
		if (instance == null) {
			instance = new EventTracker();
			instance.reset();
		}
		return instance;
	}

	/**
	 * Starts a new payment: drops the events collected so far and takes a new operate id.
	 */
	public synchronized void reset() {
		events = new JSONArray();
		operateId = UUID.randomUUID().toString().replace("-", "");
		country = null;
		channelName = null;
	}

	public synchronized void track(EventLog eventLog) {
		try {
			JSONObject event = new JSONObject();
			event.put("eventCode", eventLog.getEventCode());
			event.put("sessionId", sessionId);
			event.put("oid", operateId);
			event.put("country", country);
			event.put("channelName", channelName);
			event.put("time", System.currentTimeMillis());
			for (Map.Entry<String, String> param : eventLog.getParams().entrySet()) {
				event.put(param.getKey(), param.getValue());
			}
			events.put(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the events collected so far as one JSON line, or null when there are none, and
	 * forgets them.
	 */
	synchronized String takeEvents() {
		if (events.length() == 0) {
			return null;
		}
		String text = events.toString();
		events = new JSONArray();
		return text;
	}
}
