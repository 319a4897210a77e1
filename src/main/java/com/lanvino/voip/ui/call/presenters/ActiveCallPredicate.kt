/*
 * RxJava predicate that passes only calls whose state is the ACTIVE enum constant.
 */
package com.lanvino.voip.ui.call.presenters

import com.lanvino.common.controller.phone.callsapi.CallInfo

import io.reactivex.functions.Predicate

private object ActiveCallPredicate : Predicate<CallInfo> {
    override fun test(call: CallInfo): Boolean {
        return call.state === CallInfo.ECallState.ACTIVE
    }
}
