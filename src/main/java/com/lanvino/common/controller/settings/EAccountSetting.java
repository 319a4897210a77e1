/*
 * Lists each per-account setting as an enum constant carrying three things: the SettingType its
 * values take, the default an account has when the setting was never set, and the set of
 * EAccountType values it applies to. The constructor stores the three, wrapping the type set as an
 * unmodifiable view, and the getters return them as stored. The account-type sets come from the
 * nested For holder, so constants of the same scope share one EnumSet. The constants also key each
 * template's settings map that AccountTemplatesProvider writes and reads back.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EAutoAcceptRequestType;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ENatTravStrategy;
import com.lanvino.common.controller.settings.branding.EPrackMode;
import com.lanvino.common.controller.settings.branding.EPublicPushType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ESslTransportType;
import com.lanvino.common.controller.settings.branding.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.core.types.SettingType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The settings of one account, each with its type, its default (the value an account has when the
 * setting was never set) and the account types it applies to.
 */
public enum EAccountSetting {
    /**
     * For.ALL is EnumSet.allOf, so this setting also covers any EAccountType constant added later;
     * an account that never set it reads as EAccountType.Sip.
     */
    Type(new SettingType.Enum(EAccountType.class), EAccountType.Sip, For.ALL),
    /**
     * Its default, Generic, is the same template type that createGenericTemplate sets on the
     * template made for each account type that has none stored.
     */
    TemplateType(new SettingType.Enum(EAccTemplateType.class), EAccTemplateType.Generic, For.ALL),
    /**
     * String settings here default to "" rather than null, so getDefaultValue returns a non-null
     * value for each of them.
     */
    AccountName(new SettingType.Str(), "", For.ALL),
    /**
     * Boolean defaults are autoboxed, so getDefaultValue returns a Boolean object; only Enabled,
     * AllowIncomingCalls, VerifyTlsCert, VideoEnabled, AutoSendVideo, RPortWifi and RPortMobile
     * start true, the rest false.
     */
    Enabled(new SettingType.Boolean(), true, For.ALL),
    Hardwired(new SettingType.Boolean(), false, For.ALL),
    UserName(new SettingType.Str(), "", For.ALL),
    Password(new SettingType.Str(), "", For.ALL),
    Domain(new SettingType.Str(), "", For.ALL),
    /**
     * SIP and XMPP only: getAccountTypes().contains(EAccountType.SmsApi) is false for this set,
     * while it is true for the For.ALL settings above.
     */
    DisplayName(new SettingType.Str(), "", For.SIP_XMPP),
    /**
     * For.SIP holds EAccountType.Sip alone, so getAccountTypes() for such a setting contains no
     * other account type.
     */
    AuthName(new SettingType.Str(), "", For.SIP),
    AuthRealm(new SettingType.Str(), "", For.SIP),
    OutProxy(new SettingType.Str(), "", For.SIP),
    ForceOutboundProxy(new SettingType.Boolean(), false, For.SIP),
    SipProxy(new SettingType.Str(), "", For.SIP),
    VMNumber(new SettingType.Str(), "", For.SIP),
    MwiSubscription(new SettingType.Boolean(), false, For.SIP),
    NewVMCount(new SettingType.Integer(), 0, For.SIP),
    SavedVMCount(new SettingType.Integer(), 0, For.SIP),
    MwiWaitingMsg(new SettingType.Str(), "", For.SIP),
    IsIMPresence(new SettingType.Boolean(), false, For.SIP),
    IsSMS(new SettingType.Boolean(), false, For.SIP),
    /**
     * SplitSMS and DialPlans are the only settings using For.SIP_SMSAPI, the one set besides
     * For.ALL that includes EAccountType.SmsApi.
     */
    SplitSMS(new SettingType.Boolean(), false, For.SIP_SMSAPI),
    IsPresenceAgent(new SettingType.Boolean(), false, For.SIP),
    Disable3gCallAcc(new SettingType.Boolean(), false, For.SIP),
    DisableVoipCallsAcc(new SettingType.Boolean(), false, For.SIP),
    AllowIncomingCalls(new SettingType.Boolean(), true, For.SIP),
    RegInterval(new SettingType.Integer(), 3600, For.SIP),
    RegIntervalMobile(new SettingType.Integer(), 3600, For.SIP),
    KeepAliveWifi(new SettingType.Integer(), 30, For.SIP),
    KeepAlive3G(new SettingType.Integer(), 30, For.SIP),
    GlobalIP(new SettingType.Str(), "", For.SIP),
    GlobalIP3G(new SettingType.Str(), "", For.SIP),
    MediaPrivateIP(new SettingType.Str(), "", For.SIP),
    MediaPrivateIP3G(new SettingType.Str(), "", For.SIP),
    SingleReg(new SettingType.Boolean(), false, For.SIP),
    UseInstanceId(new SettingType.Boolean(), false, For.SIP),
    PassiveSessionTimer(new SettingType.Boolean(), false, For.SIP),
    /**
     * Enum-typed settings pass the enum's Class to SettingType.Enum and a constant of that same
     * enum as default, which keeps the default a valid value of the declared type; a new enum
     * setting has to keep the two matching.
     */
    EncryptAudio(new SettingType.Enum(EEncryptAudio.class), EEncryptAudio.Never, For.SIP),
    SipTransport(new SettingType.Enum(ESipTransportType.class), ESipTransportType.UDP, For.SIP),
    SSlTransport(new SettingType.Enum(ESslTransportType.class), ESslTransportType.Highest, For.SIP_XMPP),
    VerifyTlsCert(new SettingType.Boolean(), true, For.SIP_XMPP),
    DtmfType(new SettingType.Enum(EDtmfType.class), EDtmfType.Rfc2833, For.SIP),
    TelUri(new SettingType.Boolean(), false, For.SIP),
    StripForeignDomain(new SettingType.Boolean(), false, For.SIP),
    EnableIMS(new SettingType.Boolean(), false, For.SIP),
    EnablePRACK(new SettingType.Boolean(), false, For.SIP),
    PrackMode(new SettingType.Enum(EPrackMode.class), EPrackMode.Disabled, For.SIP),
    PublishRefresh(new SettingType.Integer(), 3600, For.SIP),
    SubscribeRefresh(new SettingType.Integer(), 3600, For.SIP),
    UseMethodParamInReferTo(new SettingType.Boolean(), false, For.SIP),
    TsmTransportAcc(new SettingType.Enum(ETsmTransportType.class), ETsmTransportType.None, For.SIP),
    TscfMediaTransportAcc(new SettingType.Enum(ETscfSocketTransportType.class), ETscfSocketTransportType.Tcp, For.SIP),
    XmppResource(new SettingType.Str(), "", For.XMPP),
    XmppPriority(new SettingType.Integer(), 0, For.XMPP),
    XmppKeepalive(new SettingType.Integer(), 30, For.XMPP),
    XmppKeepAliveUsePing(new SettingType.Boolean(), false, For.XMPP),
    AutoAcceptSubscriptionRequests(new SettingType.Enum(EAutoAcceptRequestType.class), EAutoAcceptRequestType.Prompt, For.XMPP),
    VideoEnabled(new SettingType.Boolean(), true, For.SIP),
    AlwaysOfferVideo(new SettingType.Boolean(), false, For.SIP),
    AutoSendVideo(new SettingType.Boolean(), true, For.SIP),
    AutoSpeakerOn(new SettingType.Boolean(), false, For.SIP),
    PullCallEnabled(new SettingType.Boolean(), false, For.SIP),
    HandOffNumber(new SettingType.Str(), "", For.SIP),
    HandOffMethod(new SettingType.Integer(), 0, For.SIP),
    HandleAutoAnswer(new SettingType.Boolean(), false, For.SIP),
    AcceptServerSideAutoAnswer(new SettingType.Boolean(), false, For.SIP),
    CallNumberDisplayBlocking(new SettingType.Boolean(), false, For.SIP),
    CallDisposition(new SettingType.Enum(ECallDispositionMode.class), ECallDispositionMode.sendVM, For.SIP),
    ChairpersonPIN(new SettingType.Str(), "", For.SIP),
    ServingClusterUrl(new SettingType.Str(), "", For.SIP),
    /**
     * The four remote sync settings use For.ALL, unlike most settings around them, so every
     * account type has them; both flags default to false.
     */
    RemoteSyncSupported(new SettingType.Boolean(), false, For.ALL),
    RemoteSyncEnabled(new SettingType.Boolean(), false, For.ALL),
    RemoteSyncServer(new SettingType.Str(), "", For.ALL),
    RemoteSyncPassword(new SettingType.Str(), "", For.ALL),
    AccountIMAPSyncEnabled(new SettingType.Boolean(), false, For.ALL),
    NatTraversalStrategy(new SettingType.Enum(ENatTravStrategy.class), ENatTravStrategy.None, For.SIP),
    NatTraversalMode(new SettingType.Integer(), 0, For.SIP),
    NatTraversalServerType(new SettingType.Integer(), 0, For.SIP),
    RPortWifi(new SettingType.Boolean(), true, For.SIP),
    RPortMobile(new SettingType.Boolean(), true, For.SIP),
    ConnectionReuseWifi(new SettingType.Boolean(), false, For.SIP),
    ConnectionReuseMobile(new SettingType.Boolean(), false, For.SIP),
    UseDnsSrv(new SettingType.Boolean(), false, For.SIP),
    StunTurnSrv(new SettingType.Str(), "", For.SIP),
    TurnSrvUsername(new SettingType.Str(), "", For.SIP),
    TurnSrvPassword(new SettingType.Str(), "", For.SIP),
    UseStunWifi(new SettingType.Boolean(), false, For.SIP),
    UseStunMobile(new SettingType.Boolean(), false, For.SIP),
    UseIceWifi(new SettingType.Boolean(), false, For.SIP),
    UseIceMobile(new SettingType.Boolean(), false, For.SIP),
    UseTurnWifi(new SettingType.Boolean(), false, For.SIP),
    UseTurnMobile(new SettingType.Boolean(), false, For.SIP),
    EnableNat64SupportWifi(new SettingType.Boolean(), false, For.SIP),
    EnableNat64SupportMobile(new SettingType.Boolean(), false, For.SIP),
    /**
     * Wi-Fi and mobile variants are separate constants with their own defaults; both IP version
     * settings start at EIpVersionType.IPv4 and, unlike the SIP-only network settings nearby,
     * apply to XMPP too.
     */
    IpVersionTypeWifi(new SettingType.Enum(EIpVersionType.class), EIpVersionType.IPv4, For.SIP_XMPP),
    IpVersionTypeMobile(new SettingType.Enum(EIpVersionType.class), EIpVersionType.IPv4, For.SIP_XMPP),
    CustomDns1(new SettingType.Str(), "", For.SIP_XMPP),
    CustomDns2(new SettingType.Str(), "", For.SIP_XMPP),
    CustomDns3(new SettingType.Str(), "", For.SIP_XMPP),
    CustomDns4(new SettingType.Str(), "", For.SIP_XMPP),
    /**
     * List defaults are Collections.emptyList(), one immutable list shared by every such constant,
     * so code holding the default must copy it before adding elements.
     */
    CertPublicKeysAccepted(new SettingType.List(), Collections.emptyList(), For.SIP_XMPP),
    CertPublicKeysRequired(new SettingType.List(), Collections.emptyList(), For.SIP_XMPP),
    MTLSClientCertificatePEM(new SettingType.Str(), "", For.SIP),
    MTLSClientPrivateKeyPEM(new SettingType.Str(), "", For.SIP),
    CapabilityList(new SettingType.List(), Collections.emptyList(), For.ALL),
    /**
     * DialPlans applies to SmsApi accounts as well as SIP ones, while ProvisioningDialPlan just
     * below is SIP only.
     */
    DialPlans(new SettingType.List(), Collections.emptyList(), For.SIP_SMSAPI),
    ProvisioningDialPlan(new SettingType.Str(), "", For.SIP),
    UsePushNotifications(new SettingType.Boolean(), false, For.SIP_XMPP),
    PushAccountUUID(new SettingType.Str(), "", For.SIP_XMPP),
    PublicPushMode(new SettingType.Enum(EPublicPushType.class), EPublicPushType.Disabled, For.SIP),
    PublicPushInsertRInstance(new SettingType.Boolean(), false, For.SIP),
    PublicPushDisableHashToken(new SettingType.Boolean(), false, For.SIP),
    PublicPushAutoSend180(new SettingType.Boolean(), false, For.SIP),
    PublicPushDisableOverrideDomain(new SettingType.Boolean(), false, For.SIP),
    PublicPushRegistrationRefresh(new SettingType.Integer(), 0, For.SIP),
    NatEmulation(new SettingType.Boolean(), false, For.SIP),
    IMEISecurityCode(new SettingType.Str(), "", For.SIP),
    CdEnabled(new SettingType.Boolean(), false, For.SIP),
    CdServiceUrl(new SettingType.Str(), "", For.SIP),
    CdRefreshTime(new SettingType.Integer(), 0, For.SIP),
    CdPageSize(new SettingType.Integer(), 0, For.SIP),
    ForwardCallAlways(new SettingType.Boolean(), false, For.SIP),
    ForwardNumberAlways(new SettingType.Str(), "", For.SIP),
    ForwardCallBusy(new SettingType.Boolean(), false, For.SIP),
    ForwardNumberBusy(new SettingType.Str(), "", For.SIP),
    ForwardCallNoAnswer(new SettingType.Boolean(), false, For.SIP),
    ForwardNumberNoAnswer(new SettingType.Str(), "", For.SIP),
    ForwardDelay(new SettingType.Integer(), 0, For.SIP),
    LocalGroup(new SettingType.Str(), "", For.SIP),
    FeatureAccountBalanceAcc(new SettingType.Boolean(), false, For.SIP),
    AccountBalanceUrl(new SettingType.Str(), "", For.SIP),
    Points(new SettingType.Str(), "", For.SIP),
    /**
     * Each port range is a Start/End pair of Integer settings, all defaulting to 0; the enum holds
     * no rule tying a Start to its End.
     */
    SIPPortStart(new SettingType.Integer(), 0, For.SIP),
    SIPPortEnd(new SettingType.Integer(), 0, For.SIP),
    RTPPortAudioStart(new SettingType.Integer(), 0, For.SIP),
    RTPPortAudioEnd(new SettingType.Integer(), 0, For.SIP),
    RTPPortVideoStart(new SettingType.Integer(), 0, For.SIP),
    RTPPortVideoEnd(new SettingType.Integer(), 0, For.SIP),
    BwUserName(new SettingType.Str(), "", For.SIP),
    BwPassword(new SettingType.Str(), "", For.SIP),
    GenbandAccSopiServer(new SettingType.Str(), "", For.SIP),
    GenbandAccEnablePersonalAddressBook(new SettingType.Boolean(), false, For.SIP),
    GenbandAccEnableGlobalDirectorySearch(new SettingType.Boolean(), false, For.SIP),
    GenbandAccEnableMeetMeConference(new SettingType.Boolean(), false, For.SIP),
    GenbandAccEnableCallGrabber(new SettingType.Boolean(), false, For.SIP),
    GenbandAccEnableClickToCall(new SettingType.Boolean(), false, For.SIP),
    GenbandAccEnableCallBlocking(new SettingType.Boolean(), false, For.SIP),
    GenbandAccEnablePushToCell(new SettingType.Boolean(), false, For.SIP),
    GenbandAccGrabCallEnabled(new SettingType.Boolean(), false, For.SIP),
    GenbandAccMeetMeConferenceSipUri(new SettingType.Str(), "", For.SIP),
    GenbandAccMeetMeAccessCode(new SettingType.Str(), "", For.SIP),
    GenbandAccGrabCallSipUri(new SettingType.Str(), "", For.SIP),
    GenbandAccGrabberCSNumber(new SettingType.Str(), "", For.SIP),
    GenbandAccClidRestrictCode(new SettingType.Str(), "", For.SIP),
    GenbandAccMaxSubscribers(new SettingType.Integer(), 0, For.SIP),
    GenbandAccEnableSingleStageDialing(new SettingType.Boolean(), false, For.SIP),
    GenbandAccImrnRealm(new SettingType.Str(), "", For.SIP),
    GenbandAccWamUrl(new SettingType.Str(), "", For.SIP),
    GenbandAccEnableWifiCM(new SettingType.Boolean(), false, For.SIP),
    GenbandAccEnableCMNone(new SettingType.Boolean(), false, For.SIP),
    GenbandAccEnableCMCS(new SettingType.Boolean(), false, For.SIP),
    GenbandAccEnableCMVoIP(new SettingType.Boolean(), false, For.SIP),
    GenbandAccEnableCMPromptMe(new SettingType.Boolean(), false, For.SIP),
    GenbandAccPresentAllInCalls(new SettingType.Boolean(), false, For.SIP),
    GenbandAccWifiCallingMode(new SettingType.Integer(), 0, For.SIP),
    GenbandAccIgnoreSopiCertVerify(new SettingType.Boolean(), false, For.SIP),
    GenbandAccIgnoreWamCertVerify(new SettingType.Boolean(), false, For.SIP),
    GenbandAccDisableCallTransfer(new SettingType.Boolean(), false, For.SIP),
    GenbandAccEnablePresenceWatcher(new SettingType.Boolean(), false, For.SIP),
    GenbandAccDisableChangeMyStatus(new SettingType.Boolean(), false, For.SIP),
    GenbandAccCCCDEnable(new SettingType.Boolean(), false, For.SIP),
    GenbandMobileDn(new SettingType.Str(), "", For.SIP),
    GenbandMobileDataCallingMode(new SettingType.Integer(), 0, For.SIP),
    GenbandPresenceMode(new SettingType.Integer(), 0, For.SIP),
    GenbandPresenceListUri(new SettingType.Str(), "", For.SIP),
    GenbandIMMessageMode(new SettingType.Integer(), 0, For.SIP),
    GenbandImMessageKey(new SettingType.Str(), "", For.SIP);

    /** The sets of account types named above (a holder, as enum constants cannot use the enum's statics). */
    private static final class For {
        /**
         * allOf takes every EAccountType constant when For initializes, so For.ALL follows the
         * EAccountType enum without edits here.
         */
        static final Set<EAccountType> ALL = EnumSet.allOf(EAccountType.class);
        static final Set<EAccountType> SIP = EnumSet.of(EAccountType.Sip);
        static final Set<EAccountType> XMPP = EnumSet.of(EAccountType.Xmpp);
        /**
         * Each set is built once and shared by all constants naming it; nothing in this enum
         * changes them after creation.
         */
        static final Set<EAccountType> SIP_XMPP = EnumSet.of(EAccountType.Sip, EAccountType.Xmpp);
        static final Set<EAccountType> SIP_SMSAPI = EnumSet.of(EAccountType.Sip, EAccountType.SmsApi);
    }

    /**
     * The three fields are final and set once per constant, so every caller of the getters sees
     * the same objects for a given setting.
     */
    private final SettingType mType;
    private final Object mDefaultValue;
    private final Set<EAccountType> mAccountTypes;

    /**
     * Runs once per constant during enum class initialization; the first run loads For, so its
     * sets exist before any constant stores one.
     */
    EAccountSetting(SettingType type, Object defaultValue, Set<EAccountType> accountTypes) {
        mType = type;
        mDefaultValue = defaultValue;
        // The view is read-only over the shared EnumSet: an add or remove through
        // getAccountTypes() throws UnsupportedOperationException instead of changing the set other
        // constants of the same scope use.
        mAccountTypes = Collections.unmodifiableSet(accountTypes);
    }

    public SettingType getType() {
        return mType;
    }

    /** The value of the setting in an account that never set it; null for none. */
    public Object getDefaultValue() {
        // Returns the stored object itself; for list settings that is the shared immutable empty
        // list.
        return mDefaultValue;
    }

    /** The account types that have this setting. */
    public Set<EAccountType> getAccountTypes() {
        // contains(type) on this view answers whether an account of that type has the setting,
        // e.g. false for AuthName with EAccountType.Xmpp.
        return mAccountTypes;
    }
}
