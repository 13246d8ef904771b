/*
 * Spring's HttpURLConnection request factory with an optional SSL override. setSslBundle builds a
 * socket factory once, and prepareConnection applies it to each https connection before the normal
 * setup runs. With no bundle set, connections use the JVM's default SSL settings.
 */
package com.fenvitor.infra.api.support;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.springframework.boot.ssl.SslBundle;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * HttpURLConnection 请求工厂，设置了 SslBundle 时 https 连接使用它的 SSL 上下文
 */
public class SimpleClientHttpsRequestFactory extends SimpleClientHttpRequestFactory {

    private SSLSocketFactory socketFactory;

    public void setSslBundle(SslBundle sslBundle) {
        // The SSL context is created once here and its socket factory is reused for every later
        // connection.
        this.socketFactory = sslBundle.createSslContext().getSocketFactory();
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
        // Plain http connections, and all connections before a bundle is set, skip the override.
        if (socketFactory != null && connection instanceof HttpsURLConnection https) {
            https.setSSLSocketFactory(socketFactory);
        }
        // The parent still sets the request method and its usual connection defaults after the
        // socket factory is swapped.
        super.prepareConnection(connection, httpMethod);
    }
}
