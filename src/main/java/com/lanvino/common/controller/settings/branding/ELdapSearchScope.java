package com.lanvino.common.controller.settings.branding;

/**
 * LDAP search scope; provisioned by ordinal.
 */
public enum ELdapSearchScope
{
    Base,
    OneLevel,
    Subtree
}
