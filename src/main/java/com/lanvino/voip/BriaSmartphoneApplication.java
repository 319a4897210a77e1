/*
 * Registers, when the class loads, the concrete activity, receiver and service classes that shared
 * code looks up through ModuleClassFinder; the boot receiver, for one, fetches the service class
 * to start from it.
 */
package com.lanvino.voip;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.voip.receiver.NotificationActionReceiver;
import com.lanvino.voip.service.BriaVoipService;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;
import com.lanvino.voip.ui.ptt.PttActivity;
import com.lanvino.voip.ui.shared.SplashActivity;
import com.lanvino.voip.ui.shared.mdm.GoodAuthActivity;
import com.lanvino.voip.ui.wizard.WizardActivity;

public final class BriaSmartphoneApplication extends BriaApplication {
	static {
		// Runs in a static block, so the finder is set before any instance of the application
		// exists.
		ModuleClassFinder.init(new ModuleClassFinder(
				SplashActivity.class,
				EPhoneActivityList.MAIN.getActivityClass(),
				EPhoneActivityList.CALL.getActivityClass(),
				EPhoneActivityList.LOGIN.getActivityClass(),
				WizardActivity.class,
				PttActivity.class,
				NotificationActionReceiver.class,
				GoodAuthActivity.class,
				BriaVoipService.class));
	}
}
