package com.lanvino.common.controller.video;

/** Observer of the video controller. */
public interface IVideoCtrlObserver {
	/** The video of a call changed state. */
	void onVideoStateChanged(VideoData.EVideoState videoState, VideoData videoData);

	/** The list of cameras changed. */
	void onCaptureDevicesListUpdated();

	/** The device was turned. */
	void onDeviceOrientationChanged(VideoData.EOrientation orientation);
}
