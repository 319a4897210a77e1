/*
 * Edits a conference's settings: whether participants need a PIN and what it is, whether the
 * conference is moderated, how many minutes it may overrun, and whether the microphone starts
 * muted on joining. When no configuration is held, the presenter fetches one on resume and it
 * arrives as a SETTINGS_LOADED event. It is then kept in mLastConfig and redrawn by
 * refreshConfigItems, and each edit changes that object and hands it to the presenter to save. A
 * new PIN comes back from a separate PIN entry screen through onNewMessage. The mute option skips
 * the presenter's save and writes straight to local settings, while the configuration and the PIN
 * switch state survive recreation through the saved-state bundle.
 */
package com.lanvino.voip.ui.main.settings.collaboration;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;

import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.branding.ColorProgressBar;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

@Layout(R.layout.collaboration_settings_screen)
public class CollabSettingsScreen extends AbstractScreen<CollabSettingsPresenter> {

	private static final String TAG = "CollabSettingsScreen";
	/**
	 * Dialog ids passed to showDialog and switched on in createDialog.
	 */
	private static final int DIALOG_CONFERENCE_MODERATION = 13631489;
	private static final int DIALOG_CONFERENCE_OVERRUN = 13631490;

	@Clickable
	@InjectView(R.id.collab_settings_require_pin_label)
	private TextView mRequirePinLabel;
	@Clickable
	@InjectView(R.id.collab_settings_pin_entry_container)
	private ViewGroup mParticipantPinButton; // container for mParticipantPinText
	@InjectView(R.id.collab_settings_pin_entry_text)
	private TextView mParticipantPinText;
	@InjectView(R.id.collab_settings_join_options)
	private TextView mJoinOptions;
	@InjectView(R.id.collab_settings_require_pin_checkbox)
	private SwitchCompat mRequirePinCheckbox;
	@Clickable
	@InjectView(R.id.collab_settings_conference_moderation)
	private ViewGroup mConferenceModerationButton; // container for mConferenceModerationDescription
	@Clickable
	@InjectView(R.id.collab_settings_overrun_time)
	private ViewGroup mOverrunButton; // container for mOverrunMinutes
	@InjectView(R.id.collab_settings_conference_moderation_text)
	private TextView mConferenceModerationDescription;
	@InjectView(R.id.collab_settings_overrun_minutes)
	private TextView mOverrunMinutes;

	@InjectView(R.id.collab_settings_main_container)
	private ViewGroup mContainer;
	@InjectView(R.id.collab_settings_progress_bar)
	@ColorProgressBar(ESetting.ColorBrandTint)
	private ProgressBar mProgressBar;

	@InjectView(R.id.collab_settings_mute_mic_checkbox)
	private SwitchCompat mMuteMicCheckbox;

	/**
	 * The last PIN known for this config. determineParticipantPin falls back to it when the
	 * config's own PIN has been cleared, so checking the switch again restores it.
	 */
	private String mLocalParticipantPin = "";
	private ConferenceConfig mLastConfig;

	private static final String KEY_CONFERENCE_CONFIG = "KEY_CONFERENCE_CONFIG";
	private static final String KEY_PIN_REQUIRED_IS_CHECKED = "KEY_PIN_REQUIRED_IS_CHECKED";

	@Override
	public void onPresenterEvent(PresenterEvent pe) {

		if (!(pe.getType() instanceof CollabSettingsPresenter.Events)) {
			return;
		}
		final CollabSettingsPresenter.Events type = (CollabSettingsPresenter.Events) pe.getType();
		switch (type) {
			case SETTINGS_LOADED:
				mLastConfig = (ConferenceConfig) pe.getData();
				if (mLastConfig != null) {
					mLocalParticipantPin = mLastConfig.getParticipantPin();
					// The flag is reset before the switch is set, so that checking the switch here
					// does not save the loaded PIN straight back.
					getPresenter().setShouldSavePin(false);
					mRequirePinCheckbox.setChecked(!mLastConfig.getParticipantPin().isEmpty()); // Setting mRequirePinCheckbox.setChecked also executes mRequirePinCheckbox.setOnCheckedChangeListener()
				}
				refreshConfigItems();
				break;
			case SETTINGS_SAVED:
				toastLong(R.string.tCollab_SettingsSavedNotice);
				break;
			case SETTINGS_LOAD_FAILED:
				toastLong(R.string.tCollab_Error_NetworkError);
				CrashInDebug.with(TAG, type.name(), (Throwable) pe.getData());
				// A failed load leaves nothing to edit, so the screen navigates up.
				getCoordinator().flow().goUp();
				break;

			case SETTINGS_SAVE_FAILED:
				toastLong(R.string.tCollab_SettingsSaveFailedNotice);
				CrashInDebug.with(TAG, type.name(), (Throwable) pe.getData());
				// The form is shown again after a failed save; the edited values stay in
				// mLastConfig.
				changeProgressVisibility(false);
				break;

			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPresenter().setShouldSavePin(false);
		// Checking takes the PIN from determineParticipantPin, which gives the placeholder text
		// when no PIN is known. Neither the placeholder nor a check caused by loading or restoring
		// (shouldSavePin false) is saved. Unchecking with a config held saves an empty PIN.
		mRequirePinCheckbox.setOnCheckedChangeListener((cb, isChecked) -> {
			if (mLastConfig == null) return;
			if (isChecked) {
				mLastConfig.setParticipantPin(determineParticipantPin());
				// save only a real PIN, and only after the user has entered one
				if (!mLastConfig.getParticipantPin().contains(getString(R.string.tEmptyPreference))
						&& getPresenter().shouldSavePin()) {
					getPresenter().saveSettings(mLastConfig);
				}
			} else {
				mLastConfig.setParticipantPin(""); // no PIN required
				getPresenter().saveSettings(mLastConfig);
			}
			refreshConfigItems();
		});

		Log.d(TAG, "onCreate: mute conference settings ConferenceMuteMicOnJoin: " + getPresenter().getSettings().getBool(ESetting.ConferenceMuteMicOnJoin) );
		mMuteMicCheckbox.setChecked(getPresenter().getSettings().getBool(ESetting.ConferenceMuteMicOnJoin));
		mMuteMicCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			Log.d(TAG, "onCheckedChanged: mute conference: " + isChecked );
			getPresenter().getSettings().set(ESetting.ConferenceMuteMicOnJoin, isChecked);
			// The toast follows the local write at once; there is no server request to wait for.
			toastLong(R.string.tCollab_SettingsSavedNotice);
			Log.d(TAG, "onCheckedChanged: mute conference ConferenceMuteMicOnJoin: " + getPresenter().getSettings().getBool(ESetting.ConferenceMuteMicOnJoin) );
		});
		recolorButtons();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The spinner shows until a config is held and no fetch or save is pending.
		changeProgressVisibility((mLastConfig == null || getPresenter().isWaiting()));
		//getSavedInstance is handled in onRestoreState()
		if (mLastConfig == null) {
				// With no config loaded or restored, a fetch is started, and its result reaches
				// this screen as a presenter event.
				getPresenter().fetchSettings();
		} else {
			refreshConfigItems();
		}
		getPresenter().subscribe(this);
	}

	private void changeProgressVisibility(boolean showWaiting) {
		if (showWaiting){
			mContainer.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);

		} else {
			mContainer.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveState(Bundle map) {
		// Nothing is stored before a config has loaded, so a recreated screen fetches again on
		// resume.
		if (mLastConfig != null) {
			map.putParcelable(KEY_CONFERENCE_CONFIG, mLastConfig);
			map.putBoolean(KEY_PIN_REQUIRED_IS_CHECKED, mRequirePinCheckbox.isChecked());
		}
		super.onSaveState(map);
	}

	@Override
	public void onRestoreState(Bundle map) {
		super.onRestoreState(map);
		ConferenceConfig cfg = map.getParcelable(KEY_CONFERENCE_CONFIG);
		if (cfg != null) {
			mLastConfig = cfg;
			mLocalParticipantPin = mLastConfig.getParticipantPin();
			boolean isChecked = map.getBoolean(KEY_PIN_REQUIRED_IS_CHECKED);
			// Reset before setChecked for the same reason as on load: restoring the switch must
			// not trigger a PIN save.
			getPresenter().setShouldSavePin(false);
			mRequirePinCheckbox.setChecked(isChecked);
		}
	}

	@Override
	public void onClick(View btn) {
		super.onClick(btn);
		switch (btn.getId()) {
			case R.id.collab_settings_require_pin_label:
				// Tapping the label toggles the switch, which runs its change listener just as a
				// direct toggle does.
				mRequirePinCheckbox.setChecked(!mRequirePinCheckbox.isChecked());
				break;
			case R.id.collab_settings_pin_entry_container:
				if (mLastConfig != null) {
					Bundle bundle = new Bundle();
					// The PIN entry screen is pre-filled with the current PIN, or left empty when
					// the config holds the placeholder text.
					bundle.putString("edit_box_pin_text", mLastConfig.getParticipantPin().contains(getString(R.string.tEmptyPreference)) ? "" : mLastConfig.getParticipantPin());
					bundle.putInt("pin_entry_mode", 1);
					showScreenForResult(EMainScreenList.PIN_ENTRY, bundle);
				}
				break;
			case R.id.collab_settings_conference_moderation:
				showDialog(DIALOG_CONFERENCE_MODERATION);
				break;
			case R.id.collab_settings_overrun_time:
				showDialog(DIALOG_CONFERENCE_OVERRUN);
				break;
			default:
				Log.w(TAG, "Unknown button clicked: " + btn.toString());
				break;
		}
	}

	@Override
	protected Dialog createDialog(int dialogId, Bundle bundle) {
		Dialog dialog;
		switch (dialogId) {
			default:
				dialog = super.createDialog(dialogId, bundle);
				break;

			case DIALOG_CONFERENCE_MODERATION:
				String[] options = new String[]{
						getString(R.string.tCollab_ConferenceModerationUnmoderated),
						getString(R.string.tCollab_ConferenceModerationOverrun)
				};
				dialog = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.tCollab_ConferenceModerationHeader)
						.setSingleChoiceItems(options, getModerationSelection(), (d, option) -> {
							if (mLastConfig != null) {
								// Option 0 is unmoderated and option 1 is moderated, matching
								// getModerationSelection.
								mLastConfig.setModerated(option == 1);
								getPresenter().saveSettings(mLastConfig);
							}
							d.dismiss();
						})
						.setNegativeButton(android.R.string.cancel, (d, i) -> d.dismiss())
						.create();
				break;

			case DIALOG_CONFERENCE_OVERRUN:
				final int[] minutes = new int[]{1, 5, 10, 15, 30};
				String[] labels = new String[minutes.length];
				for (int i = 0; i < labels.length; i++) {
					if (minutes[i] == 1) {
						labels[i] = getString(R.string.tCollab_AllowOverrunMinute, minutes[i]);
					} else {
						labels[i] = getString(R.string.tCollab_AllowOverrunMinutes, minutes[i]);
					}
				}
				int selectedOverrun = mLastConfig == null ? 0 : mLastConfig.getOverrunMinutes();
				// Preselects the largest listed value not above the stored minutes. A stored 12,
				// for example, selects 10 (index 2), while anything below 1, including no config,
				// selects index 0.
				int closestMatch = 0;
				for (int i = 0; i < minutes.length; i++) {
					if (minutes[i] <= selectedOverrun) {
						closestMatch = i;
					}
				}

				dialog = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.tCollab_ConferenceModerationHeaderEnd)
						.setSingleChoiceItems(labels, closestMatch, (d, option) -> {
							if (mLastConfig != null) {
								// Stores the chosen minute value, not its index.
								mLastConfig.setOverrunMinutes(minutes[option]);
								getPresenter().saveSettings(mLastConfig);
							}
							d.dismiss();
						})
						.setNegativeButton(android.R.string.cancel, (d, i) -> d.dismiss())
						.create();
				break;
		}
		return dialog;
	}

	@Override
	protected void onDialogDismissed(int dialogId, DialogInterface dialog) {
		super.onDialogDismissed(dialogId, dialog);
		// Redrawing after any dialog closes shows a new selection; a cancelled dialog just redraws
		// the same values.
		refreshConfigItems();
	}

	@Override
	protected ScreenHolderDialog createDialogForResult(IScreenEnum screen, Bundle bundle) {
		if (screen == EMainScreenList.PIN_ENTRY) {
			// The PIN entry screen is hosted in a dialog built here; every other screen uses the
			// base class's dialog.
			return ScreenHolderDialog.builder(getActivity())
					.screen(screen).style(-1)
					.bundle(bundle)
					.build();
		}
		return super.createDialogForResult(screen, bundle);
	}

	@Override
	public void onNewMessage(Bundle screenData, IScreenEnum screen) {
		super.onNewMessage(screenData, screen);
		if (screen == EMainScreenList.PIN_ENTRY) {
			boolean pinEntered = screenData.getBoolean("pin_entered", false);
			String pin = screenData.getString("edit_box_pin_result");
			// Only a confirmed, non-empty PIN is applied; a cancelled or empty entry leaves the
			// config unchanged.
			if (pinEntered && !TextUtils.isEmpty(pin)) {
				if (mLastConfig != null) {
					mLastConfig.setParticipantPin(pin);
					mLocalParticipantPin = mLastConfig.getParticipantPin();
					// a saved PIN is required of participants, as a loaded one shows
					mRequirePinCheckbox.setChecked(true);
					// Setting the flag after setChecked keeps that call's listener from saving on
					// a first entry; the explicit save below sends the PIN. Once the flag is set,
					// checking the switch again saves the PIN directly.
					getPresenter().setShouldSavePin(true);
					getPresenter().saveSettings(mLastConfig);
				}
				refreshConfigItems();
			}
		}
	}

	private void recolorButtons() {
		View[] viewsToColor = new View[]{mRequirePinCheckbox, mConferenceModerationButton, mOverrunButton,
				mParticipantPinButton, mRequirePinLabel,mMuteMicCheckbox};
		final int brandColor = getPresenter().getBrandColor();
		for (View view : viewsToColor) {
			// Each view gets a background in the brand colour that keeps the bounds of its
			// existing background, or empty bounds if it has none.
			Drawable background = Coloring.createBackgroundDrawable(0, brandColor, view.getBackground() == null ? new Rect() : view.getBackground().copyBounds());
			ViewCompat.setBackground(view, background);
		}
	}

	private int getModerationSelection() {
		return mLastConfig != null && mLastConfig.isModerated() ? 1 : 0;
	}

	private String getShortModerationText() {
		int selection = getModerationSelection();
		int[] options = new int[]{R.string.tCollab_ConferenceModerationUnmoderated, R.string.tCollab_ConferenceModerationOverrun};
		return getString(options[selection]);
	}

	private String determineParticipantPin() {
		// Prefers the config's PIN, then the locally remembered one. With the switch off, no
		// config, or neither PIN set, the placeholder text is returned. For example, after
		// unchecking (config PIN "") and checking again, a remembered "1234" comes back.
		if (mRequirePinCheckbox.isChecked() && mLastConfig != null && mLocalParticipantPin != null) {
			if (!mLastConfig.getParticipantPin().isEmpty() ) {
				return mLastConfig.getParticipantPin();
			}
			else if (!mLocalParticipantPin.isEmpty()) {
				return mLocalParticipantPin;
			}
		}

		return getString(R.string.tEmptyPreference);
	}

	private void refreshConfigItems() {
		if (mLastConfig == null) {
			// Without a config there is nothing to show, so the screen navigates up.
			getCoordinator().flow().goUp();
		} else {
			changeProgressVisibility(false);
			// The PIN row follows the switch, and the overrun row appears only for a moderated
			// conference.
			mParticipantPinButton.setVisibility(mRequirePinCheckbox.isChecked() ? View.VISIBLE : View.GONE);
			mParticipantPinText.setText(mLastConfig.getParticipantPin());
			mConferenceModerationDescription.setText(getShortModerationText());
			mOverrunButton.setVisibility(mLastConfig.isModerated() ? View.VISIBLE : View.GONE);
			// Zero, one and more minutes each use their own string so that the wording agrees in
			// number.
			if (mLastConfig.getOverrunMinutes() == 0) {
				mOverrunMinutes.setText(getString(R.string.tCollab_AllowOverrunMinutesZero));
			} else if(mLastConfig.getOverrunMinutes() == 1) {
				mOverrunMinutes.setText(getString(R.string.tCollab_AllowOverrunMinute, mLastConfig.getOverrunMinutes()));
			} else {
				mOverrunMinutes.setText(getString(R.string.tCollab_AllowOverrunMinutes, mLastConfig.getOverrunMinutes()));
			}
		}
	}

	@Override
	public Class<? extends CollabSettingsPresenter> getPresenterClass() {
		return CollabSettingsPresenter.class;
	}

	@Override
	public void onPause(boolean becameInvisible) {
		super.onPause(becameInvisible);
		// Presenter events stop reaching the screen while it is paused.
		getPresenter().unsubscribe();
		int id = -1;
		if (mLastConfig != null) {
			id = mLastConfig.getAccId();
		}
		Log.d(TAG, "onPause: removeVccsAcc with id: " + id);
		// Leaving the screen runs removeVccsAcc on a background thread to disconnect collaboration
		// connections; the account id above is only logged.
		ThreadExecutors.scheduleLightWork(()->{getPresenter().removeVccsAcc();});
	}

	@Override
	public void onDestroy(boolean inChangingConfigurations) {
		super.onDestroy(inChangingConfigurations);
		// Clearing the listener stops later switch changes from saving through the presenter that
		// is destroyed below.
		mRequirePinCheckbox.setOnCheckedChangeListener(null);
		destroyPresenter();
	}

	@Override
	public String getTitle() {
		return getString(R.string.tCollabConferenceSettings);
	}
}
