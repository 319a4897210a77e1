package com.lanvino.common.briaapi.handlers

import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.util.XmlUtils

/** The text of the first element of the body with the tag name, or null. */
internal fun Request.bodyText(tag: String): String? {
    val xml = body?.xml ?: return null
    return try {
        XmlUtils.createXmlDocument(xml).getElementsByTagName(tag).item(0)?.textContent?.trim()
    } catch (e: Exception) {
        null
    }
}

/** The attribute of the first element of the body with the tag name, or null. */
internal fun Request.bodyAttribute(tag: String, attribute: String): String? {
    val xml = body?.xml ?: return null
    return try {
        (XmlUtils.createXmlDocument(xml).getElementsByTagName(tag).item(0) as? org.w3c.dom.Element)
            ?.getAttribute(attribute)?.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        null
    }
}

internal fun ok(data: Any? = null) = Response(Header(statusCode = Header.StatusCode.OK_200), data?.let { Response.Body(it) })

internal fun badRequest() = Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
