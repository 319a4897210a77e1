// Stand-in for the native SIP/XMPP SDK class android.SipPhoneAndroid: the Android flavour of
// the SIP phone. No native code, no network.
package com.counterpath.sdk.android;

import android.content.Context;

import com.counterpath.sdk.SipPhone;

public class SipPhoneAndroid extends SipPhone {
    public SipPhoneAndroid(Context context) {
    }
}
