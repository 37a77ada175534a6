/*
 * Sends a POST with OkHttp and returns the reply body as text; any non-2xx status becomes an
 * IOException.
 */
package kr.soltadex.common.util;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POSTs a body and answers the reply's text.
 */
public class HttpClient {

    public static final MediaType XML = MediaType.parse("application/xml; charset=utf-8");

    /**
     * A single OkHttpClient is shared by every instance, so its connection pool and threads are
     * reused across calls.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public RequestBody getRequestBody(MediaType type, String content) {
        return RequestBody.create(type, content);
    }

    public String send(String url, RequestBody body) throws IOException {
        Request request = new Request.Builder().url(url).post(body).build();
        // try-with-resources closes the response, which frees the connection even when the status
        // check throws.
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(url + " answered HTTP " + response.code());
            }
            return response.body().string();
        }
    }
}
