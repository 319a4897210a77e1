// Stand-in for the Honeywell OS service SDK class HonOSException: the error of a device service
// call.
package com.honeywell.osservice.sdk;

public class HonOSException extends Exception {
    public HonOSException(String message) {
        super(message);
    }
}
