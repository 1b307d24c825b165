package com.pelmerio.drawbricks.app;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * One shared client serves every request. Paths are appended to BASE_URL (or to the system property
 * bricks.server, which points the app at a server stand-in) as they are, so pass them without a
 * leading slash.
 */
public abstract class RestClient {
    public static final String BASE_URL = "https://appserver.example/";
    private static final AsyncHttpClient httpClient;

    static {
        // Set before the client is built so that the client uses it.
        AsyncHttpClient.useConscryptSSLProvider();

        httpClient = new AsyncHttpClient();
        // Failed requests are retried at most twice; 1500 is in milliseconds.
        httpClient.setMaxRetriesAndTimeout(2, 1500);
    }

    public static void get(String url, JsonHttpResponseHandler responseHandler) {
        httpClient.get(getAbsoluteUrl(url), responseHandler);
    }

    public static void post(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
        httpClient.post(getAbsoluteUrl(url), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return System.getProperty("bricks.server", BASE_URL) + relativeUrl;
    }
}
