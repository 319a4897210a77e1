/*
 * Moves instant-message conversations and their messages from an older per-owner SQLite file named
 * IM{owner}.db into the ImData store. setupConvert must run first. It keeps the store, subscribes
 * to the storage's conversation-added stream, then starts convert, which reads the old file on an
 * io thread and hands each conversation with its messages to the main thread. Each batch goes to
 * an existing conversation with the same type and remote key. Otherwise it waits in
 * mMapConversationImData while a new conversation is added, and the conversationAdded callback
 * then gives the waiting messages the new id and stores them. Completion marks both conversations
 * and messages as converted.
 */
package com.lanvino.common.controller.im.storiodb.convert;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.ImLocalStorage;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ImDbConverter {
    private static final String TAG = "ImDbConverter";
    /**
     * Formatted with the owner; when the owner is empty it is returned unformatted by
     * getPreviousDbName.
     */
    private static final String PREV_DATABASE_NAME = "IM{%s}.db";

    private final Context mContext;
    /**
     * Selects which old database file is read, e.g. owner "alice" opens IM{alice}.db.
     */
    private final String mOwner;

    /**
     * Set by setupConvert; both convert's observer and the conversationAdded callback use it, so
     * it must be set before convert runs.
     */
    private ImData mImData;
    // Messages waiting for their conversation to be stored, keyed by "type|remoteKey"
    private HashMap<String, ArrayList<InstantMessageData>> mMapConversationImData = new HashMap<>();
    /**
     * Subscription to conversationAdded, kept from setupConvert.
     */
    private Disposable mDisposable;


    public ImDbConverter(Context context, String owner){
        Log.d(TAG, "ImDbConverter");
        mContext = context;
        mOwner = owner;
    }

    /**
     * Subscribing before convert lets this callback see the conversations that convert's observer
     * adds, so their waiting messages can be stored.
     */
    public void setupConvert(ImData imDataStore, ImLocalStorage localStorage){
        mImData = imDataStore;
        mDisposable = localStorage.conversationAdded().subscribe(
                conversation -> {
                    // Only conversations with messages waiting under the same type|remoteKey are
                    // handled; other added conversations are left alone.
                    if (mMapConversationImData.containsKey(createRemoteKeyType(conversation.getRemoteKey(), conversation.getType()))){
                        ArrayList<InstantMessageData> imData = mMapConversationImData.get(createRemoteKeyType(conversation.getRemoteKey(), conversation.getType()));
                        for (InstantMessageData data: imData
                        ) {
                            // Replaces the old database's conversation id, which convertMessage
                            // set, with the id the store gave the new conversation.
                            data.setConversationId(conversation.getId());

                        }
                        mImData.addMessages(imData);
                        // Removing the entry stops a later conversation with the same key from
                        // storing these messages a second time.
                        mMapConversationImData.remove(createRemoteKeyType(conversation.getRemoteKey(), conversation.getType()));
                    }
                },
                error->{
                });

        // Starts reading only after the store and the subscription are in place.
        convert();
    }

    /**
     * Reads each ImConversations row and its ImMessages rows in time order, emitting one pair per
     * conversation that has at least one message; a conversation with no messages is never emitted
     * and so is not moved.
     */
    private void convert(){
        Observable.create( (ObservableEmitter<Pair<ImConversationData, ArrayList<InstantMessageData>>> emitter) -> {
            File databaseFile = mContext.getDatabasePath(getPreviousDbName(mOwner));

            SQLiteDatabase database = null;
            if(databaseFile != null && databaseFile.exists()){
                database = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            }

            // With no old file the emitter returns without onComplete, so this run does not set
            // the converted flags.
            if(database == null){
                return;
            }

            try (Cursor cursorConversation = database.query("ImConversations", null, null, null, null, null, null)) {
                if (cursorConversation != null && cursorConversation.moveToFirst()) {
                    ImConversationData convData;
                    ArrayList<InstantMessageData> imMessages;
                    do {
                        convData = convertConversation(cursorConversation);
                        // The old conversation Id is what links rows in ImMessages to this
                        // conversation.
                        String[] selectionArgs = {String.valueOf(cursorConversation.getLong(cursorConversation.getColumnIndex("Id")))};
                        try (Cursor cursorMessages = database.query("ImMessages", null, "ConversationId = ?", selectionArgs, null, null, "Time ASC")) {
                            if (cursorMessages != null && cursorMessages.moveToFirst()) {
                                imMessages = new ArrayList<>();
                                do {
                                    // Both cursors are passed because each message takes its
                                    // address and group room from the current conversation row.
                                    imMessages.add(convertMessage(cursorConversation, cursorMessages));
                                } while (cursorMessages.moveToNext());
                                emitter.onNext(new Pair<>(convData, imMessages));
                            }
                        } catch (Exception e) {
                            // A conversation whose messages cannot be read is skipped; the others
                            // are still migrated.
                            CrashInDebug.with(TAG, e);
                        }
                    } while (cursorConversation.moveToNext());
                }
            } catch (Exception e) {
                CrashInDebug.with(TAG, e);
                // Rethrowing ends the stream through onError, so onComplete and the converted
                // flags are skipped.
                throw e;
            }
            emitter.onComplete();
        }).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(new Observer<Pair<ImConversationData, ArrayList<InstantMessageData>>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Pair<ImConversationData, ArrayList<InstantMessageData>> convData) {
                    // Once the store reports conversations as converted, further pairs are
                    // dropped.
                    if(!mImData.areConversationsConverted()) {
                        // Matches on the same remote key and type that createRemoteKeyType joins
                        // into the waiting-list key.
                        ImConversationData data = mImData.getConversationByRemoteKeyAndType(convData.first.getRemoteKey(),convData.first.getType());
                        if(data != null) {
                            for(InstantMessageData item: convData.second){
                                item.setConversationId(data.getId());
                            }
                            mImData.addMessages(convData.second);
                        }else{
                            // When two old conversations map to the same type and remote key,
                            // their messages are merged into one waiting list.
                            ArrayList<InstantMessageData> imDataList = mMapConversationImData.get(createRemoteKeyType(convData.first.getRemoteKey(), convData.first.getType()));
                            if(imDataList!= null && !imDataList.isEmpty()){
                                imDataList.addAll(convData.second);
                            }else{
                                imDataList = convData.second;
                            }
                            mMapConversationImData.put(createRemoteKeyType(convData.first.getRemoteKey(), convData.first.getType()), imDataList);
                            // The store's conversationAdded emission for this conversation is what
                            // later stores the waiting messages, in setupConvert's callback.
                            mImData.addConversation(convData.first);
                        }
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    CrashInDebug.with(TAG, throwable);
                }

                @Override
                public void onComplete() {
                    // Reached only when the read finished without a rethrown error.
                    mImData.conversationsConverted();
                    mImData.messagesConverted();
                }
            });
    }

    /**
     * Example: type 3 and remote key a@b give "3|a@b".
     */
    private String createRemoteKeyType(String remoteKey, int type){
        return type + "|" + remoteKey;
    }

    /**
     * Builds the new conversation from the current ImConversations row, looking up the account by
     * the stored AccountId as a nickname; when no account matches, the type, remote key and
     * account id keep their raw or fallback forms.
     */
    private ImConversationData convertConversation(Cursor cursor){
        int type = cursor.getInt(cursor.getColumnIndex("Type"));
        String imAddress = cursor.getString(cursor.getColumnIndex("ImAddress"));
        String displayName = cursor.getString(cursor.getColumnIndex("DisplayName"));
        int contactId = cursor.getInt(cursor.getColumnIndex("ContactId"));
        String accountId = cursor.getString(cursor.getColumnIndex("AccountId"));
        long modTime = cursor.getLong(cursor.getColumnIndex("ModTime"));
        cursor.getString(cursor.getColumnIndex("ExternalId"));
        String mucRoom = cursor.getString(cursor.getColumnIndex("MUCRoom"));
        boolean deleted = cursor.getLong(cursor.getColumnIndex("Deleted")) == 1;
        String remoteKey = imAddress;

        Account acc = BriaGraph.INSTANCE.getAccounts().getAccountByNickname(accountId);

        // Stays -1 for an eIM row whose account is missing or is neither SIP nor XMPP, and for any
        // session type other than eIM and eSMS.
        int typeId = -1;
        if (type == ImSession.ESessionType.eIM.ordinal()) {
            if(acc != null && acc.getType() == EAccountType.Sip) {
                typeId = ChatType.SIP.getTypeId();
            }
             else if(acc != null && acc.getType() == EAccountType.Xmpp){
                typeId = ChatType.XMPP.getTypeId();
            }
        } else if (type == ImSession.ESessionType.eSMS.ordinal()) {
            typeId = ChatType.SMS.getTypeId();
        }

        // A non-empty MUCRoom marks a group chat, whose remote key is built from the participant
        // list instead of from ImAddress.
        if(!TextUtils.isEmpty(mucRoom)) {

            // Collapsing doubled commas and trimming one leading and one trailing comma cuts down
            // empty parts, e.g. ",,alice|x,bob|y," becomes "alice|x,bob|y".
            mucRoom = mucRoom.replaceAll(",,", ",");
            if (mucRoom.startsWith(",")) {
                mucRoom = mucRoom.substring(1, mucRoom.length());
            }

            if (mucRoom.endsWith(",")) {
                mucRoom = mucRoom.substring(0, mucRoom.length() - 1);
            }

            final String[] split = mucRoom.split(",");
            HashSet<String> participants = new HashSet<>();

            for (String part : split) {
                final String[] buddy = part.split("\\|");
                // Parts without a "|" are dropped; the text before the first "|" is the nick,
                // which is joined with the account's domain.
                if (buddy.length > 1) {
                    String nick = buddy[0];
                    if (acc != null) {
                        participants.add(BuddyKeyUtils.getNewBuddyKey(acc.getType(), acc.getStr(EAccountSetting.UserName) + "@" + acc.getStr(EAccountSetting.Domain), nick + "@" + acc.getStr(EAccountSetting.Domain)));
                    } else {
                        // Without an account every kept part adds the same accountId, so the set
                        // ends with a single entry.
                        participants.add(accountId);
                    }
                }
            }
            // The set drops repeated participants before they are joined into one key.
            remoteKey = BuddyKeyUtils.getStringFromBuddyKeys(participants);
        }
        else if(acc!=null){
            // For a one-to-one chat with a known account, the key comes from the account's
            // user@domain and ImAddress; with no account, ImAddress itself stays the key.
            remoteKey = BuddyKeyUtils.getNewBuddyKey(acc.getType(), acc.getStr(EAccountSetting.UserName) + "@" + acc.getStr(EAccountSetting.Domain), imAddress);
        }

        if(TextUtils.isEmpty(displayName)){
            // An empty or null display name becomes a single space.
            displayName = " ";
        }

        if(acc != null){
            // The stored nickname is replaced with user@domain; without an account the nickname is
            // kept.
            accountId = acc.getStr(EAccountSetting.UserName) + "@" + acc.getStr(EAccountSetting.Domain);
        }

        return new ImConversationData.ImConversationDataBuilder()
                .setType(typeId)
                .setParticipants(remoteKey)
                .setDisplayName(displayName)
                .setContactId(contactId)
                .setAccountId(accountId)
                .setModTime(modTime)
                .setRemoteKey(remoteKey)
                .setDeleted(deleted)
                .createImConversationData();
    }

    /**
     * Builds one message from the current rows of both cursors; its conversation id is still the
     * old database's Id until onNext or the conversationAdded callback replaces it.
     */
    private InstantMessageData convertMessage(Cursor cursorConversation, Cursor cursorMessage){
        Long id = cursorConversation.getLong(cursorConversation.getColumnIndex("Id"));
        String imAddress = cursorConversation.getString(cursorConversation.getColumnIndex("ImAddress"));
        String mucRoom = cursorConversation.getString(cursorConversation.getColumnIndex("MUCRoom"));

        int incoming= cursorMessage.getInt(cursorMessage.getColumnIndex("Incoming"));
        // Any value other than 1 counts as 0, and Pending and Delivery are read the same way.
        int read= cursorMessage.getInt(cursorMessage.getColumnIndex("Read"))==1?1:0;
        long time = cursorMessage.getLong(cursorMessage.getColumnIndex("Time"));
        long modTime = cursorMessage.getLong(cursorMessage.getColumnIndex("ModTime"));
        String message = cursorMessage.getString(cursorMessage.getColumnIndex("Message"));
        String externalId = cursorMessage.getString(cursorMessage.getColumnIndex("ExternalId"));
        int pending = cursorMessage.getInt(cursorMessage.getColumnIndex("Pending"))==1? 1:0;
        int delivery = cursorMessage.getInt(cursorMessage.getColumnIndex("Delivery"))==1?1:0;
        boolean deleted = cursorMessage.getInt(cursorMessage.getColumnIndex("Deleted")) == 1;
        int error = cursorMessage.getInt(cursorMessage.getColumnIndex("Error"));
        int serverId = cursorMessage.getInt(cursorMessage.getColumnIndex("ServerId"));
        String xmppThreadId = cursorMessage.getString(cursorMessage.getColumnIndex("XmppThreadId"));
        String syncRev = cursorMessage.getString(cursorMessage.getColumnIndex("SyncRev"));
        String remoteAddress = cursorMessage.getString(cursorMessage.getColumnIndex("RemoteAddress"));

        int status = -1;
        // Status comes from the direction and flags, e.g. an Outgoing row with Pending 0 and
        // Delivery 1 gives 4, and with Delivery 0 gives 5; an Incoming value matching no direction
        // gives -1.
        if(incoming == InstantMessage.EInstantMessageType.Incoming.ordinal()){
            status =  read==1?11:10;
        }
        else if(incoming == InstantMessage.EInstantMessageType.Outgoing.ordinal()){
            status = pending==1?1:delivery==1?4:5;
        }
        else if(incoming == InstantMessage.EInstantMessageType.Local.ordinal()){
            status = 20;
        }

        // Outside a group chat, or when the stored sender is empty, the conversation address is
        // used. For a group message with a known sender that address is kept.
        if(TextUtils.isEmpty(remoteAddress) || TextUtils.isEmpty(mucRoom)){
            remoteAddress = imAddress;
        }

        // A null or non-numeric SyncRev is stored as 0.
        return new InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(id)
                .setMessage(message)
                .setStatus(status)
                .setTime(time)
                .setModTime(modTime)
                .setDeleted(deleted)
                .setError(error)
                .setExternalId(externalId)
                .setRemoteAddress(remoteAddress)
                .setServerId(serverId)
                .setXmppThreadId(xmppThreadId)
                .setSyncRev(parseSyncRev(syncRev))
                .createInstantMessageData();
    }

    /**
     * Long.parseLong throws NumberFormatException for null as well as for bad text, so "42" gives
     * 42 while null or "4a" give 0.
     */
    private static long parseSyncRev(String syncRev){
        try {
            return Long.parseLong(syncRev);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Returns the owner part of each IM{...}.db file in the app's databases folder, e.g.
     * "IM{bob@host}.db" gives "bob@host".
     */
    private static ArrayList<String> getListOfImUsers(Context context) {
        ArrayList<String> folderArr = new ArrayList<>();

        File dbDir = Factories.getIOFactory().newFile(context.getFilesDir().getParentFile(), "databases");
        String[] files = dbDir.list((dir, filename) -> filename.startsWith("IM{") && filename.endsWith("}.db"));

        for (String folderName : files) {
            // Taking the text between the first { and the last } keeps any braces inside the owner
            // name.
            String account = folderName.substring(folderName.indexOf("{") + 1, folderName.lastIndexOf("}"));
            folderArr.add(account);
        }
        return folderArr;
    }

    private static String getPreviousDbName(String owner){
        // An empty or null owner yields the template itself, IM{%s}.db, as the file name.
        if(TextUtils.isEmpty(owner)){
            return PREV_DATABASE_NAME;
        }
        else{
            return String.format(PREV_DATABASE_NAME, owner);
        }
    }
}
