package com.lanvino.common.controller.settings.branding;

/**
 * How buddy subscription requests are answered; provisioned by ordinal.
 */
public enum EAutoAcceptRequestType
{
    Prompt,
    AcceptAll,
    RejectAll
}
