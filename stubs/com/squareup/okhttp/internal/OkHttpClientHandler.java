// Stand-in for okhttp's internal OkHttpClientHandler (in no served okhttp version): a URL stream
// handler that hands every connection on to okhttp's own URL connection support (OkUrlFactory).
package com.squareup.okhttp.internal;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class OkHttpClientHandler extends URLStreamHandler {
    private final OkHttpClient client;
    private final int defaultPort;

    public OkHttpClientHandler(OkHttpClient client, int defaultPort) {
        this.client = client;
        this.defaultPort = defaultPort;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new OkUrlFactory(client).open(url);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return new OkUrlFactory(client.clone().setProxy(proxy)).open(url);
    }

    @Override
    protected int getDefaultPort() {
        return defaultPort;
    }
}
