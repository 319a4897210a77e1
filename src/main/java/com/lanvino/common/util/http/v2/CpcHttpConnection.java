package com.lanvino.common.util.http.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * An HTTP(S) connection of the application.
 */
public class CpcHttpConnection {

	private final HttpURLConnection mConnection;

	public CpcHttpConnection(HttpURLConnection connection) {
		mConnection = connection;
	}

	public void setRequestMethod(String method) throws IOException {
		mConnection.setRequestMethod(method);
	}

	public void setRequestProperty(String key, String value) {
		mConnection.setRequestProperty(key, value);
	}

	public void addRequestProperty(String key, String value) {
		mConnection.addRequestProperty(key, value);
	}

	public void setDoOutput(boolean doOutput) {
		mConnection.setDoOutput(doOutput);
	}

	public void setDoInput(boolean doInput) {
		mConnection.setDoInput(doInput);
	}

	public OutputStream getOutputStream() throws IOException {
		return mConnection.getOutputStream();
	}

	public InputStream getInputStream() throws IOException {
		return mConnection.getInputStream();
	}

	public void connect() throws IOException {
		mConnection.connect();
	}

	public int getResponseCode() throws IOException {
		return mConnection.getResponseCode();
	}

	public String getResponseMessage() throws IOException {
		return mConnection.getResponseMessage();
	}

	public void disconnect() {
		mConnection.disconnect();
	}
}
