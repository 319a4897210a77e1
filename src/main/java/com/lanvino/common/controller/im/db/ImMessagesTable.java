/*
 * Names the database table and columns for stored IM messages, covering text, sync identifiers,
 * read, pending and delivery state, file-transfer details, direction, time, errors and soft
 * deletion. It defines only string constants, so callers build their queries and cursor lookups
 * from these names to keep the schema consistent.
 */
package com.lanvino.common.controller.im.db;

public class ImMessagesTable {
	
	public static final String TABLE_IM_MESSAGE = "ImMessages";
	public static final String COLUMN_ID = "Id";
	public static final String COLUMN_EXTERNAL_ID = "ExternalId";
	public static final String COLUMN_CONVERSATION_ID = "ConversationId";
	public static final String COLUMN_REMOTE_ADDRESS = "RemoteAddress";
	public static final String COLUMN_MESSAGE = "Message";
	public static final String COLUMN_SYNC_UID = "SyncUid";
	public static final String COLUMN_SYNC_REV = "SyncRev";

	public static final String COLUMN_SERVER_ID = "ServerId";
	public static final String COLUMN_READ = "Read";
	public static final String COLUMN_PENDING = "Pending";
	public static final String COLUMN_DELIVERY = "Delivery";
	
	public static final String COLUMN_FILE_TRANSFER_STATE = "FileTransferState";
	
	public static final String COLUMN_FILE_PATH = "FilePath";
	public static final String COLUMN_FILE_SIZE = "FileSize";
	
	
	public static final String COLUMN_INCOMING = "Incoming";
	public static final String COLUMN_TIME = "Time";
	public static final String COLUMN_ERROR = "Error";
	public static final String COLUMN_DELETED = "Deleted";
	public static final String COLUMN_MOD_TIME = "ModTime";

	/**
	 * The stored column name carries an Xmpp prefix that the constant name leaves out.
	 */
	public static final String COLUMN_THREAD_ID = "XmppThreadId";
}
