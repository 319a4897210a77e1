/*
 * Lets the user choose their own presence status from a list and edit a custom note. The presenter
 * supplies the status list and the active presence. The screen subscribes to it in onStart and
 * unsubscribes in onStop. A status click is published at once with the current note, while note
 * edits are published in onPause only when they differ from the active note. Two Rx pipelines on
 * the note field, tied to mStartStopDisposables, show a length toast and toggle the delete icon.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.PresenceChangePresenter.Events
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

@Layout(R.layout.im_personal_status)
class PresenceChangeScreen : AbstractScreen<PresenceChangePresenter>() {

    /**
     * Tapping this icon clears the note field in onClick.
     */
    @InjectView(R.id.im_personal_status_delete_note)
    @RippleOnTouchUnbounded(ESetting.ColorSelection)
    @Clickable
    private lateinit var deleteNote: ImageView
    private lateinit var mAdapter: PresenceChangeAdapter

    @InjectView(R.id.im_personal_status_flCustNoteContainer)
    private lateinit var mCustomNoteContainer: FrameLayout
    @InjectView(R.id.im_personal_status_etStatusMessage)
    private lateinit var mPresenceStatusText: EditText
    @InjectView(R.id.im_personal_status_recycler_view)
    private lateinit var mRecyclerList: RecyclerView
    private val mCustomNoteTextWatcher: TextWatcher = CustomNoteTextWatcher()

    private val branding: Branding
        get() = BriaGraph.branding

    override fun getPresenterClass(): Class<out PresenceChangePresenter> = PresenceChangePresenter::class.java

    override fun getTitle(): String = getString(R.string.tMyPresenceNote)

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        // Inside a popup the toolbar is hidden.
        if (isInsideOfPopup) {
            toolbar!!.visibility = View.GONE
        }

        mRecyclerList.layoutManager = ScrollLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // The adapter reports taps to onItemClicked, which publishes the new status right away.
        mAdapter = PresenceChangeAdapter(presenter.list, this::onItemClicked, branding)
        mRecyclerList.adapter = mAdapter

        mPresenceStatusText.addTextChangedListener(mCustomNoteTextWatcher)
    }

    override fun onStart(savedState: Bundle?) {
        super.onStart(savedState)
        presenter.subscribe(this)

        // Clickability is set on each start from the presenter's permission to change status.
        mRecyclerList.isClickable = presenter.canChangeStatus()

        updateUI()
        // Whether the custom note container shows is decided once per start.
        mCustomNoteContainer.visibility = if (presenter.isCustomNoteVisible) View.VISIBLE else View.GONE

        // Text changes that pass ShouldNotify show the max-length toast. throttleFirst keeps the
        // first event and drops the rest for two seconds, so edits at 0 s, 0.5 s and 2.5 s give
        // toasts at 0 s and 2.5 s.
        RxTextView.textChangeEvents(mPresenceStatusText)
                .map(TextChangeMapper)
                .map(TextMapper)
                .filter(ShouldNotify)
                .throttleFirst(2, TimeUnit.SECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> { toastLong(R.string.tCustomStatusNoteMaxMeassage) }, ThrottleErrorLogger).addTo(mStartStopDisposables)

        // The delete icon is shown only for non-empty text, after typing pauses for 200 ms.
        // Debounce runs on the computation scheduler, so the result is moved to the main thread
        // before it touches the view.
        RxTextView.afterTextChangeEvents(mPresenceStatusText)
                .debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map(AfterTextMapper)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<CharSequence> { deleteNote.setVisible(it.isNotEmpty()) }, DebounceErrorLogger)
                .addTo(mStartStopDisposables)
    }

    override fun onStop(isFinishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(isFinishing)
    }

    override fun onResume() {
        super.onResume()
        // When presence is disabled, the screen leaves itself after 500 ms.
        if (!presenter.isPresenceEnabled) {
            post(Runnable { coordinator.flow().goUp() }, 500)
        }
    }

    override fun onPause(isFinishing: Boolean) {
        super.onPause(isFinishing)

        // Only the notes are compared, because status changes are already published in
        // onItemClicked. TextUtils.equals treats two nulls as equal.
        val active = presenter.activePresence
        val edited = uiToPresence()

        if (!TextUtils.equals(active.realPresenceNote, edited.realPresenceNote)) {
            presenter.publishPresence(edited)
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Every event must be a PresenceChangePresenter event; any other type makes this cast
        // throw.
        val events = event.type as Events

        when (events) {
            Events.PRESENCE_LIST_UPDATED -> {
                mAdapter.setData(presenter.list)
                updateUI()
            }
            Events.PRESENCE_UPDATED_IN_CONTROLLERS -> {
                val presence = presenter.activePresence
                mAdapter.activeStatus = presence.status
                // The note is not overwritten while the field has focus, so text the user is
                // typing is kept.
                if (!mPresenceStatusText.hasFocus()) mPresenceStatusText.setText(presence.realPresenceNote)
            }

            Events.TOAST -> toastLong(event.data as String)

        }
    }

    override fun onClick(view: View) {
        if (view.id == R.id.im_personal_status_delete_note) {
            // Clearing the text also fires the afterTextChange pipeline, which hides this icon.
            mPresenceStatusText.text.clear()
        }

        super.onClick(view)
    }

    /**
     * Resets the adapter's status and the note field to the presenter's active presence and drops
     * focus. It runs on each start and on every list update, so unsaved note text is replaced.
     */
    private fun updateUI() {
        val currentPresence = presenter.activePresence
        mAdapter.activeStatus = currentPresence.status
        mPresenceStatusText.setText(currentPresence.realPresenceNote)
        mPresenceStatusText.clearFocus()
    }

    /**
     * Builds the presence from what the UI shows: the adapter's active status and the raw field
     * text.
     */
    private fun uiToPresence(): OwnPresence {
        val status = mAdapter.activeStatus
        val note = mPresenceStatusText.text.toString()
        return OwnPresence(status, note)
    }

    /**
     * The adapter is updated first, so uiToPresence picks up the clicked status together with the
     * current note text.
     */
    private fun onItemClicked(clickedStatus: EPresenceStatus) {
        mAdapter.activeStatus = clickedStatus
        val newPresence = uiToPresence()
        presenter.publishPresence(newPresence)
    }

}
