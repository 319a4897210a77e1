/*
 * Builds the advanced settings preference screen and handles the entries that need more than a
 * stored value: sending or deleting logs, screen recording, the provisioning response, call
 * statistics and microphone gain. Clicks go through onPreferenceClick, which either opens a dialog
 * by id via showDialog (built in createDialog) or runs a screen recording action. Screen recording
 * is a re-entrant flow: screenRecordingAction asks for storage permission or screen capture
 * consent and returns null. Then onRequestPermissionsResult or onActivityResult maps the request
 * code back to the same action and calls it again with the grant result. The presenter does the
 * actual work and answers the state queries.
 */
package com.lanvino.voip.ui.main.settings.advanced;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.settings.gui.IGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ScreenRecorderUI;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.AbstractPreferenceScreen;
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment;

import java.util.ArrayList;
import java.util.List;

@Layout(name = "preference_screen")
@Menu(name="advanced_settings_screen_menu")
public class AdvancedSettingsScreen extends AbstractPreferenceScreen<AdvancedSettingsPresenter>{

    private static final String TAG = "AdvancedSettingsScreen";

    /**
     * Distinct ids passed to showDialog and matched in createDialog; any other id falls through to
     * the superclass.
     */
    private static final int DIALOG_SEND_LOG              = 0xD00001;
    private static final int DIALOG_RESET_TO_DEFAULTS     = 0xD00002;
    private static final int DIALOG_MIC_GAIN              = 0xD00003;
    private static final int DIALOG_PROV_RESPONSE         = 0xD00004;



    /**
     * Fetched from the global graph on each call rather than held in a field.
     */
    private ScreenRecorderUI getScreenRecorderUI() { return BriaGraph.INSTANCE.getScreenRecorderUI(); }


    /**
     * The first page is the root and has no parent; each codec page names it as parent, so the
     * three codec lists hang under the advanced page. Pages are returned in the order they are
     * added.
     */
    @Override
    protected List<PreferencePage> getPreferencePages() {
        List<PreferencePage> pages = new ArrayList<>();

        PreferencePage advancedSettings = new PreferencePage(EGuiElement.AdvancedSettingsGlobalScreen, R.string.tAdvancedSettings, R.xml.advanced_settings_v2, null);
        PreferencePage cellCodecs       = new PreferencePage(EGuiElement.CellCodecsScreen, R.string.tCellCodecs, R.xml.advanced_settings_v2_codecs_audio_mobile, advancedSettings);
        PreferencePage wiFiCodecs       = new PreferencePage(EGuiElement.WiFiCodecsScreen, R.string.tWifiCodecs, R.xml.advanced_settings_v2_codecs_audio_wifi, advancedSettings);
        PreferencePage videoCodecs      = new PreferencePage(EGuiElement.VideoCodecsScreen, R.string.tVideoCodecs, R.xml.advanced_settings_v2_codecs_video, advancedSettings);

        pages.add(advancedSettings);
        pages.add(cellCodecs);
        pages.add(wiFiCodecs);
        pages.add(videoCodecs);

        return pages;
    }

    @Override
    public Class<? extends AdvancedSettingsPresenter> getPresenterClass() {
        return AdvancedSettingsPresenter.class;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // Only the reset item is handled here; every other item goes to the superclass.
        if (id == R.id.miAdvancedSettingsResetToDefaults) {
            showDialog(DIALOG_RESET_TO_DEFAULTS);
            return true;
        }

        return super.onMenuItemClick(item);
    }

    @Override
    protected Dialog createDialog(int dialogId, Bundle bundle) {
        // The alert cases build into dialog and break, while the holder-screen cases return
        // directly; dialog is null only if the superclass returns null for an unknown id.
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_SEND_LOG: {
                return ScreenHolderDialog.builder(getActivity()).screen(EMainScreenList.SEND_LOG).style(0).build();
            }
            case DIALOG_RESET_TO_DEFAULTS: {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(R.string.tResetToDefaults);
                alertDialog.setMessage(getString(R.string.tResetToDefaultsDialogText));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.tYes),
                        (dialog1, which) -> {
                            // Gathers the preferences of every page and keeps only entries whose
                            // GUI element has a backing setting, so elements without one are left
                            // out of the reset.
                            List<CpcPreferenceFragment.PrefInfo> prefInfos = getAllPreferences();
                            List<IGuiElement> elements = new ArrayList<>();
                            for(CpcPreferenceFragment.PrefInfo info : prefInfos){
                                if(info.guiElement != null && info.guiElement.getSetting() != null) {
                                    elements.add(info.guiElement);
                                }
                            }
                            getPresenter().resetToDefaults(elements);
                            dialog1.dismiss();
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.tNo),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog = alertDialog;
                break;
            }
            case DIALOG_MIC_GAIN: {
                return ScreenHolderDialog.builder(getActivity()).screen(EMainScreenList.MICROPHONE_GAIN).style(0).build();
            }
            case DIALOG_PROV_RESPONSE: {
                // The response text is read when the dialog is created, so it shows the value held
                // at that moment.
                String response = getPresenter().getLastProvisioningResponse();
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(R.string.tLastProvResponse);
                alertDialog.setMessage(response);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.tOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog = alertDialog;
                break;
            }
            default: {
                dialog = super.createDialog(dialogId, bundle);
            }
        }
        return dialog;
    }

    /**
     * Returns true when the click is handled here and false after a refusal toast. Unmatched
     * clicks, and the delete-log branch after its toast, fall through to the superclass.
     */
    @Override
    protected boolean onPreferenceClick(CpcPreferenceFragment.PrefInfo prefInfo) {
        final IGuiElement guiElement = prefInfo.guiElement;
        if (guiElement == EGuiElement.SendLog) {
            // Both log-sending entries refuse with a toast while logging is disabled and open
            // nothing.
            if(!Log.isLoggingEnabled()){
                Toast.makeText(getActivity(), R.string.msgSendingLogFailure, Toast.LENGTH_SHORT).show();
                return false;
            }else {
                showDialog(DIALOG_SEND_LOG);
                return true;
            }
        } else if (guiElement == EGuiElement.SendLogWithScreenRecording) {
            if(!Log.isLoggingEnabled()){
                Toast.makeText(getActivity(), R.string.msgSendingLogFailure, Toast.LENGTH_SHORT).show();
                return false;
            }else {
                // Runs the storage permission checks for recording before the send-log dialog
                // opens; the action's return value is not consulted.
                screenRecordingAction(EScreenRecAction.PREPARESENDLOG);
                showDialog(DIALOG_SEND_LOG);
                return true;
            }
        } else if (guiElement == EGuiElement.DeleteLog) {
            if(Log.deleteFile(getActivity())){
                Toast.makeText(getActivity(), R.string.tStatusBarMessageLogDeleted, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getActivity(), R.string.tStatusBarMessageCantDeleteLog, Toast.LENGTH_SHORT).show();
            }
        } else if (guiElement == EGuiElement.StartScreenRecording) {
            screenRecordingAction(EScreenRecAction.START);
            return true;
        } else if (guiElement == EGuiElement.StopScreenRecording) {
            screenRecordingAction(EScreenRecAction.STOP);
            return true;
        } else if (guiElement == EGuiElement.PreviewScreenRecording) {
            screenRecordingAction(EScreenRecAction.PREVIEW);
            return true;
        } else if (guiElement == EGuiElement.DeleteScreenRecording) {
            screenRecordingAction(EScreenRecAction.DELETE);
            return true;
        } else if (guiElement == EGuiElement.ShowProvisioningResponse) {
            showDialog(DIALOG_PROV_RESPONSE);
            return true;
        } else if (guiElement == EGuiElement.CallStatistics) {
            getCoordinator().flow().goTo(EMainScreenList.CALL_STATS);
            return true;
        } else if (guiElement == EGuiElement.AudioGainDialog) {
            // The gain dialog opens when the phone is idle or when no call exists; it is refused
            // only when the state is not idle and at least one call is counted.
            final boolean isIdle = BriaGraph.INSTANCE.getPhoneCtrl().getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIdle;
            final boolean noCalls = BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() == 0;
            if( isIdle || noCalls ) {
                showDialog(DIALOG_MIC_GAIN);
                return true;
            } else {
                Toast.makeText(getActivity(), R.string.tConfigureMicrophoneLevelError, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return super.onPreferenceClick(prefInfo);
    }

    /**
     * Screen recording action IDs, also used as permission and activity request codes.
     */
    private enum EScreenRecAction {
        /**
         * NONE is the fallback for unknown codes. The other codes serve as request codes for
         * permission prompts and for the capture activity, so a result can be mapped back to the
         * action that asked for it.
         */
        NONE(0),
        PREPARESENDLOG(1000),
        START(1001),
        STOP(1002),
        PREVIEW(1003),
        DELETE(1004);

        private int mCode;

        EScreenRecAction(int code){
            mCode = code;
        }

        public int getCode() { return mCode; }

        /**
         * Linear search over the values; any code not listed, such as a request code from another
         * flow, yields NONE. Example: 1002 returns STOP, 42 returns NONE.
         */
        public static EScreenRecAction fromCode(int code) {
            for(EScreenRecAction a : values()){
                if(a.mCode == code) {
                    return a;
                }
            }
            return NONE;
        }
    }


    /**
     * Performs screen recording operations, may require confirmation from user to start, or cause it to show some toasts, etc.
     * @param act - action to perform (start, stop, etc.)
     * @param permGranted - null when called directly from a preference, otherwise the permission/capture grant result
     * @return True if succeeded, false if error, null if confirmation required/shown.
     */
    private Boolean screenRecordingAction(EScreenRecAction act, Boolean permGranted) {
        // A grant result arrives autoboxed from a primitive, which yields the cached
        // Boolean.FALSE, so the identity test below matches a denial; null skips it and runs the
        // checks.
        Log.d(TAG, "screenRecordingAction [start], action = " + act.getCode() + ", granted = " + permGranted);

        // If permGranted is not null then it represents permission grant result.
        // If it false notify and exit, if true continue.
        // If it's null, it means its just called from preference to perform some action, just do it
        if (permGranted == Boolean.FALSE) {
            toastShort(R.string.tScreenRecordingPermDenied);
            Log.d(TAG, "Permissions denied, exiting");
            return false;
        }

        // Read and write perms are required
        boolean permPending = false;
        // Permissions are requested one at a time, read before write. After read is granted the
        // callback re-enters this method, finds write missing and requests it with the same code.
        // Using the action's code as the request code lets the result map back here.
        if (!checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, act.getCode(), getString(R.string.tScreenRecordingPermMissingExpl));
            permPending = true;
        } else if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, act.getCode(), getString(R.string.tScreenRecordingPermMissingExpl));
            permPending = true;
        }

        // Null tells the caller that the action is deferred until the permission callback.
        if (permPending) {
            Log.d(TAG, "Permissions requested, exiting");
            return null;
        }

        // If action is "start" - we need to check if user allowed capture already, if not we
        // need to request it via intent.
        if (act == EScreenRecAction.START && !getPresenter().isScreenCaptureAllowed()) {
            Log.d(TAG, "Creating screen capture intent");
            Intent capIntent = getPresenter().getScreenCaptureIntent(getActivity());
            if (capIntent != null) {
                // Uses the action's code so that onActivityResult re-enters with START; if capture
                // is allowed on that pass, execution reaches the switch below.
                getActivity().startActivityForResult(capIntent, act.getCode());
            } else {
                Log.d(TAG, "Unable to create screen capture request, exiting");
                // Without an intent, capture cannot be requested, so START fails at once.
                return false;
            }
            Log.d(TAG, "Screen capture requested, exiting");
            // User is not finished, just set status message
            return null;
        }

        // Now is the time to perform actual action - all permission and stuff is done.
        boolean success = false;
        // NONE has no case, so it leaves success false.
        switch (act) {
            case PREPARESENDLOG:
                // no need to do anything here, successfully finishing the preference
                success = true;
                break;

            case START:
                success = startScreenRecording();
                break;
            case STOP:
                success = stopScreenRecording();
                break;
            case PREVIEW:
                success =  previewScreenRecording();
                break;
            case DELETE:
                success = deleteScreenRecording();
                break;
        }

        Log.d(TAG, "screenRecordingAction [end], success = " + success);

        return success;
    }

    /**
     * Entry point for preference clicks: a null grant means no permission prompt has answered yet.
     */
    private Boolean screenRecordingAction(EScreenRecAction act) {
        return screenRecordingAction(act, null);
    }

    /**
     * Returns false without any toast when the presenter says recording cannot start. On success
     * an overlay stop button is shown that calls the presenter's stop directly.
     */
    private boolean startScreenRecording() {
        boolean result = false;
        if (getPresenter().canStartScreenRecording()) {
            result = getPresenter().startScreenRecording(getActivity());
            toastShort(result ? R.string.tScreenRecordingStarted : R.string.tScreenRecordingNotStarted);
            if (result) {
                getScreenRecorderUI().showStopButtonInOverlay(getPresenter()::stopScreenRecording);
            }
        }
        return result;
    }

    /**
     * The stopped toast is shown before the stop is attempted. msg stays 0, meaning no second
     * toast, when the stop succeeds after the one-time hint was already shown. The hint flag is
     * held on the presenter, so the hint appears once per presenter instance.
     */
    private boolean stopScreenRecording() {
        boolean result = false;
        int msg = 0;
        if (getPresenter().canStopScreenRecording()) {
            toastShort(R.string.tScreenRecordingStopped);
            result = getPresenter().stopScreenRecording();
            if ( result  && !getPresenter().mScreenRecordingAfterStoppedMsg ) {
                msg = R.string.tScreenRecordingAfterStopped;
                getPresenter().mScreenRecordingAfterStoppedMsg = true;
            } else if (!result ) {
                msg = R.string.tScreenRecordingNotStopped;
            }
            if (msg != 0) { toastShort(msg); }
        }
        return result;
    }

    /**
     * Only failure is toasted; a successful preview shows no message.
     */
    private boolean previewScreenRecording() {
        boolean result = false;
        if (getPresenter().canPreviewScreenRecording()) {
            result = getPresenter().previewScreenRecording(getActivity());
            if (!result) {
                toastShort(R.string.tScreenRecordingNotPreviewed);
            }
        }
        return result;
    }

    /**
     * Toasts either outcome, but shows nothing when the presenter does not allow deletion.
     */
    private boolean deleteScreenRecording() {
        boolean result = false;
        if (getPresenter().canDeleteScreenRecording()) {
            result = getPresenter().deleteScreenRecording();
            toastShort(result ? R.string.tScreenRecordingDeleted : R.string.tScreenRecordingNotDeleted);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult, requestCode = " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only results whose code maps to a recording action are handled, and only the first grant
        // is used because each request asks for one permission. Android reports an empty result
        // array when the request is interrupted, and that case is ignored.
        final EScreenRecAction action = EScreenRecAction.fromCode(requestCode);
        if (action != EScreenRecAction.NONE && grantResults.length > 0) {
            // Call recording action
            screenRecordingAction(action, grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
        super.onActivityResult(activity, requestCode, resultCode, data);

        // Any result other than RESULT_OK, including a cancel, counts as a denial, so the action
        // toasts and returns false. The presenter receives the capture result before the action
        // runs again.
        final EScreenRecAction action = EScreenRecAction.fromCode(requestCode);
        if (action != EScreenRecAction.NONE ){
            boolean result = (resultCode == Activity.RESULT_OK);
            getPresenter().screenRecorderOnCaptureRequest(activity, resultCode, data);
            // Call recording action
            this.screenRecordingAction(action, result);
        }
    }
}
