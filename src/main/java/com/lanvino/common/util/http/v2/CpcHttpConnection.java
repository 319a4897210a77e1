/*
 * Wraps one HttpURLConnection, forwards the usual request and response calls to it, and adds a
 * choice of how an HTTPS server certificate is checked. setCustomCpcCertValidation either installs
 * a trust manager that accepts any chain or a PinningTrustManager built on the platform's default
 * trust manager. It also keeps its arguments so reopen() can build a fresh connection to the same
 * URL with the same checks. Set the checks before connect(), since the socket factory and hostname
 * verifier are used when the TLS session is made.
 */
package com.lanvino.common.util.http.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import android.util.Base64;

import com.lanvino.common.mdm.Factories;

/**
 * An HTTP(S) connection of the application.
 */
public class CpcHttpConnection {

	private final HttpURLConnection mConnection;

	/**
	 * Kept only for reopen(); the live connection gets its checks through its socket factory.
	 */
	private boolean mIgnoreCertErrors;
	private List<String> mTrustedPublicKeyHashes;
	private boolean mStrictPinning;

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

	public URL getURL() {
		return mConnection.getURL();
	}

	public void setInstanceFollowRedirects(boolean followRedirects) {
		mConnection.setInstanceFollowRedirects(followRedirects);
	}

	public void setConnectTimeout(int timeout) {
		mConnection.setConnectTimeout(timeout);
	}

	public void setReadTimeout(int timeout) {
		mConnection.setReadTimeout(timeout);
	}

	public void setFixedLengthStreamingMode(int contentLength) {
		mConnection.setFixedLengthStreamingMode(contentLength);
	}

	public String getHeaderField(String name) {
		return mConnection.getHeaderField(name);
	}

	/**
	 * How the server certificate of an HTTPS connection is checked (plain HTTP is not affected).
	 * With ignoreCertErrors every certificate is accepted. Otherwise, when public key hashes are
	 * given (base64 of the SHA-256 of a certificate's encoded public key), a chain that holds a
	 * certificate with one of those keys, linked by signatures down to the server's certificate,
	 * is accepted even if the system does not trust it; with
	 * strictPinning the chain must moreover hold such a key, on top of the system's checks.
	 * Without hashes the system's checks apply.
	 */
	public void setCustomCpcCertValidation(boolean ignoreCertErrors, List<String> trustedPublicKeyHashes,
										   boolean strictPinning) throws GeneralSecurityException {
		// Stored before the HTTPS test, so a plain HTTP connection still hands these settings on
		// through reopen().
		mIgnoreCertErrors = ignoreCertErrors;
		mTrustedPublicKeyHashes = trustedPublicKeyHashes;
		mStrictPinning = strictPinning;
		if (!(mConnection instanceof HttpsURLConnection))
			return;
		HttpsURLConnection https = (HttpsURLConnection) mConnection;
		// Trust manager that accepts any chain; with the hostname verifier below, neither the
		// chain nor the host name is checked.
		if (ignoreCertErrors) {
			https.setSSLSocketFactory(sslContextWith(new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}).getSocketFactory());
			https.setHostnameVerifier((hostname, session) -> true);
		} else if (trustedPublicKeyHashes != null && !trustedPublicKeyHashes.isEmpty()) {
			// The hostname verifier is left as set on the connection, so a chain accepted on a pin
			// still goes through it. A null or empty list changes nothing.
			https.setSSLSocketFactory(sslContextWith(new PinningTrustManager(systemTrustManager(),
					trustedPublicKeyHashes, strictPinning)).getSocketFactory());
		}
	}

	/**
	 * A new connection to the same URL, with the same certificate checks and redirect setting.
	 */
	public CpcHttpConnection reopen() throws IOException, GeneralSecurityException {
		CpcHttpConnection connection = Factories.getHttpClientFactory().newHttpConnection(getURL());
		// Only the redirect setting and the certificate checks are copied; request method,
		// headers, timeouts and streaming mode are not carried over from this connection.
		connection.setInstanceFollowRedirects(mConnection.getInstanceFollowRedirects());
		connection.setCustomCpcCertValidation(mIgnoreCertErrors, mTrustedPublicKeyHashes, mStrictPinning);
		return connection;
	}

	private static SSLContext sslContextWith(TrustManager trustManager) throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { trustManager }, null);
		return context;
	}

	private static X509TrustManager systemTrustManager() throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the platform's default trust store; the first X509
		// manager it offers is used.
		factory.init((KeyStore) null);
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager)
				return (X509TrustManager) tm;
		}
		throw new GeneralSecurityException("No system X509TrustManager");
	}

	/** The system's checks combined with public key pins (see setCustomCpcCertValidation). */
	private static final class PinningTrustManager implements X509TrustManager {
		private final X509TrustManager mSystem;
		private final List<String> mHashes;
		private final boolean mStrict;

		PinningTrustManager(X509TrustManager system, List<String> hashes, boolean strict) {
			mSystem = system;
			mHashes = hashes;
			mStrict = strict;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			mSystem.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The pin test runs first in both modes. In strict mode the system check must pass and
			// a pin must be found. Otherwise a pinned, linked chain skips the system check, and
			// any other chain must pass it. For example, a self-signed server certificate whose
			// key is pinned passes only when not strict.
			boolean pinned = holdsPinnedKey(chain);
			if (mStrict) {
				mSystem.checkServerTrusted(chain, authType);
				if (!pinned)
					throw new CertificateException("No certificate with a pinned public key");
			} else if (!pinned) {
				mSystem.checkServerTrusted(chain, authType);
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return mSystem.getAcceptedIssuers();
		}

		private boolean holdsPinnedKey(X509Certificate[] chain) throws CertificateException {
			try {
				MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
				// Walks from the server's certificate at index 0 upward; an empty chain gives
				// false. Each hash is Base64 without line breaks of the SHA-256 of the encoded
				// key, compared exactly. digest() resets, so one instance serves every
				// certificate.
				for (int i = 0; i < chain.length; i++) {
					X509Certificate cert = chain[i];
					String hash = Base64.encodeToString(sha256.digest(cert.getPublicKey().getEncoded()), Base64.NO_WRAP);
					if (mHashes.contains(hash))
						return true;
					// Not strict: each unmatched certificate must be signed by the next one's key,
					// so a pin counts only if everything below it links to it. For example, with
					// [leaf, intermediate, root] and the intermediate pinned, the leaf misses,
					// verifies against the intermediate's key, and the intermediate matches, so
					// the result is true. A broken link or the end of the chain gives false.
					// Strict mode skips the links, as the chain must pass the system check anyway.
					if (!mStrict) {
						if (i + 1 >= chain.length)
							return false;
						try {
							cert.verify(chain[i + 1].getPublicKey());
						} catch (GeneralSecurityException e) {
							return false;
						}
					}
				}
				return false;
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
		}
	}
}
