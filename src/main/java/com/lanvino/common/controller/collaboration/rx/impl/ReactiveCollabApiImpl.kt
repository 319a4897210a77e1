package com.lanvino.common.controller.collaboration.rx.impl

import com.counterpath.sdk.VccsAccount
import com.counterpath.sdk.handler.VccsAccountHandler
import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.R
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfig
import com.lanvino.common.modules.BriaGraph
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The collaboration server's requests about the user's own conference as Rx streams. Each request
 * connects an account to the conference server (the controller's own server and user), asks for
 * the user's conferences and answers on the main thread; the connection is dropped once answered.
 */
class ReactiveCollabApiImpl(private val controller: CollaborationController) {

    /** An invitation to the user's own conference: its join link and the invitation text. */
    data class ConferenceInvite(val url: String, val invitation: String)

    private val openAccounts = CopyOnWriteArrayList<VccsAccount>()

    /** The invitation to the user's own conference. */
    val inviteUrl: Single<ConferenceInvite>
        get() = ownConference(null).map {
            ConferenceInvite(it.second.joinUrl, BriaGraph.getString(R.string.tJoinMyConference) + " " + it.second.joinUrl)
        }

    /** The settings of the user's own conference. */
    val conferenceConfig: Single<ConferenceConfig>
        get() = ownConference(null).map { (account, c) ->
            ConferenceConfig(account.handle(), c.participantPin, c.moderated, c.noModeratorOverrunMinutes)
        }

    /** Saves the settings of the user's own conference. */
    fun setConferenceConfig(config: ConferenceConfig): Completable = ownConference { account, c ->
        account.setConferenceConfig(c.conferenceId, config.participantPin, config.isModerated, config.overrunMinutes)
    }.ignoreElement()

    /** Drops the connections still open to the conference server for these requests. */
    fun disconnectAll() {
        openAccounts.forEach { it.disable() }
        openAccounts.clear()
    }

    /**
     * The user's own conference, after change (when given) was sent for it and the server answered
     * with the changed list.
     */
    private fun ownConference(change: ((VccsAccount, VccsConference.ConferenceDetails) -> Unit)?):
            Single<Pair<VccsAccount, VccsConference.ConferenceDetails>> = Single.create<Pair<VccsAccount, VccsConference.ConferenceDetails>> { emitter ->
        val account = controller.newOwnAccount()
        if (account == null) {
            emitter.onError(IOException("No conference server or account"))
            return@create
        }
        var changeSent = false
        account.addHandler(object : VccsAccountHandler {
            override fun onAccountStateChanged(account: VccsAccount, connected: Boolean, reason: String) {
                if (connected) account.queryConferenceList() else emitter.tryOnError(IOException(reason))
            }

            override fun onConferenceListUpdated(account: VccsAccount, conferences: List<VccsConference.ConferenceDetails>) {
                val own = conferences.firstOrNull() ?: return run { emitter.tryOnError(IOException("No conference")) }
                controller.onOwnConference(own)
                if (change != null && !changeSent) {
                    changeSent = true
                    change(account, own)
                } else {
                    emitter.onSuccess(Pair(account, own))
                }
            }
        })
        openAccounts.add(account)
        emitter.setCancellable { openAccounts.remove(account); account.disable() }
        account.enable()
    }.observeOn(AndroidSchedulers.mainThread())
}
