package com.lanvino.common.controller.phone.telecom;

import com.lanvino.common.controller.phone.telecom.system.IBriaConnectionServiceListener;

/** The app's bridge to Android's Telecom: it answers the requests of the connection service. */
public interface ITelecomFramework {
	IBriaConnectionServiceListener getServiceListener();
}
