// Stand-in for the native SIP/XMPP SDK protobuf message pb.WebSocketSettings, as a plain Java
// class.
package com.counterpath.sdk.pb;

public class WebSocketSettings {
    private String webSocketURL = "";
    private boolean logJSONPayload;

    public String getWebSocketURL() { return webSocketURL; }
    public void setWebSocketURL(String v) { webSocketURL = v; }
    public boolean getLogJSONPayload() { return logJSONPayload; }
    public void setLogJSONPayload(boolean v) { logJSONPayload = v; }
}
