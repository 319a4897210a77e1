package com.lanvino.common.controller.settings.branding;

/**
 * A provisioned quick start menu entry: the text shown and the code it dials.
 */
public class CustomQuickStartMenuItem
{
    public String code;
    public String displayText;

}
