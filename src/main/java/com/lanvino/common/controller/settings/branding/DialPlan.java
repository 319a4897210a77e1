package com.lanvino.common.controller.settings.branding;

/**
 * A dial rule of an account: a number matching the regular expression {@link #match} loses the
 * {@link #remove} prefix and gets the {@link #add} prefix.
 */
public class DialPlan
{
    public String name;
    public String match;
    public String remove;
    public String add;
}
