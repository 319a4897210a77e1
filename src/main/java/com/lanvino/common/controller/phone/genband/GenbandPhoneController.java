/*
 * Extends the base phone controller so that outgoing and incoming calls are routed by the primary
 * account's settings. An outgoing dial goes through callWithDialData, which picks a calling mode
 * for WiFi or cell data, or takes one passed in. That mode either prompts the user, dials a
 * circuit-switched number natively, places a click-to-call or single-stage request over HTTP on a
 * background thread, or falls back to the base VoIP dial. Incoming calls are filtered by the same
 * settings in isIncomingVoIPAvailable and handleIncomingCallRejection, and can be disposed to
 * mobile or to voicemail through the SIP stack. The flags mWaitingNative and
 * mWaitingNativeIncoming, together with the inherited mPushToCell, track a hand-off to a native
 * cell call across dialNative, disposeIncomingCall, transfer and the native telephony callbacks.
 */
package com.lanvino.common.controller.phone.genband;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.phone.DialData;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.javashims.JavaFunction1;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.Toaster;
import com.lanvino.common.network.NetworkStateReceiver.ENetworkType;
import com.lanvino.common.observers.ECallStates;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.tapi.ITAPICallSession;
import com.lanvino.common.tapi.ITAPICallSession.ECallStatus;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.CrashTestUtils;
import com.lanvino.common.util.DeviceFeatures;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.device.Device;
import com.lanvino.common.util.genband.click2call.Click2CallSopiClient;
import com.lanvino.common.util.genband.ssd.GenbandCallMode;
import com.lanvino.common.util.genband.ssd.ImrnResponseDO;
import com.lanvino.common.util.genband.ssd.SingleStageDialingWamClient;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.lanvino.common.util.genband.ssd.GenbandCallMode.MOBILE_DATA_CLIENT_MODE_NONE;
import static com.lanvino.common.util.genband.ssd.GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_C2DIAL;
import static com.lanvino.common.util.genband.ssd.GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_CS;
import static com.lanvino.common.util.genband.ssd.GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_PROMPTME;
import static com.lanvino.common.util.genband.ssd.GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_SSD;
import static com.lanvino.common.util.genband.ssd.GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_VOIP;

/**
 * Public methods here that return a String give null on success and an error text on failure; the
 * boolean checks read the primary account unless a nickname is passed in.
 */
public class GenbandPhoneController extends PhoneController {

	private static final String LOG_TAG = "GenbandPhoneController";
	/**
	 * Kept for the telephony check that decides whether an emergency number goes to the native
	 * dialer or continues over VoIP.
	 */
	private final DeviceFeatures mDeviceFeatures;
	/**
	 * Mode of the last non-VoIP outgoing call placed by genbandSpecificCall (CS, click-to-call or
	 * SSD), otherwise null; it is reset before every dial, when a call goes idle and when the
	 * ten-second timer fires.
	 */
	private GenbandCallMode mGenbandSpecificCall = null;
	
	/**
	 * At most one pending timer exists; it is created only when this field is null and is nulled
	 * again on cancel.
	 */
	private Timer mGenbandSpecificCallTimer;
	/**
	 * Set when a native cell call is expected to take over: by dialNative with pushToCell, by a
	 * successful ordinal-1 disposition, or by a native incoming call inside the post-transfer
	 * window; it turns into mPushToCell when the native side goes off hook or rings in.
	 */
	private boolean mWaitingNative;

	/**
	 * Sleeps through the post-transfer window; each new blind transfer interrupts it and replaces
	 * it.
	 */
	private Thread waitNativeThread;
	/**
	 * True for up to 20 seconds after a blind transfer; it is volatile because the wait thread
	 * clears it while telephony callbacks read it.
	 */
	private volatile boolean mWaitingNativeIncoming;
	
	/**
	 * Looked up from the graph on every use instead of being held in a field.
	 */
	private Toaster getToaster() {
	    return BriaGraph.INSTANCE.getToaster();
	}

	public GenbandPhoneController(Context ctx, DeviceFeatures deviceFeatures, AudioManager aManager, JavaFunction1<Account, Boolean> upSettings, Device device) {
		super(ctx, deviceFeatures, aManager, upSettings, device);
		mDeviceFeatures = deviceFeatures;
	}
	
    @Override
	public boolean pushToCell(Account pushVia) {
		// A missing account and an account in any registration state other than Registered both
		// fail here, before the push-to-cell flag is read.
		if (null == pushVia || pushVia.getState() != ERegistrationState.Registered) {
            Log.d(LOG_TAG, "No valid primary account. Can not make pushToCell action.");
            return false;
		}
		
		boolean pushToCellEnabled = pushVia.getBool(EAccountSetting.GenbandAccEnablePushToCell);
        if (!pushToCellEnabled) {
            Log.d(LOG_TAG, "Can not make pushToCell action. PushToCell feature is not enabled for the account: " + pushVia.getIdentifier());
            return false;
        }
        // Passing true makes the dialNative override set mWaitingNative, so the next off-hook
        // status marks the call as pushed to cell.
        return dialCSNumber(true);
	}

	
    @Override
    public boolean pullCall(String nickname) {
        // Pull uses the primary account's hand-off number; a missing account or an empty number
        // returns false without dialing.
        Account acc = mAccounts.getPrimaryAccount();
        if (acc != null && !TextUtils.isEmpty(acc.getStr(EAccountSetting.HandOffNumber))) {
            return pullCall(acc.getStr(EAccountSetting.HandOffNumber), nickname);
        }

        return false;
    }
    
    private boolean pullCall(String handOffNumber, String nickname) {
        // Dials the hand-off number with the PullCall call type and an empty third argument.
        return call(handOffNumber, nickname, "", CallData.ECallType.PullCall);
    }

    @Override
    public String meetMeConference(Account acc) {
        boolean callResult = false;
        if (acc != null && acc.getState() == ERegistrationState.Registered)
        {
            // The QS suffix is the form that isGenbandMeetMeConference, and so genbandQSfeature,
            // recognises; for example, a configured URI 777 dials 777QS.
            String meetMeConferenceUri = acc.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri) + "QS";
            callResult = call7Params(meetMeConferenceUri, acc.getNickname(), null, false, false, false, null);
        }
        else
        {
            Log.d(LOG_TAG, "Cannot use  meet-me-conference while account is not registered!");
        }
        
        // On failure this returns the last error's description, or a fixed text when no error was
        // recorded; on success it returns null.
        if (!callResult) {
            if (getLastError() != null) {
                return getLastError().getDescription();
            } else {
                return "meetMeConference : can not place call!";
            }
        } else {
            return null;
        }
    }
    

    @Override
    public boolean isVoIPOutgoingCallAvailable() {
        // Outgoing VoIP is allowed on WiFi without conditions, on cell data only when the primary
        // account allows both 3G and VoIP calls, and on any other network type never.
        boolean alloed3gcall = false;
        boolean allowVoipCall = false;
        ENetworkType networkType = mNetworkStateReceiver.getActiveNetworkEvent().getNetworkType();
        Log.d(LOG_TAG, "Connection type is " + networkType.toString());
        
        if (networkType == ENetworkType.WIFI) {
            alloed3gcall = true;
        } else if (networkType == ENetworkType.MOBILE) {
            Account accPrimary = mAccounts.getPrimaryAccount();
            if (accPrimary != null) {
                alloed3gcall = getAllow3gCallAcc(accPrimary);
                allowVoipCall = getAllowVoipCallAcc(accPrimary);
                
                Log.d(LOG_TAG, "Primary account " + accPrimary.getStr(EAccountSetting.AccountName));
            } else {
                Log.w(LOG_TAG, "Primary Account is null");
            }
            
            // A null primary account leaves both flags false, so the result here is false.
            if (!alloed3gcall || !allowVoipCall) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean genbandQSfeature(String remoteUri) {
        // Quick-start targets are the call-grabber address or number and the meet-me conference
        // URI; rearrangeCallingString does not store them as the call-log number.
        if (isCallGrabberEnabled(remoteUri) || isGenbandMeetMeConference(remoteUri)) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean isCallGrabberEnabled(String remoteAddr) {
        Account pa = mAccounts.getPrimaryAccount();
        
        // A null address means the active call's remote user is checked instead; with no active
        // call the answer is false.
        if (remoteAddr == null) {
            CallData activeCall = getActiveCall();
            if (activeCall == null) {
                return false;
            }
            remoteAddr = activeCall.getRemoteUser();
        }
        
        if (pa != null && pa.getState() == ERegistrationState.Registered) {
            boolean isCallGrabberEnabled = pa.getBool(EAccountSetting.GenbandAccEnableCallGrabber);
            boolean isPushVoIPEnabled = pa.getBool(EAccountSetting.GenbandAccGrabCallEnabled);
            String uri;
            
            // There are two independent matches: the grab-call SIP URI when the grabber flag is
            // on, and the grabber circuit-switched number when GenbandAccGrabCallEnabled is on.
            // Both comparisons are exact and case-sensitive.
            if (isCallGrabberEnabled) {
                uri = pa.getStr(EAccountSetting.GenbandAccGrabCallSipUri);
                if (uri != null && uri.equals(remoteAddr)) {
                    Log.d(LOG_TAG, "Remote address matches Call Grabber uri.");
                    return true;
                }
            }

            if (isPushVoIPEnabled) {
                String csNumber = pa.getStr(EAccountSetting.GenbandAccGrabberCSNumber);
                if (csNumber != null && csNumber.equals(remoteAddr)) {
                    Log.d(LOG_TAG, "Remote address matches Push to VoIP number.");
                    return true;
                }
            }
        } else {
            Log.w(LOG_TAG, "Primary account is null or not registered!");
            return false;
        }
        
        return false;
    }
    
    @Override
    public String callGrabber(Account acc, boolean checkNet) {
        boolean callSucceeded = false;
        // With checkNet set and a network present, the grab goes over VoIP to the grab URI.
        // Otherwise, on cell data, the grabber number is dialed natively without marking a push to
        // cell. So checkNet false on WiFi fails with the error text below.
        if (checkNet && mNetworkStateReceiver.getActiveNetworkEvent().getHasNetwork() && acc != null) {
            String grabCallSipUri = acc.getStr(EAccountSetting.GenbandAccGrabCallSipUri);
            String displayName = getContext().getString(R.string.tCallGrabberItem);
            callSucceeded = call7Params(grabCallSipUri, acc.getNickname(), displayName, false, false, false, null);
        } else if (mNetworkStateReceiver.getActiveNetworkEvent().getNetworkType() == ENetworkType.MOBILE) {
            callSucceeded = dialCSNumber(false);
        } else {
            Log.e(LOG_TAG, "Failed to establish callGrabber call!");
            return "Failed to establish callGrabber call!";
        }
        
        if (!callSucceeded) {
            if (getLastError() != null) {
                return getLastError().getDescription();
            } else {
                return "can not place call!";
            }
        } else {
            return null;
        }
    }
    
    @Override
    public boolean isCallModeAvailable() {
        boolean alloed3gcall = false;
        boolean allowVoipCall = false;
        // Stays -1 when there is no primary account, which the callingMode <= 0 check below then
        // rejects.
        int callingMode = -1;
        boolean endCallGrabber = false;
        ENetworkType networkType = mNetworkStateReceiver.getActiveNetworkEvent().getNetworkType();
        Log.d(LOG_TAG, "Connection type is " + networkType.toString());
        
        if (networkType == ENetworkType.WIFI) {
            alloed3gcall = true;
        } else if (networkType == ENetworkType.MOBILE) {
            Account accPrimary = mAccounts.getPrimaryAccount();
            if (accPrimary != null) {
                alloed3gcall = getAllow3gCallAcc(accPrimary);
                allowVoipCall = getAllowVoipCallAcc(accPrimary);
                callingMode = accPrimary.getInt(EAccountSetting.GenbandMobileDataCallingMode);
                endCallGrabber = accPrimary.getBool(EAccountSetting.GenbandAccEnableCallGrabber);
                
                Log.d(LOG_TAG, "Primary account " + accPrimary.getStr(EAccountSetting.AccountName));
            } else {
                Log.w(LOG_TAG, "Primary Account is null");
            }
            
            Log.d(LOG_TAG, "3G data  is " + (alloed3gcall ? "allowed" : "not allowed") + "!");
            Log.d(LOG_TAG, "Cell Data VoIP calls are " + (allowVoipCall ? "allowed" : "not allowed") + "!");
            Log.d(LOG_TAG, "callingMode = " + callingMode + ", endCallGrabber=" + (endCallGrabber ? "true" : "false"));
            
            // On cell data the mode must be set (above zero) and 3G must be allowed; after that,
            // either VoIP calls or the call grabber must be enabled.
            if (callingMode <= 0 || !alloed3gcall) {
                return false;
            }
            
            if (!allowVoipCall && !endCallGrabber) {
                return false;
            }
        } else {
            Log.w(LOG_TAG, "No valid data connection!");
            return false;
        }

        return true;
    }
    
    @Override
    public void dispositionPushToMobile(int callId) {
        // stopRing true makes disposeIncomingCall flag the matching stored call before sending the
        // request; a failure only logs and shows a short toast.
        if (!disposeIncomingCall(callId, ECallDispositionMode.pushCell, true)) {
            Log.e(LOG_TAG, "Failed to proceed Push to Mobile");
            String advertise = getContext().getString(R.string.tFailedPushToMobile);
            Toast.makeText(getContext(), advertise, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void dispositionSendToVoicemail(int callId) {
        if (!disposeIncomingCall(callId, ECallDispositionMode.sendVM, true)) {
            Log.e(LOG_TAG, "Failed to proceed Send to Voicemail");
            String advertise = getContext().getString(R.string.tFailedSendToVoicemail);
            Toast.makeText(getContext(), advertise, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public boolean isIncomingVoIPAvailable (String nickname) {
        Log.i(LOG_TAG, "isIncomingVoIPAvailable - " + nickname);
        ENetworkType networkType = mNetworkStateReceiver.getActiveNetworkEvent().getNetworkType();
        // On WiFi the answer is true unless WifiCM is on and the WiFi mode is neither VOIP nor
        // PROMPTME, with CCCD on or with PresentAllInCalls off. An unknown nickname or WifiCM off
        // allows the call.
        if (networkType == ENetworkType.WIFI) {
            Log.d(LOG_TAG, "Incoming VoIP allowed - con_type is WiFi");
            Account acc = mAccounts.getAccountByNickname(nickname);
            if (acc != null) {
                boolean genbandEnableWifi = acc.getBool(EAccountSetting.GenbandAccEnableWifiCM);
                if (genbandEnableWifi) {
                    int wifiCallingModeIdx = acc.getInt(EAccountSetting.GenbandAccWifiCallingMode);
                    GenbandCallMode wifiCallingMode = GenbandCallMode.Companion.fromIntValue(wifiCallingModeIdx);
                    boolean cccdEnabled = acc.getBool(EAccountSetting.GenbandAccCCCDEnable);
                    
                    // With CCCD on, the mode check always applies; without it, PresentAllInCalls
                    // lets every call through.
                    if (cccdEnabled) {
                        if (wifiCallingMode != MOBILE_DATA_CLIENT_MODE_USE_VOIP && wifiCallingMode != MOBILE_DATA_CLIENT_MODE_USE_PROMPTME) {
                            Log.d(LOG_TAG, "Incoming VoIP allowed - but shouldn't present Answer button");
                            return false;
                        }
                    } else {
                        boolean presentAllIncall = acc.getBool(EAccountSetting.GenbandAccPresentAllInCalls);
                        if (!presentAllIncall) {
                            if (wifiCallingMode != MOBILE_DATA_CLIENT_MODE_USE_VOIP && wifiCallingMode != MOBILE_DATA_CLIENT_MODE_USE_PROMPTME) {
                                Log.d(LOG_TAG, "Incoming VoIP allowed - but shouldn't present Answer button");
                                return false;
                            }
                        }
                    }
                }
            }
            
            return true;

        } else if (networkType == ENetworkType.MOBILE) {
            // This global switch is checked before any account lookup and overrides all
            // per-account settings.
            if (!mSettings.getBool(ESetting.AllowVoipCalls)) {
                Log.i(LOG_TAG, "VoIP calls over Cell Data network are disabled for all accounts");
                return false;
            }

            Account acc = mAccounts.getAccountByNickname(nickname);
            if (acc != null) {
                // Both per-account cell-data permissions must hold; they are read through the
                // helpers that invert the settings when FeatureGenband is on.
                if (getAllow3gCallAcc(acc) && getAllowVoipCallAcc(acc)) {
                    int callingModeIdx = acc.getInt(EAccountSetting.GenbandMobileDataCallingMode);
                    GenbandCallMode callingMode = GenbandCallMode.Companion.fromIntValue(callingModeIdx);
                    boolean cccdEnabled = acc.getBool(EAccountSetting.GenbandAccCCCDEnable);
                    
                    if (cccdEnabled) {
                        if (callingMode != MOBILE_DATA_CLIENT_MODE_USE_VOIP && callingMode != MOBILE_DATA_CLIENT_MODE_USE_PROMPTME) {
                            Log.d(LOG_TAG, "Incoming VoIP allowed - but shouldn't present Answer button");
                            return false;
                        }
                    } else {
                        boolean presentAllIncall = acc.getBool(EAccountSetting.GenbandAccPresentAllInCalls);
                        if (!presentAllIncall) {
                            if (callingMode != MOBILE_DATA_CLIENT_MODE_USE_VOIP && callingMode != MOBILE_DATA_CLIENT_MODE_USE_PROMPTME) {
                                // A click-to-call placed within the last ten seconds is still
                                // marked in mGenbandSpecificCall, and it lets the incoming leg be
                                // presented even in a non-VoIP mode.
                                if (getGenbandSpecificCallCode() == MOBILE_DATA_CLIENT_MODE_USE_C2DIAL) {
                                    Log.i(LOG_TAG, "Incoming VoIP allowed - Genband Click to Call");
                                    return true;
                                }
                                Log.i(LOG_TAG, "Genband calling mode is not set to allow VoIP calls!");
                                return false;
                            }
                        }
                        // Reached when PresentAllInCalls is on, or when the mode is VOIP or
                        // PROMPTME.
                        Log.d(LOG_TAG, "Incoming VoIP allowed - callingMode is VoIP");
                        return true;
                    }
                } else {
                    Log.i(LOG_TAG, "Cell data network usage restricted for this account");
                    return false;
                }
            } else {
                // An unknown nickname on cell data is logged and then falls through to true.
                Log.e(LOG_TAG, "Cannot find account for nickname: " + nickname);
            }
            return true;
            
        }
        
        // Any network type other than WiFi or MOBILE ends here.
        Log.i(LOG_TAG, "Incoming VoIP not allowed, since connection type is not determined!");
        return false;
    }
    
    @Override
    public GenbandCallMode getGenbandSpecificCallCode() {
        // Non-null only while a CS, click-to-call or SSD call placed in the last ten seconds is
        // still marked.
        return mGenbandSpecificCall;
    }

    @Override
    public String pushToVoIP(Account acc) {
        boolean callSucceeded = false;
        String advertise = null;
        
        // Each failed check overwrites advertise, so the last failing check's message is returned.
        // The grab attempt is skipped when any of these checks fails.
        if (null == acc || acc.getState() != ERegistrationState.Registered) {
            advertise = "No registered account.";
            Log.w(LOG_TAG, advertise);
        }
        
        // With FeatureGenband on, both the enable flag and the grab URI come from the account;
        // otherwise both come from global settings.
        boolean isFeatureGenband = mSettings.getBool(ESetting.FeatureGenband);
        boolean isGrabCallEnabled = isFeatureGenband ? acc != null && acc.getBool(EAccountSetting.GenbandAccGrabCallEnabled) 
                                                    : mSettings.getBool(ESetting.GrabCallEnabled);
        if (null == acc || !isGrabCallEnabled) {
            advertise = "GrabCall feature is not enabled! Can not grab call.";
            Log.w(LOG_TAG, advertise);
        }
        
        if (mSettings.getBool(ESetting.GrabCallRequireNativeCall) && !isNativeCallInProgress()) {
            advertise = "No cell call is in progress. Can not make pushToVoIP action.";
            Log.w(LOG_TAG, advertise);
        }
        
        if (!mNetworkStateReceiver.getActiveNetworkEvent().getHasNetwork()) {
            advertise = "No data connection. Can not make pushToVoIP action.";
            Log.w(LOG_TAG, advertise);
        }
        
        if (advertise != null) {
            return advertise;
        }
        
        // acc cannot be null at this point, because a null account sets advertise above and
        // returns early.
        String grabCallSipUri = (acc == null) ? "" : 
                                    isFeatureGenband ? acc.getStr(EAccountSetting.GenbandAccGrabCallSipUri) : 
                                                        mSettings.getStr(ESetting.GrabCallSipUri);
                                                            
        if (!TextUtils.isEmpty(grabCallSipUri)) {
            callSucceeded = grabCall(grabCallSipUri, (acc == null) ? null : acc.getNickname());
        } else {
            advertise = "Invalid GrabCallSipUri! Can not make pushToVoIP action.";
            Log.e(LOG_TAG, advertise);
        }

        // When the URI was empty, advertise already holds that message; otherwise the last call
        // error's description or a fixed text is returned.
        if(!callSucceeded) {
            if (advertise==null) {
                if(null == getLastError()) { 
                    advertise = "Cannot place call!";
                } else {
                    advertise = getLastError().getDescription();
                }
            }
            return advertise;
        }
        return null;
    }
    
    @Override
    public boolean isPushedToCell() {
        // mPushToCell is inherited; it is set by the off-hook and native incoming handling below
        // and cleared on idle or when the phone becomes ready.
        return mPushToCell;
    }
    
    /**
     * Places the grab through the base seven-argument call with the Generic call type and no
     * display name.
     */
    private boolean grabCall(String uri, String fromNickname) {
        return call(uri, fromNickname, null, false, true, CallData.ECallType.Generic, false); 
    }

    @Override
    public boolean disposeIncomingCall(int callId, ECallDispositionMode callDisposition, boolean stopRing) {

        // Without a SIP stack manager nothing happens, not even stopping the ringtone.
        SipStackManager sdkStackManager = getStackManager();
        if (sdkStackManager == null) {
            return false;
        }
        // The ringtone stops for every request that reaches the stack, whether or not stopRing is
        // set.
        stopRingtone();
        CallData disposedCallData = null;
        // mark it in storage, call might not be in GUI yet
        if (stopRing) {
            // mCalls is locked only for the search; the record that is found is updated outside
            // the lock.
            synchronized (mCalls) {
                for (CallData c : mCalls) {
                    if (c.getCallId() == callId) {
                        disposedCallData = c;
                        break;
                    }
                }
            }
            if (null != disposedCallData) {
                disposedCallData.setDirection(1);
                // Ordinal 1 marks the call as redirected and ordinal 0 marks it as sent to
                // voicemail; any other ordinal clears both flags.
                disposedCallData.setCallRedirected(callDisposition.ordinal() == 1);
                disposedCallData.setCallDispositionVM(callDisposition.ordinal() == 0);
            }
        }

        Account primaryAcc = mAccounts.getPrimaryAccount();
        if (primaryAcc != null) {
            // The disposition target is built from the primary account's domain, so a missing
            // primary account fails the request and returns false.
            String address = "sip:mymobile@" + primaryAcc.getStr(EAccountSetting.Domain);
            Log.d(LOG_TAG, "performing call disposition with following parameters: call_id = " + callId
                    + ", mode: " + callDisposition.toString() + "/n address: " + address);
            boolean result = sdkStackManager.getCallManager().callDisposition(callId, callDisposition.ordinal(), address);
            
            // A successful ordinal-1 disposition expects a native call to follow, so
            // mWaitingNative lets the next native event mark the call as pushed to cell.
            if (result && callDisposition.ordinal() == 1) {
                mWaitingNative = true;
            }
            return result;
        }
        
        return false;
    }
    
    @Override
    public void dialNative(String contact, boolean pushToCell) {
        // Records whether this native dial is a push to cell before the base class dials; false
        // clears any pending expectation.
        mWaitingNative = pushToCell;
        super.dialNative(contact, pushToCell);
    }
    
    
    /**
     * Handles call status change notifications
     * call-id - call id
     */
    @Override
    public void onCallStateChange(int callId) {
        
        SipStackManager sdkStackManager = getStackManager();
        if (sdkStackManager == null) {
            return;
        }
        
        // call has been registered by manager
        CallData callData = sdkStackManager.getCallManager().getCall(callId);

        if (callData == null) {
            Log.e(LOG_TAG, "onCallStateChange: Could not find call data for call-id = " + callId);
            return;
        }

        ECallStates newState = callData.getCallState();
        ECallStates oldState = callData.getPrevCallState();
        Log.d(LOG_TAG, "onCallStateChange: call-id = " + callData.getCallId() + " newState = " + newState + " oldState = "
                + oldState);

        Log.d(LOG_TAG, "onCallStateChange: remoteUri = " + callData.getRemoteUri() + " mWaitingNative=" + mWaitingNative + " mPushToCell="
                + mPushToCell);
        
        // A 302 response with no pending native hand-off is treated as a plain forward and is not
        // passed to the base handler at all.
        if (callData.getStatusCode() == EStandardSipStatus.SC_MOVED_TEMPORARILY.getCode()) {
            if (!mWaitingNative && !mPushToCell) {
                Log.d(LOG_TAG, "Call has been forwarded, status code 302");
                return;
            }
        }
        
        // The waiting flag survives only disconnect events; any other state change for any call
        // clears it.
        if (mWaitingNative && newState != ECallStates.STATE_DISCONNECTED)
        {
            mWaitingNative = false;
        }
        super.onCallStateChange(callId);
    }
    
    
    @Override
    protected boolean handleIncomingCallRejection(Account primaryAcc, boolean localReject, boolean declineCall, CallData callData) {
            
        // -1 means no explicit SIP code, so a decline then hangs up as busy.
        int statusCode = -1;
        ECallDispositionMode callDisposition = null;

		boolean toWriteLog = false; 
        
        // Returns true when the call was disposed of or hung up here, and false when nothing was
        // done with it.
        if (primaryAcc != null) {
            if (primaryAcc.getBool(EAccountSetting.GenbandAccCCCDEnable)) {
                // Genband mode ON
                if(!localReject) {
                    // call is not rejected on VoIP side for CCCD, Use dispositionIncomingCall API instead
                    callDisposition = (ECallDispositionMode) primaryAcc.getEnum(EAccountSetting.CallDisposition, ECallDispositionMode.class);
                    Log.d(LOG_TAG, "onCallStateChange: call disposition is " + callDisposition.toString());
                }
                else {
                    // call rejected from VoIP side do NOT take any action
                }
            } else { // No CCCD enabled
                boolean presentAllIncall = primaryAcc.getBool(EAccountSetting.GenbandAccPresentAllInCalls);
                if (!presentAllIncall) {
                    int callingModeIdx = primaryAcc.getInt(EAccountSetting.GenbandMobileDataCallingMode);
                    GenbandCallMode callingMode = GenbandCallMode.Companion.fromIntValue(callingModeIdx);
                    ENetworkType netType = mNetworkStateReceiver.getActiveNetworkEvent().getNetworkType();
                    
                    // On WiFi the decline depends only on the WiFi calling mode, and only when
                    // WifiCM is on; otherwise callingMode keeps the cell-data value and is only
                    // logged.
                    if (netType == ENetworkType.WIFI) {
                        Log.d(LOG_TAG,  "Wifi network"); 
                        boolean wifiCM = primaryAcc.getBool(EAccountSetting.GenbandAccEnableWifiCM);
                        if (wifiCM) {
                            int wifiCallingModeIdx = primaryAcc.getInt(EAccountSetting.GenbandAccWifiCallingMode);
                            callingMode = GenbandCallMode.Companion.fromIntValue(wifiCallingModeIdx);
                            if (!(callingMode == MOBILE_DATA_CLIENT_MODE_USE_VOIP ||  callingMode == MOBILE_DATA_CLIENT_MODE_USE_PROMPTME)) {
                                declineCall = true;
                                statusCode = EStandardSipStatus.SC_REQUEST_TIMEOUT.getCode();
                            } else {
                                // if ALWAYS/ASK MODE send status to SIP
                            }
                        }
                    } else if (netType == ENetworkType.MOBILE) {
                        Log.d(LOG_TAG,  "Cell network"); 
                        // Special case for ALWAYS mode when VoIP/3G disabled at DeviceSettings - generate CallLog
                        if ((!getAllowVoipCallAcc(primaryAcc) || !mSettings.getBool(ESetting.AllowVoipCalls)) 
                                && callingMode == MOBILE_DATA_CLIENT_MODE_USE_PROMPTME) {
                            declineCall = true;
                            statusCode = EStandardSipStatus.SC_REQUEST_TIMEOUT.getCode();
							toWriteLog = true;
                        }
                        
                        // Every cell-data case is declined with 408 except VoIP allowed together
                        // with VOIP or PROMPTME mode; the PROMPTME case above also asks for a
                        // call-log entry.
                        if ((getAllowVoipCallAcc(primaryAcc) && mSettings.getBool(ESetting.AllowVoipCalls))        // Present calls is allowed
                                && (callingMode == MOBILE_DATA_CLIENT_MODE_USE_VOIP || callingMode == MOBILE_DATA_CLIENT_MODE_USE_PROMPTME)) {
                            // ALWAYS or ASK mode. Nothing to do, display call as usual
                        }
                        else {
                            // send error 408
                            statusCode = EStandardSipStatus.SC_REQUEST_TIMEOUT.getCode();
                            declineCall = true;
                        }
                    }
                    Log.d(LOG_TAG,  "onCallStateChange: CCCD disabled. Calling Mode is  " + callingMode);
                } else {
                    // override callMode setting when present all incalls is turned ON
                    ENetworkType netType = mNetworkStateReceiver.getActiveNetworkEvent().getNetworkType();
                    // With PresentAllInCalls on, the mode is ignored: only cell data with VoIP
                    // disallowed is declined, and that decline is logged. WiFi and other networks
                    // leave the call alone.
                    if(netType == ENetworkType.MOBILE) {
                        Log.d(LOG_TAG,  "Cell network"); 
                        if (getAllowVoipCallAcc(primaryAcc) && mSettings.getBool(ESetting.AllowVoipCalls)) {       // handle call as usual
                        } else {        // send error 408.
                            declineCall = true;
                            statusCode = EStandardSipStatus.SC_REQUEST_TIMEOUT.getCode();
							toWriteLog = true;
                        }
                    }
                }
            }
        } else {
            Log.e(LOG_TAG,  "primaryAcc is null");
            // No primary account means a decline with no status code, which leads to a busy
            // hang-up below.
            declineCall = true;
        }
        
        // dispositionIncoming call mode must be always handled, regardless of network or callMode                    
        if (callDisposition != null && callDisposition.ordinal() < 2) {
            callData.setCallRedirected(callDisposition.ordinal() == 1);
            callData.setCallDispositionVM(callDisposition.ordinal() == 0);
            // stopRing is false because the call data was flagged just above; if the disposition
            // fails it is logged and the method returns false without hanging up.
            if (disposeIncomingCall(callData.getCallId(), callDisposition, false)) {
                return true;
            }
            else {
                Log.e(LOG_TAG, "Failed to proceed " + callDisposition.toString());
            }
        } else {
            // A disposition with ordinal 2 or above, or no disposition at all, ends up here.
            if (declineCall || localReject) {
                callData.setCallRejected(true);
                SipStackManager stackManager = getStackManager();
                // With a code, the call is hung up with that code, an explicit log entry is
                // written only when toWriteLog was set, and the call's own log flag is then
                // cleared. Without a code, the call is hung up as busy.
                if (statusCode > 0) {
                    if (stackManager != null) {
                        stackManager.getCallManager().hangupCallByCode(callData.getCallId(), statusCode);
                    }
					if (toWriteLog) {
						writeToCallLog(callData);
					}
                    callData.setToWriteLog(false);
                } else {
                    if (stackManager != null) {
                        stackManager.getCallManager().hangupCallBusy(callData.getCallId());
                    }
                }
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    public void rearrangeCallingString(String phoneNumberInput, Account acc, boolean usePrefix) {

        // Results go into the inherited lNormalizedNumber and lOutUri, which callers such as
        // placeSsdCall read afterwards; both fields are cleared first.
        lNormalizedNumber = "";
        lOutUri = "";
        String filteredNumber = "";
        String prefixInternal = (usePrefix) ? mSettings.getStr(ESetting.CustomPrefixCallingNumber) : "";

        String arrangedString = arrangePauses(phoneNumberInput);
        StringBuilder outUri = new StringBuilder(64);
        
        // An '@' after the first character means a full address, which the base class handles
        // entirely; an '@' at index 0 does not count.
        if (arrangedString.indexOf("@") > 0) {
            // someone calls to address
            super.rearrangeCallingString(phoneNumberInput, acc, usePrefix);
        } else {
            if (Validator.containsCharacters(arrangedString)) {
                // someone calls to string-id
                lNormalizedNumber = arrangedString;
                // Quick-start targets leave the call-log number untouched; for other numbers the
                // old value is saved in mPrevNumberForCallLog before it is replaced.
                if(!genbandQSfeature(lNormalizedNumber)) {
                    mPrevNumberForCallLog = getNumberForCallLog();
                    setNumberForCallLog(lNormalizedNumber + pausesString);
                }
            } else {
                // Keeps digits and the listed separators and dial characters and drops everything
                // else; for example, 555%1234 becomes 5551234 before sanitising.
                for (int i = 0; i < arrangedString.length(); i++) {
                    Character tempNum = arrangedString.charAt(i);
                    if (Character.isDigit(tempNum) || "-_+*#.,@()pw /$:".indexOf(tempNum) > -1) {
                        filteredNumber += arrangedString.charAt(i);
                    }
                }

                filteredNumber = Validator.getSanitizedPhoneNumber(filteredNumber);
                if(!genbandQSfeature(filteredNumber)) {
                    // remember that filteredNumber is originally imputed
                    // now save all info for calllog if current number was empty an before it was some valid one
                    mPrevNumberForCallLog = getNumberForCallLog();
                    setNumberForCallLog(filteredNumber + pausesString);
                }
                // The dial plan is applied after the call-log number is set, so the log keeps the
                // sanitised number plus pauses rather than the dial-planned form.
                lNormalizedNumber = DialPlanHelper.applyDialPlan(filteredNumber, acc);
            }
            
            
            // acc must be non-null on this path; its domain is used in every URI that is not a
            // meet-me URI.
            final String domain = acc.getStr(EAccountSetting.Domain);
            Log.d(LOG_TAG, "Using domain " + domain);
            // Meet-me numbers take the primary account's conference URI from makeMeetMeURI; with
            // no primary account, lOutUri stays empty.
            if (isGenbandMeetMeConference(lNormalizedNumber)) {
                if (mAccounts.getPrimaryAccount() != null) {
                    outUri.append(makeMeetMeURI());
                } else {
                    Log.w(LOG_TAG, "primary account is null");
                }
            } else {
                // Example: prefix 9, number 5551234 and domain D give sip:95551234@D, with
                // ;user=phone appended when TelUri is set.
                outUri.append("sip:").append(prefixInternal).append(lNormalizedNumber).append('@').append(domain);
                if(acc.getBool(EAccountSetting.TelUri)) {
                    outUri.append(";user=phone");
                }
            }
            lOutUri = outUri.toString();
        }
    }
    
    @Override
    public boolean canAutoRecordCall(CallData callData) {
        // Grabber calls are never auto-recorded, whatever the base class decides.
        return !isCallGrabberEnabled(callData.getRemoteUser()) && super.canAutoRecordCall(callData);
    }

    @Override
    protected boolean callWithDialData(DialData dialData) {        
        boolean callStarted = true;
        // A contact that CrashTestUtils.onCall consumes is treated as canceled and reported as
        // started, just like a null contact.
        if (dialData.contact != null && !CrashTestUtils.onCall(dialData.contact, getContext())) {
            int resGenbandSpecificCall = 0;
            // Clears the marker of any previous special call, so the genbandSpecificCall result
            // below reflects only this dial.
            cancelGenbandSpecificCallTimer();
            
            if (mSettings.getBool(ESetting.EmergencyNumbersFiltering) && Validator.isEmergencyNumber(mEmergencyNumberList, dialData.contact)) {
                Log.d(LOG_TAG, dialData.contact + " is emergency number. " + mDeviceFeatures.getHasTelephony());
                // With telephony, emergency numbers go to the native dialer and the method returns
                // true; without telephony they continue as a normal dial.
                if (mDeviceFeatures.getHasTelephony()) {
                    Log.d(LOG_TAG, "Broadcasting intent ACTION_CALL number is " + dialData.contact);

                    if (!PermissionHandler.checkPermission(getContext(), Manifest.permission.CALL_PHONE)) {
                        // if permission not granted yet notify and make call with native dialer
                        mCleanNumberToBeCalledWithNativeDialer = dialData.contact;
                        PermissionHandler.notify(Manifest.permission.CALL_PHONE, 107, getContext().getString(R.string.tCallPhonePermMissingExpl));
                    } else {
                        directCallToNative(dialData.contact, true);
                    }
                    
                    return true;
                } else {
                    Log.d(LOG_TAG, "Processing Emergency call over VoIP");
                }
              
            }
            
            // Default case.
            Account accDefault = mAccounts.getPrimaryAccount();

            // Check for empty dialData.contact
            Log.d(LOG_TAG, "Default case.");
            // An empty contact redials mLastGoodDialledUri; when none is recorded, the dial fails
            // with an error message.
            if (dialData.contact.isEmpty()) {
                if (TextUtils.isEmpty(mLastGoodDialledUri)) {
                    String advertise = getContext().getString(R.string.msgNoAddressAvailable);
                    mBriaError = new BriaError(advertise);
                    return false;
                } else {
                    dialData.contact = mLastGoodDialledUri;
                }
            }
            // While a native call runs and no push to cell is in effect, the mode logic is skipped
            // and the base VoIP dial is used.
            if (isNativeCallInProgress() && !mPushToCell) {
                callStarted = super.callWithDialData(dialData);
            } else {

                resGenbandSpecificCall = genbandSpecificCall(accDefault, dialData.contact, dialData.nickname, dialData.contactDisplayName, dialData.offerVideo, dialData.forGrab, dialData.isPrefixCall, dialData.callingMode);
                if (resGenbandSpecificCall != 0) {
                    Log.d(LOG_TAG, "Genband specific call. resGenbandSpecificCall=" + resGenbandSpecificCall);
                    // -1 is a failure with mBriaError set and 1 means handled here; 0 falls back
                    // to the base VoIP dial below.
                    callStarted = (resGenbandSpecificCall > 0) ? true : false;
                } else {
                    callStarted = super.callWithDialData(dialData);
                }
            }            
        } else {
            callStarted = true; // operation was canceled
        }
        return callStarted;
    }

    @Override
    protected boolean isAnonymous() {
        // Caller-ID blocking is read from the first account in the list, not from the primary
        // account.
        List<Account> accounts = BriaGraph.INSTANCE.getAccounts().getAccounts();
        Account defaultAccount = accounts.get(0);
        return defaultAccount.getBool(EAccountSetting.CallNumberDisplayBlocking);
    }

    @Override
    public void idle(int callId) {
        // An idle call ends any special-call marker and timer before the base handling runs.
        cancelGenbandSpecificCallTimer();    
        super.idle(callId);
    }

    @Override
    protected void writeToCallLog(CallData callData) {
        // Grabber calls are left out of the call log, including entries requested from
        // handleIncomingCallRejection.
        if(!isCallGrabberEnabled(callData.getRemoteUser())){
            super.writeToCallLog(callData);
        } else {
            Log.d(LOG_TAG,"Genband QuickStart menu feature won't be logged!");
        }
    }
    
    @Override
    public void OnNativeIncomingCall(ITAPICallSession session) {
        Log.d(LOG_TAG, "OnNativeIncomingCall(" + session.getRemotePartyAddress() + ")");
        // A native incoming call inside the post-transfer window counts as the awaited native leg;
        // the window is closed in either case.
        if (this.mWaitingNativeIncoming) {
            this.mWaitingNative = true;
        }       
        this.mWaitingNativeIncoming = false;
        
        // Any pending native expectation becomes a confirmed push to cell.
        if (mWaitingNative) {
            this.mPushToCell = true;
            this.mWaitingNative = false;
        }
    }
    
    @Override
    public void OnPhoneReady() {
        super.OnPhoneReady();
        // Clears the push-to-cell state after the base ready handling.
        this.mPushToCell = false;
    }
    
    @Override
    public void transfer(int cid, String destAddress, String startMsg, boolean blindTransfer) {
        super.transfer(cid, destAddress, startMsg, blindTransfer);
        
        // After a blind transfer, a native incoming call is expected; a new 20-second window
        // replaces any earlier one.
        if (blindTransfer) { 
            if (this.waitNativeThread != null) {
                Log.d(LOG_TAG, "Interrupting the native waiting thread");
                this.waitNativeThread.interrupt();
                this.waitNativeThread = null;
            }
            this.mWaitingNativeIncoming = true;
            
            
            this.waitNativeThread = new Thread("WaitNativeThread") {
                private final long TWENTY_SECONDS = 20000;

                public void run() {
                    try {
                        // Interruption by a newer transfer also lands in this catch, and the flag
                        // is then cleared.
                        Thread.sleep(TWENTY_SECONDS);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                    mWaitingNativeIncoming = false;
                }
            };
            this.waitNativeThread.start();
        }
    }
    
    @Override
    protected boolean restoreDeviceOnCallDisconnect() {
        // While the call is pushed to cell, the device state is not restored when a VoIP call
        // disconnects.
        return !mPushToCell;
    }
    
    @Override
    protected boolean handleTapiStatusChange(ECallStatus status) {
        // Off hook while waiting confirms the push to cell, and idle ends it. While pushed, every
        // status returns true, so those statuses are handled here.
        if (mWaitingNative && status == ECallStatus.EStatusOffHook) {
            mWaitingNative = false;
            mPushToCell = true;
        }
        
        if (mPushToCell) {
            if (status == ECallStatus.EStatusIdle) {
                mPushToCell = false;
            }
            return true;
        }
        return false;
    }
    
//=================== private ===============

    private boolean rearrangeCallingStringForCircuitSwitch(String phoneNumberInput, Account acc) {
        String filteredNumber = "";
        lNormalizedNumber = "";
        lOutUri = "";

        String arrangedString = arrangePauses(phoneNumberInput);
        
        
        // Only the part before the first '@' is kept, so 5551234@D becomes 5551234; a leading '@'
        // leaves the string whole because split[0] is empty.
        if (arrangedString.contains("@")) {
            String[] split = arrangedString.split("@");
            if (split.length > 0 && !TextUtils.isEmpty(split[0])) {
                arrangedString = split[0];         
            }
        }
        
        // Cut the non digit characters, including the pauses
        filteredNumber = Validator.getNumericPhoneNumber(arrangedString);
        // Input with no digits returns false and leaves the call-log number unchanged; otherwise
        // lOutUri is just the dial-planned number, with no scheme or domain.
        if(!TextUtils.isEmpty(filteredNumber)) {
            mPrevNumberForCallLog = getNumberForCallLog();
            setNumberForCallLog(filteredNumber + pausesString);
            lNormalizedNumber = DialPlanHelper.applyDialPlan(filteredNumber, acc);
            
            lOutUri += lNormalizedNumber;
            return true;
        }
        return false;
    }

    private String makeMeetMeURI() {
        final StringBuilder uri = new StringBuilder(64);
        // The primary account is read from the graph; both callers have already checked that a
        // primary account exists.
        final Account acc = BriaGraph.INSTANCE.getAccounts().getPrimaryAccount();
        final String domain = acc.getStr(EAccountSetting.Domain);

        final String chairPin = acc.getStr(EAccountSetting.ChairpersonPIN);
        final String accessCode = acc.getStr(EAccountSetting.GenbandAccMeetMeAccessCode);
        final String confUri = acc.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri);
        
        // An empty conference URI yields an empty string.
        if (!TextUtils.isEmpty(confUri)) {
            if (!confUri.startsWith("sip:")) {
                    uri.append("sip:");
            }
            uri.append(confUri);
            uri.append('@');
            uri.append(domain);
           
            // Without a chair PIN the URI is bare, for example sip:777@D, and the access code is
            // not used.
            if (TextUtils.isEmpty(chairPin)) {
                Log.i(LOG_TAG, "makeMeetMeUri - chairPin is empty: " + uri.toString());
                return uri.toString();
            }
        
            // With a PIN, the URI is wrapped in angle brackets with parameters; for example,
            // access code 99 and PIN 1234 give <sip:777@D;accesscode=99;chairpin=1234>.
            uri.insert(0, '<');
            if (!TextUtils.isEmpty(accessCode)) {
                uri.append(";accesscode=");
                uri.append(accessCode);
            }
            uri.append(";chairpin"); 
            
            uri.append('=');
            uri.append(chairPin);
            uri.append('>');
        }
         
        Log.i(LOG_TAG, "makeMeetMeUri - " + uri.toString());

        return uri.toString();
    }

    private boolean dialCSNumber(boolean pushToCell) {
        // Refuses while a native call is active, so a push to cell or a grab cannot start a second
        // native call.
        if (isNativeCallInProgress()) {
            Log.w(LOG_TAG, "Native call is in progress. Can not complete dialCSNumber.");
            return false;
        }

        Account acc = mAccounts.getPrimaryAccount();
        if (acc != null && acc.getState() == ERegistrationState.Registered) {
            String grabberNumber = acc.getStr(EAccountSetting.GenbandAccGrabberCSNumber);
            Log.i(LOG_TAG, "Calling circuit switched cell number " + grabberNumber);
            // The grabber number is dialed as it is, through the dialNative override that records
            // pushToCell.
            dialNative(grabberNumber, pushToCell);
            return true;
        }
        
        Log.w(LOG_TAG, "Can not complete dialCSNumber. No valid primary account!");
        return false;
    }

    private boolean isGenbandMeetMeConference(String remoteAddr) {

        if (remoteAddr != null) {
            
            Account acc = mAccounts.getPrimaryAccount();
            if (acc != null && acc.getState() == ERegistrationState.Registered) {
                
                // Check the first possibility
                if (remoteAddr.equalsIgnoreCase(acc.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri))) {
                    return true;
                }

                // Check the second
                boolean isMeetMeConferenceEnabled = acc.getBool(EAccountSetting.GenbandAccEnableMeetMeConference);
                String meetMeConferenceUri = acc.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri);

                // The suffix match needs the feature enabled and the address to be the URI
                // followed exactly by QS, case-sensitive: 777QS matches 777, but 777qs does not.
                if (isMeetMeConferenceEnabled && meetMeConferenceUri != null && remoteAddr.length() > meetMeConferenceUri.length() && 
                        remoteAddr.startsWith(meetMeConferenceUri) && remoteAddr.substring(meetMeConferenceUri.length()).equals("QS")) {
                    return true;
                }
            }
        }

        return false;

    }


    private void handleGenbandSpecificSSDCall(Account accDefault, String contact) {
        // placeSsdCall returns true as soon as its thread starts, so only the setting being off or
        // no registered account reaches the else. mGenbandSpecificCall then stays null and the
        // dial falls back to VoIP.
        if (accDefault.getBool(EAccountSetting.GenbandAccEnableSingleStageDialing) && placeSsdCall(contact)) {
            getToaster().toastLongWhenInForeground(getContext().getString(R.string.tCallInProgressWait));
            mGenbandSpecificCall = MOBILE_DATA_CLIENT_MODE_USE_SSD;
        } else {
            getToaster().toastLongWhenInForeground(getContext().getString(R.string.tNoWlanInternetAccess));
        }
    }
    
    private void handleGenbandSpecificClickToCall(Account accDefault, String contact) {
        if (accDefault.getBool(EAccountSetting.GenbandAccEnableClickToCall)) {            
            // Meet-me targets are expanded to the full conference URI before the click-to-call
            // request.
            String adressToCall = isGenbandMeetMeConference(contact) ? makeMeetMeURI() : contact;
            // If placement fails, the message is already in mBriaError and neither a toast nor a
            // mode is set, so the dial falls back to VoIP.
            if (placeClick2Call(adressToCall)) {
                getToaster().toastLongWhenInForeground(getContext().getString(R.string.tCallInProgressWait));
                mGenbandSpecificCall = MOBILE_DATA_CLIENT_MODE_USE_C2DIAL;
            }
        } else {
            getToaster().toastLongWhenInForeground(getContext().getString(R.string.tNoWlanInternetAccess));
        }
    }
    
    private void handleGenbandSpecificCSCall(Account accDefault, String contact) {
        // Dials the call-log number (digits plus pauses) natively, not lNormalizedNumber. When
        // there are no digits, a failure toast is shown and the dial falls back to VoIP.
        if (rearrangeCallingStringForCircuitSwitch(contact, accDefault)) {
            dialNative(getNumberForCallLog(), false);
            mGenbandSpecificCall = MOBILE_DATA_CLIENT_MODE_USE_CS;
        } else {
            getToaster().toastLongWhenInForeground(getContext().getString(R.string.tCircuitSwitchCallFailed));
        }
    }
    
    /**
     * Returns -1 for an error recorded in mBriaError, 1 when the dial was placed here or handed to
     * a dialog or edit request, and 0 when the caller should dial over VoIP.
     */
    private int genbandSpecificCall(Account accDefault, String contact, String nickName, String contactDisplayName, boolean offerVideo, boolean forGrab, boolean prefixCall,
            GenbandCallMode callingMode) {

        // Every special mode needs a registered primary account; otherwise the result is -1 with
        // an error message.
        if (accDefault == null || accDefault.getState() != ERegistrationState.Registered) {
            String advertise = getContext().getString(R.string.tThereIsNoActiveAccount);
            Log.w(LOG_TAG, advertise);
            mBriaError = new BriaError(advertise);
            return -1;
        }

        
        ENetworkType netType = mNetworkStateReceiver.getActiveNetworkEvent().getNetworkType();
        // On WiFi with WifiCM off, 0 sends the dial to plain VoIP.
        if (netType == ENetworkType.WIFI && !accDefault.getBool(EAccountSetting.GenbandAccEnableWifiCM)) {
            Log.d(LOG_TAG, "Wifi calling mode is disabled");
            return 0;
        }
        
        // A mode passed in overrides the account setting; otherwise the WiFi or cell-data setting
        // is chosen according to the current network.
        if (callingMode == null) {
            EAccountSetting accSetting = (netType == ENetworkType.WIFI) ? EAccountSetting.GenbandAccWifiCallingMode : EAccountSetting.GenbandMobileDataCallingMode;
            callingMode = GenbandCallMode.Companion.fromIntValue(accDefault.getInt(accSetting));
        }
        
        Log.d(LOG_TAG, "callingMode = " + callingMode);
        // Request the calling mode dialog, passing the call options if the user wants to be asked every time
        if (callingMode == MOBILE_DATA_CLIENT_MODE_USE_PROMPTME) {
            // The bundle carries the dial options to the mode dialog, and the call counts as
            // handled (1).
            Bundle args = new Bundle();
            args.putString("FRIEND_NAME", contact);
            args.putString("FRIEND_NICK_NAME", nickName);
            args.putString("FRIEND_DISPLAY_NAME", contactDisplayName);
            args.putBoolean("OFFER_VIDEO", offerVideo);
            args.putBoolean("FOR_GRAB", forGrab);
            args.putBoolean("PREFIX_CALL", prefixCall);
            BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide()
                    .sendCoordinatedEvent(CoordinatedEventType.GENBAND_REQUEST_DIALOG, args);
            return 1;
        } else if (callingMode == MOBILE_DATA_CLIENT_MODE_USE_CS) {
            // in circuit switched mode a number that is not all digits cannot be dialed
            if (!TextUtils.isDigitsOnly(contact)) {
                mBriaError = new BriaError(getContext().getString(R.string.tCircuitSwitchCallFailed));
                return -1;
            } else { 
                handleGenbandSpecificCSCall(accDefault, contact);
            }
        } else if (callingMode == MOBILE_DATA_CLIENT_MODE_NONE) {
            // NONE stores the failure text in mBriaError and returns 1, so callWithDialData
            // reports the call as started.
            String advertise = getContext().getString(R.string.tPhoneTabCallFailed) + " (" + getContext().getString(R.string.tMobileDataCallingMode) + " - "
                    + getContext().getString(R.string.tNone) + ")";
            mBriaError = new BriaError(advertise);
            return 1;
        } else if (callingMode == MOBILE_DATA_CLIENT_MODE_USE_C2DIAL) {
            // Click-to-call needs the mobile number on the primary account; when it is empty, an
            // edit request for this account is sent instead and the call counts as handled.
            if (TextUtils.isEmpty(mAccounts.getPrimaryAccount().getStr(EAccountSetting.GenbandMobileDn))) {
                Bundle args = new Bundle();
                args.putString("mode", "edit");
                args.putInt("account", accDefault.getId());

                BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide()
                        .sendCoordinatedEvent(CoordinatedEventType.GENBAND_REQUEST_MOBILE_DN, args);

                return 1;
            } else {
                handleGenbandSpecificClickToCall(accDefault, contact);
            }
        } else if (callingMode == MOBILE_DATA_CLIENT_MODE_USE_SSD) {
            handleGenbandSpecificSSDCall(accDefault, contact);
        } else if (callingMode != MOBILE_DATA_CLIENT_MODE_USE_VOIP) {
            mBriaError = new BriaError(getContext().getString(R.string.tMobileDataClientUnknown));
            return -1;
        }
        
        // Only a placed CS, click-to-call or SSD call sets the marker; then the ten-second timer
        // starts and 1 is returned.
        if ( mGenbandSpecificCall != null &&  mGenbandSpecificCall != MOBILE_DATA_CLIENT_MODE_NONE ) {
            startGenbandSpecificCallTimer();
        } else {
            return 0;
        }
        
        return 1;
    }

    private void startGenbandSpecificCallTimer() {
        Log.i(LOG_TAG, "Starting Genband specific call timer");
        // A timer that is already pending is left running, so a repeated start does not extend it.
        if (mGenbandSpecificCallTimer == null) {
            mGenbandSpecificCallTimer = new Timer();
            mGenbandSpecificCallTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task cancels its own timer after 10000 ms, clearing the marker; it runs
                    // on the Timer's own thread.
                    cancelGenbandSpecificCallTimer();
                }
            }, 10000L);
        }
    }

    /**
     * Called before every dial, when a call goes idle, and from the timer task itself.
     */
    private void cancelGenbandSpecificCallTimer() {
        Log.i(LOG_TAG, "Cancelling Genband specific call timer");
        
        // A NONE marker is kept; any other mode is cleared.
        if (mGenbandSpecificCall != null &&  mGenbandSpecificCall != MOBILE_DATA_CLIENT_MODE_NONE) {
            mGenbandSpecificCall = null;
        }
        
        if (mGenbandSpecificCallTimer != null) {
            // purge drops the cancelled task before the timer reference is released.
            mGenbandSpecificCallTimer.cancel();
            mGenbandSpecificCallTimer.purge();
            mGenbandSpecificCallTimer = null;
        }
    }

    private boolean placeClick2Call(final String internalTgt) {

        final Account acc = mAccounts.getPrimaryAccount();
        // Validation happens on the caller's thread. The request runs on a new thread, and true is
        // returned as soon as it starts, so later errors appear only as a toast.
        if (acc == null || acc.getState() != ERegistrationState.Registered) {
            String advertise = getContext().getString(R.string.tThereIsNoActiveAccount);
            mBriaError = new BriaError(advertise);
            Log.e(LOG_TAG, "No registered Genband Account!");
            return false;
        }
        
        // The branded user agent and the certificate flag are read before the thread starts and
        // are captured by the lambda.
        final String httpUA = LocalString.getBrandedString(getContext(), mSettings.getStr(ESetting.HttpUserAgent));
        final boolean ignoreCertVeridy = acc.getBool(EAccountSetting.GenbandAccIgnoreSopiCertVerify);
        
        Runnable doInThread = () -> {             
            try {
                
                // Authenticates as user@domain with the account password, sending the mobile
                // number and the target to the server from GenbandAccSopiServer.
                Click2CallSopiClient.placeCall(getContext(),
                        acc.getStr(EAccountSetting.UserName) + "@" + acc.getStr(EAccountSetting.Domain), 
                        acc.getStr(EAccountSetting.Password), 
                        acc.getStr(EAccountSetting.GenbandAccSopiServer), 
                        acc.getStr(EAccountSetting.GenbandMobileDn), 
                        internalTgt,
                        httpUA,
                        ignoreCertVeridy);
            } catch (Exception e) {
                String errorText = e.getMessage();
                
                if (!TextUtils.isEmpty(errorText)) {
                    // strip the part from '@' up to the next space
                    int atIdx = errorText.indexOf("@");
                    if (atIdx > -1) {
                        int spaceIdx = errorText.indexOf(" ", atIdx);
                        if (spaceIdx > -1) {
                            // Example: "failed for u@h reason" becomes "failed for u reason"; with
                            // no space after the '@', everything from the '@' on is dropped.
                            errorText = errorText.substring(0, atIdx) + errorText.substring(spaceIdx);
                        } else {
                            errorText = errorText.substring(0, atIdx);
                        }
                    }
                    
                    getToaster().toastLongWhenInForeground(errorText);
                }
            }

        };
        Thread thread = new Thread(doInThread, "PlaceCallThread");
        thread.start();
        
        return true;
    }
    
    
    private boolean placeSsdCall(String internalTgt) {

        final Account acc = mAccounts.getPrimaryAccount();
        // Unlike placeClick2Call, a missing account sets no error here; it only returns false.
        if (acc == null || acc.getState() != ERegistrationState.Registered) {
            Log.e(LOG_TAG, "No registered Genband Account!");
            return false;
        }
        
        final String httpUA = LocalString.getBrandedString(getContext(), mSettings.getStr(ESetting.HttpUserAgent));
        final boolean ignoreCertVeridy = acc.getBool(EAccountSetting.GenbandAccIgnoreWamCertVerify);
        
        // Builds lOutUri on the caller's thread, so the number is fixed before the background
        // request starts; this call also updates the call-log number.
        rearrangeCallingString(internalTgt, acc, false);
        // rearranged calling number should always have a scheme
        final String numberToCall =  lOutUri.startsWith("sip:") ? lOutUri : "tel:" + lOutUri;
        
        Runnable doInThread = () -> {   
            
            // The response object collects the result; an exception only records its message and
            // leaves the IMRN empty.
            ImrnResponseDO resp = new ImrnResponseDO();
            try {

                SingleStageDialingWamClient.placeCall(getContext(),
                        acc.getStr(EAccountSetting.UserName) + "@" + acc.getStr(EAccountSetting.Domain), 
                        acc.getStr(EAccountSetting.Password), 
                        acc.getStr(EAccountSetting.GenbandAccWamUrl), 
                        acc.getStr(EAccountSetting.GenbandAccImrnRealm),
                        acc.getStr(EAccountSetting.GenbandMobileDn),
                        numberToCall,
                        httpUA,
                        ignoreCertVeridy,
                        resp);                                      
            } catch (Exception e) {
                
                resp.setErrorDescription(e.getMessage());
            }        
            // An IMRN starting with tel: is dialed natively without the scheme, so tel:5551234
            // dials 5551234; any other IMRN dials an empty string. Without an IMRN, the toast
            // shows the HTTP status code.
            if (resp.getImrn() != null) { 
                String number =  resp.getImrn().startsWith("tel:") ? resp.getImrn().substring(4) : "";
                dialNative(number, false);
            } else {
                String errorText = getContext().getString(R.string.tCannotPlaceTheCall) + " (" + resp.getHttpStatusCode() + ")";
                getToaster().toastLongWhenInForeground(errorText);
            }
        };
              
        Thread thread = new Thread(doInThread, "PlaceSsdCallThread");
        thread.start();
        
        return true;
    }
    
    /**
     * With the Genband feature on, the Disable3gCallAcc setting is read inverted: true means 3G calls are allowed.
     */
    private boolean getAllow3gCallAcc(Account acc) {
        if (mSettings.getBool(ESetting.FeatureGenband)) {
            return acc.getBool(EAccountSetting.Disable3gCallAcc);
        } else {
            return !acc.getBool(EAccountSetting.Disable3gCallAcc);
        }
    }
    
    /**
     * Same inversion as getAllow3gCallAcc, applied to the DisableVoipCallsAcc setting.
     */
    private boolean getAllowVoipCallAcc(Account acc) {
        if (mSettings.getBool(ESetting.FeatureGenband)) {
            return acc.getBool(EAccountSetting.DisableVoipCallsAcc);
        } else {
            return !acc.getBool(EAccountSetting.DisableVoipCallsAcc);
        }
    }
}
