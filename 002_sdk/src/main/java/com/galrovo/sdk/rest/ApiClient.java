/*
 * Creates one Retrofit instance the first time it is needed, using a Gson converter and a base URL
 * from a native method, and then returns that same instance.
 */
package com.galrovo.sdk.rest;

import android.util.Base64;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static Retrofit retrofit = null;

    public static Retrofit getClient() {

        if (retrofit == null) {
            // The base URL comes Base64-encoded from the native library
            String galroVoBaseUrl = new String(Base64.decode(getNativeURL(), Base64.DEFAULT));

            retrofit = new Retrofit.Builder()
                    .baseUrl(galroVoBaseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public static native String getNativeURL();

    static {
        // Runs when the class is loaded, so the native method can be called.
        System.loadLibrary("keys");
    }

}
