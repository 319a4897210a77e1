/*
 * Names the database table and columns for stored IM conversations, giving callers one shared set
 * of string constants to build queries from.
 */
package com.lanvino.common.controller.im.db;

public class ImConversationsTable {
	
	public static final String TABLE_IM_SESSION = "ImConversations";
	
	public static final String COLUMN_ID = "Id";
	public static final String COLUMN_ACCOUNT_ID = "AccountId";
	public static final String COLUMN_IM_ADDRESS = "ImAddress";
	public static final String COLUMN_TYPE = "Type";
	public static final String COLUMN_CONTACT_ID = "ContactId";
	public static final String COLUMN_DISPLAY_NAME = "DisplayName";
	/**
	 * The constant name and the stored column name differ, so queries must use this constant
	 * rather than a guessed literal.
	 */
	public static final String COLUMN_GC_PARTICIPANTS = "MUCRoom"; //Joined, Users in room (and Threads)
	public static final String COLUMN_MOD_TIME = "ModTime";
	public static final String COLUMN_EXTERNAL_ID = "ExternalId";
	public static final String COLUMN_DELETED = "Deleted";	


}
