/*
 * Shows the premium items in a list and forwards taps to the presenter: a click starts a purchase
 * of the item's product, and a long click opens an info dialog, built in createDialog, when the
 * presenter allows it. The presenter is subscribed and started in onResume and stopped and
 * unsubscribed in onPause. An ITEM_LIST_CHANGED event refills the adapter from presenter.items,
 * and SHOW_NOTIFICATION shows the event data as a long toast. Both the extra info text and the
 * title depend on whether the presenter reports subscription licensing.
 */
package com.lanvino.voip.ui.main.settings.premium

import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

@Layout(R.layout.premium_features_v2)
class PremiumFeaturesScreen : AbstractScreen<PremiumFeaturesPresenter>() {

    /**
     * Read from BriaGraph on every access rather than stored.
     */
    private val branding get() = BriaGraph.branding

    /**
     * Assigned in onCreate and read in onPresenterEvent to push new item lists.
     */
    private lateinit var adapter: PremiumFeaturesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(mLayout.findViewById<RecyclerView>(R.id.premium_features_list)) {
            val lm = LinearLayoutManager(activity)
            layoutManager = lm
            // Inside with(RecyclerView), a bare adapter means the view's property, so the screen's
            // field is qualified explicitly.
            this@PremiumFeaturesScreen.adapter = PremiumFeaturesAdapter(::onItemClick, ::onItemLongClick, branding)
            this.adapter = this@PremiumFeaturesScreen.adapter
        }
        with(mLayout.findViewById<TextView>(R.id.premium_features_additional_info)) {
            // Without this movement method, links in the HTML text would not respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
            @Suppress("DEPRECATION")
            text = Html.fromHtml(getString(R.string.tSubAdditionalInfo))
            // Shown only under subscription licensing.
            visibility = if (presenter.isSubscriptionLicensing) View.VISIBLE else View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Subscribe before start so events raised while starting are delivered; onPause undoes
        // both in reverse order.
        presenter.subscribe(this);
        presenter.start();
    }

    override fun onPause(finishing: Boolean) {
        presenter.stop();
        presenter.unsubscribe();
        super.onPause(finishing);
    }

    override fun onPresenterEvent(evt: PresenterEvent) {
        if (PremiumFeaturesPresenter.Events.ITEM_LIST_CHANGED == evt.type) {
            // The adapter is refilled from the presenter's current list, not from the event data.
            adapter.setData(presenter.items)
        } else if (PremiumFeaturesPresenter.Events.SHOW_NOTIFICATION == evt.type) {
            // The event data is shown as plain text via toString.
            val msg = evt.data.toString()
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        }
    }

    override fun getPresenterClass() = PremiumFeaturesPresenter::class.java

    public override fun getTitle(): String? =
        getString(if (presenter.isSubscriptionLicensing) R.string.tSubscription else R.string.tPremiumFeatures)

    private fun onItemClick(item: PremiumFeaturesPresenter.Item) {
        // The purchase is keyed by the item's premiumFeaturesItem, not by the Item itself.
        val productId = item.premiumFeaturesItem;
        presenter.purchase(productId, activity)
    }

    private fun onItemLongClick(item: PremiumFeaturesPresenter.Item) : Unit {
        // When showItemInfo returns false, a long click does nothing.
        if (presenter.showItemInfo()) {
            val productId = item.premiumFeaturesItem
            val info = presenter.getItemInfo(productId)
            val args = Bundle()
            // The "item_info" key must match the one createDialog reads.
            args.putString("item_info", info)
            showDialog(PREMIUM_ITEM_INFO_DIALOG, args)
        }
    }

    override fun createDialog(which: Int, args: Bundle?): Dialog {
        if (which == PREMIUM_ITEM_INFO_DIALOG) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Premium Item Info")
            args?.let {
                // A missing key gives an empty message, and with null args no message is set at
                // all.
                builder.setMessage(it.getString("item_info", ""))
            }
            // A null listener lets the button just dismiss the dialog.
            builder.setPositiveButton("OK", null)
            return builder.create()
        }
        // Any other id goes to the base screen.
        return super.createDialog(which, args)
    }

    /**
     * Dialog id shared by showDialog and createDialog.
     */
    private val PREMIUM_ITEM_INFO_DIALOG = -735364139
}
