/*
 * Keeps an in-memory map of accounts by slot number in step with the account slots of the
 * settings, and drives each account's registration. Data moves two ways: createAccount and
 * updateAccount write a slot themselves and apply the change directly, while a write by anyone
 * else fires the settings observer, whose reload compares every slot against the map. Registration
 * managers are made lazily in register, destroyed when a setting they use changes or the account
 * goes, and their listener forwards states to the state observers and to the shutdown check. This
 * object's lock guards the map and mWriting; observers and registration managers are called
 * outside it.
 */
package com.lanvino.common.controller.accounts.core;

import android.content.Context;

import com.counterpath.sdk.SipPhone;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.SmsApiRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.SipRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.XmppRegistrationManager;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The accounts. They are kept in the settings, one account per slot (ESetting.Account0 up to
 * MaxAccounts - 1, each the map of the account's settings), and read again whenever a slot
 * changes (provisioning writes them there). Each change of the list reaches the change observers;
 * each registration state change reaches the state observers.
 * <p>
 * Registration starts with initRegistration, once the SDK is up, and only while the licence
 * checker says the application is licensed; enabled accounts register, disabled ones do not.
 */
public class Accounts implements IAccounts {
    private static final String TAG = "Accounts";

    /**
     * Volatile so that the double-checked creation in get publishes a fully built instance.
     */
    private static volatile Accounts sInstance;

    private final Settings mSettings;
    /** The accounts by slot number. */
    private final TreeMap<Integer, Account> mAccounts = new TreeMap<>();
    /**
     * Copy-on-write lists let notifications iterate while observers attach or detach, without
     * holding any lock.
     */
    private final List<IAccountsChangeObserver> mChangeObservers = new CopyOnWriteArrayList<>();
    private final List<IAccountsStateObserver> mStateObservers = new CopyOnWriteArrayList<>();
    /**
     * Holds a slot number, not an Account, so if reload replaces the account in that slot, the new
     * account there becomes the choice.
     */
    private volatile Integer mPrimaryAccountId;

    private volatile SipPhone mSipPhone;
    private volatile ILicenseChecker mLicenseChecker;
    private volatile IAccountsShutdownReadyListener mShutdownListener;
    /**
     * Nothing in this class sets it back to false; once it is true, register does nothing and
     * every registration state change checks whether shutdown can go ahead.
     */
    private volatile boolean mShuttingDown;
    /** Set while this class writes an account slot, so its own writes are not read back. */
    private boolean mWriting;

    /** Held here: the settings keep their observers weakly. */
    private final ISettingsObserver mSettingsObserver = changedSettings -> reload();

    /**
     * Only the first call's context is used to reach the settings; later calls return the same
     * instance whatever context they pass.
     */
    public static IAccounts get(Context context) {
        if (sInstance == null) {
            synchronized (Accounts.class) {
                if (sInstance == null) {
                    sInstance = new Accounts(Settings.get(context));
                }
            }
        }
        return sInstance;
    }

    /**
     * Reads every slot under the lock, then watches those slots. The slot count comes from
     * MaxAccounts as it stands now.
     */
    Accounts(Settings settings) {
        mSettings = settings;
        synchronized (this) {
            for (int i = 0; i < slotCount(); i++) {
                AccountData data = readSlot(i);
                if (data != null) {
                    mAccounts.put(i, new Account(i, data));
                }
            }
        }
        // Only the slot settings are watched, so changes to other settings never trigger reload.
        Set<ESetting> slots = EnumSet.noneOf(ESetting.class);
        for (int i = 0; i < slotCount(); i++) {
            slots.add(slot(i));
        }
        mSettings.attachWeakObserver(mSettingsObserver, slots);
        AccountsLog.i(TAG, "Accounts loaded: " + mAccounts.values());
    }

    // ---------------------------------------------------------------------------------------------
    // Registration

    /**
     * Starts the registration of the enabled accounts on the SDK phone; later changes of the
     * accounts register and unregister them as they are enabled and disabled.
     *
     * @param background whether the application is in the background now (registration is the
     *                   same; it is logged)
     */
    public void initRegistration(SipPhone sipPhone, ILicenseChecker licenseChecker, boolean background) {
        AccountsLog.i(TAG, "initRegistration, background: " + background);
        // The checker is written before the phone. Both fields are volatile, so any thread that
        // sees a non-null phone in register also sees the checker.
        mLicenseChecker = licenseChecker;
        mSipPhone = sipPhone;
        // Works on a snapshot of the accounts, so register runs without this object's lock.
        for (Account account : getAccounts()) {
            if (account.isEnabled()) {
                register(account);
            }
        }
    }

    private void register(Account account) {
        // Does nothing before initRegistration has supplied the phone, and nothing once
        // prepareShutdown has started.
        if (mSipPhone == null || mShuttingDown) {
            return;
        }
        // The licence is checked on every call, so an account that was refused can register on a
        // later call once the checker allows it.
        if (!mLicenseChecker.isLicensed()) {
            AccountsLog.w(TAG, "Not licensed: " + account + " does not register");
            return;
        }
        AbstractRegistrationManager manager;
        // Done under the account's lock so two threads registering the same account share one
        // manager instead of each making one.
        synchronized (account) {
            manager = account.getRegistrationManager();
            if (manager == null) {
                manager = newRegistrationManager(account);
                account.setRegistrationManager(manager);
            }
        }
        AccountsLog.d(TAG, "Registering " + account);
        // Called outside every lock. An existing manager is reused, for example after unregister,
        // which keeps it.
        manager.register();
    }

    /**
     * The listener captures the account, so observers always learn which account a state belongs
     * to.
     */
    private AbstractRegistrationManager newRegistrationManager(final Account account) {
        AbstractRegistrationManager.IListener listener = new AbstractRegistrationManager.IListener() {
            @Override
            public void onChannelStateChanged(AbstractRegistrationManager.RegistrationChannelId channel,
                                              IRegistrationChannelState state) {
                for (IAccountsStateObserver observer : mStateObservers) {
                    observer.onChannelStateChanged(account, channel, state);
                }
            }

            @Override
            public void onStateChanged(ERegistrationState state) {
                for (IAccountsStateObserver observer : mStateObservers) {
                    observer.onStateChanged(account, state);
                }
                // During shutdown each state change can be the last one awaited, so readiness is
                // checked again here.
                if (mShuttingDown) {
                    checkShutdownReady();
                }
            }
        };
        // Xmpp and SmsApi accounts get their own managers; every other type gets a SIP manager.
        // That manager is built from the account's data as it is now, which is why updateData
        // destroys it when registration settings change.
        switch (account.getType()) {
            case Xmpp:
                return new XmppRegistrationManager(mSipPhone, account, listener);
            case SmsApi:
                return new SmsApiRegistrationManager(listener);
            default:
                return new SipRegistrationManager(mSipPhone, account.getData(), listener);
        }
    }

    /**
     * Leaves the manager attached to the account, so a later register uses it again. An account
     * that never registered has no manager, and nothing happens.
     */
    private static void unregister(Account account) {
        AbstractRegistrationManager manager = account.getRegistrationManager();
        if (manager != null) {
            manager.unregister();
        }
    }

    /**
     * The manager is cleared under the account's lock so the next register builds a fresh one;
     * destroy runs after the lock is released.
     */
    private static void destroyRegistration(Account account) {
        AbstractRegistrationManager manager;
        synchronized (account) {
            manager = account.getRegistrationManager();
            account.setRegistrationManager(null);
        }
        if (manager != null) {
            manager.destroy();
        }
    }

    @Override
    public boolean prepareShutdown(IAccountsShutdownReadyListener listener, boolean force) {
        // The listener is stored before the flag, so any state callback that sees mShuttingDown
        // also finds a listener to check.
        mShutdownListener = listener;
        mShuttingDown = true;
        boolean waiting = false;
        for (Account account : getAccounts()) {
            // Any state but Unregistered counts as waiting, RegistrationFailed included. For
            // example, with one Registered and one Unregistered account, only the first is
            // unregistered and waiting becomes true.
            if (account.getState() != ERegistrationState.Unregistered) {
                waiting = true;
                unregister(account);
            }
        }
        AccountsLog.i(TAG, "prepareShutdown, waiting for accounts to unregister: " + (waiting && !force));
        // When forced, or when nothing needs to unregister, the listener is dropped and true is
        // returned, so the listener is never called.
        if (force || !waiting) {
            mShutdownListener = null;
            return true;
        }
        // Covers accounts that reached a final state while the loop was running; it can call the
        // listener before this method returns false.
        checkShutdownReady();
        return false;
    }

    /**
     * Returns early while any account is neither Unregistered nor RegistrationFailed. The listener
     * is read into a local and cleared before it is called, so later state changes find none.
     */
    private void checkShutdownReady() {
        IAccountsShutdownReadyListener listener = mShutdownListener;
        if (listener == null) {
            return;
        }
        for (Account account : getAccounts()) {
            if (account.getState() != ERegistrationState.Unregistered
                    && account.getState() != ERegistrationState.RegistrationFailed) {
                return;
            }
        }
        mShutdownListener = null;
        listener.onReadyToShutdown();
    }

    // ---------------------------------------------------------------------------------------------
    // Look-up

    @Override
    public synchronized List<Account> getAccounts() {
        // A copy taken under the lock, so callers iterate without holding it. TreeMap gives
        // ascending slot order.
        return new ArrayList<>(mAccounts.values());
    }

    @Override
    public List<Account> getAccounts(IAccountsFilter filter) {
        // The filter runs on a snapshot, outside the lock, so it may call back into this object.
        List<Account> res = new ArrayList<>();
        for (Account account : getAccounts()) {
            if (filter.pass(account)) {
                res.add(account);
            }
        }
        return res;
    }

    @Override
    public Account getAccount(IAccountsFilter filter) {
        for (Account account : getAccounts()) {
            if (filter.pass(account)) {
                return account;
            }
        }
        return null;
    }

    @Override
    public synchronized Account getAccount(int id) {
        return mAccounts.get(id);
    }

    @Override
    public Account getAccount(String identifier) {
        // A null identifier returns null without scanning; otherwise the first account whose
        // identifier matches, ignoring case, in slot order.
        return identifier == null ? null : getAccount(account -> identifier.equalsIgnoreCase(account.getIdentifier()));
    }

    @Override
    public Account getAccountByNickname(String nickname) {
        return nickname == null ? null : getAccount(account -> nickname.equals(account.getNickname()));
    }

    @Override
    public Account getPrimaryAccount() {
        // Fallback chain: the chosen account if it still exists and is enabled; otherwise the
        // first enabled SIP account; otherwise the first enabled account of any type; otherwise
        // null.
        Integer id = mPrimaryAccountId;
        Account account = id != null ? getAccount(id) : null;
        if (account != null && account.isEnabled()) {
            return account;
        }
        account = getAccount(AccountsFilter.ENABLED_SIP);
        return account != null ? account : getAccount(Account::isEnabled);
    }

    @Override
    public void setPrimaryAccount(Account account) {
        // Null clears the choice. Observers are told even then, with an empty change.
        mPrimaryAccountId = account != null ? account.getId() : null;
        notifyChange(new AccountsChangeInfo(Collections.emptyList(), Collections.emptyList(),
                account != null ? Collections.singletonList(account) : Collections.emptyList()));
    }

    // ---------------------------------------------------------------------------------------------
    // Changes

    @Override
    public Account createAccount(AccountTemplate template) {
        Account account;
        synchronized (this) {
            // Finds the lowest free slot. For example, with slots 0, 1 and 3 taken and MaxAccounts
            // 5, the new account gets id 2.
            int id = 0;
            while (id < slotCount() && mAccounts.containsKey(id)) {
                id++;
            }
            if (id >= slotCount()) {
                AccountsLog.e(TAG, "createAccount: every account slot is taken");
                return null;
            }
            account = new Account(id, new AccountData(template));
            mAccounts.put(id, account);
            // Written while the lock is held with mWriting set. If the write triggers reload on
            // this thread, the lock is reentrant, reload sees mWriting and returns instead of
            // reading the account back as new.
            writeSlot(id, account.getData());
        }
        AccountsLog.i(TAG, "Account created: " + account);
        notifyChange(new AccountsChangeInfo(Collections.singletonList(account), Collections.emptyList(),
                Collections.emptyList()));
        // Registration comes after the observers have heard of the account and runs outside the
        // lock.
        if (account.isEnabled()) {
            register(account);
        }
        return account;
    }

    @Override
    public void updateAccount(Account account, AccountData.Transaction transaction) {
        // Changes go into a copy, so the account keeps its old data until updateData. A null
        // change removes that setting. A value that does not fit its setting throws here, before
        // anything is stored.
        AccountData data = new AccountData(account.getData());
        for (Map.Entry<EAccountSetting, Object> change : transaction.getChanges().entrySet()) {
            data.set(change.getKey(), change.getValue());
        }
        synchronized (this) {
            // Checks identity. If reload removed or replaced the account since the caller got it,
            // nothing is written.
            if (mAccounts.get(account.getId()) != account) {
                AccountsLog.w(TAG, "updateAccount: not an account any more: " + account);
                return;
            }
            writeSlot(account.getId(), data);
        }
        applyUpdate(account, data);
    }

    /**
     * Reads the slots again and applies the differences: new accounts are added, missing ones
     * removed (their registration ends), changed ones updated; then the change observers are told.
     */
    private void reload() {
        // The differences are collected under the lock and acted on after it, so registration and
        // observers never run while it is held.
        List<Account> added = new ArrayList<>();
        List<Account> removed = new ArrayList<>();
        List<Account> updated = new ArrayList<>();
        List<AccountData> updatedData = new ArrayList<>();
        synchronized (this) {
            // A reload triggered by this class's own slot write returns here.
            if (mWriting) {
                return;
            }
            for (int i = 0; i < slotCount(); i++) {
                AccountData data = readSlot(i);
                Account old = mAccounts.get(i);
                // Type, user name and domain decide identity. A change of another setting keeps
                // the Account object and reports it as updated; a different user in slot 2 removes
                // the old account and adds a new one in slot 2.
                if (old != null && data != null && isSameAccount(old.getData(), data)) {
                    if (!sameSettings(old.getData(), data)) {
                        updated.add(old);
                        updatedData.add(data);
                    }
                    continue;
                }
                if (old != null) {
                    mAccounts.remove(i);
                    removed.add(old);
                }
                if (data != null) {
                    Account account = new Account(i, data);
                    mAccounts.put(i, account);
                    added.add(account);
                }
            }
        }
        // Removed accounts lose their registration before updates are applied and before observers
        // are told.
        for (Account account : removed) {
            destroyRegistration(account);
        }
        // The two lists were filled together, so index i of each belongs to the same account.
        for (int i = 0; i < updated.size(); i++) {
            updateData(updated.get(i), updatedData.get(i));
        }
        AccountsChangeInfo changes = new AccountsChangeInfo(added, removed, updated);
        // A reload that finds no difference tells no one.
        if (changes.isEmpty()) {
            return;
        }
        AccountsLog.i(TAG, "Accounts changed: " + changes);
        notifyChange(changes);
        // New accounts register only after observers have learned of them.
        for (Account account : added) {
            if (account.isEnabled()) {
                register(account);
            }
        }
    }

    private void applyUpdate(Account account, AccountData data) {
        updateData(account, data);
        // Observers are told even when the transaction changed nothing.
        notifyChange(new AccountsChangeInfo(Collections.emptyList(), Collections.emptyList(),
                Collections.singletonList(account)));
    }

    /**
     * Gives the account its new settings. A change of the settings the registration uses starts
     * it anew; turning the account on or off registers or unregisters it.
     */
    private void updateData(Account account, AccountData data) {
        AccountData old = account.getData();
        account.setData(data);
        // The registration keeps the data it was made with, so any change but Enabled and the
        // voicemail server's counts (which Mwi writes) makes it anew.
        Map<EAccountSetting, AbstractSettingValue<?>> before = new HashMap<>(old.getAccountSettings());
        // Copies, so removing the excluded settings below leaves both accounts' data untouched.
        Map<EAccountSetting, AbstractSettingValue<?>> after = new HashMap<>(data.getAccountSettings());
        for (EAccountSetting notRegistration : EnumSet.of(EAccountSetting.Enabled, EAccountSetting.NewVMCount,
                EAccountSetting.SavedVMCount, EAccountSetting.MwiWaitingMsg)) {
            before.remove(notRegistration);
            after.remove(notRegistration);
        }
        // For example, changing only Enabled from false to true leaves this false and the old
        // manager is reused by register; changing Domain makes it true, so the manager is
        // destroyed and a new one is built if the account is enabled.
        boolean registrationChanged = !sameSettings(before, after);
        if (registrationChanged) {
            destroyRegistration(account);
        }
        // Read through getBool, so an unset Enabled counts as its default.
        if (!data.getBool(EAccountSetting.Enabled)) {
            unregister(account);
        } else if (registrationChanged || !old.getBool(EAccountSetting.Enabled)) {
            register(account);
        }
    }

    /**
     * Runs on the caller's thread. Every caller in this class invokes it outside this object's
     * lock.
     */
    private void notifyChange(AccountsChangeInfo changes) {
        for (IAccountsChangeObserver observer : mChangeObservers) {
            observer.onAccountsChanged(changes);
        }
    }

    /** The same account: the same type, user name and domain. */
    private static boolean isSameAccount(AccountData a, AccountData b) {
        return a.getType() == b.getType()
                && a.getStr(EAccountSetting.UserName).equals(b.getStr(EAccountSetting.UserName))
                && a.getStr(EAccountSetting.Domain).equals(b.getStr(EAccountSetting.Domain));
    }

    private static boolean sameSettings(AccountData a, AccountData b) {
        return sameSettings(a.getAccountSettings(), b.getAccountSettings());
    }

    private static boolean sameSettings(Map<EAccountSetting, AbstractSettingValue<?>> a,
                                        Map<EAccountSetting, AbstractSettingValue<?>> b) {
        // Two maps match exactly when SettingValues.toJson gives the same text for both.
        return SettingValues.toJson(a).equals(SettingValues.toJson(b));
    }

    // ---------------------------------------------------------------------------------------------
    // Storage

    private int slotCount() {
        // Read from the settings on every call, so the loops follow the current MaxAccounts.
        return mSettings.getInt(ESetting.MaxAccounts);
    }

    private static ESetting slot(int id) {
        // Builds the constant's name from the number. valueOf throws IllegalArgumentException for
        // an id that has no matching Account constant.
        return ESetting.valueOf("Account" + id);
    }

    private AccountData readSlot(int id) {
        AbstractSettingValue<?> value = mSettings.getSettingValue(slot(id));
        // An unset slot gives null, which this class treats as an empty slot; otherwise the stored
        // value is converted to AccountData.
        return value != null ? (AccountData) value.convert(null, AccountData.class) : null;
    }

    /** Called holding this object's lock. */
    private void writeSlot(int id, AccountData data) {
        // mWriting is guarded by this object's lock, so the caller must hold it. The finally
        // clears the flag even when set throws.
        mWriting = true;
        try {
            mSettings.set(slot(id), data.getAccountSettings());
        } finally {
            mWriting = false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Observers

    @Override
    public void attachChangeObserver(IAccountsChangeObserver observer) {
        // Attaching the same observer twice keeps one entry, so it is told once per change.
        if (!mChangeObservers.contains(observer)) {
            mChangeObservers.add(observer);
        }
    }

    @Override
    public void detachChangeObserver(IAccountsChangeObserver observer) {
        mChangeObservers.remove(observer);
    }

    @Override
    public void attachStateObserver(IAccountsStateObserver observer) {
        if (!mStateObservers.contains(observer)) {
            mStateObservers.add(observer);
        }
    }

    @Override
    public void detachStateObserver(IAccountsStateObserver observer) {
        mStateObservers.remove(observer);
    }
}
