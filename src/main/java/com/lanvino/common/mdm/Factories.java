package com.lanvino.common.mdm;

/**
 * The factories of the objects that a managed (MDM) build would open through its own secure
 * containers; this build opens them directly.
 */
public final class Factories {

	private static final HttpClientFactory sHttpClientFactory = new HttpClientFactory();

	private Factories() {
	}

	public static HttpClientFactory getHttpClientFactory() {
		return sHttpClientFactory;
	}
}
