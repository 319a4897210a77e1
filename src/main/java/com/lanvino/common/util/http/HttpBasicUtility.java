package com.lanvino.common.util.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small helpers of HTTP requests and responses.
 */
public final class HttpBasicUtility {

	private HttpBasicUtility() {
	}

	/** The whole stream read as UTF-8 text; the stream is closed. */
	public static String readFromInputStream(InputStream inputStream) throws IOException {
		try (InputStream in = inputStream) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
