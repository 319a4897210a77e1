/*
 * Shows a call's avatar, screen-share web view and remote video surface, all supplied or set up
 * through the presenter. onStart loads the avatar, prepares screen share and attaches the remote
 * surface; onStop empties the remote container, so the surface is attached only between start and
 * stop. Navigation hooks return fixed values: no active screen and no intent handler.
 */
package com.lanvino.voip.ui.call.screens

import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView

import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler
import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ECallScreenList
import com.lanvino.voip.ui.call.helpers.ViewProperties
import com.lanvino.voip.ui.call.presenters.CallPipCoordinatorPresenter

import java.util.HashSet

@Layout(R.layout.call_activity_pip_coordinator)
class CallPipCoordinatorScreen<Presenter : CallPipCoordinatorPresenter> : AbstractCallCoordinatorScreen<Presenter>() {

	@InjectView(R.id.call_screen_avatar)
	private var mAvatar: ImageView? = null
	@InjectView(R.id.call_screen_remote_video_container)
	private var mRemoteVideoContainer: ViewGroup? = null
	@InjectView(R.id.pip_screen_screenshare)
	var mScreenshare: WebView? = null
	@InjectView(R.id.pip_call_screen_share_container)
	var mScreenshareContainer: ViewGroup? = null

	/**
	 * Adds an entry for the presenter's remote video surface, tagged with remote_video_surface so
	 * applyViewProperties can match it later; a null surface adds nothing.
	 */
	override fun getInitialViewProperties(): MutableList<ViewProperties> {
		val properties = super.getInitialViewProperties()
		val presenter = presenter!!

		presenter.getRemoteVideoSurface()?.apply {
			id = R.id.remote_video_surface
			properties.add(ViewProperties(this))
		}

		return properties
	}

	/**
	 * Needs the presenter and the injected avatar and screen-share views to be present; a null one
	 * throws here.
	 */
	override fun onStart(bundle: Bundle?) {
		super.onStart(bundle)
		with (presenter!!) {
			getLatestCallAvatar(activity).loadInto(mAvatar!!)

			setupScreenShare(mScreenshare!!)
			setupRemoteVideoSurface()
		}
	}

	override fun onResume() = super.onResume()

	override fun onStop(finishing: Boolean) {
		super.onStop(finishing)
		// detach the remote video surface from its container
		mRemoteVideoContainer!!.removeAllViews()
	}

	override fun onDestroy(finishing: Boolean) {
		super.onDestroy(finishing)
	}

	override fun getRemoteVideoContainer(): ViewGroup? = mRemoteVideoContainer

	override fun getPresenterClass(): Class<Presenter> = CallPipCoordinatorPresenter::class.java as Class<Presenter>

	override fun flow(): INavigationFlow.NavigationProxy = INavigationFlow.NavigationProxy(this)

	override fun flow2(): INavigationFlow = this

	override fun flow(bundle: Bundle?): INavigationFlow.NavigationProxy = flow().withBundle(bundle)

	/**
	 * Holds this screen's descriptor and the branded coordinator entry; the set keeps only one if
	 * the two are equal.
	 */
	override fun getVisibleScreens(): Set<IScreenEnum> = HashSet<IScreenEnum>().apply {
			add(mDescriptor)
			add(screenManager.screenBranding.brand(ECallScreenList.CALL_COORDINATOR_PIP))
		}


	override fun getActiveScreen(): IScreenEnum? = null

	override fun getTitle(): String = "REPORT THIS BUG!"

	override fun setActiveScreen(screenDescriptor: IScreenEnum) {
	}

	override fun getIntentHandler(): AbstractIntentHandler? = null

	/**
	 * For the remote surface, setup runs first so the presenter's stored properties land on an
	 * attached surface; a missing surface skips them, and any other id falls through to the
	 * parent.
	 */
	override fun applyViewProperties(viewId: Int) {
		if (viewId == R.id.remote_video_surface) {
			val properties = presenter!!.getViewProperties(viewId)
			setupRemoteVideoSurface()
			getRemoteVideoSurface()?.apply(properties::apply)
		} else {
			super.applyViewProperties(viewId)
		}
	}
}
