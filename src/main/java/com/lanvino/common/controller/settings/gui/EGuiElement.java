/*
 * Describes the provisionable GUI as a forest of enum constants. Each constant records its kind,
 * its parent constant (null for a root) and the ESetting or EAccountSetting it edits, if any. The
 * tree is never stored downwards: getChildren rebuilds a node's child list on each call by
 * scanning values() for constants whose parent is that node, so declaration order is child order.
 * getValue maps a visibility-map key back to a constant, and getAccountRoots names where the
 * account trees start. A parent must be declared above its children, because Java rejects a
 * forward reference to a later enum constant in an initializer.
 */
package com.lanvino.common.controller.settings.gui;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;

import java.util.ArrayList;
import java.util.List;

/**
 * The tree of GUI elements (screens, categories, settings and actions) whose visibility can be
 * provisioned. Each element names its parent; the roots have none.
 */
public enum EGuiElement implements IGuiElement
{
    /**
     * A root screen with no parent and no setting. Constants below it point at it, or at its
     * categories, through the second constructor argument, and their order here is the order
     * getChildren returns them in.
     */
    UserPrefsScreen(EGuiElementType.Screen, null, null),
    PhoneNumberCateg(EGuiElementType.Category, UserPrefsScreen, null),
    /**
     * A GlobalSetting element carries an ESetting constant, while the AccountSetting elements
     * further down carry EAccountSetting constants; both are stored as Enum<?>, so a caller of
     * getSetting must check which enum it got.
     */
    Allow3gCalls(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.Allow3gCall),
    AllowVoipCalls(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.AllowVoipCalls),
    WifiLock(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.WifiLock),
    PlayRingtone(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.PlayRingtone),
    Vibrate(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.Vibrate),
    Ringtone(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.Ringtone),
    UseCallHeads(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.UseCallHeads),
    ContactImage(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.ContactImage),
    SingleTouchtoCall(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.SingleTouchtoCall),
    /**
     * An Action element has no setting of its own; it still sits under a category, so hiding
     * PhoneNumberCateg also reaches it through getChildren.
     */
    CustomColor(EGuiElementType.Action, PhoneNumberCateg, null),
    ForwardCalls(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.ForwardCalls),
    ForwardToNumber(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.ForwardToNumber),
    ShowUriDomain(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.ShowUriDomain),
    CallerIdContactsMatching(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.CallerIdContactsMatching),
    AutoAnswerCalls(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.AutoAnswerCalls),
    AutoRecordCalls(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.AutoRecordCalls),
    DisableCallWaiting(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.DisableCallWaiting),
    TurnLettersToNumbers(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.TurnLettersToNumbers),
    HideMyNumber(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.HideMyNumber),
    DefaultAccountForHistory(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.DefaultAccountForHistory),
    PlayKeypadTone(EGuiElementType.GlobalSetting, PhoneNumberCateg, ESetting.PlayKeypadTone),
    /**
     * A second category of the same screen: UserPrefsScreen.getChildren() returns the eight
     * categories PhoneNumberCateg, MessagingCateg, VideoSettingsCateg, AdditionalGlobalCateg,
     * OsSupportCateg, AutoLoginCateg, PushHeartbeatCateg and LdapSettingsCateg, not their
     * settings, since only direct children are collected.
     */
    MessagingCateg(EGuiElementType.Category, UserPrefsScreen, null),
    GlobalSMS(EGuiElementType.GlobalSetting, MessagingCateg, ESetting.Sms),
    GlobalIMPres(EGuiElementType.GlobalSetting, MessagingCateg, ESetting.ImPresence),
    ImAlertSound(EGuiElementType.GlobalSetting, MessagingCateg, ESetting.ImAlertSound),
    ImAlertVibration(EGuiElementType.GlobalSetting, MessagingCateg, ESetting.ImAlertVibration),
    ImAlertTextTone(EGuiElementType.GlobalSetting, MessagingCateg, null),
    ImHyperlinkPreview(EGuiElementType.GlobalSetting, MessagingCateg, ESetting.ImHyperlinkPreview),
    VideoSettingsCateg(EGuiElementType.Category, UserPrefsScreen, null),
    VideoEnabled(EGuiElementType.GlobalSetting, VideoSettingsCateg, ESetting.VideoEnabled),
    VideoQualityWifi(EGuiElementType.GlobalSetting, VideoSettingsCateg, ESetting.VideoQualityWifi),
    VideoQualityMobile(EGuiElementType.GlobalSetting, VideoSettingsCateg, ESetting.VideoQualityMobile),
    VideoSendLandscape(EGuiElementType.GlobalSetting, VideoSettingsCateg, ESetting.SendLandscape),
    AdditionalGlobalCateg(EGuiElementType.Category, UserPrefsScreen, null),
    AutoStartOnBoot(EGuiElementType.GlobalSetting, AdditionalGlobalCateg, ESetting.AutoStartOnBoot),
    UsePhoneticSorting(EGuiElementType.GlobalSetting, AdditionalGlobalCateg, ESetting.UsePhoneticSorting),
    EnableBiometricAuthentication(EGuiElementType.GlobalSetting, AdditionalGlobalCateg, ESetting.EnableBiometricAuthentication),
    /**
     * No constant names OsSupportCateg as its parent, so its getChildren returns an empty list
     * even though isGroup is true.
     */
    OsSupportCateg(EGuiElementType.Category, UserPrefsScreen, null),
    AutoLoginCateg(EGuiElementType.Category, UserPrefsScreen, null),
    AutoLogin(EGuiElementType.GlobalSetting, AutoLoginCateg, ESetting.ProvisioningAutoLogin),
    ProvServerUrl(EGuiElementType.GlobalSetting, AutoLoginCateg, ESetting.ProvisioningServerUrl),
    PushHeartbeatCateg(EGuiElementType.Category, UserPrefsScreen, null),
    PushHeartbeatEnabled(EGuiElementType.GlobalSetting, PushHeartbeatCateg, ESetting.PushHeartbeatEnabled),
    PushHeartbeatWifi(EGuiElementType.GlobalSetting, PushHeartbeatCateg, ESetting.PushHeartbeatWifi),
    PushHeartbeatMobile(EGuiElementType.GlobalSetting, PushHeartbeatCateg, ESetting.PushHeartbeatMobile),
    LdapSettingsCateg(EGuiElementType.Category, UserPrefsScreen, null),
    LdapEnabled(EGuiElementType.GlobalSetting, LdapSettingsCateg, ESetting.LdapEnabled),
    LdapServer(EGuiElementType.GlobalSetting, LdapSettingsCateg, ESetting.LdapServer),
    LdapUserName(EGuiElementType.GlobalSetting, LdapSettingsCateg, ESetting.LdapUserName),
    LdapPassword(EGuiElementType.GlobalSetting, LdapSettingsCateg, ESetting.LdapPassword),
    LdapRootDN(EGuiElementType.GlobalSetting, LdapSettingsCateg, ESetting.LdapRootDN),
    LdapSearchBaseDN(EGuiElementType.GlobalSetting, LdapSettingsCateg, ESetting.LdapSearchBaseDN),
    LdapSearchScope(EGuiElementType.GlobalSetting, LdapSettingsCateg, ESetting.LdapSearchScope),
    LdapFilters(EGuiElementType.Action, LdapSettingsCateg, null),
    LdapUseSSL(EGuiElementType.GlobalSetting, LdapSettingsCateg, ESetting.LdapUseSSL),
    LdapEncryption(EGuiElementType.GlobalSetting, LdapSettingsCateg, ESetting.LdapEncryption),
    LdapCertStrategy(EGuiElementType.GlobalSetting, LdapSettingsCateg, ESetting.LdapCertStrategy),
    /**
     * The second root screen. Roots are found only by having a null parent, so a new screen
     * declared with null here becomes another root.
     */
    AdvancedSettingsGlobalScreen(EGuiElementType.Screen, null, null),
    MediaOptionsCateg(EGuiElementType.Category, AdvancedSettingsGlobalScreen, null),
    UseBluetooth(EGuiElementType.GlobalSetting, MediaOptionsCateg, ESetting.UseBluetooth),
    NoiseReduction(EGuiElementType.GlobalSetting, MediaOptionsCateg, ESetting.NoiseReduction),
    EchoCancellation(EGuiElementType.GlobalSetting, MediaOptionsCateg, ESetting.EchoCancellation),
    Qos(EGuiElementType.GlobalSetting, MediaOptionsCateg, ESetting.Qos),
    QosSipDscpValue(EGuiElementType.GlobalSetting, MediaOptionsCateg, ESetting.QosSipDscpValue),
    QosRtpDscpValue(EGuiElementType.GlobalSetting, MediaOptionsCateg, null),
    QosAudioDscpValue(EGuiElementType.GlobalSetting, MediaOptionsCateg, ESetting.QosAudioDscpValue),
    QosVideoDscpValue(EGuiElementType.GlobalSetting, MediaOptionsCateg, ESetting.QosVideoDscpValue),
    MicrophoneGain(EGuiElementType.GlobalSetting, MediaOptionsCateg, ESetting.MicrophoneGain),
    SpeakerGain(EGuiElementType.GlobalSetting, MediaOptionsCateg, ESetting.SpeakerGain),
    AudioGainDialog(EGuiElementType.Action, MediaOptionsCateg, null),
    AdvancedMediaOptionsCateg(EGuiElementType.Category, AdvancedSettingsGlobalScreen, null),
    ForceAudioTrackApi(EGuiElementType.GlobalSetting, AdvancedMediaOptionsCateg, ESetting.ForceAudioTrackApi),
    AECMode(EGuiElementType.GlobalSetting, AdvancedMediaOptionsCateg, null),
    AutoGainControl(EGuiElementType.GlobalSetting, AdvancedMediaOptionsCateg, ESetting.AutoGainControl),
    CodecOptionsCateg(EGuiElementType.Category, AdvancedSettingsGlobalScreen, null),
    /**
     * A screen can sit under a category, so the levels are not fixed at screen, category, setting;
     * isGroup treats screens and categories alike wherever they appear.
     */
    CellCodecsScreen(EGuiElementType.Screen, CodecOptionsCateg, null),
    WiFiCodecsScreen(EGuiElementType.Screen, CodecOptionsCateg, null),
    VideoCodecOptionsCateg(EGuiElementType.Category, AdvancedSettingsGlobalScreen, null),
    VideoCodecsScreen(EGuiElementType.Screen, VideoCodecOptionsCateg, null),
    TLSCertCateg(EGuiElementType.Category, AdvancedSettingsGlobalScreen, null),
    VerifyTLSCert(EGuiElementType.GlobalSetting, TLSCertCateg, ESetting.VerifyHttpsCert),
    DeviceHardwareCateg(EGuiElementType.Category, AdvancedSettingsGlobalScreen, null),
    PlaybackStream(EGuiElementType.GlobalSetting, DeviceHardwareCateg, ESetting.PlaybackStream),
    SipMiscellaneousCateg(EGuiElementType.Category, AdvancedSettingsGlobalScreen, null),
    SIPPortStart(EGuiElementType.GlobalSetting, SipMiscellaneousCateg, ESetting.SIPPortStart),
    SIPPortEnd(EGuiElementType.GlobalSetting, SipMiscellaneousCateg, ESetting.SIPPortEnd),
    RTPPortStart(EGuiElementType.GlobalSetting, SipMiscellaneousCateg, ESetting.RTPPortStart),
    RTPPortAudioStart(EGuiElementType.GlobalSetting, SipMiscellaneousCateg, ESetting.RTPPortAudioStart),
    RTPPortAudioEnd(EGuiElementType.GlobalSetting, SipMiscellaneousCateg, ESetting.RTPPortAudioEnd),
    RTPPortVideoStart(EGuiElementType.GlobalSetting, SipMiscellaneousCateg, ESetting.RTPPortVideoStart),
    RTPPortVideoEnd(EGuiElementType.GlobalSetting, SipMiscellaneousCateg, ESetting.RTPPortVideoEnd),
    ApplicationLogginCateg(EGuiElementType.Category, AdvancedSettingsGlobalScreen, null),
    SendLog(EGuiElementType.Action, ApplicationLogginCateg, null),
    SendLogWithScreenRecording(EGuiElementType.Action, ApplicationLogginCateg, null),
    DeleteLog(EGuiElementType.Action, ApplicationLogginCateg, null),
    StartScreenRecording(EGuiElementType.Action, ApplicationLogginCateg, null),
    StopScreenRecording(EGuiElementType.Action, ApplicationLogginCateg, null),
    PreviewScreenRecording(EGuiElementType.Action, ApplicationLogginCateg, null),
    DeleteScreenRecording(EGuiElementType.Action, ApplicationLogginCateg, null),
    CallStatistics(EGuiElementType.Action, ApplicationLogginCateg, null),
    ShowProvisioningResponse(EGuiElementType.Action, ApplicationLogginCateg, null),
    /**
     * The only element getAccountRoots returns. Every account setting below hangs under it
     * directly or through AccountAdvanced, AccountSpecificFeaturesScreen and ImAndPresenceCateg.
     */
    Accounts(EGuiElementType.Screen, null, null),
    Nickname(EGuiElementType.AccountSetting, Accounts, EAccountSetting.AccountName),
    UserName(EGuiElementType.AccountSetting, Accounts, EAccountSetting.UserName),
    Password(EGuiElementType.AccountSetting, Accounts, EAccountSetting.Password),
    DisplayName(EGuiElementType.AccountSetting, Accounts, EAccountSetting.DisplayName),
    Domain(EGuiElementType.AccountSetting, Accounts, EAccountSetting.Domain),
    VMNumber(EGuiElementType.AccountSetting, Accounts, EAccountSetting.VMNumber),
    /**
     * No constant lists PstNumberScreen or the Broadworks screens below as parent, so they are
     * groups whose getChildren lists are empty.
     */
    PstNumberScreen(EGuiElementType.Screen, Accounts, null),
    AccountAdvanced(EGuiElementType.Screen, Accounts, null),
    OutProxy(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.OutProxy),
    AuthName(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.AuthName),
    Dtmf(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.DtmfType),
    GlobalIP(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.GlobalIP),
    GlobalIP3G(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.GlobalIP3G),
    SingleReg(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.SingleReg),
    PassiveSessionTimer(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.PassiveSessionTimer),
    TelUri(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.TelUri),
    StripForeignDomain(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.StripForeignDomain),
    SipTransport(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.SipTransport),
    EncryptAudio(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.EncryptAudio),
    AllowIncomingCalls(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.AllowIncomingCalls),
    RegInterval(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.RegInterval),
    RegIntervalMobile(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.RegIntervalMobile),
    UdpKeepalive3G(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.KeepAlive3G),
    UdpKeepaliveWifi(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.KeepAliveWifi),
    XmppResource(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.XmppResource),
    XmppPriority(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.XmppPriority),
    XmppKeepAliveUsePing(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.XmppKeepAliveUsePing),
    XmppKeepalive(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.XmppKeepalive),
    MediaPrivateIP(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.MediaPrivateIP),
    MediaPrivateIP3G(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.MediaPrivateIP3G),
    HandleAutoAnswer(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.HandleAutoAnswer),
    AcceptServerSideAutoAnswer(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.AcceptServerSideAutoAnswer),
    /**
     * Enum constant names must be unique and SIPPortStart is already taken by the global element
     * above, so the account-level counterparts of the port settings use other names while pointing
     * at the EAccountSetting constants.
     */
    SIPPortStartAcc(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.SIPPortStart),
    SIPPortEndAcc(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.SIPPortEnd),
    RTPPortAudioStartAcc(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.RTPPortAudioStart),
    RTPPortAudioEndAcc(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.RTPPortAudioEnd),
    RTPPortVideoStartAcc(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.RTPPortVideoStart),
    RTPPortVideoEndAcc(EGuiElementType.AccountSetting, AccountAdvanced, EAccountSetting.RTPPortVideoEnd),
    AccountSpecificFeaturesScreen(EGuiElementType.Screen, Accounts, null),
    ImAndPresenceCateg(EGuiElementType.Category, AccountSpecificFeaturesScreen, null),
    AccountIMPres(EGuiElementType.AccountSetting, ImAndPresenceCateg, EAccountSetting.IsIMPresence),
    PresAgent(EGuiElementType.AccountSetting, ImAndPresenceCateg, EAccountSetting.IsPresenceAgent),
    AccountSMS(EGuiElementType.AccountSetting, ImAndPresenceCateg, EAccountSetting.IsSMS),
    SplitSMS(EGuiElementType.AccountSetting, ImAndPresenceCateg, EAccountSetting.SplitSMS),
    /**
     * Settings may also hang straight off a screen without a category, as here and for the
     * forwarding settings that follow.
     */
    AccVideoEnabled(EGuiElementType.AccountSetting, AccountSpecificFeaturesScreen, EAccountSetting.VideoEnabled),
    AlwaysOfferVideo(EGuiElementType.AccountSetting, AccountSpecificFeaturesScreen, EAccountSetting.AlwaysOfferVideo),
    AutoSendVideo(EGuiElementType.AccountSetting, AccountSpecificFeaturesScreen, EAccountSetting.AutoSendVideo),
    AutoSpeakerOn(EGuiElementType.AccountSetting, AccountSpecificFeaturesScreen, EAccountSetting.AutoSpeakerOn),
    ForwardCallAlwaysAcc(EGuiElementType.AccountSetting, AccountSpecificFeaturesScreen, EAccountSetting.ForwardCallAlways),
    ForwardNumberAlwaysAcc(EGuiElementType.AccountSetting, AccountSpecificFeaturesScreen, EAccountSetting.ForwardNumberAlways),
    ForwardCallBusyAcc(EGuiElementType.AccountSetting, AccountSpecificFeaturesScreen, EAccountSetting.ForwardCallBusy),
    ForwardNumberBusyAcc(EGuiElementType.AccountSetting, AccountSpecificFeaturesScreen, EAccountSetting.ForwardNumberBusy),
    ForwardCallNoAnswerAcc(EGuiElementType.AccountSetting, AccountSpecificFeaturesScreen, EAccountSetting.ForwardCallNoAnswer),
    ForwardNumberNoAnswerAcc(EGuiElementType.AccountSetting, AccountSpecificFeaturesScreen, EAccountSetting.ForwardNumberNoAnswer),
    ForwardDelayAcc(EGuiElementType.AccountSetting, AccountSpecificFeaturesScreen, EAccountSetting.ForwardDelay),
    /**
     * A third root screen; its nine child screens carry no setting, so their visibility is the
     * only thing this enum records for them.
     */
    BroadworksGlobalScreen(EGuiElementType.Screen, null, null),
    BroadworksAccount(EGuiElementType.Screen, BroadworksGlobalScreen, null),
    BroadworksAnywhere(EGuiElementType.Screen, BroadworksGlobalScreen, null),
    BroadworksCallForwardAlways(EGuiElementType.Screen, BroadworksGlobalScreen, null),
    BroadworksCallForwardBusy(EGuiElementType.Screen, BroadworksGlobalScreen, null),
    BroadworksCallForwardNoAnswer(EGuiElementType.Screen, BroadworksGlobalScreen, null),
    BroadworksDoNotDisturb(EGuiElementType.Screen, BroadworksGlobalScreen, null),
    BroadworksEnterpriseCalls(EGuiElementType.Screen, BroadworksGlobalScreen, null),
    BroadworksRemoteOffice(EGuiElementType.Screen, BroadworksGlobalScreen, null),
    BroadworksSimultaneousRing(EGuiElementType.Screen, BroadworksGlobalScreen, null),
    SecurityScreen(EGuiElementType.Screen, null, null),
    /**
     * From here to the end every element has a null parent, so these settings and actions are
     * roots as well. Walking down from the screens never reaches them; only getValue or values()
     * finds them.
     */
    ProvRememberMe(EGuiElementType.GlobalSetting, null, ESetting.ProvisioningRememberPassword),
    ProvPasswordEye(EGuiElementType.Action, null, null),
    ProvSkipButton(EGuiElementType.Action, null, null),
    ProvRegisterAcct(EGuiElementType.Action, null, null),
    ForgotUsername(EGuiElementType.Action, null, null),
    ForgotPassword(EGuiElementType.Action, null, null),
    ProvisionLogout(EGuiElementType.Action, null, null),
    ExitMenuItem(EGuiElementType.Action, null, null),
    AddAccountButton(EGuiElementType.Action, null, null),
    Help(EGuiElementType.Action, null, null),
    PremiumFeatures(EGuiElementType.Action, null, null),
    CoBrandingLogo(EGuiElementType.Action, null, null),
    CallStatisticsSystemMenu(EGuiElementType.Action, null, null),
    /**
     * The semicolon ends the constant list; fields and methods follow and apply to every constant.
     */
    CallControlTransfer(EGuiElementType.Action, null, null);

    /**
     * Fixed per constant at class initialisation and never changed afterwards.
     */
    private final EGuiElementType mType;
    /**
     * Null marks a root; it always refers to a constant declared earlier in the list.
     */
    private final EGuiElement mParent;
    /**
     * An ESetting, an EAccountSetting or null; the declared type is Enum<?> so one field holds
     * either enum.
     */
    private final Enum<?> mSetting;

    /**
     * Runs once per constant when the enum class is initialised, storing the three arguments
     * exactly as given with no checks, so a type and setting that don't match are kept as they
     * are.
     */
    EGuiElement(EGuiElementType type, EGuiElement parent, Enum<?> setting)
    {
        mType = type;
        mParent = parent;
        mSetting = setting;
    }

    /**
     * The constant's Java identifier is the key, so renaming a constant changes the name that
     * visibility maps are keyed by and that getValue accepts.
     */
    @Override
    public String getName()
    {
        return name();
    }

    @Override
    public EGuiElementType getType()
    {
        return mType;
    }

    @Override
    public Enum<?> getSetting()
    {
        return mSetting;
    }

    /**
     * Not part of IGuiElement, so the tree can be climbed only through EGuiElement; null at any
     * root.
     */
    public EGuiElement getParent()
    {
        return mParent;
    }

    @Override
    public boolean isGroup()
    {
        // Decided by type alone, not by having children: an empty screen is still a group, and an
        // Action or setting never is, even if another constant named it as parent.
        return mType == EGuiElementType.Screen || mType == EGuiElementType.Category;
    }

    /** The elements whose parent is this one, in declaration order. */
    @Override
    public List<IGuiElement> getChildren()
    {
        // A new list on each call, so callers may change it freely; the cost is one pass over all
        // values() per call, which matters when a whole tree is walked recursively.
        List<IGuiElement> res = new ArrayList<>();
        // values() returns the constants in declaration order, which is the order the children
        // come out in.
        for (EGuiElement e : values())
        {
            // An identity comparison is enough because each enum constant is a single instance.
            // For MessagingCateg this collects GlobalSMS, GlobalIMPres, ImAlertSound,
            // ImAlertVibration, ImAlertTextTone and ImHyperlinkPreview, six elements in that
            // order.
            if (e.mParent == this)
                res.add(e);
        }
        // Empty, never null, for a leaf or for a group nobody points at.
        return res;
    }

    /** The element with the given name, or null when there is none. */
    public static EGuiElement getValue(String name)
    {
        // Unlike valueOf, which throws for an unknown name, this returns null for an unknown name
        // and also for a null name, since equals(null) is false for every constant. The match is
        // exact and case-sensitive, so "accounts" does not find Accounts.
        for (EGuiElement e : values())
        {
            // A linear scan over all constants on each lookup.
            if (e.getName().equals(name))
                return e;
        }
        return null;
    }

    /** The roots of the account settings trees. */
    public static List<EGuiElement> getAccountRoots()
    {
        // A new mutable list on each call, so a caller adding to it changes no other caller's
        // result.
        List<EGuiElement> res = new ArrayList<>();
        // Accounts is the only root added; SecurityScreen and the other null-parent elements are
        // left out.
        res.add(Accounts);
        return res;
    }
}
