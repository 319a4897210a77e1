/*
 * The current presence is held in a volatile field. At construction it is taken from the
 * repository, or is the branded online status with an empty note when nothing was saved.
 * updateAndSavePresence sets the field, saves it, publishes it on each active IM account and then
 * tells the observers, in that order. The registration observer publishes the field again whenever
 * an active IM account registers. While the ImPresence setting is off, publish does nothing, but
 * presence changes are still saved and announced.
 */
package com.lanvino.common.controller.presence;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipPresenceApi;
import com.counterpath.sdk.XmppAccount;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * The user's own presence, as published on the accounts: kept here and in the repository (so it
 * stays across starts), published on every XMPP account and every SIP account with IM and presence
 * (again when one registers), and announced
 * to the observers when it changes.
 */
public class OwnPresenceManager {

	private static final String TAG = "OwnPresenceManager";

	/**
	 * The previous presence is the object held just before the update, which may equal the new
	 * one.
	 */
	public interface IObserver {
		void onPresenceUpdate(OwnPresence presence, OwnPresence previousPresence);
	}

	private final ISettingsReader<ESetting> mSettings;
	private final IAccounts mAccounts;
	private final OwnPresenceRepository mRepository;
	private final SyncObservableDelegate<IObserver> mObservable = new SyncObservableDelegate<>();
	/**
	 * Volatile because the registration observer may read it on another thread while
	 * updateAndSavePresence writes it.
	 */
	private volatile OwnPresence mPresence;

	private final IAccountsStateObserver mAccountsStateObserver = new IAccountsStateObserver() {
		@Override
		public void onStateChanged(Account account, ERegistrationState state) {
			// Republishes when an active IM account finishes registering, so an account that was
			// offline during a change still gets the current presence.
			if (state == ERegistrationState.Registered && AccountsFilter.ACTIVE_IM.pass(account)) {
				publish(account, mPresence);
			}
		}

		@Override
		public void onChannelStateChanged(Account account, AbstractRegistrationManager.RegistrationChannelId channel,
										  IRegistrationChannelState state) {
		}
	};

	public OwnPresenceManager(ISettingsReader<ESetting> settings, IAccounts accounts, OwnPresenceRepository repository) {
		mSettings = settings;
		mAccounts = accounts;
		mRepository = repository;
		OwnPresence saved = repository.load();
		// The saved presence wins. Otherwise the user starts on the branded online status with an
		// empty note.
		mPresence = saved != null ? saved : new OwnPresence(EPresenceStatus.Companion.getBrandedOnlineStatus(settings), "");
		// Attached only after mPresence is set, so a registration callback never publishes a null
		// presence.
		mAccounts.attachStateObserver(mAccountsStateObserver);
	}

	public OwnPresence getPresence() {
		return mPresence;
	}

	public IObservable<IObserver> getObservable() {
		return mObservable;
	}

	/** Makes the presence the user's own, publishes it on the accounts and tells the observers. */
	public void updateAndSavePresence(OwnPresence presence) {
		// Taken before the field is overwritten, so observers get both values.
		final OwnPresence previous = mPresence;
		mPresence = presence;
		mRepository.save(presence);
		Log.d(TAG, "updateAndSavePresence " + presence);
		for (Account account : mAccounts.getAccounts(AccountsFilter.ACTIVE_IM)) {
			publish(account, presence);
		}
		mObservable.notifyObservers(observer -> observer.onPresenceUpdate(presence, previous));
	}

	private void publish(Account account, OwnPresence presence) {
		// With ImPresence off, nothing reaches the server.
		if (!mSettings.getBool(ESetting.ImPresence)) {
			return;
		}
		XmppAccount xmppAccount = account.getSdkXmppAccount();
		java.util.Map<ERegistrationChannelData, Object> sip = account.getChannelData(ERegistrationChannel.Sip);
		// An XMPP account is published on first. The SIP path runs only when there is no XMPP
		// account and the SIP channel data holds a SipAccount; otherwise nothing is published.
		if (xmppAccount != null) {
			xmppAccount.publishPresence(toXmppPresenceType(presence.getStatus()), presence.getRealPresenceNote());
		} else if (sip != null && sip.get(ERegistrationChannelData.SdkAccount) instanceof SipAccount) {
			// The status is mapped by the same function used for SIP buddies, and the note goes
			// exactly as typed.
			SipPresenceApi.get((SipAccount) sip.get(ERegistrationChannelData.SdkAccount))
					.publish(SipBuddyPresenceControllerKt.mapPresenceStatus(presence.getStatus()), presence.getRealPresenceNote());
		}
	}

	/** The XMPP presence type (0 available, 2 away, 3 busy, 4 invisible, 5 unavailable) of a status. */
	private static int toXmppPresenceType(EPresenceStatus status) {
		// Several statuses share one type: for example OnVacation gives 3, the same as Busy. Any
		// status not listed falls to 5.
		switch (status) {
			case Available:
			case Connected:
				return 0;
			case Away:
			case Idle:
			case OutToLunch:
			case BeRightBack:
				return 2;
			case Busy:
			case DoNotDisturb:
			case OnThePhone:
			case OnVacation:
			case OnHoliday:
				return 3;
			case AppearOffline:
				return 4;
			default:
				return 5;
		}
	}
}
