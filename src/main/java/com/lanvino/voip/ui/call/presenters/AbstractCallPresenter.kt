package com.lanvino.voip.ui.call.presenters

import android.os.Handler
import android.os.Looper
import androidx.collection.SparseArrayCompat
import androidx.core.util.Pair
import com.lanvino.common.controller.collaboration.ICollaborationObserver
import com.lanvino.common.controller.collaboration.utils.MuteRoulette
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.phone.IPhoneCtrlObserver
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener
import com.lanvino.common.controller.video.IVideoCtrlObserver
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.ui.call.helpers.ViewProperties
import io.reactivex.disposables.Disposable
import java.util.concurrent.ConcurrentHashMap

/**
 * Base presenter for call screens.
 */
public abstract class AbstractCallPresenter : AbstractPresenter {

    /**
     * Contacts keyed by int id in a SparseArrayCompat; null until first assigned, so every read
     * must handle null.
     */
    private var mContacts: SparseArrayCompat<Contact>? = null
    /**
     * ConcurrentHashMap because entries may be read and written from more than one thread; it
     * rejects null keys and values.
     */
    private val mViewPropertiesMap: MutableMap<Int, ViewProperties> = ConcurrentHashMap()
    /**
     * Pending contact operations by int id, so each can be disposed when no longer needed.
     */
    private var mContactOperations: SparseArrayCompat<Disposable>? = null
    private var mInviteDisposable: Disposable? = null
    /**
     * Bound to the main looper, so anything it posts runs on the UI thread whatever thread posts
     * it.
     */
    private val mLocalTimerLoop = Handler(Looper.getMainLooper())
    private var mCollabCallStatus: CollabCallStatus? = null
    private var mVccsParticipantsCountDelta: Pair<Int, Int>? = null
    private var mCallsApi: CallsApiImpl? = null
    private var lastActiveCallId: Int = 0
    private var lastIsVideo: Boolean = false

    private val mBuddyListener: Buddies.IObserver
    private val mCallsApiListener: ICallsApiListener
    private val mPhoneCtrlListener: IPhoneCtrlObserver
    private var mMuteRoulette: MuteRoulette? = null
    private var mVccsMuteInfo: MuteRoulette.MuteInfo? = null
    private val mCollabListener: ICollaborationObserver

    private var mCallQualityDisposable: Disposable? = null
    private var mLastWasCollab: Boolean = false
    private var mScreenShareZoomActive: Boolean = false
    private val mVideoControllerListener: IVideoCtrlObserver
    private val mRepeatInterval: Int
    private var mRepeater: Runnable? = null

    companion object {
        /**
         * Debounce interval for messaging updates, presumably in milliseconds.
         */
        const val MESSAGING_DEBOUNCE = 500
    }
}
