/*
 * Builds fixed lookup tables that turn provisioning key strings into the app's setting, codec and
 * GUI enums, and works out GUI visibility per user type. The static initializer fills eight maps
 * once, during class initialization, by calling one private init method per map; each getter then
 * hands out that one shared map instance. Global settings, LDAP, codecs, app settings, account
 * settings, GUI data, GUI behaviours and GUI views each have their own table, so one key string
 * can lead to different targets in different tables. getBriaXUserTypeVisibilities stands apart: it
 * builds a new EnumMap on each call and reads none of the static maps.
 */
package com.lanvino.common.controller.provisioning.core.maps;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EBriaXUserType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds only static members, and every table is reached through a static getter. A plain get on
 * any table returns the target enum, null for a key listed with no target, or null for a key not
 * listed at all, so a caller cannot tell the last two apart with get alone.
 */
public class ProvisioningMaps {
	private static final String TAG = "ProvisioningMaps";
	/**
	 * Global provisioning key to ESetting, filled by initCoreDataMap. Some keys carry a section
	 * prefix such as "BLF/", and some map to null.
	 */
	private static Map<String, ESetting> sCoreDataMap;
	/**
	 * LDAP key to ESetting: connection keys, filter keys and keys under the "LdapMap/" prefix.
	 */
	private static Map<String, ESetting> sLdapDataMap;
	/**
	 * Codec label as written in provisioning data to ECodecType; several labels can share one
	 * codec.
	 */
	private static Map<String, ECodecType> sCodecMap;
	/**
	 * App-level key to ESetting. It is kept apart from sCoreDataMap even where both tables reach
	 * the same setting under different keys.
	 */
	private static Map<String, ESetting> sAppDataMap;
	/**
	 * Per-account key to EAccountSetting; its values belong to the account enum, not to ESetting.
	 */
	private static Map<String, EAccountSetting> sAccountDataMap;
	/**
	 * Typed with Object values because initGuiBehavioursMap stores both ESetting and EGuiElement
	 * constants, plus null; whoever reads a value must test its type before casting.
	 */
	private static Map<String, Object> sGuiBehavioursMap;
	/**
	 * GUI data key to ESetting; the entries are help and support URLs, a background image URL and
	 * brand colour settings.
	 */
	private static Map<String, ESetting> sGuiDataMap;
	/**
	 * Two levels: the outer key is a view name such as "GuiViewAccount", the inner key is a field
	 * of that view, and the inner value is the array of EGuiElement that field covers. One field
	 * can cover several elements, as a port start and end pair does.
	 */
	private static Map<String, CaseInsensitiveStringMap<EGuiElement[]>> sGuiViewsMap;

	static {
		// Runs once during class initialization, before any getter can return, so the getters hand
		// out filled maps. Each init method creates and fills only its own field and reads no
		// other, so the order of these calls does not change the result; the blank lines only
		// group them.
		initCoreDataMap();
		initLdapDataMap();
		initCodecMap();
		
		initAppDataMap();
		initAccountDataMap();
		
		initGuiDataMap();
		initGuiBehavioursMap();
		initGuiViewsMap();
	}

	/**
	 * Returns the shared instance itself, not a copy, so a put or remove by any caller changes the
	 * table for every later caller.
	 */
	public static Map<String, ESetting> getCoreDataMap() {
		return sCoreDataMap;
	}
	
	/**
	 * The LDAP table is handed out as is, under the same shared-instance rule as getCoreDataMap.
	 */
	public static Map<String, ESetting> getLdapDataMap() {
		return sLdapDataMap;
	}
	
	/**
	 * Returns the live codec table; a lookup must use the provisioned label, for example
	 * "SILK/16000", not the enum constant name.
	 */
	public static Map<String, ECodecType> getCodecMap() {
		return sCodecMap;
	}

	/**
	 * Returns the live app table. Its keys differ from the core table's even where both lead to
	 * the same setting, such as ImAlertSound.
	 */
	public static Map<String, ESetting> getAppDataMap() {
		return sAppDataMap;
	}

	/**
	 * Returns the live account table, whose values are EAccountSetting rather than ESetting.
	 */
	public static Map<String, EAccountSetting> getAccountDataMap() {
		return sAccountDataMap;
	}
	
	/**
	 * Values are typed Object; a value may be an ESetting, an EGuiElement or null, as set up in
	 * initGuiBehavioursMap.
	 */
	public static Map<String, Object> getGuiBehavioursMap() {
		return sGuiBehavioursMap;
	}
	
	/**
	 * Returns the live GUI data table of help URLs and colour settings.
	 */
	public static Map<String, ESetting> getGuiDataMap() {
		return sGuiDataMap;
	}
	
	/**
	 * A caller needs two lookups: the view name first, then the field name in the inner map that
	 * comes back. An unknown view name yields null before the second lookup, so that result must
	 * be checked before it is used.
	 */
	public static Map<String, CaseInsensitiveStringMap<EGuiElement[]>> getGuiViewsMap() {
		return sGuiViewsMap;
	}
	
	/**
	 * Fills the global table. Each put pairs one provisioning key with the ESetting it sets. A key
	 * may be listed with a null target, and two keys may share one target, as useNrIn and
	 * noiseReduction both do with NoiseReduction. Because put replaces the value of an existing
	 * key, a key repeated later in this method would override the earlier line without notice.
	 */
	private static void initCoreDataMap() {
		sCoreDataMap = new CaseInsensitiveStringMap<ESetting>();
		// A lookup must match the key as spelled in provisioning data, not the enum name: "useVAD"
		// leads to ESetting.Vad.
		sCoreDataMap.put("useVAD", ESetting.Vad);
		sCoreDataMap.put("useNrIn", ESetting.NoiseReduction);
		sCoreDataMap.put("useQoS", ESetting.Qos);
		sCoreDataMap.put("qosSipDscp", ESetting.QosSipDscpValue);
		sCoreDataMap.put("qosAudioDscp", ESetting.QosAudioDscpValue);
		sCoreDataMap.put("qosVideoDscp", ESetting.QosVideoDscpValue);
		// portRtp sets only one start value, RTPPortStart. The audio and video keys below each set
		// a start and an end, which gives a separate range per media type.
		sCoreDataMap.put("portRtp", ESetting.RTPPortStart);
		sCoreDataMap.put("portSipStart", ESetting.SIPPortStart);
		sCoreDataMap.put("portSipEnd", ESetting.SIPPortEnd);
		sCoreDataMap.put("portRtpAudioStart", ESetting.RTPPortAudioStart);
		sCoreDataMap.put("portRtpAudioEnd", ESetting.RTPPortAudioEnd);
		sCoreDataMap.put("portRtpVideoStart", ESetting.RTPPortVideoStart);
		sCoreDataMap.put("portRtpVideoEnd", ESetting.RTPPortVideoEnd);
		// A null value keeps the key in the table while giving it no setting. Under the Map
		// contract, get returns null just as for an unlisted key, but containsKey returns true,
		// which lets a caller tell an accepted but unused key from an unknown one.
		sCoreDataMap.put("strictSdpPort", null);
		sCoreDataMap.put("messagesSMS", ESetting.Sms);
		sCoreDataMap.put("messagesIM", ESetting.ImPresence);
		// These im* keys and imRingtoneIM below have no global setting here. imMessagingSMS and
		// imMessagingIM still appear in the GUI preferences view, where they map to elements of
		// their own.
		sCoreDataMap.put("imMessagingSMS", null);
		sCoreDataMap.put("imMessagingIM", null);
		sCoreDataMap.put("imViewStyleIM", null);
		sCoreDataMap.put("imPlayIM", ESetting.ImAlertSound);
		sCoreDataMap.put("imVibrateIM", ESetting.ImAlertVibration);
		sCoreDataMap.put("imRingtoneIM", null);
		sCoreDataMap.put("sipErrMsgOnMsgDeliveryFailure", null);
		sCoreDataMap.put("msgDelErrorDisplayTime", ESetting.MsgDelErrorDisplayTime);
		sCoreDataMap.put("enableRPort", null);
		sCoreDataMap.put("enablePRACK", null);
		sCoreDataMap.put("ignoreTlsCertVerify", null);
		sCoreDataMap.put("ignoreHttpsCertVerify", ESetting.VerifyHttpsCert);
		sCoreDataMap.put("ignoreProvisioningTlsCertVerify", ESetting.ProvisioningIgnoreTlsCertVerify);
		sCoreDataMap.put("ringbackTone", ESetting.RingbackTone);
		sCoreDataMap.put("useCellularData", ESetting.Allow3gCall);
		sCoreDataMap.put("allowCellVoip", ESetting.AllowVoipCalls);
		sCoreDataMap.put("useBluetooth", ESetting.UseBluetooth);
		// Second key for NoiseReduction, alongside useNrIn above; either spelling reaches the same
		// setting.
		sCoreDataMap.put("noiseReduction", ESetting.NoiseReduction);
		sCoreDataMap.put("echoCancellation", ESetting.EchoCancellation);
		sCoreDataMap.put("useVbr", null);
		sCoreDataMap.put("autoGainControl", ESetting.AutoGainControl);
		sCoreDataMap.put("microphoneGain", ESetting.MicrophoneGain);
		sCoreDataMap.put("speakerGain", ESetting.SpeakerGain);
		sCoreDataMap.put("speakerphoneFix", null);
		sCoreDataMap.put("forceAudioTrack", ESetting.ForceAudioTrackApi);
		sCoreDataMap.put("playbackStream", ESetting.PlaybackStream);
		// enableVideo, videoQualityWifi, videoQualityMobile and videoLandscape are also fields of
		// the GUI preferences view, where they map to EGuiElement values. The same key names a
		// setting here and a screen element there.
		sCoreDataMap.put("enableVideo", ESetting.VideoEnabled);
		sCoreDataMap.put("videoLandscape", ESetting.SendLandscape);
		sCoreDataMap.put("videoQualityWifi", ESetting.VideoQualityWifi);
		sCoreDataMap.put("videoQualityMobile", ESetting.VideoQualityMobile);
		sCoreDataMap.put("singleClick", ESetting.SingleTouchtoCall);
		sCoreDataMap.put("wifiRadio", ESetting.WifiLock);

		// These keys cover the account limit and SIP identity headers; useDestinationIpAffinity is
		// listed with no target.
		sCoreDataMap.put("maxAccounts", ESetting.MaxAccounts);
		sCoreDataMap.put("useDestinationIpAffinity", null);
		sCoreDataMap.put("includePAssertedIdentity", ESetting.IncludePAssertedIdentity);
		sCoreDataMap.put("includePPreferredIdentity", ESetting.IncludePPreferredIdentity);
		sCoreDataMap.put("preferPAssertedIdentity", ESetting.PreferPAssertedIdentity);
		
		// Only T1, T2, T4 and TD have settings. The transaction, TCP connect and failover delay
		// keys that follow are accepted but map to null.
		sCoreDataMap.put("sipT1Timeout", ESetting.SipT1Timeout);
		sCoreDataMap.put("sipT2Timeout", ESetting.SipT2Timeout);
		sCoreDataMap.put("sipT4Timeout", ESetting.SipT4Timeout);
		sCoreDataMap.put("sipTDTimeout", ESetting.SipTDTimeout);
		sCoreDataMap.put("sipTransactionTimeout", null);
		sCoreDataMap.put("sipTCPConnectTimeout", null);
		sCoreDataMap.put("sipFailoverMinDelay", null);
		sCoreDataMap.put("sipFailoverAdditionalRandomDelay", null);
		
		// The Stretto VCCS keys lead to Collaboration* and Vccs* settings. The key names and enum
		// names differ, so trace a provisioned value by its key.
		sCoreDataMap.put("useStrettoVccs", ESetting.CollaborationEnabled);
		sCoreDataMap.put("enableStrettoVccsRecording", ESetting.CollaborationRecordingEnabled);
		sCoreDataMap.put("vccsUrl", ESetting.VccsUrl);
		sCoreDataMap.put("vccsGroup", ESetting.VccsGroup);
		sCoreDataMap.put("telephonyCodecPayloadType", ESetting.TelephonyCodecPayloadType);
		sCoreDataMap.put("pushServerUrl", ESetting.PushServerUrl);
		
		// Analytics keys: a master switch, a switch for sending after a call, and the reporting
		// frequency.
		sCoreDataMap.put("enableAnalytics", ESetting.EnableAnalytics);
		sCoreDataMap.put("enableSendAnalyticsAfterCall", ESetting.AnalyticsSendAfterCallEnabled);
		sCoreDataMap.put("analyticsReportingFrequency", ESetting.AnalyticsReportingFrequency);
		sCoreDataMap.put("serverConferencingFactoryUri", ESetting.ServerConfURI);
		sCoreDataMap.put("runtimeBranding", ESetting.FeatureRuntimeBranding);
		// The Encoding key starts in lower case and the Decoding key in upper case. Unless the map
		// ignores case, each must be looked up exactly as written.
		sCoreDataMap.put("useHardwareEncoding",ESetting.UseHardwareEncoding);
		sCoreDataMap.put("UseHardwareDecoding", ESetting.UseHardwareDecoding);
		sCoreDataMap.put("supportsPublicPush", ESetting.PushAccountsManagedByClient);
		// Remote debug posting has a service URL and a separate auth URL, user and password, each
		// mapped to its own setting.
		sCoreDataMap.put("remoteDebugPostServiceUrl", ESetting.RemoteDebugUrl);
		sCoreDataMap.put("remoteDebugPostAuthUrl", ESetting.RemoteDebugAuthUrl);
		sCoreDataMap.put("remoteDebugPostUsername", ESetting.RemoteDebugAuthUser);
		sCoreDataMap.put("remoteDebugPostPassword", ESetting.RemoteDebugAuthPassword);
		//Intercom
		sCoreDataMap.put("Intercom/oneToOneIntercomAvailable", ESetting.OneToOneIntercomEnabled);
		// Section keys join the section and the field with a slash, so a lookup must pass the
		// whole string: "Intercom/serviceCode" reaches IntercomDirectServiceCode, and a bare
		// "serviceCode" is not listed. intercomCanInitiate is accepted with no target.
		sCoreDataMap.put("Intercom/groupIntercomAvailable", ESetting.GroupIntercomEnabled);
		sCoreDataMap.put("Intercom/intercomCanInitiate", null);
		sCoreDataMap.put("Intercom/serviceCode", ESetting.IntercomDirectServiceCode);
		sCoreDataMap.put("Intercom/intercomIntercomIndexMap", ESetting.IntercomIndexMap);
		sCoreDataMap.put("Intercom/intercomGroupIntercomIndexMap", ESetting.IntercomGroupIndexMap);
		
		//BLF
		sCoreDataMap.put("BLF/allow_blf", ESetting.BlfAllowFeature);
		// The same field names appear under SCA/ below. Only the prefix separates
		// "BLF/max_num_of_monitored_lines" from "SCA/max_num_of_monitored_lines", and the two lead
		// to different settings.
		sCoreDataMap.put("BLF/max_num_of_monitored_lines", ESetting.BlfMaxNumberOfMonitoredLines);
		sCoreDataMap.put("BLF/indicator_ring_interval", null);
		sCoreDataMap.put("BLF/allow_normal_barge_in", ESetting.BlfAllowNormalBargeIn);
		sCoreDataMap.put("BLF/allow_whisper_barge_in", ESetting.BlfAllowWhisperBargeIn);
		sCoreDataMap.put("BLF/allow_listen_barge_in", ESetting.BlfAllowListenBargeIn);
		sCoreDataMap.put("BLF/allow_silent_barge_in", ESetting.BlfAllowSilentAlert);
	
		//SCA
		sCoreDataMap.put("SCA/allow_scap", ESetting.ScaAllowFeature);
		// SCA keys follow the BLF pattern with fewer fields. indicator_ring_interval has no target
		// under either prefix.
		sCoreDataMap.put("SCA/max_num_of_monitored_lines", ESetting.ScaMaxNumberOfMonitoredLines);
		sCoreDataMap.put("SCA/indicator_ring_interval", null);
		sCoreDataMap.put("SCA/scap_hold_uri", ESetting.ScaHoldUri);
		
		// Cloud keys: the auth and orchestration base URLs, the region, the cloud credentials and
		// the auth server public key each map to one setting.
		sCoreDataMap.put("authServerBaseUrl", ESetting.AuthenticationServerBaseUrl);
		sCoreDataMap.put("orchServerBaseUrl", ESetting.OrchestrationServerBaseUrl);
		sCoreDataMap.put("regionCode", ESetting.Region);
		sCoreDataMap.put("cloudUsername", ESetting.CloudUserName);
		sCoreDataMap.put("cloudPassword", ESetting.CloudPassword);
		sCoreDataMap.put("authServerPublicKey", ESetting.AuthServerPublicKey);
		sCoreDataMap.put("useXMPPRooms", ESetting.PersistentChatRoomsEnabled);
		sCoreDataMap.put("useGroupChat", ESetting.GroupChatEnabled);
		sCoreDataMap.put("sendPushUserAgent", ESetting.SendPushUserAgent);
		sCoreDataMap.put("callerIdContactsMatch", ESetting.CallerIdContactsMatching);
		sCoreDataMap.put("callHistoryStrettoSyncUrl", ESetting.CallHistoryStrettoSyncUrl);
		sCoreDataMap.put("callHistoryStrettoSyncPassword", ESetting.CallHistoryStrettoSyncPassword);
		sCoreDataMap.put("useCallHistoryStrettoSync", ESetting.UseCallHistoryStrettoSync);
		sCoreDataMap.put("biServer", ESetting.BIServerUrl);
		sCoreDataMap.put("biUsername", ESetting.BIUsername);
		sCoreDataMap.put("biPassword", ESetting.BIPassword);
		sCoreDataMap.put("enableTalkEvent", ESetting.EnableTalkEvent);
		sCoreDataMap.put("enableHoldEvent", ESetting.EnableHoldEvent);

		sCoreDataMap.put("screenRecording", ESetting.ScreenRecordingEnabled);
		sCoreDataMap.put("rejectCallResponseCodeDnd", ESetting.RejectCallResponseCodeDnd);
		// Push-to-talk block. pttEnable turns the feature on, pttOnlyClient maps to
		// PushToTalkOnly, and the channel and one-to-one keys turn each mode on separately.
		sCoreDataMap.put("pttEnable", ESetting.PushToTalkEnabled);
		sCoreDataMap.put("pttOperationMode", ESetting.PttOperationMode);
		sCoreDataMap.put("pttAuthServiceAddress", ESetting.PttAuthServiceAddress);
		sCoreDataMap.put("pttAuthServiceApiKey", ESetting.PttAuthServiceApiKey);
		sCoreDataMap.put("pttConfServiceAddress", ESetting.PttConfServiceAddress);
		sCoreDataMap.put("pttOnlyClient", ESetting.PushToTalkOnly);
		sCoreDataMap.put("pttChannelEnable", ESetting.PushToTalkChannelsEnabled);
		sCoreDataMap.put("pttOneToOneEnable", ESetting.PushToTalkOneToOneEnabled);
		sCoreDataMap.put("pttKeepAlive", ESetting.PttKeepAlive);
		sCoreDataMap.put("pttMediaInactivityIntervalMilliseconds", ESetting.PttMediaInactivityIntervalMilliseconds);
		sCoreDataMap.put("pttMuteAllowed", ESetting.PttMuteAllowed);
		sCoreDataMap.put("pttCallHeadsAllowed", ESetting.PttCallHeadsAllowed);
		sCoreDataMap.put("pttSessionTimeoutS", ESetting.PttSessionTimeout);
		sCoreDataMap.put("pttAinaImplementation", ESetting.PttAinaImplementation);
		// Device allow and forbid lists by vendor and by model, plus a flag that maps to
		// DeviceRestrictionWarningOnly.
		sCoreDataMap.put("deviceVendorAllowList", ESetting.DeviceVendorAllowList);
		sCoreDataMap.put("deviceVendorForbidList", ESetting.DeviceVendorForbidList);
		sCoreDataMap.put("deviceModelAllowList", ESetting.DeviceModelAllowList);
		sCoreDataMap.put("deviceModelForbidList", ESetting.DeviceModelForbidList);
		sCoreDataMap.put("deviceRestrictionWarningOnly", ESetting.DeviceRestrictionWarningOnly);
		sCoreDataMap.put("strettoNotificationServiceEnabled", ESetting.StrettoNotificationServiceEnabled);
		sCoreDataMap.put("snsGroup", ESetting.SnsGroup);
		sCoreDataMap.put("snsWebSocketUrl", ESetting.SnsWebSocketUrl);
		sCoreDataMap.put("xmppFileTransfer", ESetting.FileTransferEnabled);
		sCoreDataMap.put("xmppFileUpload", ESetting.FileUploadEnabled);
		// The emergency button keys carry a pttAina prefix but map to EmergencyButton* settings.
		sCoreDataMap.put("pttAinaEmergencyButtonEnable", ESetting.EmergencyButtonEnabled);
		sCoreDataMap.put("pttAinaEmergencyButtonNumber", ESetting.EmergencyButtonNumber);
		sCoreDataMap.put("pttAinaEmergencyButtonUri", ESetting.EmergencyButtonUrl);
	}
	
	/**
	 * Fills the LDAP table in three groups: connection keys, filter keys and LdapMap/ keys.
	 * "enabled", "username" and "password" also appear in the account table and in the LDAP GUI
	 * view. Each table is separate, so nothing clashes, but the caller must pick the right table.
	 */
	private static void initLdapDataMap() {
		sLdapDataMap = new CaseInsensitiveStringMap<ESetting>();
		sLdapDataMap.put("enabled", ESetting.LdapEnabled);
		sLdapDataMap.put("server", ESetting.LdapServer);
		sLdapDataMap.put("username", ESetting.LdapUserName);
		sLdapDataMap.put("password", ESetting.LdapPassword);
		sLdapDataMap.put("rootDN", ESetting.LdapRootDN);
		sLdapDataMap.put("searchBaseDN", ESetting.LdapSearchBaseDN);
		sLdapDataMap.put("searchScope", ESetting.LdapSearchScope);
		sLdapDataMap.put("useSSL", ESetting.LdapUseSSL);
		sLdapDataMap.put("searchOnDemand", ESetting.LdapSearchOnDemand);
		sLdapDataMap.put("encryption", ESetting.LdapEncryption);
		sLdapDataMap.put("certStrategy", ESetting.LdapCertStrategy);
		
		//Filters -> Ldap
		sLdapDataMap.put("displayName", ESetting.LdapFilterDisplayName);
		// Filter keys are bare field names, and each maps to an LdapFilter* setting.
		sLdapDataMap.put("firstName", ESetting.LdapFilterFirstName);
		sLdapDataMap.put("lastName", ESetting.LdapFilterLastName);
		sLdapDataMap.put("softphone", ESetting.LdapFilterSoftphone);
		sLdapDataMap.put("jobTitle", ESetting.LdapFilterJobTitle);
		sLdapDataMap.put("department", ESetting.LdapFilterDepartment);
		sLdapDataMap.put("city", ESetting.LdapFilterCity);
		sLdapDataMap.put("workPhone", ESetting.LdapFilterWorkPhone);
		sLdapDataMap.put("officePhone", ESetting.LdapFilterOfficePhone);
		sLdapDataMap.put("homePhone", ESetting.LdapFilterHomePhone);
		sLdapDataMap.put("mobilePhone", ESetting.LdapFilterMobilePhone);
		sLdapDataMap.put("email", ESetting.LdapFilterEmail);
		sLdapDataMap.put("jabber", ESetting.LdapFilterJabber);
		
		//Search Map -> Ldap
		sLdapDataMap.put("LdapMap/displayName", ESetting.DisplayName);
		// Only the LdapMap/ prefix separates these keys from the filter keys above: "displayName"
		// leads to LdapFilterDisplayName, while "LdapMap/displayName" leads to the plain
		// DisplayName setting. Dropping the prefix would send a value to the filter setting
		// instead.
		sLdapDataMap.put("LdapMap/firstName", ESetting.FirstName);
		sLdapDataMap.put("LdapMap/lastName", ESetting.LastName);
		sLdapDataMap.put("LdapMap/softphone", ESetting.Softphone);
		sLdapDataMap.put("LdapMap/jobTitle", ESetting.JobTitle);
		sLdapDataMap.put("LdapMap/department", ESetting.Department);
		sLdapDataMap.put("LdapMap/city", ESetting.City);
		sLdapDataMap.put("LdapMap/workPhone", ESetting.WorkPhone);
		sLdapDataMap.put("LdapMap/officePhone", ESetting.OfficePhone);
		sLdapDataMap.put("LdapMap/homePhone", ESetting.HomePhone);
		sLdapDataMap.put("LdapMap/mobilePhone", ESetting.MobilePhone);
		sLdapDataMap.put("LdapMap/email", ESetting.Email);
		sLdapDataMap.put("LdapMap/jabber", ESetting.Jabber);
	}
	
	/**
	 * Fills the codec table. The keys are codec labels rather than camel-case names, some with a
	 * sample rate after a slash, and several labels are aliases of one codec.
	 */
	private static void initCodecMap() {
		sCodecMap = new CaseInsensitiveStringMap<ECodecType>();
		sCodecMap.put("G711u", ECodecType.G711u);
		sCodecMap.put("G711a", ECodecType.G711a);
		sCodecMap.put("G722", ECodecType.G722);
		sCodecMap.put("G729", ECodecType.G729);
		sCodecMap.put("GSM", ECodecType.GSM);
		// The rate after the slash picks the SILK variant: "SILK/8000" gives SILKNB, "SILK/16000"
		// gives SILKWB and "SILK/24000" gives SILKHD. "SILK" on its own is not listed.
		sCodecMap.put("SILK/8000", ECodecType.SILKNB);
		sCodecMap.put("SILK/16000", ECodecType.SILKWB);
		sCodecMap.put("SILK/24000", ECodecType.SILKHD);
		// Two labels, "AMR-WB" and "AMR Wideband", both lead to AMRWB.
		sCodecMap.put("AMR-WB", ECodecType.AMRWB);
		sCodecMap.put("AMR Wideband", ECodecType.AMRWB);
		sCodecMap.put("OPUS/48000", ECodecType.OPUSFB);
		// SPEEX has a spelled-out label and a hyphenated label for each band, so four keys lead to
		// two constants.
		sCodecMap.put("SPEEX Narrowband", ECodecType.SPEEXNB);
		sCodecMap.put("SPEEX Wideband", ECodecType.SPEEXWB);
		sCodecMap.put("SPEEX-NB", ECodecType.SPEEXNB);
		sCodecMap.put("SPEEX-WB", ECodecType.SPEEXWB);
		// Video codecs share this table with the audio codecs; only the ECodecType constant that
		// comes back tells them apart.
		sCodecMap.put("H264", ECodecType.H264);
		sCodecMap.put("VP8", ECodecType.VP8);
	}
	
	/**
	 * Fills the app table: provisioning login, alerts, recording, forwarding, branding, callback,
	 * call park and feature switches. Some keys reach settings that the core table also reaches
	 * under another key, such as ImAlertSound and ImAlertVibration.
	 */
	private static void initAppDataMap() {
		sAppDataMap = new CaseInsensitiveStringMap<ESetting>();
		// Provisioning server URL, login credentials, and the remember-password and auto-login
		// switches.
		sAppDataMap.put("provisionUrl", ESetting.ProvisioningServerUrl);
		sAppDataMap.put("provisionUsername", ESetting.ProvisioningUsername);
		sAppDataMap.put("provisionPassword", ESetting.ProvisioningPassword);
		sAppDataMap.put("provisionRememberPassword", ESetting.ProvisioningRememberPassword);
		sAppDataMap.put("provisionAutoLogin", ESetting.ProvisioningAutoLogin);
		sAppDataMap.put("dtmfCodeSequence", ESetting.ProvisioningPresetDtmf);
		sAppDataMap.put("feedbackPostUrl", ESetting.VQmonFeedbackPostUrl);
		sAppDataMap.put("feedbackPostUsername", ESetting.VQmonFeedbackUsername);
		sAppDataMap.put("feedbackPostPassword", ESetting.VQmonFeedbackPassword);
		// Incoming call and IM alert keys. The IM pair reaches the same settings as imPlayIM and
		// imVibrateIM in the core table, and both ringtone keys have no target.
		sAppDataMap.put("incomingCallSound", ESetting.PlayRingtone);
		sAppDataMap.put("incomingCallVibrate", ESetting.Vibrate);
		sAppDataMap.put("incomingCallRingtone", null);
		sAppDataMap.put("incomingImSound", ESetting.ImAlertSound);
		sAppDataMap.put("incomingImVibrate", ESetting.ImAlertVibration);
		sAppDataMap.put("incomingImRingtone", null);
		sAppDataMap.put("autoRecordCalls", ESetting.AutoRecordCalls);
		sAppDataMap.put("playRecordingTone", ESetting.PlayRecordingTone);
		sAppDataMap.put("forwardCall", ESetting.ForwardCalls);
		sAppDataMap.put("forwardNumber", ESetting.ForwardToNumber);
		sAppDataMap.put("showCallImage", ESetting.ContactImage);
		sAppDataMap.put("enableLogging", ESetting.VerboseLogging);
		// keepBgAlive is accepted with no target, as are alertBgIssues and showPreferenceSMSDialog
		// below.
		sAppDataMap.put("keepBgAlive", null);
		sAppDataMap.put("callIntercept", ESetting.CallIntercept);
		sAppDataMap.put("autoStartOnBoot", ESetting.AutoStartOnBoot);
		sAppDataMap.put("playKeypadTone", ESetting.PlayKeypadTone);
		sAppDataMap.put("usePrefixCall", ESetting.CustomPrefixCallingEnabled);
		sAppDataMap.put("prefixCallNumber", ESetting.CustomPrefixCallingNumber);
		sAppDataMap.put("shareAnonymousUsageData", ESetting.ShareAnonymousUsageData);
		sAppDataMap.put("logCustomerPostUrl", ESetting.LogCustomerPostUrl);
		sAppDataMap.put("logCustomerPostUsername", ESetting.LogCustomerPostUsername);
		sAppDataMap.put("logCustomerPostPassword", ESetting.LogCustomerPostPassword);
		sAppDataMap.put("showUriDomain", ESetting.ShowUriDomain);
		sAppDataMap.put("usePhoneticSorting", ESetting.UsePhoneticSorting);
		sAppDataMap.put("HaveSoftphoneType", ESetting.HaveSoftphoneType);
		sAppDataMap.put("alertBgIssues", null);
		sAppDataMap.put("discoveryFeature", ESetting.FeatureContactDiscovery);
		sAppDataMap.put("discoveryUrl", ESetting.ContactDiscoveryUrl);
		sAppDataMap.put("discoveryRefreshInterval", ESetting.ContactDiscoveryRefreshInterval);
		sAppDataMap.put("discoveryMaxEntries", ESetting.ContactDiscoveryMaxEntries);
		sAppDataMap.put("showPreferenceSMSDialog", null);
		// Three numbered About URLs, each with its own setting; no key is listed for any higher
		// index.
		sAppDataMap.put("aboutUrl0", ESetting.AboutUrl0);
		sAppDataMap.put("aboutUrl1", ESetting.AboutUrl1);
		sAppDataMap.put("aboutUrl2", ESetting.AboutUrl2);
		sAppDataMap.put("callbackUrl", ESetting.CallBackUrl);
		sAppDataMap.put("callbackServiceId", ESetting.CallBackServiceId);
		sAppDataMap.put("callbackLocalNumber", ESetting.CallBackLocalNumber);
		sAppDataMap.put("callbackUserId", ESetting.CallBackUserId);
		sAppDataMap.put("callbackPassword", ESetting.CallBackPassword);
		sAppDataMap.put("callParkExtension", ESetting.CallParkExtension);
		sAppDataMap.put("callParkLocation", ESetting.CallParkLocation);
		sAppDataMap.put("callParkMode", ESetting.CallParkMode);
		sAppDataMap.put("showUrlHandlerOptions", ESetting.ShowUrlHandlerOptions);
		// Runtime branding image keys use an rbr prefix, and each maps to one RuntimeBranding*
		// setting.
		sAppDataMap.put("rbrAppIcon", ESetting.RuntimeBrandingAppIcon);
		sAppDataMap.put("rbrCallBackground", ESetting.RuntimeBrandingCallBackground);
		sAppDataMap.put("rbrSplashBackground", ESetting.RuntimeBrandingSplashBackground);
		sAppDataMap.put("rbrNotifUnregistered", ESetting.RuntimeBrandingNotifUnregistered);
		sAppDataMap.put("rbrNotifRegistered", ESetting.RuntimeBrandingNotifRegistered);
		sAppDataMap.put("rbrNotifPush", ESetting.RuntimeBrandingNotifPush);
		sAppDataMap.put("rbrAboutLogo", ESetting.RuntimeBrandingAboutLogo);
		sAppDataMap.put("webUrl", ESetting.WebUrl);
		sAppDataMap.put("webName", ESetting.WebName);
		sAppDataMap.put("UpdateEmergencyAddressWebUrl", ESetting.UpdateEmergencyAddressUrl);
		sAppDataMap.put("imeiAuthenticate", ESetting.FeatureImeiAuthenticate);
		sAppDataMap.put("nativeDialerFallback", ESetting.FeatureNativeDialerFallback);
		sAppDataMap.put("useDtmfTransfer", ESetting.FeatureUseDtmfTransfer);
		// The transfer sequence is a separate setting from the useDtmfTransfer switch above it.
		sAppDataMap.put("dtmfTransferSequence", ESetting.DtmfTransferSequence);
		sAppDataMap.put("logoutWhenCharging", ESetting.LogoutWhenCharging);
		sAppDataMap.put("logoutWhenChargingTimeInterval", ESetting.LogoutWhenChargingTimeInterval);
		sAppDataMap.put("enableBiometricAuth", ESetting.EnableBiometricAuthentication);
		sAppDataMap.put("customQuickStartMenuItems", ESetting.CustomQuickStartMenuItems);
		sAppDataMap.put("suppressCallRecording", ESetting.CallRecordingEnabled);

		//Broadworks Directory
		sAppDataMap.put("broadworks/xsi_domain", ESetting.BroadWorksXsiServer);
		// The broadworks keys use the same slash scoping as the core table's sections.
		// "broadworks/username" and "broadworks/password" lead to the Xsi credentials, not to the
		// account credentials.
		sAppDataMap.put("broadworks/enterprise_calling", ESetting.BroadWorksEnterpriseCall);
		sAppDataMap.put("broadworks/username", ESetting.BroadWorksXsiUsername);
		sAppDataMap.put("broadworks/password", ESetting.BroadWorksXsiPassword);
		sAppDataMap.put("broadworks/enterprise_call_log", ESetting.BroadWorksEnterpriseCallLog);

		// noCallWaiting, hideMyNumber, turnLettersToNumbers and autoAnswerCalls also appear as
		// fields of the GUI preferences view, mapped there to elements.
		sAppDataMap.put("noCallWaiting", ESetting.DisableCallWaiting);
		sAppDataMap.put("hideMyNumber", ESetting.HideMyNumber);
		sAppDataMap.put("turnLettersToNumbers", ESetting.TurnLettersToNumbers);
		sAppDataMap.put("enableCallBlock", ESetting.CallBlockingFeature);
		sAppDataMap.put("showCallBlock", ESetting.ShowCallBlock);
		sAppDataMap.put("supportsCallBlockUserEntries", ESetting.SupportsCallBlockUserEntries);
		sAppDataMap.put("autoAnswerCalls", ESetting.AutoAnswerCalls);

		//Local API
		sAppDataMap.put("briaApiEnabled", ESetting.BriaApiEnabled);
		// Local API keys: an on switch, a whitelisted-users restriction and the listen port.
		sAppDataMap.put("allowOnlyWhitelistedUsers", ESetting.AllowOnlyWhitelistedUsers);
		sAppDataMap.put("briaApiListenPort", ESetting.BriaApiListenPort);
		sAppDataMap.put("disableCallMediaInputWhenFaceDownEnabled", ESetting.DisableCallMediaInputWhenFaceDownEnabled);
		
		// The three heartbeat keys line up with the pushHeartbeat field of the GUI preferences
		// view, which covers the heartbeat category element plus one element for each of these
		// keys.
		sAppDataMap.put("pushHeartbeatEnabled", ESetting.PushHeartbeatEnabled);
		sAppDataMap.put("pushHeartbeatWiFi", ESetting.PushHeartbeatWifi);
		sAppDataMap.put("pushHeartbeatMobile", ESetting.PushHeartbeatMobile);

		// Account balance display keys, then the simplified service message keys: a switch, a base
		// URL, a query URL, and an expiration that maps to SsmCheckInterval.
		sAppDataMap.put("showAccountBalance", ESetting.AccountBalancePresentation);
		sAppDataMap.put("hideAccountBalanceErrorAfter", ESetting.AccountBalanceTimeInterval);
		sAppDataMap.put("enableSimplifiedServiceMessage", ESetting.SsmEnabled);
		sAppDataMap.put("simplifiedServiceMessageBaseUrl", ESetting.SsmBaseServerUrl);
		sAppDataMap.put("simplifiedServiceMessageQueryURL", ESetting.SsmQueryServerUrl);
		sAppDataMap.put("simplifiedServiceMessageExpiration", ESetting.SsmCheckInterval);
	}
	
	/**
	 * Fills the per-account table. Several keys are aliases of one setting: both spellings of
	 * SipTransport and DtmfMethod, the remote sync and Stretto sync pairs, and useAPN with
	 * enablePublicPush. SopiClient/ keys use the same slash scoping as the core table's sections.
	 */
	private static void initAccountDataMap() {
		sAccountDataMap = new CaseInsensitiveStringMap<EAccountSetting>();
		sAccountDataMap.put("type", EAccountSetting.Type);
		sAccountDataMap.put("accountName", EAccountSetting.AccountName);
		sAccountDataMap.put("presence", EAccountSetting.IsIMPresence);
		sAccountDataMap.put("sms", EAccountSetting.IsSMS);
		sAccountDataMap.put("smsSplit", EAccountSetting.SplitSMS);
		sAccountDataMap.put("presenceAgent", EAccountSetting.IsPresenceAgent);
		// display, username, password and domain match the fields of the GuiViewAccount view,
		// where accountName maps to the Nickname element.
		sAccountDataMap.put("display", EAccountSetting.DisplayName);
		sAccountDataMap.put("username", EAccountSetting.UserName);
		sAccountDataMap.put("password", EAccountSetting.Password);
		sAccountDataMap.put("domain", EAccountSetting.Domain);
		sAccountDataMap.put("enabled", EAccountSetting.Enabled);
		// These map to the per-account Disable*Acc settings. The global table reaches Allow3gCall
		// and AllowVoipCalls through useCellularData and allowCellVoip.
		sAccountDataMap.put("suppressCellularData", EAccountSetting.Disable3gCallAcc);
		sAccountDataMap.put("suppressCellVoip", EAccountSetting.DisableVoipCallsAcc);
		sAccountDataMap.put("incomingCalls", EAccountSetting.AllowIncomingCalls);
		sAccountDataMap.put("outboundProxy", EAccountSetting.OutProxy);
		sAccountDataMap.put("authName", EAccountSetting.AuthName);
		sAccountDataMap.put("authRealm", EAccountSetting.AuthRealm);
		sAccountDataMap.put("forceOutboundProxy", EAccountSetting.ForceOutboundProxy);
		sAccountDataMap.put("vmNumber", EAccountSetting.VMNumber);
		// Registration refresh and keep-alive intervals come in Wi-Fi and mobile pairs, each with
		// its own setting.
		sAccountDataMap.put("regRefreshWifi", EAccountSetting.RegInterval);
		sAccountDataMap.put("regRefreshMobile", EAccountSetting.RegIntervalMobile);
		sAccountDataMap.put("keepAliveWifiInterval", EAccountSetting.KeepAliveWifi);
		sAccountDataMap.put("keepAliveCellInterval", EAccountSetting.KeepAlive3G);
		sAccountDataMap.put("globalIp", EAccountSetting.GlobalIP);
		sAccountDataMap.put("globalIp3G", EAccountSetting.GlobalIP3G);
		sAccountDataMap.put("singleRegister", EAccountSetting.SingleReg);
		sAccountDataMap.put("useInstanceId", EAccountSetting.UseInstanceId);
		sAccountDataMap.put("passiveSessionTimer", EAccountSetting.PassiveSessionTimer);
		sAccountDataMap.put("requiredSrtp", EAccountSetting.EncryptAudio);
		// Both spellings lead to SipTransport. If the map folds case, the second put replaces the
		// first with an equal value; if not, both entries stay. Either way a lookup of either
		// spelling yields SipTransport, and the DtmfMethod pair below works the same way.
		sAccountDataMap.put("SipTransport", EAccountSetting.SipTransport);
		sAccountDataMap.put("sipTransport", EAccountSetting.SipTransport);
		sAccountDataMap.put("ignoreTlsCertVerify", EAccountSetting.VerifyTlsCert);
		sAccountDataMap.put("DtmfMethod", EAccountSetting.DtmfType);
		sAccountDataMap.put("dtmfMethod", EAccountSetting.DtmfType);
		sAccountDataMap.put("telUri", EAccountSetting.TelUri);
		sAccountDataMap.put("stripForeignDomain", EAccountSetting.StripForeignDomain);
		sAccountDataMap.put("xmppKeepAliveInterval", EAccountSetting.XmppKeepalive);
		sAccountDataMap.put("xmppPriority", EAccountSetting.XmppPriority);
		sAccountDataMap.put("xmppResource", EAccountSetting.XmppResource);
		sAccountDataMap.put("xmppUsePingForKeepAlive", EAccountSetting.XmppKeepAliveUsePing);
		sAccountDataMap.put("video", EAccountSetting.VideoEnabled);
		sAccountDataMap.put("useHandOff", EAccountSetting.PullCallEnabled);
		sAccountDataMap.put("handOffNumber", EAccountSetting.HandOffNumber);
		sAccountDataMap.put("handOffMethod", EAccountSetting.HandOffMethod);
		sAccountDataMap.put("videoAlways", EAccountSetting.AlwaysOfferVideo);
		sAccountDataMap.put("videoAutoSend", EAccountSetting.AutoSendVideo);
		sAccountDataMap.put("videoNoSpeaker", EAccountSetting.AutoSpeakerOn);
		sAccountDataMap.put("mediaPrivateIp", EAccountSetting.MediaPrivateIP);
		sAccountDataMap.put("mediaPrivateIp3G", EAccountSetting.MediaPrivateIP3G);
		sAccountDataMap.put("mwiSubscribe", EAccountSetting.MwiSubscription);
		sAccountDataMap.put("enableIms", EAccountSetting.EnableIMS);
		// The core table lists enablePRACK with no target, while this table maps it to
		// EnablePRACK, so the result depends on which table the key is looked up in.
		sAccountDataMap.put("enablePRACK", EAccountSetting.EnablePRACK);
		sAccountDataMap.put("prackMode", EAccountSetting.PrackMode);
		sAccountDataMap.put("publishRefresh", EAccountSetting.PublishRefresh);
		sAccountDataMap.put("subscribeRefresh", EAccountSetting.SubscribeRefresh);
		sAccountDataMap.put("useMethodParamInReferTo", EAccountSetting.UseMethodParamInReferTo);
		// useRemoteSync/useStrettoSync, remoteSyncUrl/strettoSyncUrl and
		// remoteSyncPassword/strettoSyncPassword are alias pairs for the same three settings;
		// supportsStrettoSync is the only key here without an alias.
		sAccountDataMap.put("useRemoteSync", EAccountSetting.RemoteSyncEnabled);
		sAccountDataMap.put("remoteSyncUrl", EAccountSetting.RemoteSyncServer);
		sAccountDataMap.put("remoteSyncPassword", EAccountSetting.RemoteSyncPassword);
		sAccountDataMap.put("supportsStrettoSync", EAccountSetting.RemoteSyncSupported);
		sAccountDataMap.put("useStrettoSync", EAccountSetting.RemoteSyncEnabled);
		sAccountDataMap.put("strettoSyncUrl", EAccountSetting.RemoteSyncServer);
		sAccountDataMap.put("strettoSyncPassword", EAccountSetting.RemoteSyncPassword);
		// NAT traversal keys: rport and connection reuse per network, then STUN and TURN server
		// details, then per-network STUN, ICE and TURN media switches.
		sAccountDataMap.put("natTraversalStrategy", EAccountSetting.NatTraversalStrategy);
		sAccountDataMap.put("enableRPortWifi", EAccountSetting.RPortWifi);
		sAccountDataMap.put("enableRPortMobile", EAccountSetting.RPortMobile);
		sAccountDataMap.put("useOutboundWifi", EAccountSetting.ConnectionReuseWifi);
		sAccountDataMap.put("useOutboundMobile", EAccountSetting.ConnectionReuseMobile);
		sAccountDataMap.put("stunDnsSrv", EAccountSetting.UseDnsSrv);
		sAccountDataMap.put("stunServer", EAccountSetting.StunTurnSrv);
		sAccountDataMap.put("turnUsername", EAccountSetting.TurnSrvUsername);
		sAccountDataMap.put("turnPassword", EAccountSetting.TurnSrvPassword);
		sAccountDataMap.put("useStunMediaWifi", EAccountSetting.UseStunWifi);
		sAccountDataMap.put("useStunMediaMobile", EAccountSetting.UseStunMobile);
		sAccountDataMap.put("useIceMediaWifi", EAccountSetting.UseIceWifi);
		sAccountDataMap.put("useIceMediaMobile", EAccountSetting.UseIceMobile);
		sAccountDataMap.put("useTurnMediaWifi", EAccountSetting.UseTurnWifi);
		sAccountDataMap.put("useTurnMediaMobile", EAccountSetting.UseTurnMobile);
		sAccountDataMap.put("natTraversalMode", EAccountSetting.NatTraversalMode);
		sAccountDataMap.put("natTraversalServerType", EAccountSetting.NatTraversalServerType);
		sAccountDataMap.put("capabilities", EAccountSetting.CapabilityList);
		// ContactDiscovery keys put an underscore, not a slash, between section and field, and
		// must be matched with the underscore.
		sAccountDataMap.put("ContactDiscovery_enabled", EAccountSetting.CdEnabled);
		sAccountDataMap.put("ContactDiscovery_serviceUrl", EAccountSetting.CdServiceUrl);
		sAccountDataMap.put("ContactDiscovery_refreshTime", EAccountSetting.CdRefreshTime);
		sAccountDataMap.put("ContactDiscovery_pageSize", EAccountSetting.CdPageSize);
		sAccountDataMap.put("useSyncIm", EAccountSetting.AccountIMAPSyncEnabled);
		// useAPN and enablePublicPush are aliases for UsePushNotifications.
		sAccountDataMap.put("useAPN", EAccountSetting.UsePushNotifications);
		sAccountDataMap.put("enablePublicPush", EAccountSetting.UsePushNotifications);
		sAccountDataMap.put("pushRegistrationMode", EAccountSetting.PublicPushMode);
		sAccountDataMap.put("pushNATEmulation", EAccountSetting.NatEmulation);
		sAccountDataMap.put("pushOutboundProxy", EAccountSetting.SipProxy);
		sAccountDataMap.put("publicPushInsertRInstance", EAccountSetting.PublicPushInsertRInstance);
		sAccountDataMap.put("publicPushDisableHashToken", EAccountSetting.PublicPushDisableHashToken);
		sAccountDataMap.put("publicPushAutoSend180", EAccountSetting.PublicPushAutoSend180);
		sAccountDataMap.put("publicPushDisableOverrideDomain", EAccountSetting.PublicPushDisableOverrideDomain);
		sAccountDataMap.put("publicPushRegistrationRefresh", EAccountSetting.PublicPushRegistrationRefresh);
		// Up to four custom DNS servers, one key each.
		sAccountDataMap.put("dnsServer1", EAccountSetting.CustomDns1);
		sAccountDataMap.put("dnsServer2", EAccountSetting.CustomDns2);
		sAccountDataMap.put("dnsServer3", EAccountSetting.CustomDns3);
		sAccountDataMap.put("dnsServer4", EAccountSetting.CustomDns4);
		sAccountDataMap.put("hardwired", EAccountSetting.Hardwired);
		sAccountDataMap.put("autoAcceptSubscriptionRequests", EAccountSetting.AutoAcceptSubscriptionRequests);
		sAccountDataMap.put("sslVersion", EAccountSetting.SSlTransport);
		
		// IP mode and NAT64 support, each in a Wi-Fi and mobile pair.
		sAccountDataMap.put("ipModeWifi", EAccountSetting.IpVersionTypeWifi);
		sAccountDataMap.put("ipModeMobile", EAccountSetting.IpVersionTypeMobile);
		sAccountDataMap.put("enableNat64SupportWifi", EAccountSetting.EnableNat64SupportWifi);
		sAccountDataMap.put("enableNat64SupportMobile", EAccountSetting.EnableNat64SupportMobile);

		sAccountDataMap.put("IMEISecurityCode", EAccountSetting.IMEISecurityCode);

		// Mutual TLS client private key and certificate keys, each mapped to its own account
		// setting.
		sAccountDataMap.put("mtlsClientPrivateKeyPEM", EAccountSetting.MTLSClientPrivateKeyPEM);
		sAccountDataMap.put("mtlsClientCertificatePEM", EAccountSetting.MTLSClientCertificatePEM);

		// clientAutoAnswer and serverSideAutoAnswer are also fields of the GuiViewAccountAdvanced
		// view, mapped there to the HandleAutoAnswer and AcceptServerSideAutoAnswer elements.
		sAccountDataMap.put("clientAutoAnswer", EAccountSetting.HandleAutoAnswer);
		sAccountDataMap.put("serverSideAutoAnswer", EAccountSetting.AcceptServerSideAutoAnswer);
		
		// SopiClient/ keys map to GenbandAcc* or Genband* account settings; each full prefixed
		// string is its own key.
		sAccountDataMap.put("SopiClient/serviceUrlPrefix", EAccountSetting.GenbandAccSopiServer);
		sAccountDataMap.put("SopiClient/enablePersonalAddressBook", EAccountSetting.GenbandAccEnablePersonalAddressBook);
		sAccountDataMap.put("SopiClient/enableGlobalDirectorySearch", EAccountSetting.GenbandAccEnableGlobalDirectorySearch);
		sAccountDataMap.put("SopiClient/enableMeetMeConference", EAccountSetting.GenbandAccEnableMeetMeConference);
		sAccountDataMap.put("SopiClient/enableCallGrabber", EAccountSetting.GenbandAccEnableCallGrabber);
		sAccountDataMap.put("SopiClient/enableClickToCall", EAccountSetting.GenbandAccEnableClickToCall);
		sAccountDataMap.put("SopiClient/enableCallBlocking", EAccountSetting.GenbandAccEnableCallBlocking);
		sAccountDataMap.put("SopiClient/enablePushToCell", EAccountSetting.GenbandAccEnablePushToCell);
		sAccountDataMap.put("SopiClient/enablePushToVoIP", EAccountSetting.GenbandAccGrabCallEnabled);
		
		sAccountDataMap.put("SopiClient/meetMeConferenceSipUri", EAccountSetting.GenbandAccMeetMeConferenceSipUri);
		sAccountDataMap.put("SopiClient/meetMeAccessCode", EAccountSetting.GenbandAccMeetMeAccessCode);
		sAccountDataMap.put("SopiClient/callGrabberSipUri", EAccountSetting.GenbandAccGrabCallSipUri);
		sAccountDataMap.put("SopiClient/callGrabberCircuitSwitchNumber", EAccountSetting.GenbandAccGrabberCSNumber);
		sAccountDataMap.put("SopiClient/clidRestrictCode", EAccountSetting.GenbandAccClidRestrictCode);
		sAccountDataMap.put("SopiClient/maxSubscribers", EAccountSetting.GenbandAccMaxSubscribers);
		sAccountDataMap.put("SopiClient/enableSingleStageDialing", EAccountSetting.GenbandAccEnableSingleStageDialing);
		sAccountDataMap.put("SopiClient/imrnRealm", EAccountSetting.GenbandAccImrnRealm);
		sAccountDataMap.put("SopiClient/wamUrl", EAccountSetting.GenbandAccWamUrl);
		
		// Calling mode switches, one per mode (none, CS, VoIP, prompt), then the Wi-Fi calling
		// mode value itself.
		sAccountDataMap.put("SopiClient/enableWifiCallingMode", EAccountSetting.GenbandAccEnableWifiCM);
		sAccountDataMap.put("SopiClient/enableCallingModeNone", EAccountSetting.GenbandAccEnableCMNone);
		sAccountDataMap.put("SopiClient/enableCallingModeCS", EAccountSetting.GenbandAccEnableCMCS);
		sAccountDataMap.put("SopiClient/enableCallingModeVoIP", EAccountSetting.GenbandAccEnableCMVoIP);
		sAccountDataMap.put("SopiClient/enableCallingModePromptMe", EAccountSetting.GenbandAccEnableCMPromptMe);
		sAccountDataMap.put("SopiClient/presentAllIncomingCalls", EAccountSetting.GenbandAccPresentAllInCalls);
		sAccountDataMap.put("SopiClient/wifiCallingMode", EAccountSetting.GenbandAccWifiCallingMode);
		
		sAccountDataMap.put("SopiClient/ignoreSopiCertVerify", EAccountSetting.GenbandAccIgnoreSopiCertVerify);
		sAccountDataMap.put("SopiClient/ignoreWamCertVerify", EAccountSetting.GenbandAccIgnoreWamCertVerify);
		
		sAccountDataMap.put("SopiClient/disableCallTransfer", EAccountSetting.GenbandAccDisableCallTransfer);
		sAccountDataMap.put("SopiClient/enablePWA", EAccountSetting.GenbandAccEnablePresenceWatcher);
		
		sAccountDataMap.put("SopiClient/mobileDN", EAccountSetting.GenbandMobileDn);
		sAccountDataMap.put("SopiClient/mobileDataCallingMode", EAccountSetting.GenbandMobileDataCallingMode);
		sAccountDataMap.put("SopiClient/presenceMode", EAccountSetting.GenbandPresenceMode);
		sAccountDataMap.put("SopiClient/presenceListUri", EAccountSetting.GenbandPresenceListUri);

		sAccountDataMap.put("SopiClient/imMessageMode", EAccountSetting.GenbandIMMessageMode);
		sAccountDataMap.put("SopiClient/imMessageKey", EAccountSetting.GenbandImMessageKey);
		
		sAccountDataMap.put("SopiClient/disableChangeMyStatus", EAccountSetting.GenbandAccDisableChangeMyStatus);
		
		// Per-account dial plan and call forwarding. The always, busy and no-answer cases each
		// have a switch key and a number key, plus one forward delay. The same forwarding keys are
		// fields of GuiViewAccountFeatures.
		sAccountDataMap.put("provisioningDialPlan", EAccountSetting.ProvisioningDialPlan);
		sAccountDataMap.put("forwardCallAlways", EAccountSetting.ForwardCallAlways);
		sAccountDataMap.put("forwardNumberAlways", EAccountSetting.ForwardNumberAlways);
		sAccountDataMap.put("forwardCallBusy", EAccountSetting.ForwardCallBusy);
		sAccountDataMap.put("forwardNumberBusy", EAccountSetting.ForwardNumberBusy);
		sAccountDataMap.put("forwardCallNoAnswer", EAccountSetting.ForwardCallNoAnswer);
		sAccountDataMap.put("forwardNumberNoAnswer", EAccountSetting.ForwardNumberNoAnswer);
		sAccountDataMap.put("forwardDelay", EAccountSetting.ForwardDelay);
		sAccountDataMap.put("localGroup", EAccountSetting.LocalGroup);
		sAccountDataMap.put("enableAccountBalance", EAccountSetting.FeatureAccountBalanceAcc);
		sAccountDataMap.put("accountBalanceUrl", EAccountSetting.AccountBalanceUrl);
		// These port keys have the same names as the SIP and RTP port keys in the core table, but
		// here they lead to account settings. The table the caller uses decides whether a port
		// range is global or per account.
		sAccountDataMap.put("portSipStart", EAccountSetting.SIPPortStart);
		sAccountDataMap.put("portSipEnd", EAccountSetting.SIPPortEnd);
		sAccountDataMap.put("portRtpAudioStart", EAccountSetting.RTPPortAudioStart);
		sAccountDataMap.put("portRtpAudioEnd", EAccountSetting.RTPPortAudioEnd);
		sAccountDataMap.put("portRtpVideoStart", EAccountSetting.RTPPortVideoStart);
		sAccountDataMap.put("portRtpVideoEnd", EAccountSetting.RTPPortVideoEnd);
	}
	
	/**
	 * Fills the GUI behaviour table. Most values are ESetting feature flags, but
	 * hideVideoSettings, hideLogout and hideExit hold EGuiElement constants and
	 * enableProvisionLogin holds null, which is why the table is typed Object.
	 */
	private static void initGuiBehavioursMap() {
		sGuiBehavioursMap = new CaseInsensitiveStringMap<Object>();
		sGuiBehavioursMap.put("disableAddAccount", ESetting.FeatureHideAddAccountButton);
		sGuiBehavioursMap.put("disableRemoveProvAccount", ESetting.FeatureHideDeleteProvAccount);
		sGuiBehavioursMap.put("FeatureClearPasswordOnProvLogout", ESetting.FeatureClearPasswordOnProvLogout);
		sGuiBehavioursMap.put("enableProvisionLogin", null);
		sGuiBehavioursMap.put("disableMyCustomStatusNote", ESetting.FeatureDisableMyStatusNote);
		sGuiBehavioursMap.put("disableChangeDefaultAccount", ESetting.FeatureDisableChangeDefaultAccount);
		sGuiBehavioursMap.put("showLDAPSettings", ESetting.FeatureLdap);
		sGuiBehavioursMap.put("disableCallTransfer", ESetting.DisableCallTransfer);
		// From here on the values are screen elements rather than settings; casting one of these
		// to ESetting would throw ClassCastException.
		sGuiBehavioursMap.put("hideVideoSettings", EGuiElement.VideoSettingsCateg);
		
		sGuiBehavioursMap.put("hideLogout", EGuiElement.ProvisionLogout);
		sGuiBehavioursMap.put("hideExit", EGuiElement.ExitMenuItem);
	}
	
	/**
	 * Fills the GUI data table with help and support URLs, a background image URL and brand colour
	 * keys, each mapped to one setting.
	 */
	private static void initGuiDataMap() {
		sGuiDataMap = new CaseInsensitiveStringMap<ESetting>();
		sGuiDataMap.put("helpUrl", ESetting.HelpServerUrl);
		sGuiDataMap.put("audioSupportPageUrl", ESetting.AudioSupportPageUrl);
		sGuiDataMap.put("contactsSuggestionBgImageUrl", ESetting.ContactsSuggestionBgImageUrl);
		sGuiDataMap.put("colorBrandDefault", ESetting.ColorBrandDefault);
		sGuiDataMap.put("colorBrandTint", ESetting.ColorBrandTint);
		sGuiDataMap.put("colorSelection", ESetting.ColorSelection);
		sGuiDataMap.put("colorTabBar", ESetting.ColorTabBar);
		sGuiDataMap.put("colorNavBar", ESetting.ColorNavBar);
		sGuiDataMap.put("colorAuxNavBar", ESetting.ColorAuxNavBar);
		sGuiDataMap.put("colorSearchBar", ESetting.ColorSearchBar);
		sGuiDataMap.put("colorSegControl", ESetting.ColorSegControl);
		sGuiDataMap.put("colorTabNormal", ESetting.ColorTabNormal);
		sGuiDataMap.put("colorTabSelected", ESetting.ColorTabSelected);
		sGuiDataMap.put("colorPhoneCall", ESetting.ColorPhoneCall);
		sGuiDataMap.put("colorPhoneNumberBackground", ESetting.ColorPhoneNumberBackground);
		sGuiDataMap.put("colorPhoneNumberText", ESetting.ColorPhoneNumberText);
		sGuiDataMap.put("colorPhoneBackground", ESetting.ColorPhoneBackground);
		sGuiDataMap.put("colorPhoneBackgroundExt", ESetting.ColorPhoneBackgroundExt);
		sGuiDataMap.put("colorPhoneBackgroundDividers", ESetting.ColorPhoneBackgroundDividers);
		sGuiDataMap.put("colorPhoneText", ESetting.ColorPhoneText);
		sGuiDataMap.put("colorPhoneSelection", ESetting.ColorPhoneSelection);
		sGuiDataMap.put("colorCallKeypadBackground", ESetting.ColorCallKeypadBackground);
		sGuiDataMap.put("colorCallText", ESetting.ColorCallText);
		sGuiDataMap.put("colorCallBackground", ESetting.ColorCallBackground);
		sGuiDataMap.put("colorCallNavBar", ESetting.ColorCallNavBar);
		sGuiDataMap.put("colorAboutText", ESetting.ColorAboutText);
		sGuiDataMap.put("colorTabIcon", ESetting.ColorTabIcon);
		sGuiDataMap.put("colorFilterIcon", ESetting.ColorFilterIcon);
	}
	
	/**
	 * Builds the two-level view table. For each view it creates an inner map, puts it into the
	 * outer map, then fills it. A null inner key maps to the view's own screen or category
	 * element, and a null inner value marks a field that is accepted but has no element.
	 */
	private static void initGuiViewsMap() {
		sGuiViewsMap = new CaseInsensitiveStringMap<CaseInsensitiveStringMap<EGuiElement[]>>();
		
		// Block: LoginView
		CaseInsensitiveStringMap<EGuiElement[]> loginElementsMap = new CaseInsensitiveStringMap<EGuiElement[]>();
		// The inner map is registered before it is filled. The outer map holds the reference, so
		// the puts below show up through it.
		sGuiViewsMap.put("GuiViewLogin", loginElementsMap);
		
		loginElementsMap.put("host", new EGuiElement[] {EGuiElement.ProvServerUrl});
		// remember has no element, unlike host and autoLogin, and the login view has no null-key
		// entry.
		loginElementsMap.put("remember", null);
		loginElementsMap.put("autoLogin", new EGuiElement[] {EGuiElement.AutoLogin});
		
		// Block: Preferences
		CaseInsensitiveStringMap<EGuiElement[]> preferencesElementsMap = new CaseInsensitiveStringMap<EGuiElement[]>();
		sGuiViewsMap.put("GuiViewPreferences", preferencesElementsMap);
		
		// The null key gives the element for the whole preferences screen. This entry relies on
		// the map accepting a null key.
		preferencesElementsMap.put(null, new EGuiElement[] {EGuiElement.UserPrefsScreen});
		preferencesElementsMap.put("allow3g", new EGuiElement[] {EGuiElement.Allow3gCalls});
		preferencesElementsMap.put("wifiRadio", new EGuiElement[] {EGuiElement.WifiLock});
		preferencesElementsMap.put("callPlay", new EGuiElement[] {EGuiElement.PlayRingtone});
		preferencesElementsMap.put("callVibrate", new EGuiElement[] {EGuiElement.Vibrate});
		preferencesElementsMap.put("callRingtone", new EGuiElement[] {EGuiElement.Ringtone});
		preferencesElementsMap.put("callHeads", new EGuiElement[] {EGuiElement.UseCallHeads});
		preferencesElementsMap.put("callContactImage", new EGuiElement[] {EGuiElement.ContactImage});
		preferencesElementsMap.put("callBackgroundImage", null);
		preferencesElementsMap.put("callAlertAnswer", null);
		preferencesElementsMap.put("showMissedAlert", null);
		preferencesElementsMap.put("singleClick", new EGuiElement[]{EGuiElement.SingleTouchtoCall});
		preferencesElementsMap.put("colors", new EGuiElement[]{EGuiElement.CustomColor});
		preferencesElementsMap.put("forward", new EGuiElement[]{EGuiElement.ForwardCalls});
		preferencesElementsMap.put("forwardNumber", new EGuiElement[]{EGuiElement.ForwardToNumber});
		preferencesElementsMap.put("showUriDomain", new EGuiElement[]{EGuiElement.ShowUriDomain});
		// These two keys have no target in the core table, but here they map to the GlobalSMS and
		// GlobalIMPres elements.
		preferencesElementsMap.put("imMessagingSMS", new EGuiElement[]{EGuiElement.GlobalSMS});
		preferencesElementsMap.put("imMessagingIM", new EGuiElement[]{EGuiElement.GlobalIMPres});
		preferencesElementsMap.put("imViewStyle", null);
		preferencesElementsMap.put("imPlay", new EGuiElement[]{EGuiElement.ImAlertSound});
		preferencesElementsMap.put("imVibrate", new EGuiElement[]{EGuiElement.ImAlertVibration});
		preferencesElementsMap.put("imHyperlinkPreview", new EGuiElement[]{EGuiElement.ImHyperlinkPreview});
		// imRingtone and alertTextTone below both map to ImAlertTextTone.
		preferencesElementsMap.put("imRingtone", new EGuiElement[]{EGuiElement.ImAlertTextTone});
		preferencesElementsMap.put("presenceGroups", null);
		preferencesElementsMap.put("enableVideo", new EGuiElement[]{EGuiElement.VideoEnabled});
		preferencesElementsMap.put("videoQualityWifi", new EGuiElement[]{EGuiElement.VideoQualityWifi});
		preferencesElementsMap.put("videoQualityMobile", new EGuiElement[]{EGuiElement.VideoQualityMobile});
		preferencesElementsMap.put("videoLandscape", new EGuiElement[]{EGuiElement.VideoSendLandscape});
		preferencesElementsMap.put("alertTextTone", new EGuiElement[]{EGuiElement.ImAlertTextTone});
		preferencesElementsMap.put("playKeypadTone", new EGuiElement[]{EGuiElement.PlayKeypadTone});
		preferencesElementsMap.put("autoStartOnBoot", new EGuiElement[]{EGuiElement.AutoStartOnBoot});
		// autoLogin appears in both the login view and this one, mapped to the same AutoLogin
		// element.
		preferencesElementsMap.put("autoLogin", new EGuiElement[]{EGuiElement.AutoLogin});
		preferencesElementsMap.put("usePhoneticSorting", new EGuiElement[]{EGuiElement.UsePhoneticSorting});
		preferencesElementsMap.put("biometricAuth", new EGuiElement[]{EGuiElement.EnableBiometricAuthentication});
		preferencesElementsMap.put("callerId", new EGuiElement[]{EGuiElement.CallerIdContactsMatching});
		preferencesElementsMap.put("autoAnswerCalls", new EGuiElement[]{EGuiElement.AutoAnswerCalls});
		preferencesElementsMap.put("autoRecordCalls", new EGuiElement[]{EGuiElement.AutoRecordCalls});
		preferencesElementsMap.put("noCallWaiting", new EGuiElement[]{EGuiElement.DisableCallWaiting});
		preferencesElementsMap.put("turnLettersToNumbers", new EGuiElement[]{EGuiElement.TurnLettersToNumbers});
		preferencesElementsMap.put("hideMyNumber", new EGuiElement[]{EGuiElement.HideMyNumber});
		preferencesElementsMap.put("defaultAccount", new EGuiElement[]{EGuiElement.DefaultAccountForHistory});
		preferencesElementsMap.put("cellularVoip", new EGuiElement[]{EGuiElement.AllowVoipCalls});
		// One field can cover several elements. pushHeartbeat gives four: the category first, then
		// the three controls that match the three pushHeartbeat keys of the app table.
		preferencesElementsMap.put("pushHeartbeat", new EGuiElement[]{
				EGuiElement.PushHeartbeatCateg,
				EGuiElement.PushHeartbeatEnabled,
				EGuiElement.PushHeartbeatWifi,
				EGuiElement.PushHeartbeatMobile
		});

		
		// Block: Advanced Settings
		CaseInsensitiveStringMap<EGuiElement[]> advancedSettingsElementsMap = new CaseInsensitiveStringMap<EGuiElement[]>();
		// Advanced settings view; its null key gives AdvancedSettingsGlobalScreen.
		sGuiViewsMap.put("GuiViewAdvanced", advancedSettingsElementsMap);
		
		advancedSettingsElementsMap.put(null, new EGuiElement[] {EGuiElement.AdvancedSettingsGlobalScreen});
		advancedSettingsElementsMap.put("useBluetooth", new EGuiElement[] {EGuiElement.UseBluetooth});
		advancedSettingsElementsMap.put("nrIn", new EGuiElement[] {EGuiElement.NoiseReduction});
		advancedSettingsElementsMap.put("qos", new EGuiElement[] {EGuiElement.Qos});
		advancedSettingsElementsMap.put("portRtp", new EGuiElement[] { EGuiElement.RTPPortStart});
		// codecsCell and audioCodecsCell are aliases for CellCodecsScreen, and codecsWifi and
		// audioCodecsWifi for WiFiCodecsScreen. videoCodecs leads to the video codec category.
		advancedSettingsElementsMap.put("codecsCell", new EGuiElement[] {EGuiElement.CellCodecsScreen});
		advancedSettingsElementsMap.put("codecsWifi", new EGuiElement[] {EGuiElement.WiFiCodecsScreen});
		advancedSettingsElementsMap.put("audioCodecsCell", new EGuiElement[] {EGuiElement.CellCodecsScreen});
		advancedSettingsElementsMap.put("audioCodecsWifi", new EGuiElement[] {EGuiElement.WiFiCodecsScreen});
		advancedSettingsElementsMap.put("videoCodecs", new EGuiElement[] {EGuiElement.VideoCodecOptionsCateg});
		advancedSettingsElementsMap.put("cert", null);
		advancedSettingsElementsMap.put("logging", new EGuiElement[] {EGuiElement.ApplicationLogginCateg});
		advancedSettingsElementsMap.put("forceAudioTrack", new EGuiElement[] {EGuiElement.ForceAudioTrackApi});
		advancedSettingsElementsMap.put("echoCancellation", new EGuiElement[] {EGuiElement.EchoCancellation});
		// These keys start with a capital while the rest start in lower case; unless the map
		// ignores case, a lookup must match them exactly.
		advancedSettingsElementsMap.put("AutoGainControl", new EGuiElement[] {EGuiElement.AutoGainControl});
		advancedSettingsElementsMap.put("LowLatencyControl", null);
		advancedSettingsElementsMap.put("send", new EGuiElement[] {EGuiElement.SendLog});
		advancedSettingsElementsMap.put("delete", new EGuiElement[] {EGuiElement.DeleteLog});
		advancedSettingsElementsMap.put("resetApply", null);
		advancedSettingsElementsMap.put("microphoneGain", new EGuiElement[] {EGuiElement.MicrophoneGain});
		advancedSettingsElementsMap.put("speakerGain", new EGuiElement[] {EGuiElement.SpeakerGain});
		advancedSettingsElementsMap.put("speakerphoneFix", null);
		advancedSettingsElementsMap.put("showAlertWhenBg", null);
		advancedSettingsElementsMap.put("playbackStream", new EGuiElement[] {EGuiElement.PlaybackStream});
		advancedSettingsElementsMap.put("stats", new EGuiElement[] {EGuiElement.CallStatistics});
		// Each port field gives a start and end pair. Here "portSip" gives SIPPortStart and
		// SIPPortEnd, the global elements; the same key in GuiViewAccountAdvanced gives
		// SIPPortStartAcc and SIPPortEndAcc, so the view name decides the level.
		advancedSettingsElementsMap.put("portSip", new EGuiElement[] {EGuiElement.SIPPortStart, EGuiElement.SIPPortEnd});
		advancedSettingsElementsMap.put("portRtpAudio", new EGuiElement[] {EGuiElement.RTPPortAudioStart, EGuiElement.RTPPortAudioEnd});
		advancedSettingsElementsMap.put("portRtpVideo", new EGuiElement[] {EGuiElement.RTPPortVideoStart, EGuiElement.RTPPortVideoEnd});

		// Block: Account
		CaseInsensitiveStringMap<EGuiElement[]> accountElementsMap = new CaseInsensitiveStringMap<EGuiElement[]>();
		// Account view; accountName maps to Nickname, vm to VMNumber and dialplan to
		// PstNumberScreen.
		sGuiViewsMap.put("GuiViewAccount", accountElementsMap);
		
		accountElementsMap.put(null, new EGuiElement[] {EGuiElement.Accounts});
		accountElementsMap.put("accountName", new EGuiElement[] {EGuiElement.Nickname});
		accountElementsMap.put("username", new EGuiElement[] {EGuiElement.UserName});
		accountElementsMap.put("password", new EGuiElement[] {EGuiElement.Password});
		accountElementsMap.put("display", new EGuiElement[] {EGuiElement.DisplayName});
		accountElementsMap.put("domain", new EGuiElement[] {EGuiElement.Domain});
		accountElementsMap.put("vm", new EGuiElement[] {EGuiElement.VMNumber});
		accountElementsMap.put("dialplan", new EGuiElement[] {EGuiElement.PstNumberScreen});
		// advanced points at AccountAdvanced, the same element the null key of
		// GuiViewAccountAdvanced maps to, so this field and that view share one element.
		accountElementsMap.put("advanced", new EGuiElement[] {EGuiElement.AccountAdvanced});
		
		// Block: Account Advanced
		CaseInsensitiveStringMap<EGuiElement[]> accountAdvancedElementsMap = new CaseInsensitiveStringMap<EGuiElement[]>();
		sGuiViewsMap.put("GuiViewAccountAdvanced", accountAdvancedElementsMap);
		
		accountAdvancedElementsMap.put(null, new EGuiElement[] {EGuiElement.AccountAdvanced});
		accountAdvancedElementsMap.put("proxy", new EGuiElement[] {EGuiElement.OutProxy});
		accountAdvancedElementsMap.put("authName", new EGuiElement[] {EGuiElement.AuthName});
		accountAdvancedElementsMap.put("dtmf", new EGuiElement[] {EGuiElement.Dtmf});
		accountAdvancedElementsMap.put("globalIp", new EGuiElement[] {EGuiElement.GlobalIP});
		accountAdvancedElementsMap.put("globalIp3G", new EGuiElement[] {EGuiElement.GlobalIP3G});
		accountAdvancedElementsMap.put("singleRegister", new EGuiElement[] {EGuiElement.SingleReg});
		accountAdvancedElementsMap.put("passiveSessionTimer", new EGuiElement[] {EGuiElement.PassiveSessionTimer});
		accountAdvancedElementsMap.put("telUri", new EGuiElement[] {EGuiElement.TelUri});
		accountAdvancedElementsMap.put("stripForeignDomain", new EGuiElement[] {EGuiElement.StripForeignDomain});
		// presenceAgent has no element here, while GuiViewAccountFeatures maps the same key to
		// PresAgent.
		accountAdvancedElementsMap.put("presenceAgent", null);
		accountAdvancedElementsMap.put("transport", new EGuiElement[] {EGuiElement.SipTransport});
		accountAdvancedElementsMap.put("encrypt", new EGuiElement[] {EGuiElement.EncryptAudio});
		accountAdvancedElementsMap.put("incoming", new EGuiElement[] {EGuiElement.AllowIncomingCalls});
		accountAdvancedElementsMap.put("refresh", new EGuiElement[] {EGuiElement.RegInterval});
		accountAdvancedElementsMap.put("refresh3G", new EGuiElement[] {EGuiElement.RegIntervalMobile});
		// kaCell and kaWifi are this view's names for the UDP keep-alive elements; the account
		// table uses keepAliveCellInterval and keepAliveWifiInterval for the settings.
		accountAdvancedElementsMap.put("kaCell", new EGuiElement[] {EGuiElement.UdpKeepalive3G});
		accountAdvancedElementsMap.put("kaWifi", new EGuiElement[] {EGuiElement.UdpKeepaliveWifi});
		accountAdvancedElementsMap.put("xmppResource", new EGuiElement[] {EGuiElement.XmppResource});
		accountAdvancedElementsMap.put("xmppPriority", new EGuiElement[] {EGuiElement.XmppPriority});
		accountAdvancedElementsMap.put("xmppUsePingForKeepAlive", new EGuiElement[] {EGuiElement.XmppKeepAliveUsePing});
		accountAdvancedElementsMap.put("xmppKeepAliveInterval", new EGuiElement[] {EGuiElement.XmppKeepalive});
		accountAdvancedElementsMap.put("mediaPrivateIp", new EGuiElement[] {EGuiElement.MediaPrivateIP});
		accountAdvancedElementsMap.put("mediaPrivateIp3G", new EGuiElement[] {EGuiElement.MediaPrivateIP3G});
		accountAdvancedElementsMap.put("clientAutoAnswer",new EGuiElement[] {EGuiElement.HandleAutoAnswer});
		accountAdvancedElementsMap.put("serverSideAutoAnswer",new EGuiElement[] {EGuiElement.AcceptServerSideAutoAnswer});
		accountAdvancedElementsMap.put("portSip", new EGuiElement[] {EGuiElement.SIPPortStartAcc, EGuiElement.SIPPortEndAcc});
		accountAdvancedElementsMap.put("portRtpAudio", new EGuiElement[] {EGuiElement.RTPPortAudioStartAcc, EGuiElement.RTPPortAudioEndAcc});
		accountAdvancedElementsMap.put("portRtpVideo", new EGuiElement[] {EGuiElement.RTPPortVideoStartAcc, EGuiElement.RTPPortVideoEndAcc});

		// Block: Acc Features
		CaseInsensitiveStringMap<EGuiElement[]> accountFeaturesElementsMap = new CaseInsensitiveStringMap<EGuiElement[]>();
		// Account features view: presence, SMS, video and per-account forwarding fields; the
		// forwarding elements carry an Acc suffix.
		sGuiViewsMap.put("GuiViewAccountFeatures", accountFeaturesElementsMap);
		
		accountFeaturesElementsMap.put(null, new EGuiElement[] {EGuiElement.AccountSpecificFeaturesScreen});
		accountFeaturesElementsMap.put("presence", new EGuiElement[] {EGuiElement.AccountIMPres});
		accountFeaturesElementsMap.put("presenceAgent", new EGuiElement[] {EGuiElement.PresAgent});
		accountFeaturesElementsMap.put("sms", new EGuiElement[] {EGuiElement.AccountSMS});
		accountFeaturesElementsMap.put("splitSms", new EGuiElement[] {EGuiElement.SplitSMS});
		accountFeaturesElementsMap.put("video", new EGuiElement[] {EGuiElement.AccVideoEnabled});
		accountFeaturesElementsMap.put("videoAlways", new EGuiElement[] {EGuiElement.AlwaysOfferVideo});
		accountFeaturesElementsMap.put("videoAutoSend", new EGuiElement[] {EGuiElement.AutoSendVideo});
		accountFeaturesElementsMap.put("videoNoSpeaker", new EGuiElement[] {EGuiElement.AutoSpeakerOn});
		accountFeaturesElementsMap.put("forwardCallAlways", new EGuiElement[] {EGuiElement.ForwardCallAlwaysAcc});
		accountFeaturesElementsMap.put("forwardNumberAlways", new EGuiElement[] {EGuiElement.ForwardNumberAlwaysAcc});
		accountFeaturesElementsMap.put("forwardNumberBusy", new EGuiElement[] {EGuiElement.ForwardNumberBusyAcc});
		accountFeaturesElementsMap.put("forwardCallBusy", new EGuiElement[] {EGuiElement.ForwardCallBusyAcc});
		accountFeaturesElementsMap.put("forwardCallNoAnswer", new EGuiElement[] {EGuiElement.ForwardCallNoAnswerAcc});
		accountFeaturesElementsMap.put("forwardNumberNoAnswer", new EGuiElement[] {EGuiElement.ForwardNumberNoAnswerAcc});
		accountFeaturesElementsMap.put("forwardDelay", new EGuiElement[] {EGuiElement.ForwardDelayAcc});

		// Block: LDAP Settings
		CaseInsensitiveStringMap<EGuiElement[]> GuiViewLdapSettingsElementsMap = new CaseInsensitiveStringMap<EGuiElement[]>();
		// LDAP settings view. Its field names match the connection keys of the LDAP data table,
		// with searchFilter added for the LdapFilters element.
		sGuiViewsMap.put("GuiViewLdapSettings", GuiViewLdapSettingsElementsMap);
		
		GuiViewLdapSettingsElementsMap.put(null, new EGuiElement[] {EGuiElement.LdapSettingsCateg});
		GuiViewLdapSettingsElementsMap.put("enabled", new EGuiElement[] {EGuiElement.LdapEnabled});
		GuiViewLdapSettingsElementsMap.put("server", new EGuiElement[] {EGuiElement.LdapServer});
		GuiViewLdapSettingsElementsMap.put("username", new EGuiElement[] {EGuiElement.LdapUserName});
		GuiViewLdapSettingsElementsMap.put("password", new EGuiElement[] {EGuiElement.LdapPassword});
		GuiViewLdapSettingsElementsMap.put("rootDN", new EGuiElement[] {EGuiElement.LdapRootDN});
		GuiViewLdapSettingsElementsMap.put("searchBaseDN", new EGuiElement[] {EGuiElement.LdapSearchBaseDN});
		GuiViewLdapSettingsElementsMap.put("searchScope", new EGuiElement[] {EGuiElement.LdapSearchScope});
		GuiViewLdapSettingsElementsMap.put("searchFilter", new EGuiElement[] {EGuiElement.LdapFilters});
		GuiViewLdapSettingsElementsMap.put("useSSL", new EGuiElement[] {EGuiElement.LdapUseSSL});
		GuiViewLdapSettingsElementsMap.put("encryption", new EGuiElement[] {EGuiElement.LdapEncryption});
		GuiViewLdapSettingsElementsMap.put("certStrategy", new EGuiElement[] {EGuiElement.LdapCertStrategy});
		
		// Block: Help
		CaseInsensitiveStringMap<EGuiElement[]> helpElementsMap = new CaseInsensitiveStringMap<EGuiElement[]>();
		// Help view: only the null key has an element, and each help topic key is accepted with
		// none.
		sGuiViewsMap.put("GuiViewHelp", helpElementsMap);
		
		helpElementsMap.put(null, new EGuiElement[] {EGuiElement.Help});
		helpElementsMap.put("account", null);
		helpElementsMap.put("preferences", null);
		helpElementsMap.put("calls", null);
		helpElementsMap.put("imps", null);
		helpElementsMap.put("advanced", null);
		helpElementsMap.put("troubleshoot", null);
		
		// Block: Voice Mail
		CaseInsensitiveStringMap<EGuiElement[]> voiceMailElementsMap = new CaseInsensitiveStringMap<EGuiElement[]>();
		// Voice mail view has no null-key entry and no elements; its three keys are accepted with
		// null values.
		sGuiViewsMap.put("GuiViewVoiceMail", voiceMailElementsMap);
		
		voiceMailElementsMap.put("newCount", null);
		voiceMailElementsMap.put("oldCount", null);
		voiceMailElementsMap.put("messages", null);
		
		// Block: Premium
		CaseInsensitiveStringMap<EGuiElement[]> premiumElementsMap = new CaseInsensitiveStringMap<EGuiElement[]>();
		// Premium view holds only its null-key element.
		sGuiViewsMap.put("GuiViewPremium", premiumElementsMap);
		
		premiumElementsMap.put(null, new EGuiElement[] {EGuiElement.PremiumFeatures});
	}
	
	/**
	 * Returns a new EnumMap on each call, so a caller may change it without affecting other
	 * results; iteration follows EGuiElement declaration order. Solo and Managed set the same 39
	 * elements. Any other user type, including null, fails both tests and yields an empty map.
	 */
	public static Map<EGuiElement, EGuiVisibility> getBriaXUserTypeVisibilities(EBriaXUserType userType) {
		Map<EGuiElement, EGuiVisibility> result = new EnumMap<EGuiElement, EGuiVisibility>(EGuiElement.class);
		
		// Solo: almost every listed element is Enabled; only the auto-login category, auto-login
		// and provisioning server URL are Hidden.
		if (userType == EBriaXUserType.Solo) {
			result.put(EGuiElement.UserPrefsScreen, EGuiVisibility.Enabled);
			result.put(EGuiElement.AdvancedSettingsGlobalScreen, EGuiVisibility.Enabled);
			result.put(EGuiElement.MessagingCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.GlobalIMPres, EGuiVisibility.Enabled);
			result.put(EGuiElement.PhoneNumberCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.ShowUriDomain, EGuiVisibility.Enabled);
			result.put(EGuiElement.AdditionalGlobalCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.OsSupportCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.WifiLock, EGuiVisibility.Enabled);
			result.put(EGuiElement.VideoEnabled, EGuiVisibility.Enabled);
			// These three are Hidden in the Managed branch too, so both user types hide the
			// auto-login and provisioning server fields.
			result.put(EGuiElement.AutoLoginCateg, EGuiVisibility.Hidden);
			result.put(EGuiElement.AutoLogin, EGuiVisibility.Hidden);
			result.put(EGuiElement.ProvServerUrl, EGuiVisibility.Hidden);
			result.put(EGuiElement.ProvisionLogout, EGuiVisibility.Enabled);
			result.put(EGuiElement.MediaOptionsCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.Qos, EGuiVisibility.Enabled);
			result.put(EGuiElement.QosSipDscpValue, EGuiVisibility.Enabled);
			result.put(EGuiElement.QosRtpDscpValue, EGuiVisibility.Enabled);
			result.put(EGuiElement.QosAudioDscpValue, EGuiVisibility.Enabled);
			result.put(EGuiElement.QosVideoDscpValue, EGuiVisibility.Enabled);
			result.put(EGuiElement.SIPPortStart, EGuiVisibility.Enabled);
			result.put(EGuiElement.SIPPortEnd, EGuiVisibility.Enabled);
			result.put(EGuiElement.RTPPortVideoStart, EGuiVisibility.Enabled);
			result.put(EGuiElement.RTPPortVideoEnd, EGuiVisibility.Enabled);
			result.put(EGuiElement.RTPPortAudioStart, EGuiVisibility.Enabled);
			result.put(EGuiElement.RTPPortAudioEnd, EGuiVisibility.Enabled);
			result.put(EGuiElement.AdvancedMediaOptionsCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.ForceAudioTrackApi, EGuiVisibility.Enabled);
			result.put(EGuiElement.AECMode, EGuiVisibility.Enabled);
			result.put(EGuiElement.AutoGainControl, EGuiVisibility.Enabled);
			result.put(EGuiElement.TLSCertCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.VerifyTLSCert, EGuiVisibility.Enabled);
			result.put(EGuiElement.DeviceHardwareCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.PlaybackStream, EGuiVisibility.Enabled);
			result.put(EGuiElement.SipMiscellaneousCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.CodecOptionsCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.VideoCodecOptionsCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.AddAccountButton, EGuiVisibility.Enabled);
			result.put(EGuiElement.AccountIMPres, EGuiVisibility.Enabled);
		} else if (userType == EBriaXUserType.Managed) {
			// Managed: the same keys as Solo, but it also hides global IM/presence, URI domain,
			// Wi-Fi lock, video, QoS and every DSCP value, the SIP and RTP port ranges, SIP
			// miscellaneous, the audio and video codec categories, the add-account button and
			// per-account IM/presence. For example, Qos is Enabled for Solo and Hidden here.
			result.put(EGuiElement.UserPrefsScreen, EGuiVisibility.Enabled);
			result.put(EGuiElement.AdvancedSettingsGlobalScreen, EGuiVisibility.Enabled);
			result.put(EGuiElement.MessagingCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.GlobalIMPres, EGuiVisibility.Hidden);
			result.put(EGuiElement.PhoneNumberCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.ShowUriDomain, EGuiVisibility.Hidden);
			result.put(EGuiElement.AdditionalGlobalCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.OsSupportCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.WifiLock, EGuiVisibility.Hidden);
			result.put(EGuiElement.VideoEnabled, EGuiVisibility.Hidden);
			result.put(EGuiElement.AutoLoginCateg, EGuiVisibility.Hidden);
			result.put(EGuiElement.AutoLogin, EGuiVisibility.Hidden);
			result.put(EGuiElement.ProvServerUrl, EGuiVisibility.Hidden);
			result.put(EGuiElement.ProvisionLogout, EGuiVisibility.Enabled);
			result.put(EGuiElement.MediaOptionsCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.Qos, EGuiVisibility.Hidden);
			result.put(EGuiElement.QosSipDscpValue, EGuiVisibility.Hidden);
			result.put(EGuiElement.QosRtpDscpValue, EGuiVisibility.Hidden);
			result.put(EGuiElement.QosAudioDscpValue, EGuiVisibility.Hidden);
			result.put(EGuiElement.QosVideoDscpValue, EGuiVisibility.Hidden);
			result.put(EGuiElement.SIPPortStart, EGuiVisibility.Hidden);
			result.put(EGuiElement.SIPPortEnd, EGuiVisibility.Hidden);
			result.put(EGuiElement.RTPPortVideoStart, EGuiVisibility.Hidden);
			result.put(EGuiElement.RTPPortVideoEnd, EGuiVisibility.Hidden);
			result.put(EGuiElement.RTPPortAudioStart, EGuiVisibility.Hidden);
			result.put(EGuiElement.RTPPortAudioEnd, EGuiVisibility.Hidden);
			result.put(EGuiElement.AdvancedMediaOptionsCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.ForceAudioTrackApi, EGuiVisibility.Enabled);
			result.put(EGuiElement.AECMode, EGuiVisibility.Enabled);
			result.put(EGuiElement.AutoGainControl, EGuiVisibility.Enabled);
			result.put(EGuiElement.TLSCertCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.VerifyTLSCert, EGuiVisibility.Enabled);
			result.put(EGuiElement.DeviceHardwareCateg, EGuiVisibility.Enabled);
			result.put(EGuiElement.PlaybackStream, EGuiVisibility.Enabled);
			result.put(EGuiElement.SipMiscellaneousCateg, EGuiVisibility.Hidden);
			result.put(EGuiElement.CodecOptionsCateg, EGuiVisibility.Hidden);
			result.put(EGuiElement.VideoCodecOptionsCateg, EGuiVisibility.Hidden);
			result.put(EGuiElement.AddAccountButton, EGuiVisibility.Hidden);
			result.put(EGuiElement.AccountIMPres, EGuiVisibility.Hidden);
		}
		
		// For user types other than Solo and Managed the result is an empty map, not null, so the
		// caller gets no visibility rules.
		return result;
	}
}
