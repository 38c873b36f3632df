/*
 * Stand-in for the logging level of Fast Android Networking (see AndroidNetworking).
 */
package com.androidnetworking.interceptors;

public class HttpLoggingInterceptor {

    public enum Level {
        /**
         * The library also has BASIC and HEADERS.
         */
        NONE,
        BODY
    }
}
