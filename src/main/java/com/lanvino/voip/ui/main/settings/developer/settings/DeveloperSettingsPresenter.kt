/*
 * Builds one row per setting, sorted by enum name, with its stored value as text, its default and,
 * for booleans, its current flag. Boolean rows are toggled in place. Other rows open an edit
 * dialog whose keyboard matches the type, and their text is parsed before it is stored. Each
 * change fires ITEM_CHANGED carrying the rebuilt row.
 */
package com.lanvino.voip.ui.main.settings.developer.settings

import android.text.InputType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

/**
 * Every setting with its current and default value, sorted by name; booleans are toggled, other
 * values edited as text.
 */
class DeveloperSettingsPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        ITEM_CHANGED
    }

    class Item(
        val setting: ESetting,
        val settingName: String,
        val currentValue: String,
        val defaultValue: String?,
        val currentBoolValue: Boolean
    )

    private val settings: Settings
        get() = BriaGraph.settings

    val items: List<Item>
        get() = ESetting.values().sortedBy { it.name }.map { mapToItem(it) }

    fun mapToItem(setting: ESetting): Item {
        val isBool = setting.type == SettingType.Boolean()
        // A setting with no stored value shows an empty string as its current value;
        // currentBoolValue stays false for non-boolean settings, so getBool is only asked for
        // booleans.
        return Item(
            setting,
            setting.name,
            settings.getSettingValue(setting)?.value?.toString() ?: "",
            setting.defaultValue?.toString(),
            isBool && settings.getBool(setting)
        )
    }

    fun shouldShowEditDialog(setting: ESetting): Boolean = setting.type != SettingType.Boolean()

    fun getInputType(setting: ESetting): Int = when (setting.type) {
        SettingType.Integer(), SettingType.Long() -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        SettingType.Float() -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or
                InputType.TYPE_NUMBER_FLAG_DECIMAL
        else -> InputType.TYPE_CLASS_TEXT
    }

    fun saveSettingValue(setting: ESetting, text: String) {
        val value: Any = when (setting.type) {
            // Text that does not parse returns early, so nothing is stored and no event is fired;
            // for example, "12a" for an Integer setting. Surrounding spaces are trimmed first, so
            // " 12 " stores 12, while other types keep the text as typed.
            SettingType.Integer() -> text.trim().toIntOrNull() ?: return
            SettingType.Long() -> text.trim().toLongOrNull() ?: return
            SettingType.Float() -> text.trim().toFloatOrNull() ?: return
            else -> text
        }
        settings.set(setting, value)
        firePresenterEvent(Events.ITEM_CHANGED, mapToItem(setting))
    }

    fun toggleBoolSetting(item: Item) {
        // Flips the stored value, not item.currentBoolValue, so a stale row still toggles from the
        // current setting.
        settings.set(item.setting, !settings.getBool(item.setting))
        firePresenterEvent(Events.ITEM_CHANGED, mapToItem(item.setting))
    }
}
