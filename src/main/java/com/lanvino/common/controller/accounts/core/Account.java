package com.lanvino.common.controller.accounts.core;

import com.counterpath.sdk.XmppAccount;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.XmppRegistrationManager;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.xmpp.XmppSdk;

import java.util.Map;

/**
 * One account: its settings (AccountData), kept in the account slot given by its id, and its
 * registration. An account is enabled when its Enabled setting is on, and active when it is also
 * registered.
 */
public class Account {

    /** The state of a channel that the account does not have. */
    private static final IRegistrationChannelState NO_CHANNEL = () -> ERegistrationState.Unregistered;

    private final int mId;
    private volatile AccountData mData;
    private volatile AbstractRegistrationManager mRegistrationManager;

    Account(int id, AccountData data) {
        mId = id;
        mData = data;
    }

    /** The number of the account's slot (settings Account0, Account1 ...). */
    public int getId() {
        return mId;
    }

    public AccountData getData() {
        return mData;
    }

    void setData(AccountData data) {
        mData = data;
    }

    AbstractRegistrationManager getRegistrationManager() {
        return mRegistrationManager;
    }

    void setRegistrationManager(AbstractRegistrationManager registrationManager) {
        mRegistrationManager = registrationManager;
    }

    public EAccountType getType() {
        return mData.getType();
    }

    public String getStr(EAccountSetting setting) {
        return mData.getStr(setting);
    }

    public boolean getBool(EAccountSetting setting) {
        return mData.getBool(setting);
    }

    public int getInt(EAccountSetting setting) {
        return mData.getInt(setting);
    }

    public <T extends Enum<T>> T getEnum(EAccountSetting setting, Class<T> enumClass) {
        return mData.getEnum(setting, enumClass);
    }

    public AbstractSettingValue<?> getSettingValue(EAccountSetting setting) {
        return mData.getSettingValue(setting);
    }

    /** The account's name (AccountName). */
    public String getNickname() {
        return getStr(EAccountSetting.AccountName);
    }

    /** user@domain of the account, the domain without its port. */
    public String getIdentifier() {
        String domain = getStr(EAccountSetting.Domain);
        int colon = domain.indexOf(':');
        if (colon != -1) {
            domain = domain.substring(0, colon);
        }
        return getStr(EAccountSetting.UserName) + "@" + domain;
    }

    public boolean isEnabled() {
        return getBool(EAccountSetting.Enabled);
    }

    /** Enabled and registered. */
    public boolean isActive() {
        return isEnabled() && getState() == ERegistrationState.Registered;
    }

    /** The registration state; Unregistered while the account's registration has not started. */
    public ERegistrationState getState() {
        AbstractRegistrationManager manager = mRegistrationManager;
        return manager != null ? manager.getState() : ERegistrationState.Unregistered;
    }

    public boolean channelExists(ERegistrationChannel channel) {
        AbstractRegistrationManager manager = mRegistrationManager;
        return manager != null && manager.channelExists(channel);
    }

    /** The state of the channel; for a channel the account does not have, a state of Unregistered. */
    public IRegistrationChannelState getChannelState(ERegistrationChannel channel) {
        AbstractRegistrationManager manager = mRegistrationManager;
        IRegistrationChannelState state = manager != null ? manager.getChannelState(channel) : null;
        return state != null ? state : NO_CHANNEL;
    }

    /** The data of the channel (its SDK account ...); null when the account has no such channel. */
    public Map<ERegistrationChannelData, Object> getChannelData(ERegistrationChannel channel) {
        AbstractRegistrationManager manager = mRegistrationManager;
        return manager != null ? manager.getChannelData(channel) : null;
    }

    /** The SDK account of an XMPP account; null for other accounts and before registration. */
    public XmppAccount getSdkXmppAccount() {
        AbstractRegistrationManager manager = mRegistrationManager;
        return manager instanceof XmppRegistrationManager ? ((XmppRegistrationManager) manager).getXmppAccount() : null;
    }

    /** The SDK objects (roster, vCard) of the account's XMPP connection; null without one. */
    public XmppSdk getSdkXmppObjects() {
        XmppAccount xmppAccount = getSdkXmppAccount();
        return xmppAccount != null ? new XmppSdk(xmppAccount) : null;
    }

    /**
     * Starts a push test for the account: the listener hears whether a test push reached the
     * device.
     *
     * @return whether the test was started
     */
    public boolean testPush(com.lanvino.common.push.IPushTestListener listener) {
        return com.lanvino.common.modules.BriaGraph.INSTANCE.getPushServerClient().testPush(this, listener);
    }

    /** Whether the account exists only for a while (not stored); the accounts of this client are all stored. */
    public boolean isTemporary() {
        return false;
    }

    /** An XMPP account that is registered and has its SDK account. */
    public boolean canPerformXmppOperations() {
        return getType() == EAccountType.Xmpp && getState() == ERegistrationState.Registered
                && getSdkXmppAccount() != null;
    }

    /** Whether the account's calls go through the Stretto tunnel (TsmTransportAcc is not None). */
    public boolean isStrettoTunnelAccountEnabled() {
        ETsmTransportType transport = getEnum(EAccountSetting.TsmTransportAcc, ETsmTransportType.class);
        return transport != null && transport != ETsmTransportType.None;
    }

    @Override
    public String toString() {
        return "Account [id=" + mId + ", type=" + getType() + ", name=" + getNickname() + ", "
                + getIdentifier() + ", state=" + getState() + "]";
    }
}
