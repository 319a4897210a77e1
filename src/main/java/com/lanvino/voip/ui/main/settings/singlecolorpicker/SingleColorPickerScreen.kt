/*
 * Lets the user pick a color for one setting and returns it when they save. onCreate reads the
 * original color and the setting from the incoming bundle and seeds the picker with the original
 * color. It then replaces the current color with any UI_STATE_COLOR written by onSaveState, so an
 * edited color survives recreation. The save menu item wraps the picker's color in a PackedColor
 * and dismisses the screen with a Result holding the setting and the color.
 */
package com.lanvino.voip.ui.main.settings.singlecolorpicker

import android.os.Bundle
import android.view.MenuItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R
import com.rarepebble.colorpicker.ColorPickerView

@Layout(R.layout.single_color_picker_screen)
@Menu(R.menu.single_color_picker_menu)
class SingleColorPickerScreen : AbstractScreen<SingleColorPickerPresenter>() {

    @InjectView(R.id.single_color_picker_screen_color_picker_view)
    private lateinit var colorPicker: ColorPickerView

    /**
     * Stays 0 when the bundle has no KEY_COLOR, and the picker's current color is then set to 0.
     */
    private var originalColor = 0

    /**
     * Null when KEY_SETTING is absent or holds something other than an ESetting, because the as?
     * cast yields null.
     */
    private var setting: ESetting? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a bundle there is nothing to read, so the picker keeps its defaults.
        if (savedInstanceState == null) {
            CrashInDebug.with(TAG, "Bundle is null.")
            return
        }
        if (savedInstanceState.containsKey(KEY_COLOR)) {
            originalColor = savedInstanceState.getInt(KEY_COLOR)
            // The original color is passed to the picker only when the bundle carries one.
            colorPicker.setOriginalColor(originalColor)
        }
        if (savedInstanceState.containsKey(KEY_SETTING)) {
            setting = savedInstanceState.getSerializable(KEY_SETTING) as? ESetting
        }
        // Seed with the original first so a saved UI color below can replace it; e.g. original
        // 0xFF0000FF and saved 0xFFFF0000 leaves the picker at 0xFFFF0000.
        colorPicker.setCurrentColor(originalColor)
        if (savedInstanceState.containsKey(UI_STATE_COLOR)) {
            colorPicker.setCurrentColor(savedInstanceState.getInt(UI_STATE_COLOR))
        }
    }

    override fun onSaveState(bundle: Bundle) {
        // Stores the color being edited so onCreate can restore it after recreation.
        bundle.putInt(UI_STATE_COLOR, colorPicker.color)
        super.onSaveState(bundle)
    }

    override fun getPresenterClass(): Class<out SingleColorPickerPresenter?> {
        return SingleColorPickerPresenter::class.java
    }

    override fun onPresenterEvent(evt: PresenterEvent) {}

    public override fun getTitle(): String? {
        return activity.getString(R.string.tSelectColors)
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        val result: Boolean
        result = when (menuItem.itemId) {
            R.id.mi_single_color_picker_save -> {
                val color = colorPicker.color
                val packedColor = PackedColor(color)
                // The result carries the setting given at launch together with the chosen color.
                dismissWithObjectResult(Result(setting!!, packedColor))
                true
            }
            else -> {
                super.onMenuItemClick(menuItem)
            }
        }
        return result
    }

    /**
     * Returned to the caller through dismissWithObjectResult.
     */
    class Result(val setting: ESetting, val color: PackedColor)

    companion object {
        private const val TAG = "SingleColorPickerScreen"

        /**
         * Read in onCreate; public, unlike the UI state key.
         */
        const val KEY_COLOR = "SingleColorPickerPresenter.Color"

        const val KEY_SETTING = "SingleColorPickerPresenter.Setting"

        /**
         * Written only by onSaveState and read back in onCreate.
         */
        private const val UI_STATE_COLOR = "SingleColorPickerPresenter.UIState.Color"
    }
}
