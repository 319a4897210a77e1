package com.lanvino.common.mdm.gd.wrapper_interfaces

/**
 * The Good Dynamics (BlackBerry Dynamics) application state events, as the GD SDK delivers them to
 * the application's state listener.
 */
interface IGoodStateListenerWrapper {
    fun onAuthorized()

    fun onLocked()

    fun onWiped()

    fun onUpdateConfig(config: Map<String, Any>)

    fun onUpdatePolicy(policy: Map<String, Any>)

    fun onUpdateServices()

    fun onUpdateEntitlements()
}
