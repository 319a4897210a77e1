// Stand-in for the native SIP/XMPP SDK protobuf messages pb.NotificationService (Stretto
// Notification Service channels), as plain Java classes.
package com.counterpath.sdk.pb;

public final class NotificationService {
    private NotificationService() {}

    /** Channel states: 0 disconnected, 1 connecting, 2 connected, 3 failed. */
    public static final int ChannelState_Disconnected = 0;
    public static final int ChannelState_Connecting = 1;
    public static final int ChannelState_Connected = 2;
    public static final int ChannelState_Failed = 3;

    public static class ChannelSettings {
        private WebSocketSettings webSocketSettings = new WebSocketSettings();
        private String group = "", username = "", password = "", pushToken = "", deviceId = "", platform = "";

        public WebSocketSettings getWebSocketSettings() { return webSocketSettings; }
        public void setWebSocketSettings(WebSocketSettings v) { webSocketSettings = v; }
        public String getGroup() { return group; }
        public void setGroup(String v) { group = v; }
        public String getUsername() { return username; }
        public void setUsername(String v) { username = v; }
        public String getPassword() { return password; }
        public void setPassword(String v) { password = v; }
        public String getPushToken() { return pushToken; }
        public void setPushToken(String v) { pushToken = v; }
        public String getDeviceId() { return deviceId; }
        public void setDeviceId(String v) { deviceId = v; }
        public String getPlatform() { return platform; }
        public void setPlatform(String v) { platform = v; }
    }

    public static final class NotificationHandlerEvents {
        private NotificationHandlerEvents() {}

        public static class OnNotificationEvent {
            private String eventType = "", eventData = "";
            private long eventDateMillis;

            /** "CSM" service message, "PROV" provisioning, "UNK" unknown. */
            public String getEventType() { return eventType; }
            public void setEventType(String v) { eventType = v; }
            public String getEventData() { return eventData; }
            public void setEventData(String v) { eventData = v; }
            public long getEventDateMillis() { return eventDateMillis; }
            public void setEventDateMillis(long v) { eventDateMillis = v; }
        }

        public static class OnChannelStateChangedEvent {
            private int newState, oldState;

            public int getNewState() { return newState; }
            public void setNewState(int v) { newState = v; }
            public int getOldState() { return oldState; }
            public void setOldState(int v) { oldState = v; }
        }

        public static class onErrorEvent {
            private int errNum;
            private String errorText = "";

            public int getErrNum() { return errNum; }
            public void setErrNum(int v) { errNum = v; }
            public String getErrorText() { return errorText; }
            public void setErrorText(String v) { errorText = v; }
        }
    }
}
