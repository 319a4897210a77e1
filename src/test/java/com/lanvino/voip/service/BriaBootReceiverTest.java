package com.lanvino.voip.service;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A boot while the device is still locked starts the service (auto start on boot is on by
 * default), and the running service listens for headset and Bluetooth audio events.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaBootReceiverTest {

    @Test
    public void aLockedBootStartsTheServiceWhichListensForHeadsets() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BriaVoipService.class.getName(), start.getComponent().getClassName());

        Robolectric.buildService(BriaVoipService.class, start).create();
        boolean listening = false;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            listening |= receiver.getBroadcastReceiver() instanceof BluetoothBroadcastReceiver
                    && receiver.getIntentFilter().hasAction(Intent.ACTION_HEADSET_PLUG);
        }
        assertTrue(listening);
    }
}
