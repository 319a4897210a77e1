package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest.ERequestState;
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest.ERequestType;

import java.util.Map;

/**
 * What is kept of a provisioning request for viewing and logging (passwords already masked).
 */
public class ProvisioningRequestInfo
{
    /** The request type (ProvisioningRequest.ERequestType). */
    public ERequestType type;
    /** When the request started, in milliseconds since the epoch; 0 if unknown. */
    public long time;
    /** The request state (ProvisioningRequest.ERequestState). */
    public ERequestState state;
    public String username;
    public String serverUrl;
    public String requestData;
    public String responseData;
    public int httpResponseCode;
    public String error;
    public String errorMessage;
    /** When the request entered each state (by ProvisioningRequest.ERequestState). */
    public Map<ERequestState, Long> stateTimestamps;

    /**
     * The info as text: the title, then one "name: value" line per field, each line starting
     * with the indent (none when null).
     */
    public String toString(String indent, String title)
    {
        String in = indent == null ? "" : indent;
        StringBuilder sb = new StringBuilder();
        sb.append(in).append(title).append('\n');
        sb.append(in).append("type: ").append(type).append('\n');
        sb.append(in).append("time: ").append(time).append('\n');
        sb.append(in).append("state: ").append(state).append('\n');
        sb.append(in).append("username: ").append(username).append('\n');
        sb.append(in).append("serverUrl: ").append(serverUrl).append('\n');
        sb.append(in).append("httpResponseCode: ").append(httpResponseCode).append('\n');
        sb.append(in).append("error: ").append(error).append('\n');
        sb.append(in).append("errorMessage: ").append(errorMessage).append('\n');
        sb.append(in).append("stateTimestamps: ").append(stateTimestamps).append('\n');
        sb.append(in).append("requestData: ").append(requestData).append('\n');
        sb.append(in).append("responseData: ").append(responseData);
        return sb.toString();
    }

}
