/*
 * Lets the user enter a username and display name for a new XMPP buddy and hands them to
 * AddXmppBuddyPresenter on save. The presenter answers through events: SaveStart and SaveEnd show
 * and hide the progress bar, BuddySaved moves on to the buddy display screen, ShowMessage shows a
 * snack, and UpdateImAddress fills the username field. These events arrive only between onStart
 * and onStop, while the screen is subscribed. Typed text survives recreation through onSaveState
 * and onCreate.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.ColorProgressBar
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.AddXmppBuddyPresenter.Events
import com.lanvino.voip.ui.main.misc.EMainScreenList

@Layout(R.layout.add_xmpp_buddy_screen_p)
@Menu(R.menu.edit_menu)
class AddXmppBuddyScreen : AbstractScreen<AddXmppBuddyPresenter>() {

    companion object {
        private val TAG : String = AddXmppBuddyScreen::class.java.simpleName

        private const val USER_NAME = "USER_NAME"
        private const val DISPLAY_NAME = "DISPLAY_NAME"
    }

    @InjectView(R.id.add_xmpp_buddy_username_field)
    private lateinit var mUsername : EditText

    @InjectView(R.id.add_xmpp_buddy_displayname_field)
    private lateinit var mDisplayName : EditText

    @InjectView(R.id.add_xmpp_buddy_progress)
    @ColorProgressBar(ESetting.ColorBrandDefault)
    private lateinit var mProgressBar : ProgressBar

    override fun onPresenterEvent(presenterEvent : PresenterEvent) {
        // The cast assumes every event here comes from AddXmppBuddyPresenter, so an event type of
        // any other class throws ClassCastException.
        when (val event = presenterEvent.type as Events) {
            Events.SaveStart   -> { mProgressBar.visibility = View.VISIBLE }
            Events.SaveEnd     -> { mProgressBar.visibility = View.GONE }
            is Events.BuddySaved   -> {
                val args = Bundle().apply {
                    // Hands the new buddy's key to the display screen under KEY_BUDDY_ID.
                    putString("KEY_BUDDY_ID", event.buddy.buddyKey)
                }
                coordinator.flow2().goToReplaceTop(EMainScreenList.XMPP_BUDDY_DISPLAY, args)
            }
            is Events.ShowMessage -> showSnack(event.message)
            is Events.UpdateImAddress -> mUsername.setText(event.imAddress)
        }.ensure
    }

    override fun getPresenterClass() = AddXmppBuddyPresenter::class.java

    override fun getTitle() = getString(R.string.tAddBuddy)

    override fun onCreate(savedState : Bundle?) {
        super.onCreate(savedState)
        // Saved text comes first. If USER_NAME was stored, both fields are restored as typed;
        // otherwise the bundle is treated as input and parsed by the presenter. A null bundle does
        // neither.
        savedState?.apply {
            if (containsKey(USER_NAME)) {
                mUsername.setText(getString(USER_NAME))
                mDisplayName.setText(getString(DISPLAY_NAME))
            } else {
                presenter.parseBundle(this)
            }
        }
    }

    /** Add buddy opened again while it still shows (from another chat): the new address. */
    override fun onNewConfig(bundle : Bundle?) {
        super.onNewConfig(bundle)
        bundle?.let { presenter.parseBundle(it) }
    }

    override fun onStart(savedState : Bundle?) {
        super.onStart(savedState)
        presenter.subscribe(this)
    }

    override fun onStop(finishing : Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onMenuItemClick(item : MenuItem) = when(item.itemId) {
        R.id.mi_edit_discard -> { coordinator.flow().goUp(); super.onMenuItemClick(item)}
        // Both values lose every character up to and including space at each end, so a leading
        // space and a trailing tab around bob leave just bob. Discard and save still fall through
        // to the base handler for the return value.
        R.id.mi_edit_save    -> { presenter.saveButtonClicked(mUsername.text.toString().trim { it <= ' ' },
                                                              mDisplayName.text.toString().trim { it <= ' ' } ); super.onMenuItemClick(item) }
        else -> super.onMenuItemClick(item)
    }

    override fun onSaveState(savedState : Bundle) {
        // Stores the untrimmed text. onCreate checks only for USER_NAME before it reads both keys
        // back.
        savedState.putString(USER_NAME, mUsername.text.toString())
        savedState.putString(DISPLAY_NAME, mDisplayName.text.toString())

        super.onSaveState(savedState)
    }
}
