package com.lanvino.common.util.rx;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;

import io.reactivex.observers.TestObserver;

import java.lang.ref.Reference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Settings and the settings owner as Rx streams. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a plain Application: the program's own starts the controllers and the SIP stack
public class SettingRxObservableTest {

    @Test
    public void streamsGiveTheCurrentValueThenEachNewOneUntilDisposed() {
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        TestObserver<Boolean> values = new BoolSettingRxObservable(settings, ESetting.Sms).getObservable().test();
        // the settings hold their owner observers weakly: keep the stream's owner reachable
        RxSettingsOwner settingsOwner = new RxSettingsOwner(settings);
        TestObserver<String> owners = settingsOwner.getBehaviorObservable().test();

        settings.set(ESetting.Sms, false);
        settings.set(ESetting.ImPresence, false); // another setting
        settings.set(ESetting.Sms, "0"); // the same value
        settings.set(ESetting.Sms, true);
        settings.setOwner(RuntimeEnvironment.getApplication(), "bob");
        values.dispose();
        settings.set(ESetting.Sms, false);

        values.assertValues(true, false, true);
        owners.assertValues("", "bob");
        Reference.reachabilityFence(settingsOwner);
    }
}
