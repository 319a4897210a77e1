package com.lanvino.common.controller.gooddynamics;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.modules.BriaGraph;

/**
 * Receives the Good Dynamics SDK's application events. Created once at start; only Good Dynamics
 * builds have events to receive.
 */
public final class GoodEventHandler {
	private static final String TAG = "GoodEventHandler";

	private static GoodEventHandler sInstance;

	public static synchronized GoodEventHandler get() {
		if (sInstance == null) {
			sInstance = new GoodEventHandler();
		}
		return sInstance;
	}

	private GoodEventHandler() {
		Log.d(TAG, "Good Dynamics build: " + Utils.Build.isGoodDynamicsBuild(BriaGraph.INSTANCE.getApplication()));
	}
}
