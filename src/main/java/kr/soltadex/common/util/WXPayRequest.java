/*
 * Makes a single HTTPS POST to WeChat Pay, presenting the merchant's PKCS12 client certificate
 * when use_cert is set. It writes the XML body as UTF-8 and reads the whole reply back as a UTF-8
 * string. The timeouts apply to this connection alone.
 */
package kr.soltadex.common.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS request to WeChat Pay, with the merchant's client certificate where it asks for one.
 */
public final class WXPayRequest {

    private WXPayRequest() {
    }

    /**
     * POSTs data to https://domain + url_suffix; with use_cert, the certificate map's file_path is
     * the merchant's PKCS12 file, opened with its password.
     */
    public static String requestOnce(String domain, String url_suffix, Map<String, String> certificate, String data,
                                     int connect_timeout_ms, int read_timeout_ms, boolean use_cert) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + domain + url_suffix).openConnection();
        if (use_cert) {
            // One password opens both the PKCS12 file and its private key; a map with no
            // "password" entry throws NullPointerException here.
            char[] password = certificate.get("password").toCharArray();
            KeyStore key_store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(certificate.get("file_path"))) {
                key_store.load(in, password);
            }
            KeyManagerFactory key_managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            key_managers.init(key_store, password);
            SSLContext ssl_context = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source fall back to the JVM defaults, so the
            // server is still checked against the default trust store.
            ssl_context.init(key_managers.getKeyManagers(), null, null);
            // Only this connection gets the client-certificate socket factory; without use_cert it
            // keeps the default one.
            connection.setSSLSocketFactory(ssl_context.getSocketFactory());
        }
        connection.setConnectTimeout(connect_timeout_ms);
        connection.setReadTimeout(read_timeout_ms);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // setDoOutput must come before getOutputStream, or writing the body fails.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException when the server answers with an error status, so
        // only a successful reply's body reaches the caller.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            for (int len; (len = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, len);
            }
            return body.toString("UTF-8");
        }
    }
}
