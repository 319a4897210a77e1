/*
 * A conversation screen that adds friend editing and message forwarding to ConvScreen. Presenter
 * events of the GenbandConvPresenter.Events type open the friend editor, as an overlay dialog in
 * tablet mode and as a pushed screen otherwise. Both forward actions open the friend picker for a
 * result. The picked contact comes back through onNewMessage and is handed to presenter.forward.
 */
package com.lanvino.voip.ui.main.im

import android.app.Dialog
import android.os.Bundle

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList

@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
class GenbandConvScreen : ConvScreen<GenbandConvPresenter>() {

    companion object {
        /**
         * Dialog id that createDialog matches to build the friend editor overlay; goToFriendEdit
         * passes it to showDialog.
         */
        private const val FRIEND_EDIT_OVERLAY = 13500425
    }

    override fun getPresenterClass() = GenbandConvPresenter::class.java

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type is GenbandConvPresenter.Events) {
            // Every event of this type is treated as a friend-edit request, and its data must be a
            // non-null Bundle.
            event.data!!.let { goToFriendEdit(it as Bundle) }
        } else {
            super.onPresenterEvent(event)
        }
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        return if (which == FRIEND_EDIT_OVERLAY) {
            ScreenHolderDialog.builder(activity).screen(EMainScreenList.FRIEND_EDIT_SCREEN).style(4).bundle(data).build()
        } else {
            super.createDialog(which, data)
        }
    }

    override fun createDialogForResult(whichScreen: IScreenEnum,
                                       data: Bundle): ScreenHolderDialog? = if (whichScreen === EMainScreenList.FRIEND_PICKER) {
        // In tablet mode the picker dialog is tinted with the presenter's toolbar color; on phones
        // it uses the plain style.
        if (isInTabletMode) {
            ScreenHolderDialog.builder(activity).screen(whichScreen).style(9).
                backgroundColor(Coloring.decodeColor(presenter.toolbarColor)).bundle(data).build()
        } else {
            ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
        }
    } else {
        super.createDialogForResult(whichScreen, data)
    }

//    contact picker

    override fun openForwardToDialog() {
        openForwardDialogInternal("FORWARD_MESSAGES")
    }

    override fun openForwardMessageToDialog() {
        openForwardDialogInternal("FORWARD_MESSAGE")
    }

    /**
     * The draft is saved before the picker opens. The ACTION value tells the picker whether to
     * forward one message or several. Only IM conversations and chat rooms open the picker; for
     * other types nothing happens.
     */
    private fun openForwardDialogInternal(action: String) {
        saveComposedText()
        val data = Bundle()
        data.putString("ACTION", action)
        if (presenter.isImType || presenter.isChatRoom) {
            showScreenForResult(EMainScreenList.FRIEND_PICKER, data)
        }
    }

    //    contact picker

//    contact editor

    private fun goToFriendEdit(bundle: Bundle) {
        if (isInTabletMode) {
            showDialog(FRIEND_EDIT_OVERLAY, bundle)
        } else {
            coordinator.flow(bundle).goTo(EMainScreenList.FRIEND_EDIT_SCREEN)
        }
    }

    //     contact editor

    override fun startAddMemberFlow() {
        presenter.handleSaveBuddy()
    }

    /**
     * The friend picker's result arrives here, and its bundle is passed to presenter.forward to
     * finish the forward started in openForwardDialogInternal.
     */
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        when (sender) {
            EMainScreenList.FRIEND_PICKER -> {
                presenter.forward(message)
            }
        }
    }
}
