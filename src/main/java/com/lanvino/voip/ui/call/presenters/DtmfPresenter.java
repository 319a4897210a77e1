/*
 * Presenter for the DTMF screen whose only own behavior is logging a static count of how many
 * times onCreate has run across all instances.
 */
package com.lanvino.voip.ui.call.presenters;

import com.lanvino.common.util.Log;

public class DtmfPresenter extends AbstractCallPresenter {
	
	private static final String TAG = DtmfPresenter.class.getSimpleName();
	private static int counter = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "DTMF Presenter created "+ ++counter + " times"); 
	}

}
