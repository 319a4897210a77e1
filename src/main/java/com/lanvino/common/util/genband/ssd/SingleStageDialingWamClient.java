package com.lanvino.common.util.genband.ssd;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Single stage dialing through the Genband WAM server: the server hands out an IMRN (a number
 * that reaches the target) for the device's own phone to dial.
 */
public final class SingleStageDialingWamClient {
	private static final int TIMEOUT_MS = 30000;
	private static final Pattern IMRN = Pattern.compile("(tel:[+0-9*#]+)");

	private SingleStageDialingWamClient() {
	}

	/**
	 * Asks the WAM server for the IMRN of the target; the answer (IMRN, or HTTP status) goes into
	 * response. Throws when the server cannot be reached.
	 */
	public static void placeCall(Context context, String user, String password, String wamUrl, String imrnRealm,
			String mobileDn, String target, String userAgent, boolean ignoreCertVerify, ImrnResponseDO response)
			throws Exception {
		if (TextUtils.isEmpty(wamUrl))
			throw new IOException("No WAM server for " + user + " configured");
		String url = Uri.parse(wamUrl).buildUpon()
				.appendQueryParameter("realm", imrnRealm)
				.appendQueryParameter("originator", mobileDn)
				.appendQueryParameter("destination", target)
				.build().toString();
		CpcHttpConnection connection = new CpcHttpConnection((HttpURLConnection) new URL(url).openConnection());
		connection.setCustomCpcCertValidation(ignoreCertVerify, null, false);
		CpcHttpConnection answered = HttpBasicUtility.handleHttpAuthentication(connection, user, password, "GET",
				TIMEOUT_MS, userAgent, true, false, null);
		try {
			int code = answered.getResponseCode();
			response.setHttpStatusCode(code);
			if (code < 200 || code >= 300) {
				response.setErrorDescription(answered.getResponseMessage());
				return;
			}
			String body = HttpBasicUtility.readFromInputStream(answered.getInputStream());
			Matcher matcher = IMRN.matcher(body);
			if (matcher.find())
				response.setImrn(matcher.group(1));
			else
				response.setErrorDescription("No IMRN in the answer");
		} finally {
			answered.disconnect();
		}
	}
}
