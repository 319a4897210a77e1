/*
 * Runs the About screen, which shows a tinted company logo, an optional co-brand logo and a list
 * of texts from the presenter. After each resume the list slowly scrolls to its last entry.
 * Tapping an entry opens the URL the presenter gives for it. Tapping and long-pressing the logo in
 * a fixed order unlocks developer mode. The presenter is subscribed in onStart and unsubscribed in
 * onStop, and the scroll is posted in onResume and cancelled in onPause.
 */
package com.lanvino.voip.ui.main.settings.about

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.analytics.Analytics
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.LongClickable
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.ColorLogo
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R

@Layout(R.layout.about_screen_layout)
@Menu(R.menu.share_menu)
class AboutScreen : AbstractScreen<AboutScreenPresenter>() {

    companion object {
        /**
         * Read from the saved-state bundle in onCreate; a true value hides the toolbar.
         */
        const val HIDE_TOOLBAR_KEY = "hideToolbar"
        private const val TAG = "AboutScreen"
        /**
         * Delay passed to post() before the auto-scroll runnable runs.
         */
        private const val AUTO_SCROLL_DELAY = 200
        private const val SLOW_SCROLL_SPEED = 3000f
        /**
         * Must not exceed the size of DEV_CLICK_SEQUENCE, because the counter indexes that array
         * while below this value.
         */
        private const val DEV_CLICK_COUNT = 6
        // Logo clicks that must be made in this order to unlock developer mode
        private val DEV_CLICK_SEQUENCE = arrayOf(
            DevModeClickType.SHORT,
            DevModeClickType.SHORT,
            DevModeClickType.SHORT,
            DevModeClickType.LONG,
            DevModeClickType.LONG,
            DevModeClickType.LONG
        )
    }

    /**
     * Counts the correct logo clicks made so far in DEV_CLICK_SEQUENCE. A click of the wrong type
     * is ignored rather than resetting the count. Once the count reaches DEV_CLICK_COUNT it stops
     * increasing.
     */
    private var mDevModeClickCounter = 0

    private enum class DevModeClickType {
        SHORT,
        LONG
    }

    @InjectView(R.id.about_screen_company_logo)
    @Clickable
    @LongClickable
    @ColorLogo(ESetting.ColorAboutText)
    private lateinit var mLogoImage: ImageView

    @InjectView(R.id.about_screen_co_brand_logo)
    private lateinit var mCobrandLogo: ImageView

    @InjectView(R.id.about_screen_recycler)
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mLayoutManager: ScrollLinearLayoutManager
    private lateinit var mAdapter: AboutListAdapter

    /**
     * Set after the first scroll and never cleared, so later resumes of the same instance do not
     * scroll again.
     */
    private var mAutoScrollStarted = false
    private val mScroller = Runnable {
        if (!mAutoScrollStarted) {
            // Targets the last index of the presenter's list, for example index 9 for ten entries.
            mLayoutManager.smoothScrollToPosition(
                mRecyclerView,
                null,
                presenter.data.size - 1
            )
            mAutoScrollStarted = true
        }
    }

    override fun getPresenterClass(): Class<out AboutScreenPresenter> {
        return AboutScreenPresenter::class.java
    }

    override fun getTitle(): String = getString(R.string.tAbout)

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        // Only the saved-state bundle is checked, so a fresh start always shows the toolbar.
        savedState?.let {
            if (it.getBoolean(HIDE_TOOLBAR_KEY)) {
                toolbar!!.visibility = View.GONE
            }
        }

        with(mRecyclerView) {
            setHasFixedSize(true)
            // The layout manager is kept in a field so the scroll runnable can call
            // smoothScrollToPosition on it directly.
            mLayoutManager = ScrollLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            layoutManager = mLayoutManager
            mLayoutManager.setSpeed(SLOW_SCROLL_SPEED)
        }
    }

    override fun onStart(savedState: Bundle?) {
        super.onStart(savedState)

        presenter.subscribe(this)

        // This decoded colour tints the logo, colours the list text and, in updateCobrandingLogo,
        // tints the co-brand logo.
        val textColor = Coloring.decodeColor(presenter.aboutTextColor)

        mLogoImage.setImageResource(R.drawable.company_logo)
        if (presenter.isUseRawLogoImages) {
            mLogoImage.setColorFilter(textColor)
        }

        // The adapter is rebuilt on every start with the presenter's current data.
        mAdapter = AboutListAdapter(::onItemClicked, textColor)
        mAdapter.setData(presenter.data)

        mRecyclerView.adapter = mAdapter

        // A partly entered sequence is discarded on each start, while a completed one is kept so
        // that no further unlock happens.
        if (mDevModeClickCounter < DEV_CLICK_COUNT) {
            mDevModeClickCounter = 0
        }

        updateCobrandingLogo()
    }


    private fun updateCobrandingLogo() {
        // This only makes the logo visible; nothing here hides it again.
        if (presenter.shouldShow(EGuiElement.CoBrandingLogo)) {
            val mask = Coloring.decodeColor(presenter.aboutTextColor)

            mCobrandLogo.setColorFilter(mask)
            mCobrandLogo.setVisibility(View.VISIBLE)
        }
    }

    override fun onResume() {
        super.onResume()

        post(mScroller, AUTO_SCROLL_DELAY)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)

        presenter.unsubscribe()
    }

    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)

        // Cancels a scroll that has not started yet and also halts one already in progress.
        removeCallbacks(mScroller)
        mRecyclerView.stopScroll()
    }

    private fun onItemClicked(item: AboutText) {
        // A null URL makes the tap do nothing. If no app can handle the view intent, the failure
        // is only logged.
        presenter.getUrl(item)?.let {
            val testIntent = Intent(Intent.ACTION_VIEW).setData(it)

            try {
                activity.startActivity(testIntent)
            } catch (e: ActivityNotFoundException) {
                Log.w(TAG, "error: $e, Nothing can handle $testIntent")
            }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        // The click counts only if the next expected step is SHORT. For example, at count 3 the
        // sequence expects LONG, so a tap is ignored.
        if (mDevModeClickCounter < DEV_CLICK_COUNT && DEV_CLICK_SEQUENCE[mDevModeClickCounter] == DevModeClickType.SHORT) {
            mDevModeClickCounter++
            if (mDevModeClickCounter == DEV_CLICK_COUNT) {
                ClientConfig.get().allowDevMode(true)
                toastShort("Developer mode ENABLED!")
            }
        }
    }

    override fun onLongClick(v: View): Boolean {
        super.onLongClick(v)
        if (mDevModeClickCounter < DEV_CLICK_COUNT && DEV_CLICK_SEQUENCE[mDevModeClickCounter] == DevModeClickType.LONG) {
            mDevModeClickCounter++
            if (mDevModeClickCounter == DEV_CLICK_COUNT) {
                ClientConfig.get().allowDevMode(true)
                toastShort("Developer mode ENABLED!")
                // Completing on a long press also reloads the presenter's data and redraws the
                // list.
                presenter.reinitData()
                mAdapter.notifyDataSetChanged()
            }
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true
    }

    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // The share item is removed whenever the presenter reports social media as hidden.
        if (!presenter.socialMediaVisibility) {
            menu.removeItem(R.id.menu_share)
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.menu_share -> {
                // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps.
                val email = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:")
                }
                // The app name is filled into the subject and body templates.
                val subject = String.format(
                    getString(R.string.tSocialMediaShareEmailSubject),
                    getString(R.string.app_name)
                )
                email.putExtra(Intent.EXTRA_SUBJECT, subject)

                val emailText = String.format(
                    getString(R.string.tSocialMediaShareEmailText),
                    getString(R.string.app_name)
                )
                email.putExtra(Intent.EXTRA_TEXT, emailText)

                // Without an email client, the user sees a toast instead of a crash.
                try {
                    activity.startActivity(email)
                } catch (e: ActivityNotFoundException) {
                    Log.e(TAG, "", e)
                    toastShort(getString(R.string.tInvalidEmailClient))
                }

                // The analytics event is sent even when no email client was found.
                Analytics.send("share", "content_type", "about_app")
                true
            }
            else -> super.onMenuItemClick(menuItem)
        }
    }

    /**
     * Presenter events are received but ignored.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
    }
}
