package com.lanvino.common.controller.accounts.core.registration.channels;

/**
 * Keys of the data a registration channel keeps; SdkAccount is the channel's SDK account object.
 */
public enum ERegistrationChannelData {
    SdkAccount,
}
