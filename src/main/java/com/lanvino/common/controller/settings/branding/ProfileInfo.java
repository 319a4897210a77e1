package com.lanvino.common.controller.settings.branding;

/**
 * A stored login profile; the password is kept only when keepPassword is set.
 */
public class ProfileInfo
{
    public String serverUrl;
    public String username;
    public String password;
    public boolean keepPassword;
}
