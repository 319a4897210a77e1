package com.lanvino.common.controller.broadworks

/**
 * Told when the BroadWorks data changes: the enterprise directory, a service's settings, or the
 * end of a reload of all services.
 */
interface IBroadworksObserver {
    fun onBWContactListUpdated()
    fun onDataChanged()
    fun onReloadDataFinished()
}
