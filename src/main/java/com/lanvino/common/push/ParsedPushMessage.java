/*
 * Turns an incoming push payload into a flat set of public string fields and converts it back into
 * a Bundle. parseFromRemoteMessage copies the FCM data map into a Bundle and hands it to
 * parseFromBundle. parseFromBundle reads the root attributes first. It then takes one of two
 * paths. If the bundle has one of a fixed set of English keyword keys, parseEnglishPushMessage
 * pulls the event and caller out of the keyword's text. Otherwise it fills a PushMessageData from
 * a nested "data" bundle, or from the root when there is none. toBundle writes the root fields and
 * the data fields side by side at the top level of a single Bundle.
 */
package com.lanvino.common.push;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.common.util.Log;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Map;

public final class ParsedPushMessage {
    /**
     * Zero is both the default time to live and the marker that the string parse gave no usable
     * value, which triggers the int fallback in parseFromBundle.
     */
    private static final int DEFAULT_TIME_TO_LIVE = 0;
    private static final String DEFAULT_TUNNEL_URL = "";
    private static final String EMPTY_STRING = "";
    private static final String KEY_ACCOUNT_UUID = "accountUUID";
    private static final String KEY_CPC_DATA = "cpc";
    public static final String EVENT_TUNNEL_MESSAGE = "tunnelMessage";
    public static final String EVENT_XMPP_IM = "xmppIm";
    public static final String KEY_EVENT = "event";
    private static final String KEY_REGISTRATION_IDS = "registration_ids";
    private static final String KEY_TUNNEL_URL = "tunnelURL";
    private static final String KEY_PRIORITY = "priority";
    private static final String KEY_TIME_TO_LIVE = "time_to_live";

    /**
     * Container for data in message.data object
     */
    public static final class PushMessageData {

        /**
         * Every field starts as an empty string, and the parser reads each one with a non-null
         * default. Parsed values are therefore never null unless a caller assigns null.
         */
        public String newMessageCount = EMPTY_STRING;
        public String oldMessageCount = EMPTY_STRING;
        public String sessionId = EMPTY_STRING;
        public String caller = EMPTY_STRING;
        public String callee = EMPTY_STRING;
        public String contentType = EMPTY_STRING;
        public String contents = EMPTY_STRING;
        public String sendTime = EMPTY_STRING;
        public String errorCode = EMPTY_STRING;
        public String errorText = EMPTY_STRING;
        public String errorContext = EMPTY_STRING;
        public String servingClusterUrl = EMPTY_STRING;
        public String messageType = EMPTY_STRING;
        public String testPushId = EMPTY_STRING;
        public String threadId = EMPTY_STRING;
        public String statusCode = EMPTY_STRING;
        public String statusText = EMPTY_STRING;

        public static PushMessageData create() {
            return new PushMessageData();
        }

        @Override
        public String toString() {
            return "PushMessageData{" +
                    "newMessageCount='" + newMessageCount + '\'' +
                    ", oldMessageCount='" + oldMessageCount + '\'' +
                    ", sessionId='" + sessionId + '\'' +
                    ", threadId='" + threadId + '\'' +
                    ", caller='" + caller + '\'' +
                    ", callee='" + callee + '\'' +
                    ", contentType='" + contentType + '\'' +
                    ", contents='" + contents + '\'' +
                    ", sendTime='" + sendTime + '\'' +
                    ", errorCode='" + errorCode + '\'' +
                    ", errorText='" + errorText + '\'' +
                    ", servingClusterUrl='" + servingClusterUrl + '\'' +
                    ", messageType='" + messageType + '\'' +
                    ", testPushID='" + testPushId + '\'' +
                    ", statusCode='" + statusCode + '\'' +
                    ", statusText='" + statusText + '\'' +
                    '}';
        }
    }

    /**
     * Attributes which are present in the root in the push message
     */
    public String event = EMPTY_STRING;
    public String accountUUID = EMPTY_STRING;
    public String priority = EMPTY_STRING;
    /**
     * Has no default, so it stays null when the bundle has no "registration_ids" string array.
     */
    public String[] registrationIds;
    public int timeToLive;
    public String tunnelURL = EMPTY_STRING;
    public String cpcData = EMPTY_STRING;

    /**
     * Stays null until one of the parse paths assigns it; toBundle uses an empty PushMessageData
     * in its place.
     */
    public PushMessageData data;

    public static ParsedPushMessage create() {
        return new ParsedPushMessage();
    }

    /**
     * Builds a message from a bundle; extras must not be null. Root attributes are read the same
     * way on both paths. Only the data part depends on whether an English keyword key is present.
     */
    public static ParsedPushMessage parseFromBundle(Bundle extras) {
        ParsedPushMessage message = create();

        message.event = extras.getString(KEY_EVENT, EMPTY_STRING);
        message.accountUUID = extras.getString(KEY_ACCOUNT_UUID, EMPTY_STRING);
        // An absent priority is reported as "high" rather than as an empty string.
        message.priority = extras.getString(KEY_PRIORITY, "high");
        message.registrationIds = extras.getStringArray(KEY_REGISTRATION_IDS);
        message.tunnelURL = extras.getString(KEY_TUNNEL_URL, DEFAULT_TUNNEL_URL);

        message.cpcData = extras.getString(KEY_CPC_DATA, EMPTY_STRING);

        // The time to live may arrive either as a decimal string (as the FCM path always supplies
        // it) or as an int. The string is tried first: a missing key parses "" and throws, which
        // is swallowed and leaves 0. For example, "60" gives 60, while a stored int 60 is only
        // reached through the getInt fallback.
        int tempTimeToLive = DEFAULT_TIME_TO_LIVE;
        try {
            tempTimeToLive = Integer.parseInt(extras.getString(KEY_TIME_TO_LIVE, EMPTY_STRING));

        }catch (NumberFormatException e){
        }

        // A parsed value of exactly 0 is indistinguishable from "not parsed", so the int form is
        // also consulted. Bundle.getInt returns the default when the key holds a String.
        if(tempTimeToLive == DEFAULT_TIME_TO_LIVE){
            tempTimeToLive = extras.getInt(KEY_TIME_TO_LIVE, DEFAULT_TIME_TO_LIVE);
        }
        message.timeToLive = tempTimeToLive;

        String englishPush = "";
        // Only key presence is checked, in this listed order, and the first key found wins. Its
        // value, not its name, is what gets parsed as English text.
        for (String keyWord : new String[]{"Incoming call", "Call", "Missed call", "Missed Call", "Notify", "Message", "IM"}) {
            if (extras.containsKey(keyWord)) {
                englishPush = keyWord;
                break;
            }
        }

        if(!TextUtils.isEmpty(englishPush)){
            // String.valueOf guards against a null from getString, so parseEnglishPushMessage
            // always receives a non-null string; "Unknown" stands in when the value is absent.
            parseEnglishPushMessage(String.valueOf(extras.getString(englishPush, "Unknown")), message);
        }else{

            // The data may arrive nested under "data"; otherwise it is read from the plain bundle
            Bundle data = extras.getBundle("data");
            if( data != null ){
                extras = data;
            }

            PushMessageData pushMessageData = PushMessageData.create();
            pushMessageData.newMessageCount = extras.getString("newMessageCount", "0");
            pushMessageData.oldMessageCount = extras.getString("oldMessageCount", "0");
            // A non-empty "messageId" takes precedence over "id" as the session id.
            String msgID = extras.getString("messageId", "");
            if( TextUtils.isEmpty(msgID)){
                pushMessageData.sessionId = extras.getString("id", "");
            }else{
                pushMessageData.sessionId = msgID;
            }

            String threadId = extras.getString("threadId", "");
            if (!TextUtils.isEmpty(threadId)) {
                pushMessageData.threadId = threadId;
            }
            // Each of caller and callee falls back to an alternate key ("fromUser", "toUser") only
            // when the primary key is missing or empty.
            pushMessageData.caller = extras.getString("caller", "");
            if( TextUtils.isEmpty(pushMessageData.caller)){
                pushMessageData.caller = extras.getString("fromUser", "");
            }

            pushMessageData.callee = extras.getString("callee", "");
            if( TextUtils.isEmpty(pushMessageData.callee)){
                pushMessageData.callee = extras.getString("toUser", "");
            }

            pushMessageData.contentType = extras.getString("contentType", "text/plain");
            // A non-empty "messageContent" wins over "contents", in the same way as the id
            // fallback above.
            String msgContents = extras.getString("messageContent", "");
            if(TextUtils.isEmpty(msgContents)){
                pushMessageData.contents = extras.getString("contents", "");
            }else{
                pushMessageData.contents = msgContents;
            }

            pushMessageData.sendTime = extras.getString("sendTime", "");
            pushMessageData.errorCode = extras.getString("errorCode", "");
            pushMessageData.errorText = extras.getString("errorText", "");
            pushMessageData.errorContext = extras.getString("errorContext", "");
            pushMessageData.servingClusterUrl = extras.getString("servingClusterURL", "");
            // Read from the all-lowercase key "messagetype".
            pushMessageData.messageType = extras.getString("messagetype", "");
            pushMessageData.testPushId = extras.getString("testPushID", "");
            pushMessageData.statusCode = extras.getString("statusCode", "");
            pushMessageData.statusText = extras.getString("statusText", "");

            message.data = pushMessageData;
        }
        return message;
    }

    /**
     * Every data value is stored as a String, so parseFromBundle finds a "data" sub-bundle only on
     * other callers' bundles. Each key/value pair is logged at debug level before copying.
     */
    public static ParsedPushMessage parseFromRemoteMessage(RemoteMessage remoteMessage) {
        Map<String, String> origin = remoteMessage.getData();

        Bundle extras = new Bundle(origin.size());
        for(Map.Entry<String, String> e : origin.entrySet()) {
            Log.d("PushMessageHelper.ParsedPushMessage", e.getKey() + " - " + e.getValue());
            extras.putString(e.getKey(), e.getValue());
        }

        return parseFromBundle(extras);
    }

    /**
     * Parses a push message sent as English text, e.g. "Incoming call from ...",
     * into the event, the caller and, for messages, the contents.
     */
    private static void parseEnglishPushMessage(String content, ParsedPushMessage message) {
        // Each row holds two phrase variants to strip and the event name to report when either
        // variant appears anywhere in the text.
        final String[][] pushPhrasePairs = new String[][]{
                {"Incoming call from", "Call from", "gcmInvite"},
                {"Incoming message from", "IM from", "gcmMessage"},
                {"Incoming notify from", "Notify from", "gcmNotify"},
                {"Missed call from", "Missed Call from", "gcmMissed"},
        };

        String event = "Unknown";
        String savedString = content;

        // There is no break, and each match recomputes from the original content, so the last
        // matching row wins. "Missed Call from X" first matches row one via "Call from", then row
        // four overrides it, leaving "X " and gcmMissed.
        for (String[] set : pushPhrasePairs) {
            if (content.contains(set[0]) || content.contains(set[1])) {
                String remove = set[0];
                String removeAlt = set[1];

                // The appended space guarantees that the indexOf below finds a separator even for
                // a one-word remainder. "Incoming call from Alice" becomes "Alice ", and the
                // subject comes out empty.
                savedString = content.replace(remove, "").replace(removeAlt, "").trim() + " ";
                event = set[2];
            }
        }

        // indexOf(int) treats len as a character. Text with both parentheses is split after the
        // first ')' rather than after the first space.
        int len = 32; // space character
        if (savedString.contains("(") && savedString.contains(")")) {
            len = 41; //closing parenthesis
        }

        // Without a phrase match savedString equals content, so the subject is empty and the whole
        // trimmed text becomes the caller. For example, "IM from Bob (12) hi" gives "Bob (12) hi
        // ", which splits after ')' into the subject "hi" and the caller "Bob (12)".
        String subject = savedString.equals(content) ? "" : savedString.substring(savedString.indexOf(len) + 1).trim();
        // The caller is whatever remains once the subject text is removed. Removing an empty
        // subject leaves the string unchanged, so only trim applies.
        String caller = savedString.replace(subject, "").trim();

        // On the English path parseFromBundle has not set data, so a fresh container is created
        // here; an existing one would be reused.
        PushMessageData data = message.data;
        if( data == null ){
            data = PushMessageData.create();
        }
        message.data = data;
        message.event = event;
        message.data.caller = caller;
        // Only message events carry the extracted subject as contents; for call and notify events
        // the subject is dropped.
        if (event.equals("gcmMessage")) {
            message.data.contents = subject;
            message.data.contentType = "text/plain";
        }
    }


    /**
     * Serialises the root attributes, then the data fields under their own keys. timeToLive is
     * stored as an int, which parseFromBundle reaches through its getInt fallback.
     */
    public Bundle toBundle() {
        Bundle result = new Bundle();
        result.putString(KEY_EVENT, event);
        result.putString(KEY_ACCOUNT_UUID, accountUUID);
        result.putString(KEY_PRIORITY, priority);
        result.putStringArray(KEY_REGISTRATION_IDS, registrationIds);
        result.putInt(KEY_TIME_TO_LIVE, timeToLive);
        result.putString(KEY_TUNNEL_URL, tunnelURL);
        result.putString(KEY_CPC_DATA, cpcData);

        Bundle dataBundle = new Bundle();
        PushMessageData pmd = data != null ? data : PushMessageData.create();
        dataBundle.putString("newMessageCount", pmd.newMessageCount);
        dataBundle.putString("oldMessageCount", pmd.oldMessageCount);
        dataBundle.putString("sessionId", pmd.sessionId);
        dataBundle.putString("threadId", pmd.threadId);
        dataBundle.putString("caller", pmd.caller);
        dataBundle.putString("callee", pmd.callee);
        dataBundle.putString("contentType", pmd.contentType);
        dataBundle.putString("contents", pmd.contents);
        dataBundle.putString("sendTime", pmd.sendTime);
        dataBundle.putString("errorCode", pmd.errorCode);
        dataBundle.putString("errorText", pmd.errorText);
        dataBundle.putString("servingClusterURL", pmd.servingClusterUrl);
        dataBundle.putString("messageType", pmd.messageType);
        dataBundle.putString("testPushID", pmd.testPushId);
        dataBundle.putString("statusCode", pmd.statusCode);
        dataBundle.putString("statusText", pmd.statusText);

        // The data fields are merged into the root level instead of being nested under "data", so
        // the result holds one flat key space.
        result.putAll((dataBundle));

        return result;
    }

    @Override
    public String toString() {
        return "ParsedPushMessage{" +
                "data=" + data +
                ", event='" + event + '\'' +
                ", accountUUID='" + accountUUID + '\'' +
                ", priority='" + priority + '\'' +
                ", registrationIds=" + Arrays.toString(registrationIds) +
                ", timeToLive=" + timeToLive +
                ", tunnelURL='" + tunnelURL + '\'' +
                ", cpcData='" + cpcData + '\'' +
                '}';
    }
}
