/*
 * Dialer screen that handles the case where the presenter reports Wi-Fi-only registration and no
 * Wi-Fi. In that case it shows a check-Wi-Fi status text, skips setting up the recycler, and
 * answers taps on Int-tagged views with a warning dialog. onStart calls checkWiFiWarning at once.
 * Later account refreshes call it again only when the presenter reports that the primary account
 * crossed the Registered boundary.
 */
package com.lanvino.voip.ui.main.dialer

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

@StayUnderKeyboard
@Layout(R.layout.dialer_layout)
class LuckyMobileDialerScreen : DialerScreen<LuckyMobileDialerPresenter>() {

    override fun getPresenterClass(): Class<LuckyMobileDialerPresenter>? {
        return LuckyMobileDialerPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.getType() as DialerPresenter.Events) {
            DialerPresenter.Events.REFRESH_ACCOUNT_INFO -> {
                updateAccountInfo()
                // This runs after updateAccountInfo, so the check-Wi-Fi text is written last.
                if (getPresenter().isWifiOnlyRegistration && getPresenter().noWiFiConnectivity()) {
                    mAccountStatus.text = getString(R.string.tCheckYourWiFi)
                    // This call also stores the new state, so one crossing triggers the warning
                    // only once.
                    if (getPresenter().isAccountStatusSignificantChanged()) {
                        checkWiFiWarning()
                    }
                }
            }
            else -> {}
        }
        // The base handler still runs for every event, including REFRESH_ACCOUNT_INFO.
        super.onPresenterEvent(event)
    }

    override fun onStart(args: Bundle?) {
        super.onStart(args)
        if (getPresenter().isWifiOnlyRegistration && getPresenter().noWiFiConnectivity()) {
            mAccountStatus.text = getString(R.string.tCheckYourWiFi)
            checkWiFiWarning()
        }
    }

    override fun initializeRecycler() {
        // With Wi-Fi-only registration and no Wi-Fi, the base recycler setup is skipped.
        if (getPresenter().isWifiOnlyRegistration && getPresenter().noWiFiConnectivity()) {
            return
        }
        super.initializeRecycler()
    }

    override fun createDialog(id: Int, args: Bundle?): Dialog? {
        if (id == DIALOG_WIFI_WARNING) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(getString(R.string.tNotConnectedToWiFi))
                    .setMessage(LocalString.getBrandedString(activity, getString(R.string.tWiFiWarning)))
                    .setCancelable(true)
                    .setPositiveButton(R.string.tOk, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            return builder.create()
        } else {
            return super.createDialog(id, args)
        }
    }

    override fun onClick(v: View) {
        // Only views tagged with an Int are blocked. Every other click goes straight to the base
        // handler.
        if (v.tag is Int) {
            if (getPresenter().isWifiOnlyRegistration && getPresenter().noWiFiConnectivity()) {
                showDialog(DIALOG_WIFI_WARNING)
                return
            }
        }
        super.onClick(v)
    }

    companion object {

        private val DIALOG_WIFI_WARNING = 13631492
    }
}
