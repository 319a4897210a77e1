/*
 * Builds one row per available push-to-talk audio device in a LinearLayout and lets the user pick
 * one. onCreate inflates a row for each presenter item and tints the icon of the device the
 * presenter currently resolves to with the brand tint. Tapping a row saves that device through the
 * presenter and dismisses the holding dialog. The screen has no title and ignores presenter
 * events, so the rows are built only once, in onCreate.
 */
package com.lanvino.voip.ui.ptt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.tintWith
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

@Layout(R.layout.ptt_audio_device_choice)
class PttAudioDeviceChoiceScreen : AbstractScreen<PttAudioDeviceChoicePresenter>() {
    private val branding: Branding get() = BriaGraph.branding

    @InjectView(R.id.ptt_audio_device_choice_items)
    private lateinit var itemsContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read once before the loop; only the matching row gets a tinted icon.
        val chosenDevice = presenter.resolvedAudioDevice
        val inflater = LayoutInflater.from(activity)
        val colorBrandTint = BriaGraph.branding.colorBrandTint
        for (item in presenter.items) {
            val device = item.phoneAudioOutput

            // The container is passed only for layout params; the row is added by addView below,
            // so attaching here as well would add it twice.
            val itemView: View = inflater.inflate(
                R.layout.ptt_audio_device_choice_item, itemsContainer, /* attachToRoot = */ false
            )

            val imageView = itemView.findViewById<ImageView>(R.id.ptt_audio_device_choice_item_image)
            if (chosenDevice == device) {
                // The row for the resolved device shows the drawable tinted with the brand color,
                // and the other rows show the plain resource.
                val drawable = imageView.context.getDrawable(item.icon)!!
                imageView.setImageDrawable(drawable.tintWith(colorBrandTint))
            } else {
                imageView.setImageResource(item.icon)
            }
            itemView.findViewById<TextView>(R.id.ptt_audio_device_choice_item_name)
                .setText(item.text)
            // Gives the row a touch ripple bounded to its own area, using the ColorSelection
            // setting.
            branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)

            // Each listener captures its own device from the current iteration.
            itemView.setOnClickListener { handleDeviceChosen(device) }
            itemsContainer.addView(itemView)
        }
    }

    override fun onPresenterEvent(evt: PresenterEvent) = Unit

    override fun getPresenterClass() = PttAudioDeviceChoicePresenter::class.java

    /**
     * Null means no title.
     */
    override fun getTitle(): String? = null

    private fun handleDeviceChosen(device: EPhoneAudioOutput) {
        // The choice is saved before the dialog closes, so it is stored even though the screen
        // goes away.
        presenter.saveUserChoice(device)
        dismissScreenHolderDialog()
    }
}
