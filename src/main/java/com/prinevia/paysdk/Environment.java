/*
 * Two values that select a live or a sandbox environment.
 */
package com.prinevia.paysdk;

public enum Environment {
	LIVE, SANDBOX
}
