/*
 * Gives wizard screens two alpha values to apply to a button: 1 when it is enabled and 0.6 when it
 * is disabled.
 */
package com.lanvino.voip.ui.wizard.screens

import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.screens.AbstractScreen

abstract class AbstractWizardScreen<P : AbstractPresenter?> : AbstractScreen<P>() {
    companion object {
        val FULL_ALPHA = 1f
        val FADED_ALPHA = 0.6f
    }
}
