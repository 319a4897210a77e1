// Stand-in for the Honeywell OS service SDK class DeviceManager. This machine has no Honeywell
// device service, so create() reports an error (on the main thread, as a service connection
// would) and a manager never gets ready; its calls throw HonOSException.
package com.honeywell.osservice.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class DeviceManager {
    private static final String NOT_AVAILABLE = "Honeywell device service not available";

    private DeviceManager() {}

    public static void create(Context context, final CreateListener<DeviceManager> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(NOT_AVAILABLE));
    }

    public boolean isReady() { return false; }

    public String getSerialNumber() throws HonOSException {
        throw new HonOSException(NOT_AVAILABLE);
    }

    public Bundle getWifiMacAddress(Bundle options) throws HonOSException {
        throw new HonOSException(NOT_AVAILABLE);
    }
}
