/*
 * Hosts the setup wizard as pages of a pager and acts as the navigation coordinator for those
 * pages. onCreate builds the page list from the presenter, restores the page index and a pending
 * intent from saved state, and installs a Navigation that child screens reach through flow() and
 * flow2(). Navigation moves the pager forward or back. Moving past the last page launches the
 * pending intent, or the main activity, and finishes this one. Presenter events close or restart
 * the wizard activity. The presenter subscription lasts from onStart to onStop.
 */
package com.lanvino.voip.ui.wizard.screens

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.AxisViewPager
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.INavigationFlow.NavigationProxy
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.ScreenPagerAdapter
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.WizardActivity
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList.PAGE_KILL
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList.PAGE_NEXT
import com.lanvino.voip.ui.wizard.presenters.WizardCoordinatorPresenter
import com.lanvino.voip.ui.wizard.presenters.WizardCoordinatorPresenter.Events.CLOSE_ACTIVITY
import com.lanvino.voip.ui.wizard.presenters.WizardCoordinatorPresenter.Events.RESTART_ACTIVITY

@Layout(R.layout.wizard_coordinator_screen_container)
class WizardCoordinatorScreen : AbstractScreen<WizardCoordinatorPresenter>(), ICoordinator {

    @InjectView(R.id.wizard_pager_container)
    private lateinit var viewPager: AxisViewPager

    @InjectView(R.id.wizard_cordinator_root)
    @ColorBackgroundSolid(ESetting.ColorNavBar)
    private lateinit var mContentRoot: ViewGroup

    private lateinit var screenPagerAdapter : ScreenPagerAdapter
    private var mNavigation: Navigation? = null
    /**
     * Intent launched when the wizard completes; filled by restoreOriginalIntent and written back
     * in onSaveState so it survives recreation.
     */
    private var mPendingIntent: Intent? = null

    override fun onPresenterEvent(event: PresenterEvent) {
        // The cast throws ClassCastException if an event whose type is not a
        // WizardCoordinatorPresenter.Events value arrives.
        when (event.type as WizardCoordinatorPresenter.Events) {
            CLOSE_ACTIVITY -> activity.finish()
            // Starts a new WizardActivity before finishing this one, so the wizard is shown again
            // from a fresh activity.
            RESTART_ACTIVITY -> {
                val intent = Intent(activity, WizardActivity::class.java)
                Log.d(TAG, "Starting activity: " + WizardActivity::class.java)
                activity.startActivity(intent)
                activity.finish()
            }
            else -> {}
        }
    }

    override fun getPresenterClass(): Class<out WizardCoordinatorPresenter> =
        WizardCoordinatorPresenter::class.java

    /**
     * The !! throws NullPointerException if called before onCreate assigns mNavigation.
     */
    override fun flow(): NavigationProxy = NavigationProxy(mNavigation!!)

    override fun flow2(): INavigationFlow = mNavigation!!

    override fun flow(bundle: Bundle?): NavigationProxy = flow().withBundle(bundle)

    override fun getIntentHandler(): AbstractIntentHandler? = null

    inner class Navigation : INavigationFlow {

        override fun goTo(screenEnum: IScreenEnum, bundle: Bundle?) {
            when(screenEnum as EWizardScreenList){
                PAGE_NEXT ->
                    if(viewPager.currentItem + 1 != viewPager.childCount && !presenter.isBackDoorActivated){
                        viewPager.currentItem = viewPager.currentItem+1
                    }else{
                        presenter.storeWhatsNewComplete()
                        val intent = mPendingIntent ?: Intent(activity, ModuleClassFinder.getInstance().mainActivityClass)
                        // Starting ACTION_CALL without CALL_PHONE permission throws
                        // SecurityException, so the action is downgraded to ACTION_VIEW.
                        if (intent.action == Intent.ACTION_CALL && !BriaGraph.permissionChecker.isPermissionGranted(Manifest.permission.CALL_PHONE)) {
                            intent.action = Intent.ACTION_VIEW
                        }
                        intent.putExtra("AVOID_WIZARD", true)
                        Log.d(TAG, "Starting activity: $intent")
                        activity.startActivity(intent)
                        activity.finish()
                    }

                PAGE_KILL -> presenter.killApplication()
                else -> {}
            }
        }

        /**
         * The current page gets the back event first. If it does not consume it and the pager is
         * past page 0, the pager steps back one page and returns true. On page 0 the page's own
         * answer is returned, so the host can handle back.
         */
        override fun goBack(bundle: Bundle?): Boolean {
            val screenBack: Boolean = try {
                //  Inner screen does have higher priority to navigate back
                // return true if inner screen consume back event
                val descriptor = screenPagerAdapter.getScreenDescriptor(viewPager.currentItem)
                if(null != descriptor) {
                    mScreenManager.getScreen(descriptor)?.onBackPressed(true) ?: run {
                        CrashInDebug.with(TAG, "No screen for $descriptor.")
                        false
                    }
                } else {
                    CrashInDebug.with(TAG, "No screen descriptor for ${viewPager.currentItem}.")
                    false
                }
            } catch (e: Exception) {
                CrashInDebug.with(TAG, e)
                false
            }

            return if(screenBack.not() && viewPager.currentItem > 0){
                viewPager.currentItem = viewPager.currentItem-1
                true
            }else {
                screenBack
            }
        }

        /**
         * The pager keeps no stack to replace, so this behaves exactly like goTo.
         */
        override fun goToReplaceTop(screenEnum: IScreenEnum, bundle: Bundle?) {
            goTo(screenEnum, bundle)
        }

        override fun goUp(bundle: Bundle?): Boolean {
            return false
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        restoreOriginalIntent(bundle)

        val items: List<IScreenEnum>
        val initialIndex: Int
        // A restored page index selects the list from getWizardList(true); a fresh start uses
        // getWizardList(false) and page 0.
        if (bundle != null && bundle.containsKey(KEY_INDEX_PAGE)) {
            initialIndex = bundle.getInt(KEY_INDEX_PAGE)
            items = presenter.getWizardList(true)
        } else {
            items = presenter.getWizardList(false)
            initialIndex = 0
        }

        mNavigation = Navigation()
        screenPagerAdapter = ScreenPagerAdapter( mScreenManager, items.toTypedArray(), bundle)
        viewPager.setPageTransformer(false, AxisViewPager.DefaultTransformer())
        // Keeps every other page alive; with 4 pages the limit is 3.
        viewPager.offscreenPageLimit = screenPagerAdapter.count - 1
        viewPager.adapter = screenPagerAdapter
        // Set after the adapter is attached so the index refers to existing pages.
        viewPager.currentItem = initialIndex
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        presenter.subscribe(this)
    }

    override fun onSaveState(stateBundle: Bundle) {
        stateBundle.putInt(KEY_INDEX_PAGE, viewPager.currentItem)
        stateBundle.putParcelable("ORIGINAL_INTENT", mPendingIntent)
        super.onSaveState(stateBundle)
    }

    override fun onResume() {
        super.onResume()
        screenPagerAdapter.updateScreenStates(viewPager.currentItem)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        // The presenter is destroyed only when no state was saved. The adapter is cleaned in every
        // case.
        if(!hasSavedState()) {
            destroyPresenter()
        }
        screenPagerAdapter.clean()
    }

    private fun restoreOriginalIntent(bundle: Bundle?) {
        // Saved state takes priority, with the launching intent's extra as fallback. If both are
        // absent, the field stays null and goTo falls back to the main activity class.
        if (bundle != null && hasSavedState()) {
            mPendingIntent = bundle.getParcelable("ORIGINAL_INTENT")
        }
        if (mPendingIntent == null) {
            mPendingIntent = activity.intent.getParcelableExtra("ORIGINAL_INTENT")
        }
    }

    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        return flow().goBack()
    }

    override fun getTitle(): String? = null

    /**
     * Holds this coordinator's descriptor plus the current page's descriptor when the adapter has
     * one.
     */
    override fun getVisibleScreens(): MutableSet<IScreenEnum> = HashSet<IScreenEnum>().let {
        it.add(mDescriptor)
        screenPagerAdapter.getScreenDescriptor(viewPager.currentItem)?.also { curDesc ->
            it.add(curDesc)
        }
        it
    }

    companion object {
        private const val TAG = "WizardCoordinatorScreen"
        private const val KEY_INDEX_PAGE = "KEY_INDEX_PAGE"
    }
}
