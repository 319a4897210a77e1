package com.lanvino.common.briaapi.core

/**
 * A request of a Web API client: the header and the XML body that follows its declaration line.
 */
class Request(val header: Header, val body: Body?) {
    class Body(val xml: String)
}
