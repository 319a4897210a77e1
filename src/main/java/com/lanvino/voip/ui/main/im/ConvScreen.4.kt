package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.compoundviews.ComposeMessageView
import com.lanvino.voip.ui.main.im.compoundviews.TypingIndicator
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
open class ConvScreen<Presenter : ConvPresenter> : AbstractScreen<Presenter>(), View.OnKeyListener,
    ComposeMessageView.ActionsController {

    /**
     * Conversation adapter.
     */
    private lateinit var adapter: ConvAdapter

    /**
     * Compose view.
     */
    @field:InjectView(R.id.conversation_screen_compose_container)
    protected lateinit var composeView: ComposeMessageView

    /**
     * Search view.
     */
    @field:InjectView(R.id.conversation_screen_search_view)
    protected lateinit var mSearchView: CustomSearchView

    /**
     * Typing container.
     */
    @field:InjectView(R.id.conversation_screen_llTypingContainer)
    private lateinit var typingContainer: TypingIndicator

    override fun onStart(data: Bundle?) {
        super.onStart(data)

        presenter.subscribe(this)

        // A null bundle or one carrying the saved layout state means this is a restore of the same
        // conversation, so view state is restored instead of starting a new conversation.
        if (data == null || data.getParcelable<Parcelable>("LAYOUT_CONVERSATION_STATE") != null) {
            // Restore state of views.
            val composeState = restore("com.lanvino.voip.ui.main.im.compoundviews.ComposeMessageView.STATE")
            if (composeState != null) {
                composeView.restoreInstanceState(composeState as Parcelable)
            }

            val typingState = restore("com.lanvino.voip.ui.main.im.compoundviews.TypingIndicator.STATE")
            if (typingState != null) {
                typingContainer.restoreInstanceState(typingState as Parcelable)
            }
        } else {
            presenter.initConversation(data)
        }

        composeView.compose.setOnKeyListener(this)
        composeView.setTextWatcher(mMessageTextWatcher)

        updateSwipeRefresh()
        updateLastUnsentMessage()

        // Selection count changes are debounced by 100 ms so the selection toolbar is not redrawn
        // on every single tap during multi-select.
        adapter.selectedMessageCountObservable
            .debounce(100L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { messageCount -> updateSelectionToolbar(messageCount) },
                { CrashInDebug.with(TAG, it) }
            )
            .addTo(mStartStopDisposables)

        // The compose view is hidden while the search view is open
        mSearchView.isOpenObservable
            .map { !it }
            .subscribe(
                { isVisible -> composeView.setVisible(isVisible) },
                { CrashInDebug.with(TAG, it) }
            )
            .addTo(mStartStopDisposables)

        // Subscriptions are collected in mStartStopDisposables so they end with the start/stop
        // cycle of the screen.
        presenter
            .copySelectedVisibleObservable
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { isVisible -> mSelectCopy.setVisible(isVisible) },
                { CrashInDebug.with(TAG, it) }
            )
            .addTo(mStartStopDisposables)

        presenter
            .forwardSelectedVisibleObservable
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { isVisible -> mSelectForward.setVisible(isVisible && !isInsideCallScreen()) },
                { CrashInDebug.with(TAG, it) }
            )
            .addTo(mStartStopDisposables)

        presenter
            .isTypingVisible()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { showAnimation -> animateTyping(showAnimation) },
                { CrashInDebug.with(TAG, it) }
            )
            .addTo(mStartStopDisposables)

        // The title is re-read every 2 s after a 500 ms delay, because presenter.title is read
        // directly rather than pushed as a stream.
        Observable
            .interval(
                500L,
                2000L,
                TimeUnit.MILLISECONDS,
                Schedulers.computation()
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { mTitleView.text = presenter.title },
                { CrashInDebug.with(TAG, it) }
            )
            .addTo(mStartStopDisposables)

        presenter
            .privateChatRoomIconIsVisible
            .subscribeOnStart(mStartStopDisposables) { privateChatRoomIcon.setVisible(it) }

        presenter
            .isParticipantsContainerVisible
            .subscribeOnStart(mStartStopDisposables) { participantsPanel.setVisible(it) }

        presenter
            .participantNamesFlowable
            .subscribeOnStart(mStartStopDisposables) { names -> condensedParticipantsText.text = names }

        presenter
            .participantsTextFlowable
            .subscribeOnStart(mStartStopDisposables) { participantsText -> expandedParticipantsText.text = participantsText }

        // Menu visibility waits for menuUpdateFlowable and is debounced by 100 ms, so findItem
        // runs against a built menu and bursts of changes cause only one update.
        Flowables
            .combineLatest(menuUpdateFlowable, presenter.membersMenuItemVisible)
            .debounce(100L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { it.second }
            .subscribeOnStart(mStartStopDisposables) {
                toolbar!!.menu.findItem(R.id.mi_chat_room_members).isVisible = it
            }

        Flowables
            .combineLatest(menuUpdateFlowable, presenter.roomSetttingsMenuItemVisible)
            .debounce(100L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { it.second }
            .subscribeOnStart(mStartStopDisposables) {
                toolbar!!.menu.findItem(R.id.mi_chat_room_settings).isVisible = it
            }

        Flowables
            .combineLatest(menuUpdateFlowable, presenter.searchMenuItemVisible)
            .debounce(100L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { it.second }
            .subscribeOnStart(mStartStopDisposables) {
                toolbar!!.menu.findItem(R.id.mi_chat_search).isVisible = it
            }

        presenter
            .smsCharacterCounterVisible
            .subscribeOnStart(mStartStopDisposables) { composeView.setUseSMSCharacterCounter(it) }
    }

    override fun onNewConfig(data: Bundle?) {
        super.onNewConfig(data)

        // Any pending typing notification is cancelled before the screen switches to other data,
        // so the peer does not keep seeing a typing indicator.
        presenter.sendTypingNotification(false)

        // The participants panel and compose view are reset only when the new bundle points to a
        // different conversation; the same id keeps the current layout.
        if (data != null && !presenter.isSameId(data)) {
            setExpandedParticipantsPanelVisibility(false)
            composeView.collapse()
        }

        hideKeyboard()

        if (composeView.compose.isEnabled) {
            // The draft is saved before initConversation replaces the conversation, otherwise the
            // text typed into the current one would be lost.
            presenter.setLastUnsentMessage(composeView.compose.text)
        }

        if (data != null) {
            presenter.initConversation(data)
        }
    }

    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        // The compose view gets the first chance to consume back, for example to collapse itself,
        // before normal navigation happens.
        if (composeView.onBackPressed()) {
            return true
        }

        return super.onBackPressed(willGoToParent)
    }
}
