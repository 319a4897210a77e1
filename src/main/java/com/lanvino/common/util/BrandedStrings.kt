package com.lanvino.common.util

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

/**
 * The branded strings of the application, read from its settings.
 */
class BrandedStrings(val settings: ISettingsReader<ESetting>)
