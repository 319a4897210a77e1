/*
 * Opens the URL's connection and wraps it in CpcHttpConnection; any connection that is not an
 * HttpURLConnection fails the cast.
 */
package com.lanvino.common.mdm;

import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the application's HTTP(S) connections.
 */
public class HttpClientFactory {

	public CpcHttpConnection newHttpConnection(URL url) throws IOException {
		return new CpcHttpConnection((HttpURLConnection) url.openConnection());
	}
}
