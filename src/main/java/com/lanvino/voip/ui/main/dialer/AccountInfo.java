package com.lanvino.voip.ui.main.dialer;

/**
 * Snapshot of the primary account's state as the dialer and the tablet toolbar show it: name,
 * status text and the status, push and sync icons.
 */
public class AccountInfo {
    public String accountName = "";
    public String accountStatus = "";
    public int accountStatusIconResId;
    public int accountPushIconResId;
    public int syncStatusIconResId;
    public boolean isAccountSelectionPossible;
}
