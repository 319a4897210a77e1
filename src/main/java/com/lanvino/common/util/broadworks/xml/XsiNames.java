package com.lanvino.common.util.broadworks.xml;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

/**
 * Names shared by the XSI (BroadWorks Xtended Services Interface) readers and writers.
 */
public final class XsiNames {
	private XsiNames() {
	}

	/**
	 * Parses an XSI document (UTF-8) into the handler, with namespaces, through the platform's SAX
	 * parser (the host of the tests has no native Expat behind android.util.Xml).
	 */
	public static void parse(String in, ContentHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new ByteArrayInputStream(in.getBytes(StandardCharsets.UTF_8))));
	}
}
