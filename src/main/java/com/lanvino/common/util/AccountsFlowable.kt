/*
 * Turns account-list and registration-state callbacks into a reactive stream of the current
 * account list. Both observers are attached in the constructor and push a signal into one
 * serialized processor. getFlowable maps every signal to a fresh read of accounts.accounts.
 */
package com.lanvino.common.util

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.rx.GenericSignal
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor

//emits the current account list whenever accounts or their registration states change
class AccountsFlowable(private val accounts: IAccounts) {

    //starts with a signal so that new subscribers get the current accounts right away
    private val processor: FlowableProcessor<GenericSignal> = BehaviorProcessor
            .createDefault(GenericSignal)
            .toSerialized()

    /**
     * Adds, removals and other list changes each trigger a re-read; the change details are not
     * used.
     */
    private val accountsChangeObserver = object : IAccountsChangeObserver {
        override fun onAccountsChanged(changes: AccountsChangeInfo) {
            processor.onNext(GenericSignal)
        }
    }

    /**
     * Per-channel and overall registration changes both signal, so subscribers can receive the
     * same list several times in a row.
     */
    private val accountStateObserver = object : IAccountsStateObserver {
        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            processor.onNext(GenericSignal)
        }

        override fun onStateChanged(account: Account, state: ERegistrationState) {
            processor.onNext(GenericSignal)
        }
    }

    init {
        accounts.attachChangeObserver(accountsChangeObserver)
        accounts.attachStateObserver(accountStateObserver)
    }

    /**
     * Each subscriber gets the list as read when the signal is processed, not a snapshot taken
     * when it was sent; serialization orders onNext calls arriving from different callback
     * threads.
     */
    fun getFlowable(): Flowable<List<Account>> {
        return processor.map {
            accounts.accounts
        }
    }

}
