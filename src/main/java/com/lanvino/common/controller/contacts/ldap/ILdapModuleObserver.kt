package com.lanvino.common.controller.contacts.ldap

/**
 * Observer of [LdapModule]: told when the directory list changed (new results, clear, disconnect).
 */
interface ILdapModuleObserver {
    fun fireOnDirectoryListUpdated()
}
