package com.lanvino.common.messagingandpresence

/** What an incoming SIP MESSAGE is: an instant message or an SMS; the message-type parameter value of each. */
enum class SipMessageType(val headerParameterValue: String) {
    IM("IM"),
    Sms("SMS"),
}
