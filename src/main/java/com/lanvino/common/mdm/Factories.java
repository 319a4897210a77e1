package com.lanvino.common.mdm;

/**
 * The factories of the HTTP clients, files and databases that the application opens.
 */
public final class Factories {

	private static final HttpClientFactory sHttpClientFactory = new HttpClientFactory();
	private static final IOFactory sIOFactory = new IOFactory();
	private static final DBFactory sDBFactory = new DBFactory();

	private Factories() {
	}

	public static HttpClientFactory getHttpClientFactory() {
		return sHttpClientFactory;
	}

	public static IOFactory getIOFactory() {
		return sIOFactory;
	}

	public static DBFactory getDBFactory() {
		return sDBFactory;
	}
}
