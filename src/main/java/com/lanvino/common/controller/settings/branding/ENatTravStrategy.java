package com.lanvino.common.controller.settings.branding;

/**
 * NAT traversal strategy of an account.
 */
public enum ENatTravStrategy
{
    None,
    Stun,
    Turn,
    Ice
}
