package com.lanvino.common.controller.settings.branding;

/**
 * Attributes of a provisioned custom SIP header.
 */
public enum ESipHeaderElem
{
    Name,
    Value,
    Headers,
    Methods,
    Action
}
