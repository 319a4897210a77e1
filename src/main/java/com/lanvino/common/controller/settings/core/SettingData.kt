package com.lanvino.common.controller.settings.core

/**
 * One stored setting value as shown by the settings viewer: its row [id], setting name, type,
 * owner kind and owner ("" for the default owner), origin, and the value as JSON.
 */
data class SettingData(
    val id: Long,
    val settingStr: String,
    val dataTypeId: String,
    val ownerTypeStr: String,
    val owner: String,
    val originStr: String,
    val data: String
)
