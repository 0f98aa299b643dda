/*
 * Lazily builds a single shared Retrofit instance with a Gson converter. Its base URL comes from a
 * native library that is loaded when the class initialises, and the API services are created from
 * this instance.
 */
package com.galrovo.sdk.rest;

import android.util.Base64;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    public static Retrofit retrofit = null;

    static {
        // If the library cannot be loaded, class initialisation fails and getRetrofit cannot be
        // used.
        System.loadLibrary("keys");
    }

    public native static String getNativeURLv10();

    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            // The base URL is supplied Base64-encoded by the native library
            String url = new String(Base64.decode(getNativeURLv10(), Base64.DEFAULT));
            // baseUrl throws IllegalArgumentException when the decoded string is not a valid HTTP
            // URL or has a path that lacks a trailing slash.
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
