/*
 * Collects one event code and string parameters for EventTracker; every value, ints and
 * InternalErrorCode codes included, is stored as text.
 */
package com.prinevia.sdk;

import java.util.HashMap;

public class EventLog {
	/**
	 * A HashMap, so putting the same key twice keeps only the last value.
	 */
	private HashMap<String, String> params;
	private int eventCode;
	
	public EventLog(int eventId) {
		eventCode = eventId;
		params = new HashMap<String, String>();
	}
	
	public int getEventCode() {
		return eventCode;
	}
	
	public HashMap<String, String> getParams() {
		return params;
	}
	
	public void putParam(EventKey key, String value) {
		putRaw(key.getKey(), value);
	}
	
	public void putNamedParam(ExtraKey key, String value) {
		putRaw(key.getKey(), value);
	}
	
	/**
	 * Stores the error's numeric code as text, so a code 5 becomes "5".
	 */
	public void putCodeParam(EventKey key, InternalErrorCode value) {
		putIntParam(key.getKey(), value.getCode());
	}
	
	private void putRaw(String key, String value) {
		params.put(key, value);
	}
	
	public void putIntParam(String key, int value) {
		params.put(key, String.valueOf(value));
	}
	
	public void putCodeValue(String key, InternalErrorCode errorCode) {
		params.put(key, String.valueOf(errorCode.getCode()));
	}
}
