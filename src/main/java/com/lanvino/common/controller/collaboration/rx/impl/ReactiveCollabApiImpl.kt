package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfig
import com.lanvino.common.util.Log
import io.reactivex.Completable
import io.reactivex.Single

/**
 * The collaboration server's requests as Rx streams. The SDK stand-in of this build has no
 * conference (VCCS) part, so each request fails with [UnsupportedOperationException].
 */
class ReactiveCollabApiImpl {

    /** An invitation to the user's own conference: its join link and the invitation text. */
    data class ConferenceInvite(val url: String, val invitation: String)

    /** The invitation to the user's own conference. */
    val inviteUrl: Single<ConferenceInvite>
        get() = Single.error(unavailable())

    /** The settings of the user's own conference. */
    val conferenceConfig: Single<ConferenceConfig>
        get() = Single.error(unavailable())

    /** Saves the settings of the user's own conference. */
    fun setConferenceConfig(config: ConferenceConfig): Completable = Completable.error(unavailable())

    /** Drops the connections opened to the conference server for these requests; none are opened here. */
    fun disconnectAll() {
        Log.d("ReactiveCollabApiImpl", "disconnectAll: no connections")
    }

    private fun unavailable() = UnsupportedOperationException("Conferences are not available in this build")
}
