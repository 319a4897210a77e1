/*
 * Builds the settings pages for the service account as one root page and nine child pages, each
 * pairing a GUI element, a title and an XML layout. When the presenter marks a preference key as a
 * service field, a change to it goes to the presenter and is shown in the widget only if the
 * presenter accepts it. Changes to all other keys go through the base screen. Each time the base
 * updates a preference, postProcessUpdateValue adds the presenter's service value, its location
 * list and its string summary on top. SHOW_MESSAGE_LONG events become long toasts, and
 * SERVICES_CHANGED events trigger updateValues.
 */
package com.lanvino.voip.ui.main.settings.bw

import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.TwoStatePreference
import android.text.TextUtils
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.settings.AbstractPreferenceScreen
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment

@Layout(R.layout.preference_screen)
class BwSettingsScreen : AbstractPreferenceScreen<BwSettingsPresenter>() {

    override fun getPresenterClass() = BwSettingsPresenter::class.java

    override fun getPreferencePages(): List<PreferencePage> {
        val ret = mutableListOf<PreferencePage>()
        // The root page has no parent, and each child below passes this same instance as its
        // parent, which places it under the root.
        val parent = PreferencePage(
            EGuiElement.BroadworksGlobalScreen,
            R.string.tBroadWorks,
            R.xml.bw_settings_v2,
            null
        )
        // The order of this array is the order of the returned list, with the root first.
        val pages = arrayOf(
            parent,
            PreferencePage(
                EGuiElement.BroadworksEnterpriseCalls,
                R.string.t_enterprise_calls,
                R.xml.bw_settings_v2_enterprise_calls,
                parent
            ),
            PreferencePage(
                EGuiElement.BroadworksAccount,
                R.string.tAccount,
                R.xml.bw_settings_v2_account,
                parent
            ),
            PreferencePage(
                EGuiElement.BroadworksAnywhere,
                R.string.t_broadworks_anywhere,
                R.xml.bw_settings_v2_bw_anywhere,
                parent
            ),
            PreferencePage(
                EGuiElement.BroadworksCallForwardAlways,
                R.string.t_call_forward_always,
                R.xml.bw_settings_v2_call_forward_always,
                parent
            ),
            PreferencePage(
                EGuiElement.BroadworksCallForwardBusy,
                R.string.t_call_forward_busy,
                R.xml.bw_settings_v2_call_forward_busy,
                parent
            ),
            PreferencePage(
                EGuiElement.BroadworksCallForwardNoAnswer,
                R.string.t_call_forward_no_answer,
                R.xml.bw_settings_v2_call_forward_no_answer,
                parent
            ),
            PreferencePage(
                EGuiElement.BroadworksDoNotDisturb,
                R.string.t_do_not_disturb,
                R.xml.bw_settings_v2_do_not_disturb,
                parent
            ),
            PreferencePage(
                EGuiElement.BroadworksRemoteOffice,
                R.string.t_remote_office,
                R.xml.bw_settings_v2_remote_office,
                parent
            ),
            PreferencePage(
                EGuiElement.BroadworksSimultaneousRing,
                R.string.t_simultaneous_ring,
                R.xml.bw_settings_v2_simultaneous_ring,
                parent
            ),
        )
        for (page in pages) {
            ret.add(page)
        }
        return ret
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        when (event.type) {
            // The event data is cast to String and shown as a long toast.
            BwSettingsPresenter.Events.SHOW_MESSAGE_LONG -> toastLong((event.data as String?)!!)
            BwSettingsPresenter.Events.SERVICES_CHANGED -> updateValues()
        }
    }

    /** A service's field is put to the server and shown at once; the rest are the base's settings. */
    override fun onPreferenceChange(prefInfo: CpcPreferenceFragment.PrefInfo, newValue: Any?): Boolean =
        if (presenter.isServiceField(prefInfo.preference.key))
            /**
             * The Boolean from setServiceValue is both returned to the preference framework and
             * the condition for updating the widget. On false the widget keeps its previous value.
             */
            presenter.setServiceValue(prefInfo.preference.key, newValue).also { if (it) showServiceValue(prefInfo.preference, newValue) }
        else super.onPreferenceChange(prefInfo, newValue)

    /**
     * A Boolean sets the checked state, and the cast requires a TwoStatePreference. A String sets
     * both text and summary, but only on an EditTextPreference; for example, "Home" becomes both
     * the text and the summary. Null or any other type changes nothing.
     */
    private fun showServiceValue(preference: Preference, value: Any?) {
        when (value) {
            is Boolean -> (preference as TwoStatePreference).isChecked = value
            is String -> (preference as? EditTextPreference)?.let { it.text = value; it.summary = value }
        }
    }

    override fun postProcessUpdateValue(prefInfo: CpcPreferenceFragment.PrefInfo) {
        super.postProcessUpdateValue(prefInfo)
        // a service's field shows what the server holds
        showServiceValue(prefInfo.preference, presenter.getServiceValue(prefInfo.preference.key ?: ""))
        (prefInfo.preference as? ListPreference)?.let { list ->
            presenter.getLocations(list.key).toTypedArray<CharSequence>().let { list.entries = it; list.entryValues = it }
        }
        // Only rows of the plain Preference type get the presenter's string as their summary.
        if (prefInfo.type == CpcPreferenceFragment.EPrefType.Preference) {
            val value = presenter.getStringValue(prefInfo.guiElement)
            // A null or empty string keeps whatever summary the preference already has.
            if (!TextUtils.isEmpty(value)) {
                prefInfo.preference.summary = value
            }
        }
    }

}
