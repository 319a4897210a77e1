package com.lanvino.common.briaapi.core

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

/**
 * An event sent to every client: "POST /statusChange" with an event element naming the status
 * type that changed, so the clients ask for that status again.
 */
class ApiEvent(val type: String) {

    @Root(name = "event")
    class EventXml(@field:Attribute(name = "type") var type: String = "")

    fun format(): String = formatMessage(Header(method = "POST", route = "/statusChange"), toXmlBody(EventXml(type)))
}
