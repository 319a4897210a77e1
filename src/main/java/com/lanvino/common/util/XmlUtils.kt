package com.lanvino.common.util

import org.w3c.dom.Document
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

/**
 * XML helpers.
 */
object XmlUtils {

    /** Parses the text into a DOM document (namespace aware); throws on malformed XML. */
    @JvmStatic
    fun createXmlDocument(xml: String): Document {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        return factory.newDocumentBuilder().parse(InputSource(StringReader(xml)))
    }
}
