/*
 * Stand-in for Fast Android Networking's request (see AndroidNetworking): a form-encoded POST made
 * on a background thread, its answer handed to the listener on the main thread.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interceptors.HttpLoggingInterceptor;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ANRequest {

    private static final String TAG = "AndroidNetworking";
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Set<ANRequest> inFlight = new CopyOnWriteArraySet<>();
    private static volatile HttpLoggingInterceptor.Level logLevel = HttpLoggingInterceptor.Level.NONE;

    private final String url;
    private final Map<String, String> bodyParameters;
    private final Object tag;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    private ANRequest(PostRequestBuilder builder) {
        this.url = builder.url;
        this.bodyParameters = builder.bodyParameters;
        this.tag = builder.tag;
    }

    public static void setLogLevel(HttpLoggingInterceptor.Level level) {
        logLevel = level;
    }

    public static void cancel(Object tag) {
        for (ANRequest request : inFlight) {
            if (tag != null && tag.equals(request.tag)) {
                request.cancelled = true;
                HttpURLConnection open = request.connection;
                if (open != null)
                    open.disconnect();
            }
        }
    }

    public void getAsString(final StringRequestListener listener) {
        inFlight.add(this);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String response = null;
                ANError error = null;
                try {
                    response = execute();
                } catch (IOException e) {
                    error = new ANError(e instanceof StatusException ? "responseFromServerError" : "connectionError", e);
                }
                final String answer = response;
                final ANError failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        inFlight.remove(ANRequest.this);
                        if (cancelled)
                            listener.onError(new ANError("requestCancelledError", null));
                        else if (failure != null)
                            listener.onError(failure);
                        else
                            listener.onResponse(answer);
                    }
                });
            }
        });
    }

    private String execute() throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> parameter : bodyParameters.entrySet()) {
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(parameter.getValue() == null ? "" : parameter.getValue(), "UTF-8"));
        }
        log("--> POST " + url + " " + body);
        connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Only the detail text and exception are passed on here; the library's ANError also
            // carries the error code and body.
            if (status >= 400)
                throw new StatusException(status);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; )
                    answer.write(buffer, 0, read);
            }
            String text = answer.toString("UTF-8");
            log("<-- " + status + " " + text);
            return text;
        } finally {
            connection.disconnect();
        }
    }

    private static void log(String line) {
        if (logLevel == HttpLoggingInterceptor.Level.BODY)
            Log.d(TAG, line);
    }

    private static class StatusException extends IOException {
        StatusException(int status) {
            super("HTTP status " + status);
        }
    }

    public static class PostRequestBuilder {

        private final String url;
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private Object tag;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            bodyParameters.put(key, value);
            return this;
        }

        public PostRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * The priority is ignored; the library uses it to order its request queue.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
