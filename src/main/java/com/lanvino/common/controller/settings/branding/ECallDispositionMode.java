package com.lanvino.common.controller.settings.branding;

/**
 * What is done with a declined incoming call. The ordinals are the mode codes: 0 sends to voicemail, 1 pushes to the cell phone.
 */
public enum ECallDispositionMode
{
    sendVM,
    pushCell
}
