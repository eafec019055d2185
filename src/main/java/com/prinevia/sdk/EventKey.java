package com.prinevia.sdk;

/**
 * The param names of a tracked event.
 */
public enum EventKey {
	ExceptionMsg("exceptionMsg"), IERR("ierr"), ChannelType("channelType"), SerialNumber("serialNumber"), ExtraMsg("extraMsg");

	private final String key;

	EventKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
