package com.lanvino.common.briaapi.core

import org.simpleframework.xml.core.Persister
import java.io.StringWriter

/** The XML declaration that starts every Web API body. */
internal const val XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"

/** The object written as XML with its simple-xml annotations, after the declaration line. */
internal fun toXmlBody(obj: Any): String {
    val writer = StringWriter()
    Persister().write(obj, writer)
    return XML_DECLARATION + "\n" + writer.toString()
}

/** Header and body of a message, the header telling the body's length. */
internal fun formatMessage(header: Header, body: String?): String {
    header.contentLength = body?.toByteArray(Charsets.UTF_8)?.size ?: 0
    return header.format() + (body ?: "")
}
