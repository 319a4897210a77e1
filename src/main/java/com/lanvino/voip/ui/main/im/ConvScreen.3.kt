package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.im.articles.ArticleExtractor
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ECallScreenList
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsAdapter
import com.lanvino.voip.ui.main.im.compoundviews.ComposeMessageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

/**
 * Conversation screen. Sets up the conversation list, its adapter,
 * the search and compose views, and keeps the list's visibility up to date.
 */
@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
open class ConvScreen<Presenter : ConvPresenter> : AbstractScreen<Presenter>(), View.OnKeyListener, ComposeMessageView.ActionsController {
    @InjectView(R.id.conversation_screen_recycler_view)
    private lateinit var recyclerList: RecyclerView
    @InjectView(R.id.conversation_screen_swipe_refresh)
    private lateinit var swipeRefresh: SwipeRefreshLayout
    @InjectView(R.id.conversation_screen_compose_container)
    protected lateinit var composeView: ComposeMessageView
    @InjectView(R.id.conversation_screen_holder)
    private lateinit var mScreenHolder: ConstraintLayout
    @InjectView(R.id.conversation_screen_filterable_no_results)
    private lateinit var filterableNoResults: TextView

    @Clickable
    @InjectView(R.id.conversation_screen_more_messages_container)
    private lateinit var mMoreMessagesContainer: LinearLayout

    private lateinit var adapter: ConvAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var dividerItemDecoration: DividerItemDecoration

    private var chatRoomMentionsAdapter: ChatRoomMentionsAdapter? = null

    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder
        get() = BriaGraph.xmppBuddyNameFormatterHolder

    private val isInsideCallScreen: Boolean
        get() = descriptor is ECallScreenList

    /**
     * This is an unchecked cast. It holds only when Presenter is ConvPresenter itself, so
     * subclasses with a narrower presenter type override this method.
     */
    override fun getPresenterClass(): Class<Presenter> {
        return ConvPresenter::class.java as Class<Presenter>
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val articlePhotoSize = activity.resources.getDimensionPixelSize(R.dimen.article_thumbnail_width)
        // Thumbnails are cached on disk as transformed resources at a fixed square size and skip
        // the memory cache. Failed loads show the placeholder drawable.
        val options = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(articlePhotoSize, articlePhotoSize)
                .skipMemoryCache(true)
                .error(R.drawable.article_photo_placeholder)

        val requestManager = Glide.with(activity)

        adapter = ConvAdapter(
                activity, requestManager.asBitmap(), options,
                xmppBuddyNameFormatterHolder.current,
                ::onItemClicked,
                ::onItemLongClicked,
                ::onCreateContextMenu,
                presenter.dataProvider,
                callback,
                ArticleExtractor(50, BriaGraph.application.cacheDir.absolutePath),
                BriaGraph::getLocalContactInfo,
                presenter.collaborationController)

        layoutManager = ScrollLinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // Stacking from the end keeps the newest messages at the bottom, so a short conversation
        // sits against the compose view instead of the top.
        layoutManager.stackFromEnd = true
        dividerItemDecoration = DividerItemDecoration(activity, layoutManager.orientation)
        layoutManager.supportsPredictiveItemAnimations()

        recyclerList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                // Messages only count as seen when the screen is resumed and visible. Scrolling
                // while paused or hidden still passes the range, but with the flag false.
                adapter.setCurrentVisibleMessages(firstVisibleItemPosition,
                        lastVisibleItemPosition,
                        state == AbstractScreen.EScreenState.RESUMED && isVisible
                )

                presenter.setLastVisibleItemPosition(lastVisibleItemPosition)
                // Hides the "more messages" banner once the last visible row is within two of the
                // end. With 40 items, the banner hides when position 38 or 39 is visible. An empty
                // list gives itemCount - 2 = -2, which is always less than or equal to the
                // position, so the banner hides.
                if (layoutManager.itemCount - 2 <= layoutManager.findLastVisibleItemPosition()) {
                    mMoreMessagesContainer.visibility = View.GONE
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Glide loads are paused while the list is dragged or flinging and resumed only at
                // idle. This stops thumbnail decoding from competing with scrolling. A state that
                // is never followed by IDLE leaves requests paused.
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> {
                        requestManager.pauseRequests()
                    }
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        requestManager.resumeRequests()
                    }
                }
            }
        })

        // The minimum height is set only when embedded in the call screen on a phone. The 2000 px
        // threshold chooses between the two size dimensions. A display 1999 px tall uses the
        // collab minimum, and one 2000 px tall uses the popup default.
        if (isInsideCallScreen && !isInTabletMode) {
            val displaymetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displaymetrics)
            if (displaymetrics.heightPixels < 2000) {
                mScreenHolder.setMinHeight(resources.getDimensionPixelSize(R.dimen.collab_conversation_screen_minheight))
            } else {
                mScreenHolder.setMinHeight(resources.getDimensionPixelSize(R.dimen.popup_window_default_height))
            }
        }

        // The adapter is attached before the layout manager. Both are set inside onCreate, so the
        // scroll listener added above has fields that are already initialised when it first fires.
        recyclerList.adapter = adapter
        recyclerList.layoutManager = layoutManager
        swipeRefresh.visibility = View.VISIBLE
        recyclerList.visibility = View.VISIBLE

        (recyclerList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // The icon starts cleared and hidden. Whatever shows it later must also set its drawable.
        presenceOrConversationTypeIcon.setImageDrawable(null)
        presenceOrConversationTypeIcon.visibility = View.GONE
        mMoreMessagesContainer.visibility = View.GONE
        chatRoomMentionsAdapter = BriaSipGraph.chatRoomMentionsAdapter(activity.resources.getColor(ConvAdapter.linkColor, null))
        TooltipCompat.setTooltipText(mSelectForward as View, getString(R.string.tForward))
        TooltipCompat.setTooltipText(mSelectCopy as View, getString(R.string.tCopy))
        TooltipCompat.setTooltipText(mSelectDelete as View, getString(R.string.tDelete))
        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {

            override fun searchFor(searchString: String?) {
                // A null search string is treated as an empty filter, which shows every item.
                adapter.filterData(searchString ?: "")
            }

            override fun onOpened() {
            }

            override fun onClosed() {
                // Closing search always clears the filter, even if the last query was not empty.
                adapter.filterData("");
            }

            override fun onClear() {
            }
        })
        // A zero interval makes each query change filter right away, with no delay.
        mSearchView.setDelayedSearchInterval(0)
        composeView.setClickListener(this as View.OnClickListener)
        composeView.setActionCtrl(this)
        // Only IME_ACTION_SEND is consumed. Any other editor action returns false so the default
        // handling still runs.
        composeView.compose.setOnEditorActionListener { view, action, event ->
            var handled = false
            if (action == EditorInfo.IME_ACTION_SEND) {
                sendMessage()
                handled = true
            }
            handled
        }
    }

    /**
     * The list stays visible when there is no filter, even with zero items. Only a non-blank
     * filter that matches nothing swaps in the "no results" text. For example, the filter "xyz"
     * with itemCount 0 hides the list and shows the text.
     */
    fun updateRecyclerViewVisibility() {
        if (adapter.filter.isBlank() || adapter.itemCount != 0) {
            recyclerList.visibility = View.VISIBLE
            swipeRefresh.visibility = View.VISIBLE
            filterableNoResults.visibility = View.GONE
        } else {
            filterableNoResults.visibility = View.VISIBLE
            recyclerList.visibility = View.GONE
            swipeRefresh.visibility = View.GONE
        }
    }

    @InjectView(R.id.conversation_screen_presence_or_conversation_type_icon)
    private lateinit var presenceOrConversationTypeIcon: ImageView

    @InjectView(R.id.conversation_screen_search_view)
    protected lateinit var mSearchView: CustomSearchView
}
