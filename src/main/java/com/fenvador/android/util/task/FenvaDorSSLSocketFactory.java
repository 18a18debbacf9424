/*
 * Apache SSLSocketFactory subclass that makes its sockets from its own TLS SSLContext. That
 * context's trust manager passes every check to the platform's default X509 trust manager.
 * createHttpClient wires one instance into a DefaultHttpClient whose single-connection manager
 * registers only the https scheme on port 443. DownloadTask therefore uses it only for https URIs.
 */
package com.fenvador.android.util.task;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

public class FenvaDorSSLSocketFactory extends SSLSocketFactory {

	/**
	 * This initializer runs before the constructor body; getInstance can throw
	 * NoSuchAlgorithmException, which the constructor declares.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public FenvaDorSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		// The parent is given the empty store from createHttpClient. Both createSocket overrides
		// bypass the parent's context and use sslContext instead.
		super(truststore);

		// Trust manager that checks certificates as the platform does
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the platform's default trust store.
		tmf.init((KeyStore) null);
		// Takes the first trust manager and assumes it is an X509TrustManager; another type would
		// throw ClassCastException.
		final X509TrustManager defaultTrust = (X509TrustManager) tmf.getTrustManagers()[0];
		TrustManager tm = new X509TrustManager() {
			@Override
			public void checkClientTrusted(
					java.security.cert.X509Certificate[] arg0, String arg1)
					throws CertificateException {
				defaultTrust.checkClientTrusted(arg0, arg1);
			}

			@Override
			public void checkServerTrusted(
					java.security.cert.X509Certificate[] arg0, String arg1)
					throws CertificateException {
				defaultTrust.checkServerTrusted(arg0, arg1);
			}

			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return defaultTrust.getAcceptedIssuers();
			}
		};
		// Null key managers mean no client certificate is offered; null randomness picks the
		// default source.
		sslContext.init(null, new TrustManager[] { tm }, null);
	}

	public static HttpClient createHttpClient(HttpParams param) throws Exception {
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null input creates an empty store rather than reading one.
		trustStore.load(null, null);

		FenvaDorSSLSocketFactory sf = new FenvaDorSSLSocketFactory(trustStore);
		// Browser-compatible verification lets a wildcard certificate match names with several
		// subdomain levels.
		sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("https", sf, 443));

		// Allows one connection at a time, so the returned client must not be shared by concurrent
		// requests.
		ClientConnectionManager ccm = new SingleClientConnManager(param,
				registry);

		return new DefaultHttpClient(ccm, param);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		// Layers TLS over an already-connected socket, as used when tunnelling through a proxy.
		return sslContext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
