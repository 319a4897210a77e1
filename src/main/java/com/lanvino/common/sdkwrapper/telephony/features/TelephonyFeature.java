package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;

/** A telephony feature that runs on one call (transfer, conference, ...). */
public interface TelephonyFeature {
	void addListener(TelephonyFeatureListener lsnr);

	void removeListener(TelephonyFeatureListener lsnr);

	void execute() throws Exception;

	boolean canExecute();

	void cancel() throws Exception;

	int getCallId();

	boolean responseReceived();

	void terminate() throws Exception;
}
