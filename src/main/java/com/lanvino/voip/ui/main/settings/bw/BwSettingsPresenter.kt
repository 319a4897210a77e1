package com.lanvino.voip.ui.main.settings.bw

import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.broadworks.IBroadworksObserver
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.IGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.SimRingLocation
import com.lanvino.common.util.broadworks.`object`.SimRingLocations
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

/**
 * Presenter of the BroadWorks settings pages. The preferences of the service pages are keyed
 * "Service.field" and show and change the user's services at the XSI server through the
 * BroadWorks module.
 */
class BwSettingsPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        /** Data: the text to show. */
        SHOW_MESSAGE_LONG,

        /** The services were (re)loaded from the server. */
        SERVICES_CHANGED
    }

    private val settings: Settings
        get() = BriaGraph.settings

    private val module: BroadworksModule?
        get() = BriaGraph.broadWorksModule

    /** A field of a service: how it is read from the module and how a new value is put. */
    private class Field(val read: (BroadworksModule) -> Any?, val write: (BroadworksModule, Any?) -> Unit)

    private val fields = mapOf(
        "BroadWorksAnywhere.alertAllLocationsForClickToDialCalls" to Field({ it.broadWorksAnywhere?.isAlertAllLocationsForClickToDialCalls },
            { m, v -> m.broadWorksAnywhere?.let { it.isAlertAllLocationsForClickToDialCalls = v as Boolean; m.setBroadWorksAnywhere(it) } }),
        "CallForwardingAlways.active" to Field({ it.callForwardingAlways?.isActive },
            { m, v -> m.callForwardingAlways?.let { it.isActive = v as Boolean; m.setCallForwardingAlways(it) } }),
        "CallForwardingAlways.forwardToPhoneNumber" to Field({ it.callForwardingAlways?.forwardToPhoneNumber },
            { m, v -> m.callForwardingAlways?.let { it.forwardToPhoneNumber = v as String; m.setCallForwardingAlways(it) } }),
        "CallForwardingAlways.ringSplash" to Field({ it.callForwardingAlways?.isRingSplash },
            { m, v -> m.callForwardingAlways?.let { it.isRingSplash = v as Boolean; m.setCallForwardingAlways(it) } }),
        "CallForwardingBusy.active" to Field({ it.callForwardingBusy?.isActive },
            { m, v -> m.callForwardingBusy?.let { it.isActive = v as Boolean; m.setCallForwardingBusy(it) } }),
        "CallForwardingBusy.forwardToPhoneNumber" to Field({ it.callForwardingBusy?.forwardToPhoneNumber },
            { m, v -> m.callForwardingBusy?.let { it.forwardToPhoneNumber = v as String; m.setCallForwardingBusy(it) } }),
        "CallForwardingNoAnswer.active" to Field({ it.getCallForwardingNoAnswer()?.isActive },
            { m, v -> m.getCallForwardingNoAnswer()?.let { it.isActive = v as Boolean; m.setCallForwardingNoAnswer(it) } }),
        "CallForwardingNoAnswer.forwardToPhoneNumber" to Field({ it.getCallForwardingNoAnswer()?.forwardToPhoneNumber },
            { m, v -> m.getCallForwardingNoAnswer()?.let { it.forwardToPhoneNumber = v as String; m.setCallForwardingNoAnswer(it) } }),
        "CallForwardingNoAnswer.numberOfRings" to Field({ it.getCallForwardingNoAnswer()?.numberOfRings },
            { m, v -> m.getCallForwardingNoAnswer()?.let { it.numberOfRings = v as String; m.setCallForwardingNoAnswer(it) } }),
        "DoNotDisturb.active" to Field({ it.doNotDisturb?.isActive },
            { m, v -> m.doNotDisturb?.let { it.isActive = v as Boolean; m.setDoNotDisturb(it) } }),
        "DoNotDisturb.ringSplash" to Field({ it.doNotDisturb?.isRingSplash },
            { m, v -> m.doNotDisturb?.let { it.isRingSplash = v as Boolean; m.setDoNotDisturb(it) } }),
        "RemoteOffice.active" to Field({ it.remoteOffice?.isActive },
            { m, v -> m.remoteOffice?.let { it.isActive = v as Boolean; m.setRemoteOffice(it) } }),
        "RemoteOffice.remoteOfficeNumber" to Field({ it.remoteOffice?.remoteOfficeNumber },
            { m, v -> m.remoteOffice?.let { it.remoteOfficeNumber = v as String; m.setRemoteOffice(it) } }),
        "SimultaneousRingPersonal.active" to Field({ it.simultaneousRingPersonal?.isActive },
            { m, v -> m.simultaneousRingPersonal?.let { it.isActive = v as Boolean; m.setSimultaneousRingPersonal(it) } }),
        // a location is added by its number, and removed by choosing it from the service's locations
        "BroadWorksAnywhere.addLocation" to Field({ it.broadWorksAnywhere?.let { "" } },
            { m, v -> m.createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation().apply { phoneNumber = v as String; isActive = true }) }),
        "BroadWorksAnywhere.removeLocation" to Field({ it.broadWorksAnywhere?.let { "" } }, { m, v -> m.deleteBWBroadWorksAnywhereLocation(v as String) }),
        "SimultaneousRingPersonal.addLocation" to Field({ it.simultaneousRingPersonal?.let { "" } },
            { m, v -> m.simultaneousRingPersonal?.let {
                it.simRingLocations = (it.simRingLocations ?: SimRingLocations()).apply { addSimRingLocation(SimRingLocation().apply { address = v as String }) }
                m.setSimultaneousRingPersonal(it) } }),
        "SimultaneousRingPersonal.removeLocation" to Field({ it.simultaneousRingPersonal?.let { "" } },
            { m, v -> m.simultaneousRingPersonal?.let { it.simRingLocations?.simRingLocations?.removeAll { l -> l.address == v }; m.setSimultaneousRingPersonal(it) } }),
    )

    /** Held here: the module keeps its observers weakly. */
    private val observer = object : IBroadworksObserver {
        override fun onBWContactListUpdated() {}
        override fun onDataChanged() = firePresenterEvent(Events.SERVICES_CHANGED)
        override fun onReloadDataFinished() {}
    }

    override fun onSubscribe() {
        super.onSubscribe()
        module?.attachWeakObserver(observer)
    }

    override fun onUnsubscribe() {
        module?.detachObserver(observer)
        super.onUnsubscribe()
    }

    /** The value of the element's global setting as text, or null when the element has none. */
    fun getStringValue(guiElement: IGuiElement?): String? =
        (guiElement?.setting as? ESetting)?.let { settings.getStr(it) }

    /** Whether the preference's key names a field of a service. */
    fun isServiceField(key: String?): Boolean = key in fields

    /** The field's value as the server last gave it; null while the service is not loaded. */
    fun getServiceValue(key: String): Any? = module?.let { fields[key]?.read?.invoke(it) }

    /** The numbers of the locations that the remove preference with this key offers. */
    fun getLocations(key: String): List<String> = when (key) {
        "BroadWorksAnywhere.removeLocation" -> module?.broadWorksAnywhere?.locations?.locations?.map { it.phoneNumber }
        "SimultaneousRingPersonal.removeLocation" -> module?.simultaneousRingPersonal?.simRingLocations?.simRingLocations?.map { it.address }
        else -> null
    } ?: emptyList()

    /** Puts the new value of the field to the server; false while the service is not loaded. */
    fun setServiceValue(key: String, value: Any?): Boolean {
        val module = module ?: return false
        if (getServiceValue(key) == null) return false
        fields[key]?.write?.invoke(module, value)
        return true
    }
}
