/*
 * Sends one HTTP or HTTPS request through HttpURLConnection and returns status and body as an
 * HttpResponseObj. For HTTPS a fresh TLS context is built on each call from the optional client
 * key store and, when requested, a trust manager that checks nothing. The method, timeouts,
 * headers and body are set in that order before the response is read, and the connection is closed
 * afterwards.
 */
package com.teltatec.cdr.par.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class MASSLClient {

	/**
	 * Calls the URL with the method, headers and body (no body on GET) and returns the status and
	 * body, also of a non-2xx answer. Over HTTPS the client key store (with its password) is offered
	 * for mutual TLS, none when null; acceptHostCertificate accepts the server's certificate as it is
	 * (the host's own, self-signed one).
	 */
	public static HttpResponseObj executeHTTP(String url, String method, Map<String, String> headers, String body,
			KeyStore clientKeyStore, String clientKeyPassword, boolean acceptHostCertificate, int timeout) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
		if (connection instanceof HttpsURLConnection) {
			// Null key or trust manager arrays let SSLContext.init fall back to the provider's
			// defaults, so no client key store means no client certificate from this store.
			KeyManager[] keyManagers = null;
			if (clientKeyStore != null) {
				KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// A null password is turned into an empty char array, since the key manager
				// factory needs one to unlock the keys.
				factory.init(clientKeyStore, clientKeyPassword == null ? new char[0] : clientKeyPassword.toCharArray());
				keyManagers = factory.getKeyManagers();
			}
			TrustManager[] trustManagers = acceptHostCertificate ? new TrustManager[] { new AcceptingTrustManager() } : null;
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers, trustManagers, null);
			((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
			// The accepting trust manager alone does not cover a host name that differs from the
			// certificate, so host name checking is turned off together with it.
			if (acceptHostCertificate) {
				((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
			}
		}
		connection.setRequestMethod(method);
		// One timeout in milliseconds bounds both connecting and each read; 0 means waiting
		// without limit.
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		// Enabling output would make HttpURLConnection send a GET as POST, so a GET never carries
		// a body; null or empty bodies are not written either.
		if (body != null && !body.isEmpty() && !"GET".equalsIgnoreCase(method)) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try {
			int status = connection.getResponseCode();
			// From status 400 up getInputStream throws, so the body comes from getErrorStream,
			// which can be null and then leaves the body empty.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String responseBody = "";
			if (in != null) {
				try (InputStream stream = in) {
					responseBody = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			return new HttpResponseObj(status, responseBody);
		} finally {
			// Runs whether reading succeeded or threw, so each call closes its connection.
			connection.disconnect();
		}
	}

	/**
	 * Both checks return without inspecting the chain and no issuer is listed, so any certificate
	 * chain passes.
	 */
	private static class AcceptingTrustManager implements X509TrustManager {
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
	}
}
