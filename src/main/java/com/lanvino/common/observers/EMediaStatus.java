package com.lanvino.common.observers;

/** The state of a media stream (audio or video) of a call. */
public enum EMediaStatus {
	NONE,
	ACTIVE,
	INACTIVE
}
