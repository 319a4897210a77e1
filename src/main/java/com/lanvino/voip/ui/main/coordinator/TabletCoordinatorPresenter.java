/*
 * Drives the tablet main screen's status widgets: primary-account registration and push icons, own
 * presence, and the in-call mute and audio-output buttons. Observers on accounts, own presence,
 * the phone controller and its calls API call back into update methods. These build the widget
 * state inside offloadLightWork and publish it as presenter events. Account and presence observers
 * live from onSubscribe to onUnsubscribe, while the phone and call listeners live from onCreate to
 * onDestroy. Services are looked up from the graph singletons on every call and never cached in
 * fields.
 */
package com.lanvino.voip.ui.main.coordinator;

import android.Manifest;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.voip.BriaSipGraph;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.EAudioOutput;
import com.lanvino.voip.ui.main.dialer.AccountInfo;
import com.lanvino.voip.ui.main.im.PresenceChangePresenter;
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen;

import java.util.EnumSet;
import java.util.Set;

public class TabletCoordinatorPresenter
		extends AbstractMainCoordinatorPresenter {

	/**
	 * Each accessor below goes to the graph singleton on every call, so the presenter keeps no
	 * reference of its own to these services.
	 */
	private ISettingsReader<ESetting> getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}

	private IAccounts getAccounts() {
		return BriaGraph.INSTANCE.getAccounts();
	}

	private PresenceChangePresenter.EditabilityDecider getImStatusChangePresenterEditabilityDecider() {
		return BriaSipGraph.INSTANCE.getImStatusChangePresenterEditabilityDecider();
	}

	private OwnPresenceManager getOwnPresenceManager() {
		return BriaGraph.INSTANCE.getOwnPresenceManager();
	}

	private PhoneController getPhoneCtrl() { return BriaGraph.INSTANCE.getPhoneCtrl(); }

	@Override
	protected void onSubscribe() {
		super.onSubscribe();

		// Both account observers funnel into updateAccountInfo, so any registration or
		// account-list change rebuilds the whole account header.
		getAccounts().attachStateObserver(mAccountsStateObserver);
		getAccounts().attachChangeObserver(mAccountsChangeObserver);

		// The observer lives in a field, so the same instance can be detached in onUnsubscribe.
		getOwnPresenceManager().getObservable().attachWeakObserver(mSelfPresenceUpdateObserver);
	}

	@Override
	protected void onUnsubscribe() {
		super.onUnsubscribe();
		getAccounts().detachChangeObserver(mAccountsChangeObserver);
		getAccounts().detachStateObserver(mAccountsStateObserver);
		getOwnPresenceManager().getObservable().detachObserver(mSelfPresenceUpdateObserver);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Call listeners are bound to the create/destroy lifecycle rather than
		// subscribe/unsubscribe, so call and output changes keep reaching the update methods
		// between unsubscribe and destroy.
		getPhoneCtrl().getCallsApi().addListener(mCallsApiListener);
		getPhoneCtrl().getObservable().attachWeakObserver(mPhoneCtrlListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getPhoneCtrl().getCallsApi().removeListener(mCallsApiListener);
		getPhoneCtrl().getObservable().detachObserver(mPhoneCtrlListener);
	}

	/**
	 * Only whole-account registration changes trigger a rebuild; per-channel changes are ignored
	 * here.
	 */
	private IAccountsStateObserver mAccountsStateObserver = new IAccountsStateObserver() {

		@Override
		public void onStateChanged(Account aAcc, ERegistrationState aState) {
			updateAccountInfo();
		}

		@Override
		public void onChannelStateChanged(Account aAcc, AbstractRegistrationManager.RegistrationChannelId aState, IRegistrationChannelState aem) {
		}
	};

	private IAccountsChangeObserver mAccountsChangeObserver = new IAccountsChangeObserver() {
		@Override
		public void onAccountsChanged(AccountsChangeInfo aChangeInfo) {
			updateAccountInfo();
		}
	};
	/**
	 * The event carries no payload; the current icon is read through getPresenceIcon.
	 */
	private OwnPresenceManager.IObserver mSelfPresenceUpdateObserver = new OwnPresenceManager.IObserver() {
		@Override
		public void onPresenceUpdate(OwnPresence aOldstate, OwnPresence aNewState) {
			firePresenterEvent(Events.PRESENCE_UPDATED);
		}
	};

	/**
	 * The voicemail button shows unless the feature setting hides it.
	 */
	public boolean isVoiceMailVisible() {
		return !getSettings().getBool(ESetting.FeatureHideVoiceMailButton);
	}

	/**
	 * Tunnel-enabled accounts are reported as Registered without reading the SIP channel.
	 */
	private ERegistrationState getSipState(Account aAcc) {
		ERegistrationState sipState = null;
		if (aAcc.isStrettoTunnelAccountEnabled()) {
			sipState = ERegistrationState.Registered;
		} else {
			sipState = aAcc.getChannelState(ERegistrationChannel.Sip).getState();
		}
		return sipState;
	}

	/**
	 * Starts as Unregistered, so an account with no matching push channel reports Unregistered.
	 * SIP accounts prefer PublicPush over LegacyPush, XMPP uses XmppPush, and SmsApi and any type
	 * not listed keep the default.
	 */
	private ERegistrationState getPushState(Account aAcc) {
		ERegistrationChannel pushChannel = ERegistrationChannel.LegacyPush;
		ERegistrationState pushState = ERegistrationState.Unregistered;
		switch (aAcc.getType()) {

			case Sip:
				if (aAcc.channelExists(ERegistrationChannel.PublicPush)) {
					pushState = aAcc.getChannelState(pushChannel = ERegistrationChannel.PublicPush).getState();
				} else if (aAcc.channelExists(pushChannel = ERegistrationChannel.LegacyPush)) {
					pushState = aAcc.getChannelState(pushChannel).getState();
				}
				break;
			case Xmpp:
				pushChannel = ERegistrationChannel.XmppPush;
				if (aAcc.channelExists(pushChannel)) {
					pushState = aAcc.getChannelState(pushChannel).getState();
				}
				break;
			case SmsApi:
				break;
		}
		return pushState;

	}

	/** Get icon for Primary Account, push status icon and text for Primary Account */
	public void updateAccountInfo() {
		// The whole AccountInfo is built inside offloadLightWork and delivered once through
		// ACCOUNT_INFO_UPDATED.
		offloadLightWork(() -> {
			AccountInfo info = new AccountInfo();

			Account acc = getAccounts().getPrimaryAccount();

			String accountStatusString;
			// With no primary account, the name is empty and the text tells apart having no
			// accounts at all from having accounts but no primary one. The push icon field is not
			// set on this path.
			if (acc == null) {
				info.accountName = "";

				if (getAccounts().getAccounts().isEmpty()) {
					accountStatusString = getString(R.string.tNoActiveAccount);
				} else {
					accountStatusString = getString(R.string.tPrimaryAccountDisabled);
				}
				info.accountStatus = accountStatusString;

				info.accountStatusIconResId = R.drawable.account_status_disabled;
			} else {
				info.accountName = acc.getStr(EAccountSetting.AccountName);
				ERegistrationState sipState = getSipState(acc);

				ERegistrationState pushState = getPushState(acc);

				// Unregistered and Unregistering show as disabled, Registering as trying.
				// Registered shows as registered, or as outgoing-only when the SIP channel reports
				// that state. Every other state shows registration failed.
				switch (sipState) {
					case Unregistered:
					case Unregistering:
						info.accountStatusIconResId = R.drawable.account_status_disabled;
						accountStatusString = getString(R.string.tPrimaryAccountDisabled);
						break;
					case Registering:
						info.accountStatusIconResId = R.drawable.account_status_trying_to_register;
						accountStatusString = getString(R.string.tPrimaryAccountTryingToRegister);
						break;
					case Registered:
						// In the outgoing-only case the icon stays outgoing, but the text switches
						// back to registered if any active SIP account's SIP channel reports
						// Registered. For example, a primary that is outgoing-only plus a second
						// fully registered account gives the outgoing icon with the registered
						// text.
						if (acc.getChannelState(ERegistrationChannel.Sip) == ESipRegistrationState.RegisteredOutboundOnly) {
							info.accountStatusIconResId = R.drawable.account_status_registred_outgoing;
							accountStatusString = getString(R.string.tPrimaryAccountRegisteredOutbound);

							for (Account account : getAccounts().getAccounts(AccountsFilter.ACTIVE_SIP)) {
								if (account.getChannelState(ERegistrationChannel.Sip) == ESipRegistrationState.Registered) {
									accountStatusString = getString(R.string.tPrimaryAccountRegistered);
									break;
								}
							}
						} else {
							info.accountStatusIconResId = R.drawable.account_status_registred;
							accountStatusString = getString(R.string.tPrimaryAccountRegistered);
						}
						break;
					default:
						info.accountStatusIconResId = R.drawable.account_status_registration_failed;
						accountStatusString = getString(R.string.tPrimaryAccountRegistrationFailed);
						break;
				}
				info.accountStatus = accountStatusString;

				// Without a push server URL the push icon is set to transparent and the block
				// below is skipped.
				if (TextUtils.isEmpty(getSettings().getStr(ESetting.PushServerUrl))) {
					//hide push icon
					info.accountPushIconResId = R.drawable.transparent;
				}
				else if (!acc.isEnabled() || !acc.getBool(EAccountSetting.UsePushNotifications)) {
					// A disabled account, or one with push notifications turned off, shows the
					// disabled push icon before the push state is consulted.
					info.accountPushIconResId = R.drawable.account_status_disabled_push;

				} else if (pushState == ERegistrationState.RegistrationFailed) {
					// Only RegistrationFailed shows the error icon; any other push state,
					// including the Unregistered default, falls through to the registered push
					// icon.
					info.accountPushIconResId = R.drawable.account_status_error_push;
				} else {
					info.accountPushIconResId = R.drawable.account_status_registred_push;
				}
			}

			//account selection arrow visibility
			info.isAccountSelectionPossible = false;
			// The selection arrow needs more than one account overall and more than one enabled
			// SIP account. For example, three accounts with only one enabled SIP account leave it
			// hidden.
			if ((getAccounts().getAccounts().size() > 1) && (getAccounts().getAccounts(AccountsFilter.ENABLED_SIP).size() > 1)) {
				info.isAccountSelectionPossible = true;
			}

			// Fired on both branches, so the view always receives a fully populated object,
			// including the selection flag.
			firePresenterEvent(Events.ACCOUNT_INFO_UPDATED, info);
		});
	}

	/**
	 * Only Yes allows editing. No_AcccountMissing also shows a long toast as a side effect, and
	 * any other result refuses silently.
	 */
	public boolean isPresenceChangingPossible() {
		PresenceChangePresenter.EditingIsPossible possibility = getImStatusChangePresenterEditabilityDecider().canChangeAnything();
		switch (possibility) {
			case Yes:
				return true;
			case No_AcccountMissing:
				Toast.makeText(getContext(),
						R.string.tPresenceCannotBeChanged,
						Toast.LENGTH_LONG).show();
				return false;
			default:
				return false;
		}
	}

	/**
	 * Returns 0 when IM presence is turned off, so callers must treat 0 as no icon.
	 */
	public int getPresenceIcon() {
		return (getSettings().getBool(ESetting.ImPresence)) ? getOwnPresenceManager().getPresence().getStatus().getIconResourceId() : 0;
	}

	public boolean lessThanTwoSipAccounts() {
		// True for zero or one enabled SIP account.
		return ((getAccounts().getAccounts(AccountsFilter.ENABLED_SIP).size() < 2));
	}

	public Bundle getAccountSelectData() {
		// The capacity of 2 matches the two entries put below. ACCOUNT_ID is -1 when there is no
		// primary account, for the selection screen to read along with the active-SIP filter.
		Bundle bundle = new Bundle(2);
		Account acc = getAccounts().getPrimaryAccount();
		bundle.putSerializable("ACCOUNT_FILTER", AccountSelectScreen.FilterType.FILTER_SIP_ACTIVE);
		bundle.putInt("ACCOUNT_ID", (null != acc) ? acc.getId() : -1);
		return bundle;
	}

	public void finishAccountSelection(int id) {
		Account acc = getAccounts().getAccount(id);
		// An id that resolves to no account leaves the primary unchanged.
		if (null != acc) {
			getAccounts().setPrimaryAccount(acc);
		}
	}

	/**
	 * Change the microphone state to respond to the current state:
	 * if the microphone is muted, then unmute it
	 * if it's not muted, mute it.
	 */
	public void toggleMuteState() {
		// Does nothing without an active call. Without the microphone permission, it requests it
		// with request code 113 instead of toggling.
		if (getCallsApi().getActiveCall() != null) {
			if (PermissionHandler.checkPermission(getContext(), Manifest.permission.RECORD_AUDIO)) {
				if (isMicMuted()) {
					getCallsApi().setMicMuteState(false);
				} else {
					getCallsApi().setMicMuteState(true);
				}
			} else {
				requestOnePermission(Manifest.permission.RECORD_AUDIO, 113, getString(R.string.tPermissionMicrophone));
			}
		}
	}

	protected boolean isMicMuted() {
		// A missing record permission counts as muted, so the mute button shows muted even if the
		// phone controller's mute flag is off.
		boolean recordPermmission = PermissionHandler.checkPermission(getContext(), Manifest.permission.RECORD_AUDIO);
		return getPhoneCtrl().isMicrophoneMuted() || !recordPermmission;
	}

	public CallsApiImpl getCallsApi() {
		return getPhoneCtrl().getCallsApi();
	}

	public int countOutputDevices() {
		// Counts raw platform outputs, which can exceed the size of getSupportedOutputDevices when
		// several map to the same UI output.
		return getPhoneCtrl().getAvailableOutputDevices().length;
	}

	public void toggleSpeaker() {
		getCallsApi().toggleSpeakerByUser();
	}

	public EnumSet<EAudioOutput> getSupportedOutputDevices() {
		EPhoneAudioOutput[] devices = getPhoneCtrl().getAvailableOutputDevices();
		// Collected into an EnumSet, so platform outputs that map to the same UI value collapse
		// into one entry.
		EnumSet<EAudioOutput> result = EnumSet.noneOf(EAudioOutput.class);
		for (EPhoneAudioOutput device : devices) {
			result.add(EAudioOutput.findByMediaInfo(device));
		}

		return result;
	}

	public EAudioOutput getActiveOutputDevice() {
		return EAudioOutput.findByMediaInfo(getPhoneCtrl().getOutputDevice());
	}

	/**
	 * Listens for input data changes and adjusts the GUI elements accordingly
	 */
	public void onInputChanged(boolean isMicMuted) {
		// Logging happens only in debug mode; the button refresh always runs.
		if (ClientConfig.get().isDebugMode()) {
			debug("Media info changed: microphoneIsMuted is " + isMicMuted);
		}
		updateMuteButton();
	}

	/**
	 * Listens for output data changes and adjusts the GUI elements accordingly
	 */
	public void onOutputChanged(EPhoneAudioOutput output) {
		if (ClientConfig.get().isDebugMode()) {
			debug("Output is " + output);
		}
		// An output change refreshes the mute button too, not just the output button.
		updateMuteButton();
		updateOutputButton();
	}


	/**
	 * Only microphone mute changes are handled; the adapter supplies the other callbacks.
	 */
	private IPhoneCtrlObserver mPhoneCtrlListener = new PhoneObserverAdapter() {
		@Override
		public void onMicrophoneMuteChanged() {
			onInputChanged(getPhoneCtrl().isMicrophoneMuted());
		}
	};

	private CallsApiAdapter mCallsApiListener = new CallsApiAdapter() {
		@Override
		public void onOutputChanged(EPhoneAudioOutput output) {
			TabletCoordinatorPresenter.this.onOutputChanged(output);
		}

		@Override
		public void onActiveCallChanged(CallInfo info) {
			// A change of active call and the end of a call both fire the same event, so the view
			// re-queries call state either way.
			firePresenterEvent(Events.ACTIVE_CALL_CHANGED);
		}

		@Override
		public void onCallEnded(CallInfo info, boolean missed) {
			firePresenterEvent(Events.ACTIVE_CALL_CHANGED);
		}
	};

	public void updateMuteButton() {
		offloadLightWork(() -> {
			Pair<Boolean, Boolean> buttonState;
			CallInfo active = getCallsApi().getActiveCall();
			// Only OUTGOING and ACTIVE count as in a call, the same test as getAudioOutputState.
			// The pair's first value enables the button and the second shows the mute state.
			boolean isInCall = active != null && (active.getState() == CallInfo.ECallState.OUTGOING || active.getState() == CallInfo.ECallState.ACTIVE);
			buttonState = new Pair<>(isInCall, isMicMuted());
			firePresenterEvent(Events.MUTE_BUTTON_UPDATED, buttonState);
		});
	}

	public void updateOutputButton() {
		offloadLightWork(() -> {
			Pair<Boolean, Drawable> buttonState;
			// The pair's first value is whether a call is OUTGOING or ACTIVE, and the second is
			// the icon for the current outputs.
			buttonState = new Pair<>(getAudioOutputState(), getAudioOutputIcon());
			firePresenterEvent(Events.OUTPUT_BUTTON_UPDATED, buttonState);
		});
	}

	private Drawable getAudioOutputIcon() {
		Set<EAudioOutput> devices = getSupportedOutputDevices();
		EAudioOutput activeDevice = getActiveOutputDevice();

		boolean hasSpeaker = devices.contains(EAudioOutput.SPEAKER);
		// Picks one of three icon styles by the set of supported outputs: zero or one output,
		// exactly two that include the speaker, or anything else, which gets the spinner icon.
		if (devices.size() <= 1) {
			// One or zero devices just speaker. No devices in case of no audio has been configured yet
			ESetting color = getPhoneCtrl().isSpeakerMuted() ?
					ESetting.ColorNavBar :
					ESetting.ColorSelection;
			// Outside an OUTGOING or ACTIVE call, dark gray overrides the colour chosen from the
			// speaker mute flag.
			if (!getAudioOutputState()) {
				color = ESetting.ColorDkGary;
			}
			// Only ColorSelection uses the plain icon; NavBar and dark gray use the contrast icon.
			// For example, with one output in an active call: speaker not muted gives a plain
			// selection icon, speaker muted gives a NavBar contrast icon, and no call gives a dark
			// gray contrast icon.
			return color == ESetting.ColorSelection ?
					activeDevice.loadPlainIcon(getContext(), color, BriaGraph.INSTANCE.getColoring(), getSettings()) :
					activeDevice.loadContrastIcon(getContext(), color, BriaGraph.INSTANCE.getColoring(), getSettings());

		} else if (devices.size() == 2 &&
				hasSpeaker) {
			// mixed
			ESetting color;
			// speakerActive is captured before activeDevice is replaced. When the other output is
			// the earpiece, the icon is always the speaker, and it is highlighted only when the
			// speaker is active and not muted. For example, speaker plus earpiece with the
			// earpiece active gives the speaker icon in NavBar contrast.
			boolean speakerActive = activeDevice == EAudioOutput.SPEAKER;
			if (devices.contains(EAudioOutput.EARPIECE)) {
				activeDevice = EAudioOutput.SPEAKER;
			}
			if (speakerActive &&
					!getPhoneCtrl().isSpeakerMuted()) {
				color = ESetting.ColorSelection;

				return activeDevice.loadPlainIcon(getContext(), color, BriaGraph.INSTANCE.getColoring(), getSettings());
			} else {
				color = ESetting.ColorNavBar;
				return activeDevice.loadContrastIcon(getContext(), color, BriaGraph.INSTANCE.getColoring(), getSettings());
			}

		} else {
			// show spinner
			ESetting color = ESetting.ColorNavBar;
			// Reached for more than two outputs, or for two outputs without a speaker.
			return activeDevice.loadContrastSpinnerIcon(getContext(), color, BriaGraph.INSTANCE.getColoring(), getSettings());
		}
	}

	private boolean getAudioOutputState() {
		CallInfo active = getCallsApi().getActiveCall();
		return active != null && (active.getState() == CallInfo.ECallState.OUTGOING || active.getState() == CallInfo.ECallState.ACTIVE);
	}

	public void setOutputDevice(EPhoneAudioOutput output) {
		getCallsApi().setOutputDevice(output, true);
	}

	public boolean isNotInCall() {
		CallInfo call = getCallsApi().getActiveCall();
		// Only no call or an ENDED call counts as not in a call; any other state counts as in a
		// call.
		return call == null || call.getState() == CallInfo.ECallState.ENDED;
	}

	public int getAccountBalanceTimeInterval() {
		// Reads through Settings.get with the context rather than the graph's settings reader.
		return Settings.get(getContext()).getInt(ESetting.AccountBalanceTimeInterval);
	}

	/**
	 * Package-private, so only code in this package can read the primary account through the
	 * presenter.
	 */
	Account getPrimaryAccount() {
		return getAccounts().getPrimaryAccount();
	}
}
