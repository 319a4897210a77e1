/*
 * Runs a WebSocket server that lets outside applications, identified by their User-Agent, query
 * and control the phone by sending a text header followed by an optional XML body. Each incoming
 * message is split into header and body, checked against AccessController, matched to a Route
 * collected from the handler list, and answered with that route's formatted Response. Handlers are
 * built with this controller as their EventHandler, and onNewEvent broadcasts the events they
 * raise to the open connections. The server starts when the object is constructed, and dispose
 * stops it before disposing each handler.
 */
package com.lanvino.common.briaapi

import android.content.Context

import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.accounts.AccountsHandler
import com.lanvino.common.briaapi.handlers.audiodevices.AudioDevicesHandler
import com.lanvino.common.briaapi.handlers.call.CallHandler
import com.lanvino.common.briaapi.handlers.callhistory.CallHistoryHandler
import com.lanvino.common.briaapi.handlers.contacts.ContactsHandler
import com.lanvino.common.briaapi.handlers.instantmessages.ImHandler
import com.lanvino.common.briaapi.handlers.phone.PhoneStatusHandler
import com.lanvino.common.briaapi.handlers.screenshare.ScreenShareHandler
import com.lanvino.common.briaapi.handlers.system.SystemHandler
import com.lanvino.common.briaapi.handlers.voicemail.VoiceMailHandler
import com.lanvino.common.briaapi.ipdiscoverability.FirebaseHandshake
import com.lanvino.common.briaapi.ipdiscoverability.IntentHandshake
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.notification.NotificationBriaApi
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Utils
import com.lanvino.common.util.XmlUtils
import com.counterpath.sdk.Log

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketException

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Only the first five constructor parameters are kept as properties; the rest are used only while
 * the handlers and the server are being built.
 */
class WebApiController(
    val context: Context,
    val accounts: IAccounts,
    val ownPresenceManager: OwnPresenceManager,
    val collaboration: CollaborationController,
    val notifications: NotificationBriaApi,
    callLogDatabase: CallLogDatabase,
    phoneController: PhoneController,
    findContactByNumber: (String) -> FindContactResult?,
    getContactById: (String) -> Contact?,
    permissionChecker: PermissionChecker,
    buddies: Buddies,
    settings: Settings,
    presenceStatuses: PresenceStatuses,
    provisioning: IProvisioning,
    systemServices: SystemServices,
    backgroundOrForegroundObservable: BackgroundOrForegroundObservable
) : EventHandler {

    private val TAG = "WebApiController"

    /**
     * Kotlin initializes properties in declaration order, so the handlers are given `this` before
     * routes, controller and server exist.
     */
    private val handlers: MutableList<HandlerBase> = listOf(
        ContactsHandler(this, findContactByNumber, getContactById, permissionChecker, buddies, context, ownPresenceManager, presenceStatuses),
        ImHandler(this, context, accounts),
        SystemHandler(this, context, accounts, backgroundOrForegroundObservable, phoneController),
        PhoneStatusHandler(this, accounts),
        AccountsHandler(this, accounts, provisioning),
        CallHistoryHandler(this, callLogDatabase.apiDao(), callLogDatabase.callLogDao(), settings, context),
        VoiceMailHandler(this, accounts, phoneController),
        CallHandler(this, phoneController, accounts, settings, context),
        ScreenShareHandler(this, collaboration),
        AudioDevicesHandler(this, phoneController, systemServices, context)
    ).toMutableList()

    /**
     * Each route is keyed by its name. If two handlers declare the same name, toMap keeps the one
     * that comes later in the handler list.
     */
    private val routes = handlers
        .flatMap { handler -> handler.routes.map { route -> route.name to route } }
        .toMap()
        .toMap()

    /**
     * Decides which User-Agent strings may be served and asks for permission for new ones.
     */
    private val controller = AccessController(notifications, settings)

    // handshake
    val intentHandshake = IntentHandshake(this)
    val firebaseHandshake = FirebaseHandshake(this)

    /**
     * An InetSocketAddress built from just a port binds to the wildcard address, so every
     * interface listens on the BriaApiListenPort setting.
     */
    private val server = object : WebSocketServer(InetSocketAddress(settings.getInt(ESetting.BriaApiListenPort))) {

        // The greeting is sent before any permission check, and the socket stays open either way.
        // A client that is not yet allowed gets 401 on each message until permission is granted.
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            conn.send("Connected to server. Initial message")
            logClientInfo("OnOpen", conn)
            val userAgent = handshake.getFieldValue("User-Agent")
            if (controller.isAllowed(userAgent)) {
                Log.d(TAG, "Application connection is already allowed")
            } else if (userAgent.isNotEmpty()) {
                Log.d(TAG, "Requesting connection permission from user")
                controller.requestPermission(userAgent)
            }
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
            Log.d(TAG, "OnClose: Client -> ${conn.remoteSocketAddress.hostName}")
        }

        // Example: for "GET line\nUser-Agent: x\n<?xml version=...?>\n<root/>", the first two
        // lines become the header and "<root/>" becomes the body. The line holding "<?xml" is
        // dropped entirely, including anything after the declaration on that line.
        override fun onMessage(conn: WebSocket, message: String) {
            logClientInfo("OnMessage", conn)
            logXML(message, "Message:")

            val lines = message.lines()
            val xmlStartIndex = lines.indexOfFirst { line -> line.contains("<?xml") }

            val headerRaw: String
            val xmlRaw: String?
            if (xmlStartIndex != -1) {
                headerRaw = lines.subList(0, xmlStartIndex).joinToString("\n")
                xmlRaw = lines.subList(xmlStartIndex + 1, lines.size).joinToString("\n")
            } else {
                headerRaw = lines.joinToString("\n")
                xmlRaw = null
            }

            val header = Header.Parser.parse(headerRaw)

            // Without a User-Agent there is nothing to check permission against, so the request is
            // refused with 400.
            if (header.userAgent == null) {
                Log.d(TAG, "Bad request no user agent")

                val response = Response(header = Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
                conn.send(response.format())
                return
            }
            // A new permission request is raised on every message from an agent that is not
            // allowed.
            if (!controller.isAllowed(header.userAgent!!)) {
                Log.d(TAG, "Connection with user agent cis not allowed...requesting permission")
                controller.requestPermission(header.userAgent!!)
                val response = Response(header = Header(statusCode = Header.StatusCode.BAD_REQUEST_401))
                conn.send(response.format())
                return
            }

            var routeName = header.route
            // Status requests are routed by the <type> element of the body
            if (routeName == "/status") {
                if (xmlRaw == null) {
                    conn.send(Response(header = Header(statusCode = Header.StatusCode.BAD_REQUEST_400)).format())
                    return
                }
                val typeNodes: NodeList = XmlUtils.createXmlDocument(xmlRaw).getElementsByTagName("type")
                val typeNode: Node? = typeNodes.asIterable().firstOrNull()
                if (typeNode == null) {
                    conn.send(Response(header = Header(statusCode = Header.StatusCode.BAD_REQUEST_400)).format())
                    return
                }
                routeName = "$routeName/${typeNode.textContent}"
            }

            // The route names looked up here are the names built in routes, including the
            // "/status/<type>" forms.
            val route = routes[routeName]
            if (route == null) {
                Log.d(TAG, "Failed to find route object for route: $routeName")
                conn.send(Response(header = Header(statusCode = Header.StatusCode.BAD_REQUEST_400)).format())
                return
            } else {
                Log.d(TAG, "Found route object for route: $routeName")
            }

            // The request gets a body only when an XML declaration was found.
            val request = Request(header, xmlRaw?.let { Request.Body(xmlRaw) })
            val response = route.handle(request)
            // The response's user agent is replaced with this application's name, and the
            // request's transaction id is copied over so the client can match the reply to its
            // request.
            response.header.userAgent = Utils.Build.getApplicationName(context)
            response.header.transactionId = request.header.transactionId
            val formatted = response.format()
            logXML(formatted, "Response:")

            conn.send(formatted)
        }

        // conn is null for errors that belong to the server rather than to one connection.
        override fun onError(conn: WebSocket?, ex: Exception) {
            CrashInDebug.with(TAG, "Server error", ex)
        }

        override fun onStart() {
            Log.d(TAG, "OnStart: Starting bria server")
        }

        override fun onClosing(conn: WebSocket?, code: Int, reason: String?, remote: Boolean) {
            super.onClosing(conn, code, reason, remote)
            Log.d(TAG, "On Closing code: $code reason: $reason remote: $remote")
        }
    }
    /**
     * This runs after every property above, so server and routes already exist. Address reuse must
     * be set before start so the port can be bound again soon after a previous server closes.
     */
    init {
        Log.d(TAG, "Init")
        server.isReuseAddr = true
        server.start()
    }

    /**
     * Returns the first IPv4 address on wlan0 that is neither loopback nor link-local. The result
     * is null when the interface is missing, has no such address, or the lookup throws
     * SocketException.
     */
    private fun getInet(): InetAddress? {
        return try {
            NetworkInterface.getByName("wlan0")
                ?.inetAddresses?.toList()
                ?.firstOrNull {
                    !it.isLinkLocalAddress && !it.isLoopbackAddress && it is Inet4Address
                }
        } catch (e: SocketException) {
            CrashInDebug.with(TAG, "Unable to get current IP", e)
            null
        }
    }

    /**
     * The server is stopped first, so no new requests reach handlers while they are being
     * disposed.
     */
    fun dispose() {
        Log.d(TAG, "Disposing")
        server.stop()
        handlers.forEach { it.dispose() }
    }

    /**
     * The event goes to every open connection regardless of its User-Agent permission. When there
     * are no connections it is dropped rather than queued.
     */
    override fun onNewEvent(event: ApiEvent) {
        Log.d(TAG, "Sending event")
        val msg = event.format()
        logXML(msg, "Event: ")

        // Inside `with`, `this` is the connection collection, so `return` leaves onNewEvent.
        with(server.connections) {
            if (null == this || this.isEmpty()) {
                Log.d(TAG, "Failed. No connection present")
                return
            } else {
                Log.d(TAG, "Success. Event sent.")
                server.broadcast(msg)
            }
        }
    }

    /**
     * Produces "address:port". When getInet returns null, StringBuilder appends the text "null" in
     * place of the address.
     */
    fun getServerIp() = buildString {
        append(getInet()?.hostAddress)
        append(":")
        append(server.port)
    }

    /**
     * Logs only the remote IP address, not the port.
     */
    private fun logClientInfo(prefix: String, conn: WebSocket?) {
        Log.d(TAG, "$prefix: Client -> remote address: ${conn?.remoteSocketAddress?.address}")
    }

    /**
     * The XML is placed on its own lines so multi-line messages stay readable in the log.
     */
    private fun logXML(xml: String, prefix: String = "") {
        Log.d(TAG, prefix + " \n$xml\n")
    }
}
