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
		LandscapeReverse;

		/**
		 * The rotation in degrees (0, 90, 180, 270 clockwise from the natural portrait);
		 * counterClockwise gives it the other way round.
		 */
		public int getDegrees(boolean counterClockwise) {
			int degrees;
			switch (this) {
				case Landscape: degrees = 90; break;
				case PortariatRreverse: degrees = 180; break;
				case LandscapeReverse: degrees = 270; break;
				default: degrees = 0;
			}
			return counterClockwise ? (360 - degrees) % 360 : degrees;
		}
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
