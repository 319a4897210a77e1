/*
 * Loads and saves the conference configuration through the collaboration controller's reactive API
 * and reports each outcome to subscribed screens as an Events value. Two atomic flags allow at
 * most one fetch and one save in flight at a time. Each flag is set before subscribing and cleared
 * when its request succeeds, fails or is disposed, and isWaiting reports either one. shouldSavePin
 * is plain state that the screen sets and reads to decide whether a PIN change should be saved.
 * onDestroy disposes both pending requests.
 */
package com.lanvino.voip.ui.main.settings.collaboration;

import android.util.Log;

import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.R;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.atomic.AtomicBoolean;

public class CollabSettingsPresenter extends AbstractPresenter {

	private static final String TAG = "CollabSettingsPresenter";
	private AtomicBoolean mIsSaving = new AtomicBoolean(false);
	private AtomicBoolean mIsFetching = new AtomicBoolean(false);
	private Disposable mConfigFetchDisposable;
	private Disposable mConfigSaveDisposable;
	private boolean shouldSavePin = false;

	public Settings getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}

	private CollaborationController getCollaborationController() {
		return BriaGraph.INSTANCE.getCollaborationController();
	}

	public boolean shouldSavePin() {
		return shouldSavePin;
	}

	public void setShouldSavePin(boolean shouldSavePin) {
		this.shouldSavePin = shouldSavePin;
	}

	public boolean isWaiting() {
		return mIsSaving.get() || mIsFetching.get();
	}

	public void fetchSettings() {
		// getAndSet turns a call made while a fetch is pending into a no-op instead of a second
		// request. The flag is cleared by doOnEvent on success or error, or by doOnDispose.
		if (!mIsFetching.getAndSet(true)) {
			dispose(mConfigFetchDisposable);
			Log.d(TAG, "fetching collab settings ");
			mConfigFetchDisposable = getCollaborationController().rx().getConferenceConfig()
					.doOnEvent((c, ex)->mIsFetching.set(false))
					.doOnDispose(()->mIsFetching.set(false))
					.subscribe(c -> firePresenterEvent(Events.SETTINGS_LOADED, c),
							ex-> firePresenterEvent(Events.SETTINGS_LOAD_FAILED, ex));
		}
	}

	public void saveSettings(ConferenceConfig config) {
		if (!mIsSaving.getAndSet(true)) {
			dispose(mConfigSaveDisposable);
			// The placeholder text the screen shows for an empty field is turned into an empty PIN
			// before sending, so the placeholder itself is not sent as the PIN.
			if (config.getParticipantPin().equals(getString(R.string.tEmptyPreference))) {
				config.setParticipantPin("");
			}
			Log.d(TAG, "saving collab settings ");
			mConfigSaveDisposable = getCollaborationController().rx().setConferenceConfig(config)
					.doOnEvent(ex-> mIsSaving.set(false))
					.doOnDispose(()->mIsSaving.set(false))
					.subscribe(() -> firePresenterEvent(Events.SETTINGS_SAVED), ex-> firePresenterEvent(Events.SETTINGS_SAVE_FAILED, ex));
		}
	}

	public void removeVccsAcc() {
		// Disconnects every collaboration connection; the screen calls this from a background
		// thread when it pauses.
		getCollaborationController().rx().disconnectAll();
	}

	public int getBrandColor() {
		return Coloring.decodeColor(getSettings().getStr(ESetting.ColorBrandDefault));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dispose(mConfigFetchDisposable);
		dispose(mConfigSaveDisposable);
	}

	public enum Events implements IPresenterEventTypeEnum {
		SETTINGS_LOADED,
		SETTINGS_LOAD_FAILED,
		SETTINGS_SAVED,
		SETTINGS_SAVE_FAILED
	}
}
