/*
 * Supplies URL stream handlers backed by one shared client for HTTP and HTTPS URLs.
 */
package com.squareup.okhttp;

import com.squareup.okhttp.internal.OkHttpClientHandler;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Creates {@link URLStreamHandler}s for the HTTP and HTTPS protocols for use
 * with {@link java.net.URL#setURLStreamHandlerFactory}.
 */
public class OkHttpURLStreamHandlerFactory implements URLStreamHandlerFactory {
	private final OkHttpClient okHttpClient;

	public OkHttpURLStreamHandlerFactory(OkHttpClient okHttpClient) {
		this.okHttpClient = okHttpClient;
	}

	@Override public URLStreamHandler createURLStreamHandler(String protocol) {
		// Exact lowercase match only; each handler gets the scheme's standard port, 80 or 443, and
		// null for other protocols leaves them to the JVM's built-in handlers.
		return protocol.equals("http") ? new OkHttpClientHandler(okHttpClient, 80)
				: protocol.equals("https") ? new OkHttpClientHandler(okHttpClient, 443) : null;
	}
}
