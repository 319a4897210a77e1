/*
 * Collects string keys used as Intent actions, extras and notification extras for contacts,
 * conversations, chats, files, calls and buddy subtypes, plus an enum of contact search filter
 * kinds. Every member is a constant and carries no logic. A sender and a receiver must use the
 * same constant for a value to be found.
 */
package com.lanvino.common.util;

public class GlobalConstants {

	/**
	 * As static final String compile-time constants, these values are inlined into the classes
	 * that use them, so changing one requires recompiling every user.
	 */
	public static final String DATA_COLLECTION_FROM_MAIN_COORDINATOR = "DATA_COLLECTION_FROM_MAIN_COORDINATOR";

	public static final String EXTRA_INTENT_SOURCE = "EXTRA_INTENT_SOURCE";

	public static final String COLORING_NO_RECOLOR = "NO_RECOLOR";
	
	public static final String KEY_CONTACT_TYPE = "CONTACT_TYPE";
	public static final String KEY_CONTACT_SUB_TYPE = "CONTACT_SUB_TYPE";
	public static final String KEY_CONTACT_ID = "CONTACT_ID";
	
	public static final String KEY_CONVERSATION_ID = "CONVERSATION_ID";
	public static final String KEY_CONVERSATION_TYPE = "CONVERSATION_TYPE";
	
	/**
	 * The value differs from the constant's name, and the value, not the name, is the key a
	 * receiver looks up.
	 */
	public static final String KEY_CHAT_ROOM_ID = "CHAT_ROOM";
	
	public static final String INTENT_ACTION_SHOW_CONTACT="INTENT_ACTION_SHOW_CONTACT";
	/**
	 * Unlike most action values here, this one is package-qualified rather than equal to its
	 * constant's name.
	 */
	public static final String INTENT_ACTION_CALL_BRANDED="com.lanvino.voip.action.CALL";
	public static final String INTENT_NOTIFICATION_NEW_BUDDY_REQUEST = "INTENT_NOTIFICATION_NEW_BUDDY_REQUEST";
	public static final String INTENT_NOTIFICATION_UNREAD_IM = "NOTIFICATION_UNREAD_IM";
	public static final String INTENT_NOTIFICATION_UNREAD_SMS = "NOTIFICATION_UNREAD_SMS";
	
	public static final String KEY_CHAT_INPUT_TEXT="INPUT_TEXT";
	public static final String KEY_CHAT_SMS_NUMBERS="SMS_NUMBERS";
	public static final String KEY_CHAT_RAW_SMS_NUMBERS ="RAW_SMS_NUMBERS";
	public static final String KEY_CHAT_ACCOUNT_IDENTIFIER = "KEY_CHAT_ACCOUNT_IDENTIFIER";
	public static final String KEY_FILES_TO_SEND="FILES_TO_SEND";
	public static final String KEY_FILE_MESSAGE_ID="KEY_FILE_MESSAGE_ID";
	
	public static final String NOTIFICATION_EXTRA_IM_SESSION_KEY="NOTIFICATION_EXTRA_IM_SESSION_KEY";
	public static final String NOTIFICATION_EXTRA_IM_MESSAGE_KEY="NOTIFICATION_EXTRA_IM_MESSAGE_KEY";


	public static final String KEY_BUDDY_IDS="BUDDY_IDS";
	public final static String EXTRA_CALL_ACCOUNT ="EXTRA_CALL_ACCOUNT";
	public static final String FAST_SHORTCUT_ACTION_CALL ="FAST_SHORTCUT_ACTION_CALL";

	public static final String COLLABORATION_CALL_ORIGIN ="COLLABORATION_CALL_ORIGIN";
	public static final String CALL_ACTIVITY_ORIGIN ="CALL_ACTIVITY_ORIGIN";
	public static final String CALL_ACT_ORIGIN_STATE_CHANGED ="CALL_ACT_ORIGIN_STATE_CHANGED";
	public static final String CALL_ACT_ORIGIN_INCOMING_NEED ="CALL_ACT_ORIGIN_INCOMING_NEED";
	public static final String CALL_ACT_ORIGIN_FORCE_CALL_UI ="CALL_ACT_ORIGIN_FORCE_CALL_UI";

	public static final String EXTRA_CLEAR_MISSED_CALL_NOTIFICATION = "CLEAR_MISSED_CALL_NOTIFICATION";

	public static final String REFRESH_NUMBER_TO_DIAL = "";

	public static final String BUDDY_SUBTYPE_SIP = "SIP";
	public static final String BUDDY_SUBTYPE_XMPP = "XMPP";


	/**
	 * Search contacts type
	 */
	public enum EContactsFilterType {
		/**
		 * Six filter kinds. Code that switches over them or relies on ordinal() must be updated if
		 * one is added or the order changes.
		 */
		CONTACTS,
		BUDDIES,
		FRIENDS,
		LDAP,
		DIRECTORY,
		BROADWORKS
	}
}
