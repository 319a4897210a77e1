package com.lanvino.common.controller.video;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.counterpath.sdk.android.VideoRenderGLES20;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Video of calls; reaches the SDK's video through the stack manager once it exists.
 */
public class VideoController {
	private static final String TAG = "VideoController";

	private final Context mContext;
	private volatile SipStackManager mStackManager;
	private final SyncObservableDelegate<IVideoCtrlObserver> mObservers = new SyncObservableDelegate<>();
	/** The surface the local camera preview is drawn on; made on first use. */
	private SurfaceView mCapturingSurface;
	/** The surface the remote video is drawn on; made on first use, dropped by destroyRemoteVideoSurface. */
	private SurfaceView mRemoteVideoSurface;
	private VideoOrientationManager mOrientationManager;

	public VideoController(Context context) {
		mContext = context;
	}

	public void onStackManagerInitialized(SipStackManager stackManager) {
		mStackManager = stackManager;
		Log.d(TAG, "SIP stack available");
	}

	public IObservable<IVideoCtrlObserver> getObservable() {
		return mObservers;
	}

	/** The surface of the local camera preview. */
	public synchronized SurfaceView getCapturingSurface() {
		if (mCapturingSurface == null) {
			mCapturingSurface = new VideoRenderGLES20(mContext);
		}
		return mCapturingSurface;
	}

	/** The surface of the remote video. */
	public synchronized SurfaceView getRemoteVideoSurface() {
		if (mRemoteVideoSurface == null) {
			mRemoteVideoSurface = new VideoRenderGLES20(mContext);
		}
		return mRemoteVideoSurface;
	}

	/** Drops the remote video surface; the next call gets a new one. */
	public synchronized void destroyRemoteVideoSurface() {
		mRemoteVideoSurface = null;
	}

	/** The SIP stack reports that the call's video started or stopped; observers are told. */
	public void onVideoStateChanged(int callId, boolean video) {
		VideoData data = new VideoData(callId, video ? VideoData.EVideoState.eActive : VideoData.EVideoState.eStopped);
		mObservers.notifyObservers(o -> o.onVideoStateChanged(data.getVideoState(), data));
	}

	/** Whether the camera can be switched (the device has more than one). */
	public boolean isSwapCapturingDeviceSupported() {
		return Camera.getNumberOfCameras() > 1;
	}

	/**
	 * Starts following how the device is turned; observers hear of each change
	 * (onDeviceOrientationChanged).
	 */
	public synchronized void setupDeviceOrientation() {
		if (mOrientationManager == null) {
			mOrientationManager = new VideoOrientationManager(mContext, orientation ->
					mObservers.notifyObservers(o -> o.onDeviceOrientationChanged(orientation)));
		}
		mOrientationManager.enableListener();
	}
}
