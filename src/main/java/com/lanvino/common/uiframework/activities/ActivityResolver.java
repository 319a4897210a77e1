/*
 * Rewrites an incoming launch intent so that it targets the activity the app should actually show.
 * That is the splash screen while controllers are not created, the wizard or login screen when
 * setup or provisioning is outstanding, and otherwise the requested component. convertIntent reads
 * flags from the intent and saved state and queries the injected settings, provisioning, wizard
 * and phone objects. It applies these checks in a fixed order of precedence. It then builds a new
 * intent carrying the chosen action, the skip-wizard flag, the target's simple name and the first
 * original intent with its action.
 */
package com.lanvino.common.uiframework.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanvino.common.ControllerAndSipStackInitializer;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.rx.Optional;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.wizard.WizardManager;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.CrashInDebug;

import java.util.Objects;

public final class ActivityResolver {
    
    private static final String TAG = "ActivityResolver";
    
    /**
     * Extra keys read by the receiving activities; ACTION_PREVIOUS_NOT_READY replaces the action
     * whenever the target is redirected to splash, wizard or login.
     */
    public static final String ID_ACTIVITY_NAME = "ACTIVITY_NAME";
    public static final String ID_AVOID_WIZARD = "AVOID_WIZARD";
    public static final String ID_ORIGINAL_ACTION = "ORIGINAL_ACTION";
    public static final String ID_ORIGINAL_INTENT = "ORIGINAL_INTENT";
    public static final String ACTION_PREVIOUS_NOT_READY = "ACTION_PREVIOUS_NOT_READY";
    private final ISettingsReader<ESetting> mSettings;
    private final IProvisioning mProvisioning;
    private final WizardManager mWizardManager;
    private final PhoneController mPhoneController;
    
    public ActivityResolver(ISettingsReader<ESetting> mSettings, IProvisioning mProvisioning, WizardManager mWizardManager,
        PhoneController mPhoneController) {
        this.mSettings = mSettings;
        this.mProvisioning = mProvisioning;
        this.mWizardManager = mWizardManager;
        this.mPhoneController = mPhoneController;
    }
    
    /**
     * Once controllers exist, aIntent must name an explicit component, because its class name is
     * loaded by reflection. The result is a new intent; the argument itself is changed only by
     * losing its launcher category.
     */
    public Intent convertIntent(Intent aIntent, Bundle savedInstanceState, Context activity) {
        
        String action = aIntent.getAction();
        // The wizard counts as skipped if the extra or the saved state says so, or if the action
        // is the active-call action; for example, the ACTIVE_CALL action alone with no extras
        // yields true.
        boolean isWizardImplicitlySkipped = aIntent.getBooleanExtra(ID_AVOID_WIZARD, false)
            || (savedInstanceState != null && savedInstanceState.getBoolean(ID_AVOID_WIZARD))
            || Objects.equals(action, "com.lanvino.voip.action.ACTIVE_CALL");
        
        ControllersService service = ControllersService.get();
        Class<?> activityClass;
        // While controllers are not ready, none of the injected collaborators are queried and the
        // splash activity is chosen.
        if (service == null || !ControllerAndSipStackInitializer.controllersCreated) {
            action = ACTION_PREVIOUS_NOT_READY;
            activityClass = ModuleClassFinder.instance.getSplashActivityClass();
        } else {
            boolean callScreenActivityActive;
            boolean wizardWillBeDisplayed = !mWizardManager.getScreens().isEmpty();
            if (isWizardImplicitlySkipped) {
                wizardWillBeDisplayed = false;
            }
            
            // A class name that cannot be loaded falls back to the main activity, which still goes
            // through the wizard, login and unfinished-business checks below.
            final String componentClassName = aIntent.getComponent().getClassName();
            try {
                activityClass = Class.forName(componentClassName);
            } catch (ClassNotFoundException e) {
                activityClass = ModuleClassFinder.instance.getMainActivityClass();
                CrashInDebug.with(TAG, "convertIntent: failed to resolve component class", e);
            }
            
            boolean requestAccLogin = mSettings.getBool(ESetting.FeatureProvisioning);
            // accLogin is true while the account is not logged in; login is forced only if the
            // provisioning setting is also on.
            boolean accLogin = mProvisioning.getLoginState() != EProvisioningState.LoggedIn;
            callScreenActivityActive = mPhoneController.getCallCount() > 0;
            
            // A pending wizard wins over login. Login is bypassed only when the requested target
            // is the call activity and at least one call exists; for example, the call activity
            // with a call count of 0 still goes to login.
            if (wizardWillBeDisplayed) {
                action = ACTION_PREVIOUS_NOT_READY;
                activityClass = ModuleClassFinder.instance.getWizardActivityClass();
            } else if (requestAccLogin && accLogin) {
                if (!activityClass.getSimpleName().equals(ModuleClassFinder.instance.getCallActivityClass().getSimpleName())
                    || !callScreenActivityActive) {
                    action = ACTION_PREVIOUS_NOT_READY;
                    activityClass = ModuleClassFinder.instance.getLoginActivityClass();
                }
            }
            // Only a main-activity target is checked for a screen with unfinished business, and
            // the screen's enum type is matched by its simple class name.
            if (activityClass.equals(ModuleClassFinder.instance.getMainActivityClass())) {
                Optional<IScreenEnum> screenWithUnfinishedBusiness =
                    BriaGraph.INSTANCE.getPresenterManager().getScreenWithUnfinishedBusiness();
                if (screenWithUnfinishedBusiness.getHasValue()) {
                    IScreenEnum value = screenWithUnfinishedBusiness.getValue();
                    if (value.getClass().getSimpleName().contains("EWizardScreenList")) {
                        action = ACTION_PREVIOUS_NOT_READY;
                        activityClass = ModuleClassFinder.instance.getWizardActivityClass();
                    } else if (value.getClass().getSimpleName().contains("ELoginScreenList")) {
                        action = ACTION_PREVIOUS_NOT_READY;
                        activityClass = ModuleClassFinder.instance.getLoginActivityClass();
                    }
                }
            }
        }
        Intent resolvedIntent = new Intent(activity, activityClass);
        // The launcher category is stripped from the incoming intent before it is stored as the
        // original below.
        if (aIntent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            aIntent.removeCategory(Intent.CATEGORY_LAUNCHER);
        }
        resolvedIntent.setAction(action);
        resolvedIntent.putExtra(ID_AVOID_WIZARD, isWizardImplicitlySkipped);
        resolvedIntent.putExtra(ID_ACTIVITY_NAME, activityClass.getSimpleName());
        // An intent that already carries an original has passed through here before, so that
        // earlier original is forwarded instead; chained redirects thus keep the first requested
        // intent and action.
        Intent previousOriginalIntent = aIntent.getParcelableExtra(ID_ORIGINAL_INTENT);
        if (previousOriginalIntent != null) {
            aIntent = new Intent(previousOriginalIntent);
        }
        resolvedIntent.putExtra(ID_ORIGINAL_ACTION, aIntent.getAction());
        resolvedIntent.putExtra(ID_ORIGINAL_INTENT, aIntent);
        
        return resolvedIntent;
    }
}
