package com.lanvino.voip.ui.call.presenters

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.lanvino.common.controller.collaboration.utils.MuteRoulette
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.phone.CallQualityObservable
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ViewProperties
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

abstract class AbstractCallPresenter : AbstractPresenter() {
	private var mRepeater: Runnable? = null
	private val mViewPropertiesMap: MutableMap<Int, ViewProperties> = ConcurrentHashMap()
	private val mRepeatInterval: Int
	private var mMuteRoulette: MuteRoulette? = null
	private var mVccsMuteInfo: MuteRoulette.MuteInfo? = null

	fun changeVccsMuteState() {
		val conf: SimpleVccsConference? = collaborationController.monitoredConference
		if(conf == null || conf.details == null){
			return
		}
		mVccsMuteInfo = mMuteRoulette!!.onMuteClicked(
			isMicMuted,collaborationController.isNetworkMuted,
			conf.details!!.muteLocked)

		updateVccsMuteViewProperties()

		if (mVccsMuteInfo!!.shouldSendLocal) {
			phoneCtrl.setMicrophoneMute(mVccsMuteInfo!!.localMuteState)
		}
		if (mVccsMuteInfo!!.shouldSendNetwork) {
			collaborationController.networkMute(mVccsMuteInfo!!.networkMuteState)
		}
	}

	open fun markParticipantChangesSeen() {
		setVccsParticipantIndicators(0, 0)
	}

	fun assignVideoFloorToMe(setFloor: Boolean) {
		val conf: SimpleVccsConference? = collaborationController.monitoredConference

		val cp: Int =
			conf?.details?.socketParticipantNumber ?: -1
		val videoFloor = if (setFloor) cp else -1

		collaborationController.setVideoFloor(videoFloor)
	}

	fun dispositionSendToVoicemail() {
		if (callsApi!!.incomingCall != null) {
			val incomingCallId: Int = callsApi!!.incomingCall!!.callId
			phoneCtrl.dispositionSendToVoicemail(incomingCallId)
		} else {
			Log.i(TAG, "Don't have active incoming call ")
		}
	}

	fun dispositionPushToMobile() {
		if (callsApi!!.incomingCall != null) {
			val incomingCallId: Int = callsApi!!.incomingCall!!.callId
			phoneCtrl.dispositionPushToMobile(incomingCallId)
		} else {
			Log.i(TAG, "Don't have active incoming call ")
		}
	}

	enum class Events : IPresenterEventTypeEnum {
		VIEW_PROPERTIES_UPDATED,
		DEVICE_ORIENTATION_CHANGED,
		NOTIFICATION,
		CALL_RECORD_PERMISSION_MISSING, 
		REQUEST_DTMF, OVERLAPPING_OUTGOING_CALL, CALL_ENDED, CALL_ACCEPTED, ON_TIMER, CONTACT_PHOTO_LOADED,
		COLLAB_CHAT_LOADED,
		NO_CALLS,
		REMOTE_HELD,
		UI_NOTIFICATION_REQUIRED,
		JOIN_LINK_READY,
		SHOW_TOAST, 
		SHOW_MAX_CALLS_REACHED_DIALOG 
	}

	private val mLocalTimerLoop: Handler? = Handler(Looper.getMainLooper())

	fun shouldReplaceMoreOptionsWithTransfer(): Boolean {
		return settings.getBool(ESetting.ReplaceMoreOptionsWithTransferCallScreen)
	}

	/*
	 * Call quality getter functions
	 */

	/*
	 Only show call quality indicator for non-held, active calls
	*/
	private fun shouldShowCallQuality(): Boolean {
		val activeCall = activeCall ?: return false
		val isHeldCall = activeCall.isLocalHold() || activeCall.isRemoteHold()
		return settings.getBool(ESetting.FeatureCallQualityIndicator) && activeCall.getState() === CallInfo.ECallState.ACTIVE && !isHeldCall
	}

	private val callQualityText: String
		private get() {
			val assets = CallQualityUiAssets.findAssets(CallQualityObservable.getCurrentValue())
			return getString(assets.label)
		}

	private val callQualityTextColor: Int
		private get() {
			val assets = CallQualityUiAssets.findAssets(CallQualityObservable.getCurrentValue())
			return ContextCompat.getColor(context, assets.color)
		}

	@get:DrawableRes
	private val callQualityIcon: Int
		private get() {
			val assets = CallQualityUiAssets.findAssets(CallQualityObservable.getCurrentValue())
			return assets.drawable
		}

	/*
	 * Timer repeated functions
	 */
	private fun startIntervalTimer() {
		Log.d(TAG, "Starting repeated timer")
		mRepeater = object : Runnable {
			override fun run() {
				onIntervalTimer()
				if (mLocalTimerLoop != null) {
					mLocalTimerLoop!!.postDelayed(mRepeater!!, mRepeatInterval.toLong())
				}
			}
		}
		mRepeater!!.run()
	}

	protected fun stopIntervalTimer() {
		mLocalTimerLoop!!.removeCallbacksAndMessages(null)
		mRepeater = null
	}

	protected fun onIntervalTimer() {
		updateViewPropertiesAndNotify(R.id.call_screen_timer)
		firePresenterEvent(Events.ON_TIMER)
	}

	protected fun fireAllViewPropertiesUpdated() {
		val updatedViews = Observable.fromIterable(
			mViewPropertiesMap.entries)
			.map { entry -> entry.value }
			.filter { viewProperties -> viewProperties.isUpdated && !viewProperties.isArtificial }
			.map { viewProperties -> viewProperties.id }
			.toList().blockingGet()
		if (!updatedViews.isEmpty()) {
			firePresenterEvent(Events.VIEW_PROPERTIES_UPDATED, updatedViews)
		}
	}

	private fun fireOnViewPropertiesUpdated(viewsUpdated: Array<Int>) {
		val updatedViews = Observable.fromIterable(viewsUpdated.toList())
			.map { viewId: Int -> getViewProperties(viewId) }
			.filter { viewProperties -> viewProperties.isUpdated && !viewProperties.isArtificial }
			.map { viewProperties -> viewProperties.id }
			.toList().blockingGet()
		firePresenterEvent(Events.VIEW_PROPERTIES_UPDATED, updatedViews)
	}

	protected fun fireOnViewPropertiesUpdated(viewUpdated: Int) {
		val props = getViewProperties(viewUpdated)
		if (props.isUpdated && !props.isArtificial) {
			val change: MutableList<Int> = LinkedList()
			change.add(viewUpdated)
			firePresenterEvent(Events.VIEW_PROPERTIES_UPDATED, change)
		}
	}

	val unreadImIndicatorObservable: Observable<UnreadImIndicatorData>
		get() = collaborationController.collabXmppChatInfoObservable
			.map { chatInfo -> chatInfo.chatId }
			.toFlowable(BackpressureStrategy.LATEST)
			.switchMap { w: String? -> imData.chatRepo.getFlowableUnreadMessageCount(w!!) } //1. Map chatId from xmppChatInfoStringObservable
			//2. Take from DB unread message count
			//debounce is helpful as when you open window all message state changes and indicator keeps redrawing. It is ok for indicator to be updated in 100ms
			.debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
			.map<UnreadImIndicatorData> { w: Int ->
				val im: UnreadImIndicatorData = UnreadImIndicatorData()
				if (isCollabCall && w > 0) {
					im.text = (if (w < 10) w else "9+").toString()
					im.isVisible = true
					firePresenterEvent(Events.UI_NOTIFICATION_REQUIRED)
				} else {
					im.text = ""
					im.isVisible = false
				}
				im
			}
			.toObservable()

	class UnreadImIndicatorData {
		var text: String? = null
		var isVisible = false
	}

	enum class MediaPreview(setting: ESetting, @IdRes toggleButtonId: Int,
							@IdRes mediaPreviewId: Int, @IdRes previewContainerId: Int) {
		VIDEO_LOCAL(
			ESetting.VideoLocalPreviewVisible,
			R.id.call_screen_local_video_toggle,
			R.id.local_video_surface,
			R.id.video_screen_local_container),
		VIDEO_REMOTE(
			ESetting.VideoRemotePreviewVisible,
			R.id.call_screen_remote_video_toggle,
			R.id.remote_video_surface,
			R.id.call_screen_remote_video_container
		),
		SCREENSHARE(
			ESetting.ScreenSharePreviewVisible,
			R.id.call_screen_screenshare_toggle,
			R.id.video_screen_screenshare,
			R.id.video_screen_screenshare_container);

		var setting: ESetting
			
		var toggleButtonId = 0
		var mediaPreviewId = 0
		var previewContainerId = 0

		fun getKey(): String {
			return "KEY_MEDIA_PREVIEW_" + name.uppercase()
		}

		init {
			this.setting = setting
			this.toggleButtonId = toggleButtonId
			this.mediaPreviewId = mediaPreviewId
			this.previewContainerId = previewContainerId
		}
	}

	/**
	 * Class for hold `drawable` and `contentDescription` of UI element.
	 */
	private class DrawableAndContentDescription {
		var drawable: Drawable? = null
		var contentDescription: String? = null
	}

	open fun shouldHangupActiveCall(): Boolean {
		return false
	}

	enum class CollabCallStatus(@DrawableRes private val mIconId: Int,
								@StringRes private val mTitleId: Int,
								@StringRes private val mSubtitleId: Int) {
		WAIT_FOR_HOST(
			R.drawable.ic_conference_waiting,
			R.string.tCollab_WaitingForHost,
			R.string.tCollab_ConferenceWillBegin
		),
		CONNECTING(
			R.drawable.ic_conference_waiting,
			R.string.tCollab_PleaseWaitAsHost,
			R.string.tCollab_PleaseWait
		),
		IN_CALL(
			R.drawable.vccs_presenterfilled,
			R.string.tCollab_ConferenceInProgress,
			R.string.tCollab_NoActiveConference
		),
		CLOSED(
			R.drawable.ic_conference_closed,
			R.string.tCollab_ConferenceClosed,
			R.string.tCollab_ConferenceFinished
		),
		NETWORK_ISSUE(
			R.drawable.ic_conference_warning, R.string.tCollab_ConferenceDisconnected,
			R.string.tCollab_NetworkIssue
		),
		KICKED(
			R.drawable.ic_conference_closed,
			R.string.tCollab_DisconnectedByHost,
			R.string.tCollab_HostRemovedYouFromTheConference
		),
		LOCKED(
			R.drawable.ic_conference_warning, R.string.tCollab_ConferenceLocked,
			R.string.tCollab_YourHostHasLockedTheConferenceAndYouHaveNoAccessToJoin
		),
		PIN_REQUIRED(
			R.drawable.ic_conference_warning, R.string.tCollab_PinPasscodeRequired,
			R.string.tCollab_PleaseEnterPinPasscodeToJoinTheConference
		),
		CONNECTION_FAILED(
			R.drawable.ic_conference_warning,
			R.string.tCollab_Error_ConnectionFailed,
			R.string.tCollab_Error_CouldNotConnectToTheConference
		);

		fun getIcon(context: Context): Drawable {
			var drawable =
				ContextCompat.getDrawable(context, mIconId)
			if (drawable == null) {
				drawable =
					context.getResources().getDrawable(mIconId)
			}
			return drawable
		}

		fun getTitle(context: Context): String {
			return context.getString(mTitleId)
		}

		fun getSubtitle(context: Context): String {
			return context.getString(mSubtitleId)
		}
	}

	companion object {
		protected const val TAG = "AbstractCallPresenter"
	}
}
