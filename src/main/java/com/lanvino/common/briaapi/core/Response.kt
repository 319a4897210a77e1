package com.lanvino.common.briaapi.core

/**
 * The answer to a request; the body, if any, is an object with simple-xml annotations.
 */
class Response(val header: Header, val body: Body? = null) {

    class Body(val data: Any)

    fun format(): String = formatMessage(header, body?.let { toXmlBody(it.data) })
}
