/*
 * Stand-in for the Facebook SDK sign-in (com.facebook.SessionState), not the real SDK: no sign-in
 * service is reached. A session starts CREATED and the stand-in opens it at once.
 */
package com.facebook;

public enum SessionState {
	/**
	 * Only two states here; the SDK's SessionState also has OPENING, CLOSED and others, plus
	 * isOpened and isClosed.
	 */
	CREATED, OPENED
}
