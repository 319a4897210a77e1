/*
 * Holds the session type enum that tells SMS sessions from IM sessions.
 */
package com.lanvino.common.controller.im;

public class ImSession {
	
	public static enum ESessionType {
		eSMS,
		eIM
	}
}
