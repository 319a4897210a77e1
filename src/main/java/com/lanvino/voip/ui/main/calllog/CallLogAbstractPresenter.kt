package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

/**
 * Base of the call log presenters: they tell their screen when the list they show has changed.
 */
abstract class CallLogAbstractPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        /** The presenter's list changed; the screen reads it again. */
        DATA_SET_CHANGED
    }
}
