package com.lanvino.voip.ui.main.settings.advanced;

import android.app.Activity;
import android.content.Intent;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.IGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.util.ScreenRecorder;

import java.util.List;

/**
 * The advanced settings: resetting settings to their defaults, the last provisioning response and
 * the screen recorder.
 */
public class AdvancedSettingsPresenter extends AbstractPresenter {

	/** Set once the hint shown after the first stopped recording has been shown. */
	public boolean mScreenRecordingAfterStoppedMsg = false;

	private Settings getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}

	/** Puts the global settings of the elements back to their defaults, in one change. */
	public void resetToDefaults(List<IGuiElement> elements) {
		Settings.Transaction transaction = getSettings().startTransaction();
		for (IGuiElement element : elements) {
			if (element.getSetting() instanceof ESetting) {
				ESetting setting = (ESetting) element.getSetting();
				transaction.set(setting, setting.getDefaultValue());
			}
		}
		transaction.commitUpdates();
	}

	/** The body of the last provisioning server response, or "" when there was none. */
	public String getLastProvisioningResponse() {
		ProvisioningRequest request = BriaGraph.INSTANCE.getProvisioning().getLastRequest();
		String response = request == null ? null : request.getResponseData();
		return response == null ? "" : response;
	}

	public boolean isScreenCaptureAllowed() {
		return ScreenRecorder.isCaptureAllowed();
	}

	public Intent getScreenCaptureIntent(Activity activity) {
		return ScreenRecorder.getCaptureIntent(activity);
	}

	public void screenRecorderOnCaptureRequest(Activity activity, int resultCode, Intent data) {
		ScreenRecorder.onCaptureRequest(activity, resultCode, data);
	}

	public boolean canStartScreenRecording() {
		return ScreenRecorder.canStartRecording();
	}

	public boolean startScreenRecording(Activity activity) {
		return ScreenRecorder.startRecording(activity);
	}

	public boolean canStopScreenRecording() {
		return ScreenRecorder.canStopRecording();
	}

	public boolean stopScreenRecording() {
		return ScreenRecorder.stopRecording();
	}

	public boolean canPreviewScreenRecording() {
		return ScreenRecorder.canPreviewRecording();
	}

	public boolean previewScreenRecording(Activity activity) {
		return ScreenRecorder.previewRecording(activity);
	}

	public boolean canDeleteScreenRecording() {
		return ScreenRecorder.canDeleteRecording();
	}

	public boolean deleteScreenRecording() {
		return ScreenRecorder.deleteRecording();
	}
}
