package com.lanvino.common.sdkwrapper.telephony.listener;

import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;

/** Told how a telephony feature (transfer, conference, ...) runs. */
public interface TelephonyFeatureListener {
	void executionSuccess(TelephonyFeatureEvent event);

	void executionFailure(TelephonyFeatureEvent event);

	void executionProgress(TelephonyFeatureEvent event);
}
