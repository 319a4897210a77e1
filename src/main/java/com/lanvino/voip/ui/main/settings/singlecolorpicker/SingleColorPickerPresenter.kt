package com.lanvino.voip.ui.main.settings.singlecolorpicker

import com.lanvino.common.uiframework.presenters.AbstractPresenter

/**
 * Presenter of the single colour picker: the screen holds the colour and hands the choice back
 * as its result, so there is nothing to present.
 */
class SingleColorPickerPresenter : AbstractPresenter()
