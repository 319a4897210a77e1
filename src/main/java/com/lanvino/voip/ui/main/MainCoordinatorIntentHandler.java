/*
 * Routes intents delivered to the main activity to screens of the main coordinator. handle()
 * passes a login action to the third-party launcher support and finishes the activity. Otherwise,
 * if the activity is not resumed or there is no coordinator, the intent is queued on the screen
 * manager and false is returned. When resumed, it skips intents already flagged as handled, then
 * dispatches on the action string, filling a Bundle and calling flow(bundle).goTo(screen).
 * Unmatched actions go to call-URI validation and then to scheme handlers for collaboration links
 * and the web-socket API; anything left is logged and rejected.
 */
package com.lanvino.voip.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.authentication.ThirdPartyLauncherSupport;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.phone.CallIntentParseResult;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.javashims.JavaSupplier;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.rx.Optional;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.coordinator.AbstractMainCoordinatorPresenter;
import com.lanvino.voip.ui.main.dialer.DialerScreen;
import com.lanvino.voip.ui.main.im.ConversationListPresenter;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MainCoordinatorIntentHandler extends AbstractIntentHandler {

    private static final String TAG = "MainCoordinatorIntentHandler";

    /**
     * get() is called only when the login action arrives.
     */
    private final JavaSupplier<ThirdPartyLauncherSupport> mThirdPartyLauncherSupport;
    /**
     * Receives call attempts and collaboration-link data; the handler only builds the request and
     * the presenter carries it out.
     */
    private final AbstractMainCoordinatorPresenter mPresenter;

    public MainCoordinatorIntentHandler(Activity activity, ScreenManager screenManager, ICoordinator coordinator, JavaSupplier<ThirdPartyLauncherSupport> thirdPartyLauncherSupport, AbstractMainCoordinatorPresenter presenter) {
        super(activity, screenManager, coordinator);
        mThirdPartyLauncherSupport = thirdPartyLauncherSupport;
        this.mPresenter = presenter;
    }

    /**
     * Returns true when the intent was consumed, including requests that are deliberately dropped,
     * such as an SMS request for an account without SMS. Returns false when the intent was queued,
     * a share was rejected, or nothing matched.
     */
    @Override
    public boolean handle(Intent intent) {
        // This is checked before the activity state, so a login intent is handled and the activity
        // finished even while it is paused or has no coordinator.
        if ("custom.intent.action.LOGIN".equals(intent.getAction())) {
            mThirdPartyLauncherSupport.get().handleIntent(intent);
            Log.d(TAG, "Finishing activity.");
            getActivity().finish();
            return true;
        } else if (getManager().getActivityState() == EActivityState.RESUMED && getCoordinator() != null) {
            // Intents already flagged by ScreenManager return true without navigating, so a
            // redelivered intent does not open its screen twice.
            if (ScreenManager.hasHandledIntentFlag(intent)) {
                Log.i(TAG, "Intent " + intent + " already handled, not handling again!");
                return true;
            } else {
                if (ClientConfig.get().isDebugMode()) {
                    Log.d(TAG, "About to handle intent: " + intent);
                }

                // String.valueOf turns a null action or scheme into the text "null", so neither
                // the switch nor the later equals calls throw; a null action falls to the default
                // branch.
                String action = String.valueOf(intent.getAction());
                String scheme = String.valueOf(intent.getScheme());

                // Most cases share this bundle and fill it with their own keys before calling
                // flow(bundle).
                Bundle bundle = new Bundle();
                switch (action) {
                    case Intent.ACTION_CALL_BUTTON:
                        // On Chromebooks the dialer is opened with a short delay.
                        if (Utils.System.isChromebook(getActivity())) {
                            // Waits 100 ms on the foreground executor; the lambda calls
                            // getCoordinator() again when it runs.
                            ThreadExecutors.scheduleForegroundWork(() -> getCoordinator().flow().goTo(EMainScreenList.DIALER), 100);
                        } else {
                            getCoordinator().flow().goTo(EMainScreenList.DIALER);
                        }
                        return true;
                    case "INTENT_ACTION_SHOW_CONTACT":
                        // Stays CONTACTS when the extras carry no CONTACT_TYPE.
                        GlobalConstants.EContactsFilterType state = GlobalConstants.EContactsFilterType.CONTACTS;
                        Bundle extras = intent.getExtras();
                        if (extras == null) {
                            // With no extras nothing opens, yet the case still returns true, so
                            // the intent counts as handled.
                            CrashInDebug.with(TAG, "intent.getExtras() is null. intent: " + intent);
                        } else {
                            if (extras.containsKey("CONTACT_TYPE")) {
                                state = (GlobalConstants.EContactsFilterType) extras.getSerializable("CONTACT_TYPE");
                            }

                            EMainScreenList contactDisplayScreen = EMainScreenList.CONTACT_DISPLAY;
                            // Only a buddy whose CONTACT_SUB_TYPE is "XMPP" gets the buddy screen;
                            // a missing sub-type reads as the empty string, so equals cannot throw
                            // here.
                            if (state == GlobalConstants.EContactsFilterType.BUDDIES && extras.getString("CONTACT_SUB_TYPE", "").equals("XMPP")) {
                                contactDisplayScreen = EMainScreenList.XMPP_BUDDY_DISPLAY;
                            }
                            // The intent's own extras are passed on as the flow arguments, so the
                            // contact screen reads its keys from them.
                            getCoordinator().flow(extras).goTo(contactDisplayScreen);
                        }
                        return true;
                    case "com.lanvino.voip.action.DECLINE_REMINDER":
                        String reminderName = intent.getStringExtra("KEY_CALL_REMINDER_NAME");
                        String reminderDate = intent.getStringExtra("KEY_CALL_REMINDER_DATE");
                        // Both reminder fields must be present; if either is missing the call log
                        // still opens, with an empty bundle.
                        if (reminderName != null && reminderDate != null) {
                            bundle.putString("KEY_CALL_REMINDER_NAME", reminderName);
                            bundle.putString("KEY_CALL_REMINDER_DATE", reminderDate);
                        }
                        getCoordinator().flow(bundle).goTo(EMainScreenList.CALL_LOG_LIST);
                        return true;
                    case "NOTIFICATION_VOIP_MISSED_CALL":
                        getCoordinator().flow(bundle).goTo(EMainScreenList.CALL_LOG_LIST);
                        return true;
                    case "ACTION_SEND_SMS": {
                        String identifier = intent.getStringExtra("SEND_SMS_FROM_ACCOUNT_IDENTIFIER");
                        // The account is looked up by the identifier extra; a null result skips
                        // navigation.
                        Account account = BriaGraph.INSTANCE.getAccounts().getAccount(identifier);
                        // There are three gates: the account exists, the account has SMS enabled,
                        // and SMS is enabled globally. Failing any of them still returns true, so
                        // the request is silently dropped.
                        if (account != null && account.getBool(EAccountSetting.IsSMS) && BriaGraph.INSTANCE.getSettings().getBool(ESetting.Sms)) {
                            // Starts marking call logs read asynchronously; navigation does not
                            // wait for it.
                            markAllRead();
                            String number = intent.getStringExtra("SEND_SMS_TO");
                            ArrayList<String> numbers = new ArrayList<>();
                            // The conversation opens with a one-element recipient list.
                            numbers.add(number);
                            bundle.putInt("CONVERSATION_TYPE", ChatType.SMS.getTypeId());
                            bundle.putStringArrayList("SMS_NUMBERS", numbers);
                            bundle.putString("KEY_CHAT_ACCOUNT_IDENTIFIER", identifier);
                            getCoordinator().flow(bundle).goTo(EMainScreenList.CONVERSATION);
                        }
                        return true;
                    }
                    case "NOTIFICATION_UNREAD_IM":
                    // Both notification actions share this block, and the action is checked again
                    // below to pick the tab.
                    case "NOTIFICATION_UNREAD_SMS": {
                        Analytics.send("im_unread_notification_click");
                        // A missing extra yields -1, which opens the list instead of a single
                        // conversation; for example, key 42 opens conversation 42.
                        Long key = intent.getLongExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", -1);
                        if (key >= 0) {
                            bundle.putLong("CONVERSATION_ID", key);
                            getCoordinator().flow(bundle).goTo(EMainScreenList.CONVERSATION);
                        } else {
                            // IM notifications open the People tab and SMS notifications open the
                            // SMS tab.
                            if ("NOTIFICATION_UNREAD_IM".equals(action)) {
                                bundle.putSerializable("SESSION_TYPE", ConversationListPresenter.ConversationTab.People);
                            } else if ("NOTIFICATION_UNREAD_SMS".equals(action)) {
                                bundle.putSerializable("SESSION_TYPE", ConversationListPresenter.ConversationTab.SMS);
                            } else {
                                bundle.putSerializable("SESSION_TYPE", ConversationListPresenter.ConversationTab.People);
                            }
                            getCoordinator().flow(bundle).goTo(EMainScreenList.CONVERSATION_LIST);
                        }
                        return true;
                    }
                    case "INTENT_ACTION_SHOW_IM_AND_REQUEST_STORAGE": {
                        // Both ids must be non-negative to open the conversation at the file
                        // message; if either is -1 the People list opens instead, after an error
                        // log.
                        Long conversationId = intent.getLongExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", -1);
                        Long messageId = intent.getLongExtra("NOTIFICATION_EXTRA_IM_MESSAGE_KEY", -1);
                        if (conversationId >= 0 && messageId >= 0) {
                            bundle.putLong("CONVERSATION_ID", conversationId);
                            bundle.putLong("KEY_FILE_MESSAGE_ID", messageId);
                            getCoordinator().flow(bundle).goTo(EMainScreenList.CONVERSATION);
                        } else {
                            Log.e(TAG, "Unexpected: ConvID: " + conversationId +
                                    " MessageID: " + messageId);
                            bundle.putSerializable("SESSION_TYPE", ConversationListPresenter.ConversationTab.People);
                            getCoordinator().flow(bundle).goTo(EMainScreenList.CONVERSATION_LIST);
                        }
                        return true;
                    }
                    // Unlike the unread cases, a missing conversation id here does not fall back
                    // to a list: nothing opens, yet true is returned.
                    case "ACTION_NOTIFICATION_FILE_TRANSFER":
                        Analytics.send("im_unread_notification_click");
                        // conversationId is declared as a long in the switch's own scope, and the
                        // ACTION_SHOW_ONE_ON_ONE case below reuses it by assignment. Wrapping this
                        // case in braces would stop that later assignment from compiling.
                        long conversationId = intent.getLongExtra("ACTION_NOTIFICATION_FILE_TRANSFER_EXTRA_CONVERSATION_ID", -1);
                        if (conversationId >= 0) {
                            bundle.putLong("CONVERSATION_ID", conversationId);
                            getCoordinator().flow(bundle).goTo(EMainScreenList.CONVERSATION);
                        } else {
                            CrashInDebug.with(TAG, "Unexpected conversation id: " + conversationId);
                        }
                        return true;
                    case "ACTION_SHOW_IM_ROOMS_TAB":
                        Log.d(TAG, "Incoming ACTION_SHOW_IM_ROOMS_TAB");
                        bundle.putSerializable("SESSION_TYPE", ConversationListPresenter.ConversationTab.Rooms);
                        getCoordinator().flow(bundle).goTo(EMainScreenList.CONVERSATION_LIST);
                        return true;
                    case "ACTION_SHOW_ONE_ON_ONE":
                        // Assigns the variable declared in the file-transfer case; it is in scope
                        // because neither case has braces.
                        conversationId = intent.getLongExtra("SHOW_ONE_ON_ONE_EXTRA_ID", -1);
                        if (conversationId >= 0) {
                            bundle.putLong("CONVERSATION_ID", conversationId);
                            getCoordinator().flow(bundle).goTo(EMainScreenList.CONVERSATION);
                        } else {
                            CrashInDebug.with(TAG, "No conversation id.");
                        }
                        return true;
                    case "ACTION_SHOW_CHAT_ROOM":
                        Analytics.send("im_unread_notification_click");
                        // The id is forwarded without a check, so a missing extra sends -1 as
                        // CHAT_ROOM and still opens the conversation screen.
                        long chatRoom = intent.getLongExtra("SHOW_CHAT_ROOM_EXTRA_ID", -1);
                        Log.d(TAG, "Incoming chat room id: " + chatRoom);
                        bundle.putLong("CHAT_ROOM", chatRoom);
                        getCoordinator().flow(bundle).goTo(EMainScreenList.CONVERSATION);
                        return true;
                    case "NOTIFICATION_VOIP_VOICE_MAIL": {
                        // Null when no account has a voicemail number; then nothing opens, but
                        // true is still returned below.
                        String voicemailNumber = getVoicemailNumber();
                        if (voicemailNumber != null) {
                            // The dialer is prefilled with the voicemail number under the dialer's
                            // own key.
                            bundle.putString(DialerScreen.Companion.getKEY_DIAL_NUMBER(), voicemailNumber);
                            if (Utils.System.isChromebook(getActivity())) {
                                // Uses the same 100 ms Chromebook delay as the call button; the
                                // lambda captures the bundle, which is effectively final.
                                ThreadExecutors.scheduleForegroundWork(() -> getCoordinator().flow(bundle).goTo(EMainScreenList.DIALER), 100);
                            } else {
                                getCoordinator().flow(bundle).goTo(EMainScreenList.DIALER);
                            }
                        }
                    }
                    // Sits after the case block's closing brace, so it runs whether or not a
                    // number was found.
                    return true;

                    case "INTENT_ACTION_SHOW_ACCOUNTS": {
                        // When branding hides the accounts element, settings open instead of the
                        // account list.
                        if (ClientConfig.get().getGuiVisibilities().get(EGuiElement.Accounts) == EGuiVisibility.Hidden) {
                            getCoordinator().flow().goTo(EMainScreenList.SETTINGS);
                        } else {
                            getCoordinator().flow().goTo(EMainScreenList.ACCOUNT_LIST);
                        }
                        return true;
                    }
                    case "NOTIFICATION_NEW_BUDDY_REQUEST": {
                        // Uses its own bundle rather than the shared one; the boolean flag marks
                        // this navigation as coming from a buddy-request notification.
                        Bundle buddyRequestBundle = new Bundle();
                        buddyRequestBundle.putBoolean("INTENT_NOTIFICATION_NEW_BUDDY_REQUEST", true);
                        getCoordinator().flow(buddyRequestBundle).goTo(EMainScreenList.CONTACT_ROOT_SCREEN);
                        return true;
                    }
                    case "NOTIFICATION_HDA": {
                        getCoordinator().flow().goTo(EMainScreenList.HELP_DESK);
                        return true;
                    }
                    case "com.lanvino.voip.action.START_CHAT": {
                        // The extras are copied into a new Bundle, or an empty one is used, so
                        // keys added downstream do not change the intent's extras bundle.
                        Bundle pendingExtras = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
                        getCoordinator().flow(pendingExtras).goTo(EMainScreenList.CONVERSATION);
                        return true;
                    }
                    case "com.lanvino.voip.action.SHOW_CALL_HISTORY": {
                        Bundle callLog = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
                        getCoordinator().flow(callLog).goTo(EMainScreenList.CALL_LOG_LIST);
                        return true;
                    }
                    case "FAST_SHORTCUT_ACTION_CALL": {
                        // The result is ignored: true is returned even if validation rejects the
                        // scheme.
                        handleCallActions(intent, action, scheme);
                        return true;
                    }
                    case "FAST_SHORTCUT_ACTION_MESSAGE": {
                        // The action string itself is stored as the value under a key of the same
                        // name.
                        bundle.putString("FAST_SHORTCUT_ACTION_MESSAGE", intent.getAction());
                        getCoordinator().flow(bundle).goTo(EMainScreenList.CONVERSATION_LIST);
                        return true;
                    }
                    case Intent.ACTION_SEND: {
                        // The result is returned directly, so a rejected share ends with false
                        // without reaching the final error log.
                        return handleActionSend(intent);
                    }
                    // There is no break here: VIEW falls through into default, so it is tried as a
                    // call URI first and then by scheme.
                    case Intent.ACTION_VIEW: {
                        // use scheme
                    }
                    default: {
                        // Call handling is tried first; if the action and scheme do not form a
                        // valid call, the scheme-based handlers get a chance.
                        if (handleCallActions(intent, action, scheme)) return true;

                        if (handleOtherActions(intent, action, scheme)) return true;
                    }
                }
                // Reached only when both handlers in the default branch reject the intent.
                Log.e(TAG, "What's this? " + action + ": " + intent);

                return false;
            }
        } else {
            // The screen manager keeps the intent for later; false tells the caller it was not
            // handled now.
            getManager().queuePendingIntent(intent);
            Log.i(TAG, "Queued " + intent + ", activity was " + getManager().getActivityState() + ", coordinator was " + getCoordinator());

            return false;
        }
    }

    /**
     * Turns a plain-text share into a conversation-list navigation carrying the text. Returns
     * false when there is no coordinator, when the MIME type is anything other than exactly
     * "text/plain", or when the text is null or empty.
     */
    private boolean handleActionSend(Intent intent) {
        ICoordinator coordinator = getCoordinator();
        if (coordinator == null) {
            CrashInDebug.with(TAG, "No coordinator..");
            return false;
        }

        if (!TextUtils.equals(intent.getType(), "text/plain")) {
            Log.fail(TAG, "Unsupported mime type: " + intent.getType());
            return false;
        }
        String extraText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (TextUtils.isEmpty(extraText)) {
            Log.d(TAG, "Empty string.");
            return false;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("KEY_SHARE_TEXT", true);
        bundle.putString("KEY_SHARE_TEXT_VALUE", extraText);

        coordinator.flow(bundle).goTo(EMainScreenList.CONVERSATION_LIST);
        return true;
    }

    /**
     * Returns the first account's voicemail number that is not blank, in the order getAccounts()
     * yields them. If no account has one, it falls back to the primary account's value and returns
     * null when that is null or empty. For example, accounts with " " and "*97" give "*97".
     */
    private String getVoicemailNumber() {
        Account voicemailAccount = null;
        Account primaryAccount = null;
        Iterator<Account> iterator = BriaGraph.INSTANCE.getAccounts().getAccounts().iterator();
        while (iterator.hasNext()) {
            Account account = iterator.next();
            // The blank check trims, so whitespace-only numbers are skipped, but the value
            // returned later is not trimmed.
            if (account.getStr(EAccountSetting.VMNumber) != null && !account.getStr(EAccountSetting.VMNumber).trim().isEmpty()) {
                voicemailAccount = account;
                break;
            }
        }
        // The primary account is looked up only when the loop found no account with a number.
        if (null == voicemailAccount) {
            primaryAccount = BriaGraph.INSTANCE.getAccounts().getPrimaryAccount();
        }

        String number = null;
        if (voicemailAccount != null) {
            number = voicemailAccount.getStr(EAccountSetting.VMNumber);
        } else if (primaryAccount != null) {
            number = primaryAccount.getStr(EAccountSetting.VMNumber);
        }

        // isEmpty does not trim, so a whitespace-only number coming from the primary fallback is
        // returned as it is.
        if (!TextUtils.isEmpty(number)) {
            return number;
        }
        return null;
    }

    /**
     * Compares the scheme with two string resources. The collaboration scheme hands the URI to the
     * presenter. The API scheme is accepted only while the API setting is on, and then goes to the
     * intent handshake and, if that declines, the Firebase handshake. Returns whether one of them
     * took the intent.
     */
    private boolean handleOtherActions(Intent intent, String action, String scheme) {
        if (scheme.equals(getActivity().getString(R.string.collaboration_scheme))) {
            // Only the intent's data URI is passed, not the whole intent.
            mPresenter.handleVccsIntent(intent.getData());
            return true;
        } else if (scheme.equals(getActivity().getString(R.string.ws_api_scheme))
                && BriaGraph.INSTANCE.getSettings().getBool(ESetting.BriaApiEnabled)) {
            // The handshakes are tried in order, and the second runs only if the first returns
            // false.
            boolean intentHandled = BriaGraph.INSTANCE.getBriaServerController().getIntentHandshake().handleIntent(intent, getActivity());
            if (!intentHandled) {
                intentHandled = BriaGraph.INSTANCE.getBriaServerController().getFirebaseHandshake().handleIntent(intent);
            }
            return intentHandled;
        }

        return false;
    }

    /**
     * Builds the allowed action and scheme sets on each call and asks Validator whether this pair
     * is a call request; accepted pairs go to attemptCall, which always returns true.
     */
    @SuppressWarnings("unchecked")
    private boolean handleCallActions(Intent intent, String action, String scheme) {
        List validActions = Arrays.asList(Intent.ACTION_VIEW, Intent.ACTION_DIAL,
                Intent.ACTION_CALL, "android.intent.action.CALL_PRIVILEGED", "FAST_SHORTCUT_ACTION_CALL");
        // The package prefix is replaced with the running package name, so these actions match the
        // installed package; a package named x.y gives "x.y.action.CALL".
        List nativePromptActions = Arrays.asList("com.lanvino.voip.action.CALL"
                        .replace("com.lanvino.voip", getActivity().getPackageName()),
                "com.lanvino.voip.action.CALL_NATIVE_PROMPT"
                        .replace("com.lanvino.voip", getActivity().getPackageName()));
        Set actionSet = new HashSet(validActions);
        actionSet.addAll(nativePromptActions);

        // Built-in call schemes, joined below by three more taken from string resources.
        List validSchemes = Arrays.asList("cpctel", "tel", "sip", "callto");
        List extraSchemes = Arrays.asList(getActivity().getString(R.string.CallIntentScheme1),
                getActivity().getString(R.string.CallIntentScheme2),
                getActivity().getString(R.string.CallIntentScheme3));
        Set schemeSet = new HashSet(validSchemes);
        schemeSet.addAll(extraSchemes);

        // The matching rule lives in Validator; this method only supplies the two sets.
        boolean callValidationResult = Validator.isValidCallUriScheme(action, scheme, actionSet, schemeSet);
        Log.i(TAG, "Call intent validation: " + callValidationResult);

        if (callValidationResult) {
            return attemptCall(intent);
        }
        return false;
    }

    /**
     * Always returns true, even when parsing fails; in that case the presenter receives an absent
     * result.
     */
    private boolean attemptCall(Intent intent) {
        // Defaults to false, so the missed-call notification is cleared only when the sender asks
        // for it.
        boolean clearMissedCallNotification = intent.getBooleanExtra("CLEAR_MISSED_CALL_NOTIFICATION", false);
        CallIntentParseResult result = null;
        try {
            result = new CallIntentParseResult(intent);
        } catch (Exception e) {
            CrashInDebug.with(TAG, "Error parsing call Intent " + intent, e);
        }
        // fromNullable turns the null left by a failed parse into an absent Optional.
        AbstractMainCoordinatorPresenter.IntentCallInfo info = new AbstractMainCoordinatorPresenter.IntentCallInfo(Optional.fromNullable(result), clearMissedCallNotification);
        mPresenter.attemptIntentCall(info);
        return true;
    }

    /**
     * Holds the pending mark-read work so that the next call can cancel it.
     */
    private Disposable mClearMissedCallsDisposable;

    private void markAllRead() {
        // Any earlier subscription is disposed first, so repeated SMS intents do not stack
        // overlapping mark-read runs.
        dispose(mClearMissedCallsDisposable);

        List<Completable> l = new ArrayList<>();
        // Call log entries are always marked read; push-to-talk call log entries are marked seen
        // only when push-to-talk is enabled.
        l.add(BriaGraph.INSTANCE.getCallLogRepo().markAllRead());

        if (BriaGraph.INSTANCE.getPushToTalk().isEnabled())
            l.add(BriaGraph.INSTANCE.getPttCallLog().markAllAsSeen());

        // merge runs the completables together and completes when all of them complete; the
        // completion callback does nothing, and errors go to CrashInDebug.
        mClearMissedCallsDisposable = Completable.merge(l).subscribe(() -> {
        }, e -> CrashInDebug.with(TAG, e));
    }

    /**
     * A null disposable is ignored.
     */
    private void dispose(Disposable disposable) {
        if (disposable != null) disposable.dispose();
    }
}
