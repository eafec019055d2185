package com.prinevia.sdk;

/**
 * A free param name of a tracked event.
 */
public interface ExtraKey {
	String getKey();
}
