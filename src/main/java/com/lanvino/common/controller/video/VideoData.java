package com.lanvino.common.controller.video;

/** The video of one call: its state, as the video controller reports it. */
public class VideoData {

	/** The states of a call's video. */
	public enum EVideoState {
		/** No video. */
		eNone,
		/** Video is being set up. */
		eStarting,
		/** Video flows. */
		eActive,
		/** Video was stopped. */
		eStopped
	}

	/** How the device is turned (the names keep the spelling of the original API). */
	public enum EOrientation {
		Portariat,
		PortariatRreverse,
		Landscape,
		LandscapeReverse
	}

	private final int mCallId;
	private final EVideoState mVideoState;

	public VideoData(int callId, EVideoState videoState) {
		mCallId = callId;
		mVideoState = videoState;
	}

	public int getCallId() {
		return mCallId;
	}

	public EVideoState getVideoState() {
		return mVideoState;
	}
}
