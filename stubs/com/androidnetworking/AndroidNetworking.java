/*
 * Stand-in for the Fast Android Networking library, which no registry here serves: a small
 * replacement written from this app's calls. Requests go out through HttpURLConnection, so the
 * JVM's http.proxyHost/http.proxyPort setting reaches them.
 */
package com.androidnetworking;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.interceptors.HttpLoggingInterceptor;

public class AndroidNetworking {

    private AndroidNetworking() {
    }

    /**
     * Does nothing in this stub; the library's initialize sets up the network client its requests
     * use.
     */
    public static void initialize(Context context) {
    }

    /**
     * Kept for the library's bitmap requests; this app makes none.
     */
    public static void setBitmapDecodeOptions(BitmapFactory.Options options) {
    }

    public static void enableLogging(HttpLoggingInterceptor.Level level) {
        ANRequest.setLogLevel(level);
    }

    /**
     * Requests with this tag still in flight end in onError with "requestCancelledError".
     */
    public static void cancel(Object tag) {
        ANRequest.cancel(tag);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
