/*
 * Builds an Apache HttpClient with default settings whose TLS connections use
 * DefaultHostnameVerifier to match the server certificate against the requested host.
 */
package com.cytatix.rapidid.util;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class HttpClientHelper {

    public static CloseableHttpClient createVerifyingHttpClient() {
        return  HttpClientBuilder.create()
                .setSSLHostnameVerifier(new DefaultHostnameVerifier())
                .build();
    }
}
