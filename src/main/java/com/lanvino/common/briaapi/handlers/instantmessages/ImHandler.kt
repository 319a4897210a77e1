/*
 * Handles one route. It takes the number from the body, picks the first enabled account with IsSMS
 * set, and starts the application's own launch intent with an SMS action and extras. The route
 * answers bad request when the number, the account or the launch intent is missing.
 */
package com.lanvino.common.briaapi.handlers.instantmessages

import android.content.Context
import android.content.Intent
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.badRequest
import com.lanvino.common.briaapi.handlers.bodyText
import com.lanvino.common.briaapi.handlers.ok
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.EAccountSetting

/**
 * "/im": opens the application's message conversation with the number (number element), from
 * the first account that can send SMS.
 */
class ImHandler(
    eventHandler: EventHandler,
    private val context: Context,
    private val accounts: IAccounts
) : HandlerBase(eventHandler) {

    override val routes = mutableListOf(Route("/im") { openConversation(it) })

    private fun openConversation(request: Request): Response {
        val number = request.bodyText("number")
        // A missing or empty number gives bad request before any account is looked up.
        if (number.isNullOrEmpty()) return badRequest()
        // The first account that is both enabled and has IsSMS set; if there is none, the answer
        // is bad request.
        val account = accounts.getAccount { it.isEnabled && it.getBool(EAccountSetting.IsSMS) } ?: return badRequest()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return badRequest()
        // The action and the two extras carry the target number and the sending account's
        // user@domain identifier into the launched activity.
        intent.action = "ACTION_SEND_SMS"
        intent.putExtra("SEND_SMS_FROM_ACCOUNT_IDENTIFIER", account.identifier)
        intent.putExtra("SEND_SMS_TO", number)
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        // OK only means the activity was started, not that a message was sent.
        return ok()
    }
}
