/*
 * Fetches a JSON settings object from a server, parses it with Gson into a class the caller
 * chooses, and keeps the result in a static field for later calls. init stores the application
 * context and both keys, and sends one analytics request whose result is only logged. loadConfig
 * throws unless init has run. It asks for settings in a language code, passes the parsed object to
 * the listener's onLoaded and saves the raw JSON in shared preferences. If the request fails, has
 * no body or has an empty body, the last saved JSON is parsed instead, or "{}" when nothing was
 * saved.
 */
package com.galrovo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.sdk.callback.api.ApiService;
import app.sdk.callback.exception.LoadException;
import app.sdk.callback.model.ApiResponse;

import com.galrovo.sdk.interfaces.OnLoadListener;
import com.galrovo.sdk.rest.ApiClient;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GalroVo {

    /**
     * Guards the analytics request, so later init calls replace the context and keys but send
     * nothing.
     */
    private static boolean initialized = false;
    private static Context context = null;
    private static String apiKey = null;
    private static String appKey = null;
    /**
     * Holds the parsed object, null until a load completes. The request is asynchronous, so a
     * second loadConfig made before the first answer arrives sends its own request.
     */
    private static Object config = null;

    public static void init(Activity activity, String _apiKey, String _appKey) {
        // saveData and getSavedData need this context to reach shared preferences, and both do
        // nothing without it.
        context = activity.getApplicationContext();
        apiKey = _apiKey;
        appKey = _appKey;
        if  (!initialized) {
            ApiService apiService = ApiClient.getClient().create(ApiService.class);
            Call<ApiResponse> call = apiService.sendAnalytics(apiKey, appKey, false);
            call.enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    // These errors come on the callback thread, after init has returned, so they
                    // are logged.
                    if(response.body() != null) {
                        if (!response.body().success) {
                            Log.e("GalroVo", "Error while initializing: " + response.body().message);
                        }
                    } else {
                        Log.e("GalroVo", "Error while initializing: Connection failure");
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {

                }
            });
        }
        // Set whether or not the request succeeded, so later calls never retry it.
        initialized = true;
    }

    public static <T> void loadConfig(String hl, final Class<T> model, final OnLoadListener<T> onTaskCompletedListener) {
        // Missing keys mean init was never called, so this throws at once and the listener is not
        // called.
        if (apiKey == null || appKey == null) {
            throw new LoadException("Error while loading: Before calling loadManagement method, you should call init method!");
        }
        // While an object is cached, hl is ignored and no request is made; use the forceRequest
        // overloads to fetch again.
        if (config == null) {
            try {
                ApiService apiService = ApiClient.getClient().create(ApiService.class);
                Call<ResponseBody> call = apiService.getSettings(apiKey, appKey, hl);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            String responseString = null;
                            try {
                                responseString = response.body().string();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // An empty body means the keys were rejected, and the last saved
                            // response is used. A null string, from a failed read, goes on to Gson,
                            // which returns null for null input.
                            if (responseString != null && responseString.isEmpty()) {
                                Log.e("GalroVo", "Error while initializing: Wrong Api/App key");
                                responseString = getSavedData();
                            }
                            Gson gson = new Gson();
                            // config is typed Object, so model.cast checks it. A value cached from
                            // a different class makes the cast in the else branch throw
                            // ClassCastException.
                            config = gson.fromJson(responseString, model);
                            onTaskCompletedListener.onLoaded(model.cast(config));
                            // Runs after the listener. In the wrong-key case this rewrites the
                            // saved JSON with itself, and a null string is skipped by saveData.
                            saveData(responseString);
                        } else {
                            Log.i("GalroVo","Null body: Fetching from previous data.");
                            String responseString = getSavedData();
                            Gson gson = new Gson();
                            config = gson.fromJson(responseString, model);
                            onTaskCompletedListener.onLoaded(model.cast(config));
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.i("GalroVo","Failure: Fetching from previous data.");
                        String responseString = getSavedData();
                        Gson gson = new Gson();
                        config = gson.fromJson(responseString, model);
                        onTaskCompletedListener.onLoaded(model.cast(config));
                    }
                });
            } catch (Exception e) {
                Log.i("GalroVo", "Error: Fetching from previous data, " + e.toString());
                String responseString = getSavedData();
                Gson gson = new Gson();
                config = gson.fromJson(responseString, model);
                onTaskCompletedListener.onLoaded(model.cast(config));
            }
        } else {
            onTaskCompletedListener.onLoaded(model.cast(config));
        }
    }

    public static <T> void loadConfig(String hl, final Class<T> model, final OnLoadListener<T> onTaskCompletedListener, boolean forceRequest) {
        if(forceRequest){
            // Clearing the cache makes the call below go to the server.
            config = null;
        }
        loadConfig(hl, model, onTaskCompletedListener);
    }

    public static <T> void loadConfig(final Class<T> model, final OnLoadListener<T> onTaskCompletedListener) {
        // Uses the default locale's language code, for example "en", as hl.
        loadConfig(Locale.getDefault().getLanguage(), model, onTaskCompletedListener);
    }

    public static <T> void loadConfig(final Class<T> model, final OnLoadListener<T> onTaskCompletedListener, boolean forceRequest) {
        loadConfig(Locale.getDefault().getLanguage(), model, onTaskCompletedListener, forceRequest);
    }

    public static Object getConfig() {
        return config;
    }

    private static void saveData(String response) {
        try {
            if (context != null && response != null) {
                SharedPreferences prefs = context.getSharedPreferences("GalroVo", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("data", response);
                edit.apply();
            }
        } catch (Exception e) {
            Log.e("GalroVo", "saveData: " + e.toString());
        }
    }

    private static String getSavedData() {
        // "{}" makes Gson return an object with default field values instead of null when nothing
        // is saved or there is no context.
        String responseString = "{}";
        try {
            if (context != null) {
                SharedPreferences prefs = context.getSharedPreferences("GalroVo", Context.MODE_PRIVATE);
                // Reads the same "data" key in the "GalroVo" file that saveData writes.
                responseString = prefs.getString("data", "{}");
            }
        } catch (Exception e) {
            Log.e("GalroVo", "saveData: " + e.toString());
        }
        return responseString;
    }

}
