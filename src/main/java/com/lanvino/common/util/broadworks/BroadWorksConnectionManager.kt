/*
 * Builds and sends BroadWorks XSI requests for one user and turns the answers into objects. Each
 * load method issues a GET through request and hands the response text to the matching XsiParser
 * method. Each set, create, delete and call method builds an XML body with document and element
 * where one is needed, then discards the response. request builds the URL from server, user and
 * resource, authenticates through HttpBasicUtility, turns any non-2xx status into an IOException
 * and always disconnects; the object keeps only constants, so calls need no order.
 */
package com.lanvino.common.util.broadworks

import android.net.Uri
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallLogs
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.Enterprise
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.Service
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import com.lanvino.common.util.broadworks.xml.XsiParser
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The BroadWorks XSI (Xtended Services Interface) requests of a user: server is the XSI root
 * ("https://host"), requests go to its "com.broadsoft.xsi-actions/v2.0/user/<user>" resources
 * with the user's credentials. Every call blocks and throws, with the server's error summary
 * when there is one, on failure.
 */
object BroadWorksConnectionManager {
    /**
     * Default namespace that document puts on the root element of every request body.
     */
    private const val XSI_NAMESPACE = "http://schema.broadsoft.com/xsi"
    /**
     * Thirty seconds, handed to HttpBasicUtility.handleHttpAuthentication for each request.
     */
    private const val TIMEOUT_MS = 30000

    @JvmStatic
    fun loadAvailableServices(user: String, password: String, server: String): List<Service> =
        XsiParser.parseAvailableServices(request(user, password, server, "GET", "services"))

    /** A page of the enterprise directory: count entries from start (1 is the first). */
    @JvmStatic
    fun loadEnterprise(user: String, password: String, server: String, start: Int, count: Int): Enterprise =
        XsiParser.parseEnterprise(
            request(user, password, server, "GET", "directories/Enterprise", query = mapOf("start" to "$start", "results" to "$count"))
        )

    /** The user's call logs: placed, received and missed calls. */
    @JvmStatic
    fun loadCallLogs(user: String, password: String, server: String): CallLogs =
        XsiParser.parseBasicCallLogs(request(user, password, server, "GET", "directories/CallLogs"))

    @JvmStatic
    fun loadBroadWorksAnywhere(user: String, password: String, server: String): BroadWorksAnywhere =
        XsiParser.parseBroadWorksAnywhere(request(user, password, server, "GET", "services/BroadWorksAnywhere"))

    @JvmStatic
    fun setBroadWorksAnywhere(value: BroadWorksAnywhere?, user: String, password: String, server: String) {
        // Throws IllegalArgumentException before any request when value is null, and lets value be
        // used as non-null below.
        requireNotNull(value)
        // Only the click-to-dial flag is written; locations are added and removed through the
        // Location resources below.
        request(
            user, password, server, "PUT", "services/BroadWorksAnywhere",
            document("BroadWorksAnywhere", element("alertAllLocationsForClickToDialCalls", value.isAlertAllLocationsForClickToDialCalls))
        )
    }

    @JvmStatic
    fun deleteBroadWorksAnywhereLocation(user: String, password: String, server: String, number: String) {
        // The number becomes the last path segment and is percent-encoded in request, so "+1 555"
        // goes out as "%2B1%20555".
        request(user, password, server, "DELETE", "services/BroadWorksAnywhere/Location/$number")
    }

    @JvmStatic
    fun createBroadWorksAnywhereLocation(location: BroadWorksAnywhereLocation?, user: String, password: String, server: String) {
        requireNotNull(location)
        // Sends phone number, description and four flags; outboundAlternateNumber and
        // criteriaActivation are not part of the body.
        request(
            user, password, server, "POST", "services/BroadWorksAnywhere/Location",
            document(
                "BroadWorksAnywhereLocation",
                element("phoneNumber", location.phoneNumber) +
                        element("description", location.description) +
                        element("active", location.isActive) +
                        element("broadworksCallControl", location.isBroadworksCallControl) +
                        element("useDiversionInhibitor", location.isUseDiversionInhibitor) +
                        element("answerConfirmationRequired", location.isAnswerConfirmationRequired)
            )
        )
    }

    @JvmStatic
    fun loadCallForwardingAlways(user: String, password: String, server: String): CallForwardingAlways =
        XsiParser.parseCallForwardingAlways(request(user, password, server, "GET", "services/CallForwardingAlways"))

    @JvmStatic
    fun setCallForwardingAlways(value: CallForwardingAlways?, user: String, password: String, server: String) {
        requireNotNull(value)
        // A null forwardToPhoneNumber is sent as an empty element, since element maps null to
        // empty text.
        request(
            user, password, server, "PUT", "services/CallForwardingAlways",
            document(
                "CallForwardingAlways",
                element("active", value.isActive) + element("forwardToPhoneNumber", value.forwardToPhoneNumber) +
                        element("ringSplash", value.isRingSplash)
            )
        )
    }

    @JvmStatic
    fun loadCallForwardingBusy(user: String, password: String, server: String): CallForwardingBusy =
        XsiParser.parseCallForwardingBusy(request(user, password, server, "GET", "services/CallForwardingBusy"))

    @JvmStatic
    fun setCallForwardingBusy(value: CallForwardingBusy?, user: String, password: String, server: String) {
        requireNotNull(value)
        request(
            user, password, server, "PUT", "services/CallForwardingBusy",
            document("CallForwardingBusy", element("active", value.isActive) + element("forwardToPhoneNumber", value.forwardToPhoneNumber))
        )
    }

    @JvmStatic
    fun loadCallForwardingNoAnswer(user: String, password: String, server: String): CallForwardingNoAnswer =
        XsiParser.parseCallForwardingNoAnswer(request(user, password, server, "GET", "services/CallForwardingNoAnswer"))

    @JvmStatic
    fun setCallForwardingNoAnswer(value: CallForwardingNoAnswer?, user: String, password: String, server: String) {
        requireNotNull(value)
        request(
            user, password, server, "PUT", "services/CallForwardingNoAnswer",
            document(
                "CallForwardingNoAnswer",
                element("active", value.isActive) + element("forwardToPhoneNumber", value.forwardToPhoneNumber) +
                        element("numberOfRings", value.numberOfRings)
            )
        )
    }

    @JvmStatic
    fun loadDoNotDisturb(user: String, password: String, server: String): DoNotDisturb =
        XsiParser.parseDoNotDisturb(request(user, password, server, "GET", "services/DoNotDisturb"))

    @JvmStatic
    fun setDoNotDisturb(value: DoNotDisturb?, user: String, password: String, server: String) {
        requireNotNull(value)
        request(
            user, password, server, "PUT", "services/DoNotDisturb",
            document("DoNotDisturb", element("active", value.isActive) + element("ringSplash", value.isRingSplash))
        )
    }

    @JvmStatic
    fun loadRemoteOffice(user: String, password: String, server: String): RemoteOffice =
        XsiParser.parseRemoteOffice(request(user, password, server, "GET", "services/RemoteOffice"))

    @JvmStatic
    fun setRemoteOffice(value: RemoteOffice?, user: String, password: String, server: String) {
        requireNotNull(value)
        request(
            user, password, server, "PUT", "services/RemoteOffice",
            document("RemoteOffice", element("active", value.isActive) + element("remoteOfficeNumber", value.remoteOfficeNumber))
        )
    }

    @JvmStatic
    fun loadSimultaneousRingPersonal(user: String, password: String, server: String): SimultaneousRingPersonal =
        XsiParser.parseSimultaneousRingPersonal(request(user, password, server, "GET", "services/SimultaneousRingPersonal"))

    @JvmStatic
    fun setSimultaneousRingPersonal(value: SimultaneousRingPersonal?, user: String, password: String, server: String) {
        requireNotNull(value)
        // Each location becomes a simRingLocation with address and confirmation flag, joined with
        // no separator; a null wrapper or list yields no entries, and the body then carries an
        // empty simRingLocations element.
        val locations = value.simRingLocations?.simRingLocations.orEmpty().joinToString("") {
            "<simRingLocation>" + element("address", it.address) +
                    element("answerConfirmationRequired", it.isAnswerConfirmationRequired) + "</simRingLocation>"
        }
        request(
            user, password, server, "PUT", "services/SimultaneousRingPersonal",
            document(
                "SimultaneousRingPersonal",
                element("active", value.isActive) + element("incomingCalls", value.incomingCalls) +
                        "<simRingLocations>$locations</simRingLocations>"
            )
        )
    }

    /** Places a call to the number from the user's BroadWorks phone (click to dial). */
    @JvmStatic
    fun callEnterpriseNumber(phoneNumber: String, user: String, password: String, server: String) {
        // POST with no body: the number travels as the query parameter address, encoded by the
        // builder, and the empty result is ignored.
        request(user, password, server, "POST", "calls/new", query = mapOf("address" to phoneNumber))
    }

    private fun request(
        user: String,
        password: String,
        server: String,
        method: String,
        resource: String,
        body: String? = null,
        query: Map<String, String> = emptyMap()
    ): String {
        // An empty server is reported as an IOException before any URL is built.
        if (server.isEmpty()) throw IOException("No BroadWorks XSI server configured")
        val builder = Uri.parse(server.trimEnd('/')).buildUpon()
            .appendEncodedPath("com.broadsoft.xsi-actions/v2.0/user")
            .appendPath(user)
        // Splitting on '/' encodes each resource part as its own segment while the slashes stay
        // separators, e.g. "services/BroadWorksAnywhere/Location/x" adds four segments.
        resource.split('/').forEach { builder.appendPath(it) }
        // For an empty map nothing is added and the URL has no query.
        query.forEach { (name, value) -> builder.appendQueryParameter(name, value) }
        // The cast holds for http and https URLs; another scheme in server ends in
        // ClassCastException.
        val connection = CpcHttpConnection(URL(builder.build().toString()).openConnection() as HttpURLConnection)
        // Set only when there is an XML body, so GET, DELETE and click-to-dial requests carry no
        // Content-Type.
        if (body != null) connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8")
        // The connection this helper returns, not the one built above, is the one whose status and
        // body are read and which is disconnected.
        val answered = HttpBasicUtility.handleHttpAuthentication(
            connection, user, password, method, TIMEOUT_MS, null, true, body != null, body
        )
        try {
            val code = answered.responseCode
            // Any 2xx status counts as success; only GET returns the response text, other methods
            // return an empty string.
            if (code in 200..299) {
                return if (method == "GET") HttpBasicUtility.readFromInputStream(answered.inputStream) else ""
            }
            // Other statuses become an IOException naming code and reason, e.g. "BroadWorks
            // request failed: 401 Unauthorized".
            throw IOException("BroadWorks request failed: $code ${answered.responseMessage}")
        } finally {
            // Runs on success and failure, after a GET body has already been read into the
            // returned string.
            answered.disconnect()
        }
    }

    /**
     * Puts already-built element text under root after an XML declaration; content is inserted
     * unescaped, so callers build it from element or fixed tags.
     */
    private fun document(root: String, content: String): String =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><$root xmlns=\"$XSI_NAMESPACE\">$content</$root>"

    /**
     * Writes the value's toString as element text: null gives an empty element, true gives "true".
     * '&' is replaced first so the entities made for '<' and '>' are not escaped again: "A&B<1>"
     * becomes "A&amp;B&lt;1&gt;".
     */
    private fun element(name: String, value: Any?): String {
        val text = (value ?: "").toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return "<$name>$text</$name>"
    }
}
