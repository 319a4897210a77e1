/*
 * Writes and reads the header of Web API messages. format writes a status line when statusCode is
 * set, otherwise a request line, then the optional fields. Content type and length are written
 * only for a non-empty body. Parser.parse reads the request line and the four known fields back.
 * It never sets statusCode, so a parsed response header gets only its fields.
 */
package com.lanvino.common.briaapi.core

/**
 * The header of a Web API message, HTTP style: a start line ("GET /status" for a request,
 * "HTTP/1.1 200 OK" for a response) and "Name: value" lines.
 */
class Header(
    var statusCode: StatusCode? = null,
    var method: String? = null,
    var route: String? = null,
    var userAgent: String? = null,
    var transactionId: String? = null,
    var contentType: String? = null,
    var contentLength: Int = 0
) {
    enum class StatusCode(val code: Int, val reason: String) {
        OK_200(200, "OK"),
        BAD_REQUEST_400(400, "Bad Request"),
        BAD_REQUEST_401(401, "Unauthorized")
    }

    /** The header lines, each ended by CRLF, and the empty line that ends the header. */
    fun format(): String = buildString {
        val code = statusCode
        if (code != null) {
            append("HTTP/1.1 ${code.code} ${code.reason}$CRLF")
        } else {
            // A header with neither a status nor a method formats as "POST /".
            append("${method ?: "POST"} ${route ?: "/"}$CRLF")
        }
        userAgent?.let { append("$USER_AGENT: $it$CRLF") }
        transactionId?.let { append("$TRANSACTION_ID: $it$CRLF") }
        // formatMessage sets contentLength from the body's UTF-8 byte count, so a message without
        // a body has no Content-Type or Content-Length lines; the type defaults to
        // application/xml.
        if (contentLength > 0) {
            append("$CONTENT_TYPE: ${contentType ?: "application/xml"}$CRLF")
            append("$CONTENT_LENGTH: $contentLength$CRLF")
        }
        // The empty line ends the header, and the body follows right after it.
        append(CRLF)
    }

    object Parser {
        /** Unknown lines are skipped; a missing field stays null. */
        fun parse(raw: String): Header {
            val header = Header()
            // Lines are trimmed and blank ones dropped, so both CRLF and LF endings parse, and the
            // first non-blank line is taken as the start line.
            val lines = raw.lines().map { it.trim() }.filter { it.isNotEmpty() }
            lines.firstOrNull()?.let { startLine ->
                val parts = startLine.split(' ').filter { it.isNotEmpty() }
                // "GET /status/call" gives method GET and route /status/call; a status line such
                // as "HTTP/1.1 200 OK" leaves both null.
                if (parts.size >= 2 && !parts[0].startsWith("HTTP/")) {
                    header.method = parts[0]
                    header.route = parts[1]
                }
            }
            for (line in lines.drop(1)) {
                val colon = line.indexOf(':')
                // Lines without a colon, or starting with one (an empty name), are skipped.
                if (colon <= 0) continue
                val name = line.substring(0, colon).trim()
                val value = line.substring(colon + 1).trim()
                when {
                    name.equals(USER_AGENT, ignoreCase = true) -> header.userAgent = value
                    name.equals(TRANSACTION_ID, ignoreCase = true) -> header.transactionId = value
                    name.equals(CONTENT_TYPE, ignoreCase = true) -> header.contentType = value
                    // A length that is not a number is read as 0.
                    name.equals(CONTENT_LENGTH, ignoreCase = true) -> header.contentLength = value.toIntOrNull() ?: 0
                }
            }
            return header
        }
    }

    companion object {
        const val CRLF = "\r\n"
        const val USER_AGENT = "User-Agent"
        const val TRANSACTION_ID = "Transaction-ID"
        const val CONTENT_TYPE = "Content-Type"
        const val CONTENT_LENGTH = "Content-Length"
    }
}
