// Stand-in for the Honeywell OS service SDK interface CreateListener: the result of creating a
// service manager.
package com.honeywell.osservice.sdk;

public interface CreateListener<T> {
    void onCreate(T manager);

    void onError(String error);
}
