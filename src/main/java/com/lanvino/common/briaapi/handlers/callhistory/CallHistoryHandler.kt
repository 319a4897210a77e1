/*
 * Serves the call log routes of the Web API and sends change events for it. Each request reads the
 * call log again through apiDao.getLatest with 0 as its second argument, then filters, limits and
 * maps it to XML. A separate subscription to callLogDao starts when the handler is built and runs
 * until dispose, sending both events on each later change.
 */
package com.lanvino.common.briaapi.handlers.callhistory

import android.content.Context
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.bodyText
import com.lanvino.common.briaapi.handlers.ok
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogApiDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.CrashInDebug
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * Call history: "/status/callHistory" lists the newest calls (count element, all when absent;
 * entryType element all, missed, received or dialed); "/status/missedCalls" tells the number of
 * unseen missed calls. Events "callHistory" and "missedCalls" when the call log changes.
 */
class CallHistoryHandler(
    eventHandler: EventHandler,
    private val apiDao: CallLogApiDao,
    callLogDao: CallLogBaseDao,
    private val settings: Settings,
    private val context: Context
) : HandlerBase(eventHandler) {

    /**
     * One entry of the call history answer. All parameters have defaults, so Kotlin also generates
     * a no-argument constructor. Only displayName may be left out of the XML.
     */
    @Root(name = "callHistoryItem")
    class CallHistoryItemXml(
        @field:Element(name = "type") var type: String = "",
        @field:Element(name = "number") var number: String = "",
        @field:Element(name = "displayName", required = false) var displayName: String = "",
        @field:Element(name = "timeInitiated") var timeInitiated: Long = 0,
        @field:Element(name = "duration") var duration: Int = 0,
        @field:Element(name = "accountId") var accountId: Int = 0
    )

    /**
     * The inline list puts each callHistoryItem directly under callHistory with no wrapping
     * element. Because it is not required, an empty list is allowed.
     */
    @Root(name = "callHistory")
    class CallHistoryXml(
        @field:ElementList(inline = true, entry = "callHistoryItem", required = false) var items: List<CallHistoryItemXml> = listOf()
    )

    @Root(name = "missedCalls")
    class MissedCallsXml(@field:Element(name = "count") var count: Int = 0)

    override val routes = mutableListOf(
        Route("/status/callHistory") { getCallHistory(it) },
        Route("/status/missedCalls") { getMissedCalls() }
    )

    /**
     * skip(1) drops the first value the stream emits after subscribing, so subscribing alone sends
     * no event and only later changes do. An error is passed to CrashInDebug, and under RxJava
     * rules it ends the stream, so no further events are sent after it.
     */
    private val changesDisp: Disposable = callLogDao.getAll(settings.owner)
        .skip(1)
        .subscribeOn(Schedulers.io())
        .subscribe({
            // Both events go out because one change to the log can alter the history list as well
            // as the missed count.
            sendEvent("callHistory")
            sendEvent("missedCalls")
        }) { CrashInDebug.with(TAG, it) }

    private fun getCallHistory(request: Request): Response {
        // A missing, non-numeric, zero or negative count ends up at 0, which means no limit below.
        val count = request.bodyText("count")?.toIntOrNull() ?: 0
        val entryType = request.bodyText("entryType") ?: "all"
        // The filter runs before take, so count limits the matching entries. For example, count 3
        // with entryType missed gives the first three missed entries in getLatest's order. An
        // unknown entryType matches nothing and gives an empty list, and the match is
        // case-sensitive.
        val items = apiDao.getLatest(settings.owner, 0)
            .filter { entryType == "all" || typeName(it.callType) == entryType }
            .let { if (count > 0) it.take(count) else it }
            .map {
                CallHistoryItemXml(
                    type = typeName(it.callType),
                    number = it.number,
                    displayName = it.remoteName,
                    timeInitiated = it.date / 1000,
                    duration = it.durationSeconds,
                    accountId = it.accountId
                )
            }
        return ok(CallHistoryXml(items))
    }

    /**
     * Counts only MISSED entries that are still unread, and ignores any count or entryType in the
     * request.
     */
    private fun getMissedCalls(): Response =
        ok(MissedCallsXml(apiDao.getLatest(settings.owner, 0).count { it.callType == CallType.MISSED && it.unread }))

    /**
     * Every type other than MISSED and OUTGOING becomes "received", so the entryType filter
     * "received" also matches those types.
     */
    private fun typeName(type: CallType): String = when (type) {
        CallType.MISSED -> "missed"
        CallType.OUTGOING -> "dialed"
        else -> "received"
    }

    /**
     * Ends the call log subscription; no call history events are sent after this.
     */
    override fun dispose() {
        changesDisp.dispose()
    }

    private companion object {
        const val TAG = "CallHistoryHandler"
    }
}
