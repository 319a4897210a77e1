package com.lanvino.common.util.broadworks.xml;

import android.util.Xml;

/**
 * Names shared by the XSI (BroadWorks Xtended Services Interface) readers and writers.
 */
public final class XsiNames {
	/** XSI documents are UTF-8. */
	public static final Xml.Encoding XML_ENCODING = Xml.Encoding.UTF_8;

	private XsiNames() {
	}
}
