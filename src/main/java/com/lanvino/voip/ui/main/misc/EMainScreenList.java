/*
 * Lists the screens of the main activity as enum constants, each holding a screen class, an
 * optional parent constant and a screen set. Following getParent() from any entry gives a chain
 * that ends at a constant with a null parent, such as DIALER, CONTACT_ROOT_SCREEN, CALL_LOG_LIST,
 * CONVERSATION_LIST or SETTINGS. The three getters implement IScreenEnum. setParent() is the only
 * way to change an entry after the enum is loaded. Each constant is one shared instance, so a
 * parent set there stays for every later reader until it is set again.
 */
package com.lanvino.voip.ui.main.misc;

import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.call.VoiceMailScreen;
import com.lanvino.voip.ui.call.vccs.PinEntryScreen;
import com.lanvino.voip.ui.main.calllog.details.CallLogDetailsScreen;
import com.lanvino.voip.ui.main.calllog.master.CallLogListScreen;
import com.lanvino.voip.ui.main.contacts.AddXmppBuddyScreen;
import com.lanvino.voip.ui.main.contacts.BuddyRequestActionScreen;
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfBuddyScreen;
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen;
import com.lanvino.voip.ui.main.contacts.ContactEditScreen;
import com.lanvino.voip.ui.main.contacts.PhoneNumberActionsScreen;
import com.lanvino.voip.ui.main.contacts.XmppBuddyDisplayScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactRootScreen;
import com.lanvino.voip.ui.main.contacts.genband.FriendEditScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandBuddyRequestActionScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandCallModeScreen;
import com.lanvino.voip.ui.main.coordinator.PhoneCoordinatorScreen;
import com.lanvino.voip.ui.main.coordinator.PushToTalkCoordinatorScreen;
import com.lanvino.voip.ui.main.coordinator.TabletCoordinatorScreen;
import com.lanvino.voip.ui.main.dialer.DialerScreen;
import com.lanvino.voip.ui.main.dialer.starcodes.StarCodesScreen;
import com.lanvino.voip.ui.main.im.ConvScreen;
import com.lanvino.voip.ui.main.im.ConversationListScreen;
import com.lanvino.voip.ui.main.im.PresenceChangeScreen;
import com.lanvino.voip.ui.main.im.chatroom.add.ChatRoomConfScreen;
import com.lanvino.voip.ui.main.im.chatroom.details.ChatRoomDetailsScreen;
import com.lanvino.voip.ui.main.im.chatroom.edit.ChatRoomEditScreen;
import com.lanvino.voip.ui.main.im.chatroom.join.JoinRoomScreen;
import com.lanvino.voip.ui.main.im.chatroom.members.ChatRoomMembersScreen;
import com.lanvino.voip.ui.main.im.chatroom.notifications.ChatRoomNotificationsSettingsScreen;
import com.lanvino.voip.ui.main.im.filetransfer.FilePickerScreen;
import com.lanvino.voip.ui.main.im.filetransfer.GalleryScreen;
import com.lanvino.voip.ui.main.pttonly.PttOnlyChannelsScreen;
import com.lanvino.voip.ui.main.settings.SettingsScreen;
import com.lanvino.voip.ui.main.applicationrater.ApplicationRaterScreen;
import com.lanvino.voip.ui.main.settings.colorpicker.ColorPickerScreen;
import com.lanvino.voip.ui.main.settings.developer.settings.DeveloperSettingsScreen;
import com.lanvino.voip.ui.main.settings.developer.settings2.SettingsViewerScreen;
import com.lanvino.voip.ui.main.settings.helpdesk.HelpDeskScreen;
import com.lanvino.voip.ui.main.settings.preferences.PreferencesScreen;
import com.lanvino.voip.ui.main.settings.about.AboutScreen;
import com.lanvino.voip.ui.main.settings.accountdetails.AccountDetailsScreen;
import com.lanvino.voip.ui.main.settings.accountlist.AccountListScreen;
import com.lanvino.voip.ui.main.settings.accountlist.AccountTemplateListScreen;
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen;
import com.lanvino.voip.ui.main.settings.advanced.AdvancedSettingsScreen;
import com.lanvino.voip.ui.main.settings.advanced.MicrophoneGainScreen;
import com.lanvino.voip.ui.main.settings.apisecurity.SecurityScreen;
import com.lanvino.voip.ui.main.settings.bw.BwSettingsScreen;
import com.lanvino.voip.ui.main.settings.collaboration.CollabSettingsScreen;
import com.lanvino.voip.ui.main.settings.developer.DeveloperScreen;
import com.lanvino.voip.ui.main.settings.premium.PremiumFeaturesScreen;
import com.lanvino.voip.ui.main.settings.sendlog.SendLogScreen;
import com.lanvino.voip.ui.main.settings.singlecolorpicker.SingleColorPickerScreen;
import com.lanvino.voip.ui.main.settings.webview.SsmWebViewScreen;
import com.lanvino.voip.ui.main.settings.webview.UpdateEmergencyWebViewScreen;
import com.lanvino.voip.ui.main.settings.webview.WebViewScreen;
import com.lanvino.voip.ui.main.settings.accountdetails.TestPushScreen;
import com.lanvino.voip.ui.ptt.PttAudioDeviceChoiceScreen;
import com.lanvino.voip.ui.ptt.PttDebugScreen;
import com.lanvino.voip.ui.ptt.PttMuteChoicesScreen;
import com.lanvino.voip.ui.shared.callstats.CallStatsScreen;
import com.lanvino.voip.ui.shared.pickers.BuddyPickerScreen;
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerScreen;
import com.lanvino.voip.ui.shared.pickers.ContactPickerScreen;
import com.lanvino.voip.ui.shared.pickers.ContactPresenceSelectScreen;
import com.lanvino.voip.ui.shared.pickers.FavoritePickerScreen;
import com.lanvino.voip.ui.shared.pickers.FriendPickerScreen;
import com.lanvino.voip.ui.shared.pickers.SmsPickerScreen;
import com.lanvino.voip.ui.main.calllog.master.broadworks.BroadWorksCallLogListScreen;
import com.lanvino.voip.ui.main.calllog.master.genband.GenbandCallLogListScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandDialerScreen;
import com.lanvino.voip.ui.main.dialer.LuckyMobileDialerScreen;
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartScreen;

/**
 * Screens of the main activity: each entry is a screen class, the screen it is opened under and
 * the tab (screen set) it belongs to.
 */
public enum EMainScreenList implements IScreenEnum {
    /**
     * A null parent starts a chain. The coordinators sit in the GENERAL set rather than in one of
     * the tab sets.
     */
    PHONE_PORTRAIT_COORDINATOR                        (PhoneCoordinatorScreen.class, null, EScreenSet.GENERAL),
    TABLET_COORDINATOR                                (TabletCoordinatorScreen.class, null, EScreenSet.GENERAL),
    /**
     * PTT_ONLY_CHANNELS, the last constant, is likewise parentless and in GENERAL.
     */
    PUSH_TO_TALK_COORDINATOR                          (PushToTalkCoordinatorScreen.class, null, EScreenSet.GENERAL),

    // Root screens, one per tab
    DIALER                                            (DialerScreen.class, null, EScreenSet.DIALER),
    // variants of the root screens (ScreenBrandingImpl)
    GENBAND_DIALER                                    (GenbandDialerScreen.class, null, EScreenSet.DIALER),
    /**
     * Like the dialer variant above, these are separate parentless entries. Screens further down
     * name DIALER or CALL_LOG_LIST as their parent, never a variant.
     */
    LUCKY_MOBILE_DIALER                               (LuckyMobileDialerScreen.class, null, EScreenSet.DIALER),
    /**
     * Both history variants share the HISTORY set with CALL_LOG_LIST, declared after them.
     */
    BROADWORKS_CALL_LOG_LIST                          (BroadWorksCallLogListScreen.class, null, EScreenSet.HISTORY),
    GENBAND_CALL_LOG_LIST                             (GenbandCallLogListScreen.class, null, EScreenSet.HISTORY),
    /**
     * Parent of every entry in the contacts group below except CONTACT_PRESENCE_SELECT.
     */
    CONTACT_ROOT_SCREEN                               (ContactRootScreen.class, null, EScreenSet.CONTACTS),
    CALL_LOG_LIST                                     (CallLogListScreen.class, null, EScreenSet.HISTORY),
    /**
     * CONVERSATION_LIST heads the chat chains, and CONVERSATION under it is itself the parent of
     * several chat screens.
     */
    CONVERSATION_LIST                                 (ConversationListScreen.class, null, EScreenSet.CHAT),
    /**
     * SETTINGS is the top of every chain in the settings group.
     */
    SETTINGS                                          (SettingsScreen.class, null, EScreenSet.SETTINGS),

    // Dialer
    STAR_CODES                                        (StarCodesScreen.class, DIALER, EScreenSet.DIALER),
    /**
     * A parent must be declared above the entry that names it, because Java rejects a forward
     * reference to a later constant in these arguments. A new child therefore goes below its
     * parent, and moving DIALER below these lines would not compile.
     */
    QUICK_START                                       (QuickStartScreen.class, DIALER, EScreenSet.DIALER),
    VOICE_MAIL                                        (VoiceMailScreen.class, DIALER, EScreenSet.DIALER),
    GENBAND_CALL_MODE_SCREEN                          (GenbandCallModeScreen.class, DIALER, EScreenSet.DIALER),

    // Contacts
    CONTACT_DISPLAY                                   (ContactDisplayScreen.class, CONTACT_ROOT_SCREEN, EScreenSet.CONTACTS),
    CONTACT_EDIT                                      (ContactEditScreen.class, CONTACT_ROOT_SCREEN, EScreenSet.CONTACTS),
    /**
     * One level deeper than its neighbours: the chain runs CONTACT_PRESENCE_SELECT, then
     * CONTACT_EDIT, then CONTACT_ROOT_SCREEN, which has no parent.
     */
    CONTACT_PRESENCE_SELECT                           (ContactPresenceSelectScreen.class, CONTACT_EDIT, EScreenSet.CONTACTS),
    XMPP_BUDDY_DISPLAY                                (XmppBuddyDisplayScreen.class, CONTACT_ROOT_SCREEN, EScreenSet.CONTACTS),
    XMPP_BUDDY_ADD                                    (AddXmppBuddyScreen.class, CONTACT_ROOT_SCREEN, EScreenSet.CONTACTS),
    FRIEND_EDIT_SCREEN                                (FriendEditScreen.class, CONTACT_ROOT_SCREEN, EScreenSet.CONTACTS),
    BUDDY_REQUEST_ACTIONS                             (BuddyRequestActionScreen.class, CONTACT_ROOT_SCREEN, EScreenSet.CONTACTS),
    GENBAND_BUDDY_REQUEST_ACTIONS                     (GenbandBuddyRequestActionScreen.class, CONTACT_ROOT_SCREEN, EScreenSet.CONTACTS),
    CHOOSE_NUMBER_OF_BUDDY                            (ChooseNumberOfBuddyScreen.class, CONTACT_ROOT_SCREEN, EScreenSet.CONTACTS),
    FAVORITE_PICKER                                   (FavoritePickerScreen.class, CONTACT_ROOT_SCREEN, EScreenSet.CONTACTS),
    PHONE_ACTION_SELECT                               (PhoneNumberActionsScreen.class, CONTACT_ROOT_SCREEN, EScreenSet.CONTACTS),
    ACCOUNT_SELECT                                    (AccountSelectScreen.class, CONTACT_ROOT_SCREEN, EScreenSet.CONTACTS),
    /**
     * The push-to-talk choice and debug screens hang under the contacts root and belong to the
     * CONTACTS set.
     */
    PTT_AUDIO_DEVICE_CHOICE                           (PttAudioDeviceChoiceScreen.class, CONTACT_ROOT_SCREEN, EScreenSet.CONTACTS),
    PTT_MUTE_OPTIONS                                  (PttMuteChoicesScreen.class, CONTACT_ROOT_SCREEN, EScreenSet.CONTACTS),
    PTT_DEBUG_SCREEN                                  (PttDebugScreen.class, CONTACT_ROOT_SCREEN, EScreenSet.CONTACTS),

    // History
    CALL_LOG_DETAILS                                  (CallLogDetailsScreen.class, CALL_LOG_LIST, EScreenSet.HISTORY),

    // Chat
    CONVERSATION                                      (ConvScreen.class, CONVERSATION_LIST, EScreenSet.CHAT),
    PRESENCE_CHANGE                                   (PresenceChangeScreen.class, CONVERSATION_LIST, EScreenSet.CHAT),
    /**
     * The deepest chat chain is CHAT_ROOM_EDIT_SCREEN, then CHAT_ROOM_DETAILS_SCREEN, then
     * CONVERSATION, then CONVERSATION_LIST.
     */
    CHAT_ROOM_DETAILS_SCREEN                          (ChatRoomDetailsScreen.class, CONVERSATION, EScreenSet.CHAT),
    CHAT_ROOM_EDIT_SCREEN                             (ChatRoomEditScreen.class, CHAT_ROOM_DETAILS_SCREEN, EScreenSet.CHAT),
    /**
     * ChatRoomMembersScreen has two entries that differ only in parent. A caller chooses the
     * parent by choosing the constant, without calling setParent(), and both report the same
     * screen class.
     */
    CHAT_ROOM_MEMBERS_SCREEN_PARENT_CHAT_ROOM_DETAILS (ChatRoomMembersScreen.class, CHAT_ROOM_DETAILS_SCREEN, EScreenSet.CHAT),
    CHAT_ROOM_MEMBERS_SCREEN_PARENT_CONV_SCREEN       (ChatRoomMembersScreen.class, CONVERSATION, EScreenSet.CHAT),
    CHAT_ROOM_NOTIFICATION_SETTINGS_SCREEN            (ChatRoomNotificationsSettingsScreen.class, CHAT_ROOM_DETAILS_SCREEN, EScreenSet.CHAT),
    /**
     * The members picker hangs under the conversation list, not under a conversation.
     */
    CHAT_ROOMS_MEMBERS_PICKER_SCREEN                  (ChatRoomMembersPickerScreen.class, CONVERSATION_LIST, EScreenSet.CHAT),
    CHAT_ROOM_CONF                                    (ChatRoomConfScreen.class, CONVERSATION_LIST, EScreenSet.CHAT),
    JOIN_ROOM                                         (JoinRoomScreen.class, CONVERSATION_LIST, EScreenSet.CHAT),
    BUDDY_PICKER                                      (BuddyPickerScreen.class, CONVERSATION, EScreenSet.CHAT),
    SMS_PICKER                                        (SmsPickerScreen.class, CONVERSATION, EScreenSet.CHAT),
    FRIEND_PICKER                                     (FriendPickerScreen.class, CONVERSATION, EScreenSet.CHAT),
    /**
     * FILE_PICKER and GALLERY open under CONVERSATION, and each dismisses with its own Result
     * object holding the pick.
     */
    FILE_PICKER                                       (FilePickerScreen.class, CONVERSATION, EScreenSet.CHAT),
    GALLERY                                           (GalleryScreen.class, CONVERSATION, EScreenSet.CHAT),
    /**
     * Declared among the chat entries but parentless and in the GENERAL set, so neither is part of
     * a chat chain.
     */
    CONTACT_PICKER                                    (ContactPickerScreen.class, null, EScreenSet.GENERAL),
    APPLICATION_RATER                                 (ApplicationRaterScreen.class, null, EScreenSet.GENERAL),

    // Settings
    ACCOUNT_LIST                                      (AccountListScreen.class, SETTINGS, EScreenSet.SETTINGS),
    /**
     * ACCOUNT_LIST is the parent of ACCOUNT_DETAILS and ACCOUNT_TEMPLATES_LIST.
     */
    ACCOUNT_DETAILS                                   (AccountDetailsScreen.class, ACCOUNT_LIST, EScreenSet.SETTINGS),
    ACCOUNT_TEMPLATES_LIST                            (AccountTemplateListScreen.class, ACCOUNT_LIST, EScreenSet.SETTINGS),
    /**
     * The deepest settings chain runs TEST_PUSH, then ACCOUNT_DETAILS, then ACCOUNT_LIST, then
     * SETTINGS.
     */
    TEST_PUSH                                         (TestPushScreen.class, ACCOUNT_DETAILS, EScreenSet.SETTINGS),
    PREFERENCES                                       (PreferencesScreen.class, SETTINGS, EScreenSet.SETTINGS),
    COLOR_PICKER                                      (ColorPickerScreen.class, PREFERENCES, EScreenSet.SETTINGS),
    ADVANCED                                          (AdvancedSettingsScreen.class, SETTINGS, EScreenSet.SETTINGS),
    /**
     * MICROPHONE_GAIN, SEND_LOG and CALL_STATS all hang under ADVANCED rather than directly under
     * SETTINGS.
     */
    MICROPHONE_GAIN                                   (MicrophoneGainScreen.class, ADVANCED, EScreenSet.SETTINGS),
    SEND_LOG                                          (SendLogScreen.class, ADVANCED, EScreenSet.SETTINGS),
    CALL_STATS                                        (CallStatsScreen.class, ADVANCED, EScreenSet.SETTINGS),
    COLLAB_SETTINGS                                   (CollabSettingsScreen.class, SETTINGS, EScreenSet.SETTINGS),
    /**
     * PIN_ENTRY opens under the collaboration settings screen.
     */
    PIN_ENTRY                                         (PinEntryScreen.class, COLLAB_SETTINGS, EScreenSet.SETTINGS),
    BROADWORKS                                        (BwSettingsScreen.class, SETTINGS, EScreenSet.SETTINGS),
    SECURITY                                          (SecurityScreen.class, SETTINGS, EScreenSet.SETTINGS),
    PREMIUM_FEATURES                                  (PremiumFeaturesScreen.class, SETTINGS, EScreenSet.SETTINGS),
    DEVELOPER_SCREEN                                  (DeveloperScreen.class, SETTINGS, EScreenSet.SETTINGS),
    /**
     * The developer screens form their own branch of two entries under DEVELOPER_SCREEN.
     */
    DEVELOPER_SETTINGS                                (DeveloperSettingsScreen.class, DEVELOPER_SCREEN, EScreenSet.SETTINGS),
    SETTINGS_VIEWER                                   (SettingsViewerScreen.class, DEVELOPER_SCREEN, EScreenSet.SETTINGS),
    /**
     * COLOR_PICKER opens under PREFERENCES, while this single color picker opens directly under
     * SETTINGS.
     */
    SINGLE_COLOR_PICKER                               (SingleColorPickerScreen.class, SETTINGS, EScreenSet.SETTINGS),
    ABOUT_SCREEN                                      (AboutScreen.class, SETTINGS, EScreenSet.SETTINGS),
    HELP_DESK                                         (HelpDeskScreen.class, SETTINGS, EScreenSet.SETTINGS),
    /**
     * The parent of these web views is only their starting value. setParent() replaces it on the
     * shared constant.
     */
    WEBVIEW                                           (WebViewScreen.class, SETTINGS, EScreenSet.SETTINGS),
    SSM_WEBVIEW                                       (SsmWebViewScreen.class, SETTINGS, EScreenSet.SETTINGS),
    EMERGENCY_WEBVIEW                                 (UpdateEmergencyWebViewScreen.class, SETTINGS, EScreenSet.SETTINGS),

    // Push-to-talk only
    PTT_ONLY_CHANNELS                                 (PttOnlyChannelsScreen.class, null, EScreenSet.GENERAL);

    /**
     * Raw AbstractScreen type, so a screen subclass fits whatever presenter type it declares.
     */
    private final Class<? extends AbstractScreen> mClass;
    /**
     * This is the one field that is not final, because setParent() replaces it. It is typed
     * IScreenEnum, so it can hold a parent from another screen enum, while the constructor accepts
     * only constants of this enum.
     */
    private IScreenEnum mParent;
    /**
     * Fixed at declaration. setParent() leaves it alone, so a screen given a new parent keeps its
     * own screen set.
     */
    private final IScreenSetEnum mScreenSet;

    /**
     * A null parent is stored as is and makes the entry the top of its chain.
     */
    EMainScreenList(Class<? extends AbstractScreen> pClass, EMainScreenList parent, IScreenSetEnum screenSet) {
        mClass = pClass;
        mParent = parent;
        mScreenSet = screenSet;
    }

    @Override
    public Class<? extends AbstractScreen> getScreenClass() {
        return mClass;
    }

    @Override
    public IScreenEnum getParent() {
        // Null for a top entry. Otherwise it is the declared parent, or the last value passed to
        // setParent().
        return mParent;
    }

    /**
     * For screens opened from more than one place, such as the web views.
     */
    public void setParent(IScreenEnum parent) {
        // Each enum constant exists once per loaded class, so this change is seen by every caller
        // of getParent() from now on, not only by the screen about to open. Passing null makes the
        // entry a top entry.
        mParent = parent;
    }

    @Override
    public IScreenSetEnum getScreenSet() {
        return mScreenSet;
    }
}
