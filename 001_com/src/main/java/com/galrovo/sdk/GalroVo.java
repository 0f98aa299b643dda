/*
 * Static entry point that sends app and device details to an init endpoint once per process, then
 * fetches a configuration JSON, parses it with Gson into a class the caller chooses, and caches
 * the result. init must run first, because it stores the keys and application context that
 * loadConfig and getSavedData read. loadConfig throws LoadException while either key is null. A
 * configuration body that was read is persisted in SharedPreferences under "data", and the failure
 * paths fall back to that saved JSON, or to "{}" when nothing is stored. All loadConfig overloads
 * share the cached object until a reset clears it.
 */
package com.galrovo.sdk;

import app.callback.InitCallback;
import app.sdk.callback.api.ApiService;
import app.sdk.callback.exception.LoadException;
import app.sdk.callback.model.ApiResponse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.galrovo.sdk.interfaces.OnLoadListener;
import com.galrovo.sdk.rest.ApiClient;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GalroVo {

    public static String apiKey, appKey;
    /**
     * Set to true after every init call, so a later call only refreshes the keys and context and
     * sends no second request.
     */
    public static boolean initialized = false;
    /**
     * Cached as Object and cast back with the requested class, so asking for a class other than
     * the one cached throws ClassCastException.
     */
    public static Object config;
    public static Context appContext;

    public static void init(Activity activity, String api_key, String app_key) {
        appContext = activity.getApplicationContext();
        apiKey = api_key;
        appKey = app_key;

        if (!initialized) {
            String versionName, brand, model, language, androidVer, country;
            boolean firstOpening = false, newDate = false;
            try {
                // getPackageInfo can throw when the package is not found, and any exception here
                // is reported as "unknown".
                versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
            } catch (Exception e) {
                versionName = "unknown";
            }
            brand = Build.BRAND;
            model = Build.MODEL;
            language = Locale.getDefault().getLanguage();
            androidVer = Build.VERSION.RELEASE;

            if (appContext != null) {
                try {
                    SharedPreferences saveData = appContext.getSharedPreferences("GalroVo", Context.MODE_PRIVATE);
                    // Defaults to true while the key is absent, so only the first init after the
                    // data is cleared reports a first opening.
                    firstOpening = saveData.getBoolean("first_opening", true);
                    String lastOpening = saveData.getString("last_opening", "01.02.1970");
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                    // Formatting in a fixed GMT+03:00 zone makes the day boundary the same on
                    // every device. For example, 22:30 UTC already counts as the next day here.
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
                    final String todayDate = simpleDateFormat.format(new Date());
                    try {
                        // The dates are compared as strings, so any change of day, forwards or
                        // backwards, counts as a new day.
                        newDate = !lastOpening.equals(todayDate);
                    } catch (Exception ignore) {
                        newDate = true;
                    }

                    // Saved after the comparison, so the next init compares against today and
                    // reports no first opening.
                    SharedPreferences.Editor editor = saveData.edit();
                    editor.putBoolean("first_opening", false);
                    editor.putString("last_opening", todayDate);
                    editor.apply();
                } catch (Exception e) {
                    // Any failure here reports neither a first opening nor a new day
                    firstOpening = false;
                    newDate = false;
                }
            }

            country = Locale.getDefault().getDisplayCountry();

            // The call is enqueued asynchronously, so init returns before the server answers.
            ApiService service = ApiClient.getRetrofit().create(ApiService.class);
            Call<ApiResponse> init = service.init(api_key, app_key, "1.1.0",
                    firstOpening, newDate, versionName, brand, model, language, androidVer, country);
            init.enqueue(new InitCallback());
        }
        initialized = true;
    }

    /**
     * A cached config is delivered at once on the calling thread. Otherwise the listener is called
     * from a Retrofit callback, which on Android runs on the main thread.
     */
    public static <T> void loadConfig(String language, Class<T> typeClass, final OnLoadListener<T> listener) {
        if (apiKey != null && appKey != null) {
            if (config != null) {
                listener.onLoaded(typeClass.cast(config));
            } else {
                try {
                    ApiService service = ApiClient.getRetrofit().create(ApiService.class);
                    Call<ResponseBody> loadConfiguration = service.getSettings(apiKey, appKey, language);
                    loadConfiguration.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response.body() != null) {
                                String json = null;
                                try {
                                    // string() consumes the body, so it can be read only once.
                                    json = response.body().string();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // An empty body means the keys were rejected, and the last saved JSON
                                // is used. A null json after an IOException reaches Gson, which
                                // returns null, so the listener gets null.
                                if (json != null && json.isEmpty()) {
                                    Log.e("GalroVo", "Error while initializing: Wrong Api/App key");
                                    json = getSavedData();
                                }
                                // For a null json Gson returns null. For "{}" it returns an
                                // instance whose fields keep their default values.
                                config = new Gson().fromJson(json, typeClass);
                                listener.onLoaded(typeClass.cast(config));

                                if (appContext != null && json != null) {
                                    try {
                                        SharedPreferences saveData = appContext.getSharedPreferences("GalroVo", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = saveData.edit();
                                        // Only a body that was read is saved, and the fallbacks
                                        // read this value.
                                        editor.putString("data", json);
                                        editor.apply();
                                    } catch (Exception e) {
                                        Log.e("GalroVo", "saveData: " + e.toString());
                                    }
                                }
                            } else {
                                // Retrofit leaves the body null for non-2xx responses, and this
                                // branch loads the saved config without overwriting it.
                                Log.i("GalroVo", "Null body: Fetching from previous data.");
                                String json = getSavedData();
                                config = new Gson().fromJson(json, typeClass);
                                listener.onLoaded(typeClass.cast(config));
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // Network or conversion failure. The cache is filled from the saved
                            // JSON, so a later call without reset will not retry the network.
                            Log.i("GalroVo", "Failure: Fetching from previous data.");
                            String json = getSavedData();
                            config = new Gson().fromJson(json, typeClass);
                            listener.onLoaded(typeClass.cast(config));
                        }
                    });
                } catch (Exception e) {
                    // Reached only for exceptions thrown while creating the client or enqueuing,
                    // such as an invalid base URL. Exceptions inside the callbacks are not caught
                    // here.
                    Log.i("GalroVo", "Error: Fetching from previous data, " + e.toString());
                    String json = getSavedData();
                    config = new Gson().fromJson(json, typeClass);
                    listener.onLoaded(typeClass.cast(config));
                }
            }
        } else {
            // Thrown synchronously to the caller, and the listener is never invoked.
            throw new LoadException("Error while loading: Before calling loadManagement method, you should call init method!");
        }
    }

    public static <T> void loadConfig(String language, Class<T> typeClass, final OnLoadListener<T> listener, boolean reset) {
        // Clearing the cache forces a fresh fetch even when a config is already held.
        if (reset) {
            config = null;
        }
        loadConfig(language, typeClass, listener);
    }

    public static <T> void loadConfig(Class<T> typeClass, final OnLoadListener<T> listener) {
        // Uses the device's current language code, such as "en".
        loadConfig(Locale.getDefault().getLanguage(), typeClass, listener);
    }

    public static <T> void loadConfig(Class<T> typeClass, final OnLoadListener<T> listener, boolean reset) {
        loadConfig(Locale.getDefault().getLanguage(), typeClass, listener, reset);
    }

    public static Object getConfig() {
        return config;
    }

    /**
     * Returns the saved JSON, or "{}" when there is no context, no stored value or a read error.
     */
    public static String getSavedData() {
        String tmpJson = "{}";
        if (appContext != null) {
            try {
                SharedPreferences saveData = appContext.getSharedPreferences("GalroVo", Context.MODE_PRIVATE);
                tmpJson = saveData.getString("data", "{}");
            } catch (Exception e) {
                Log.e("GalroVo", "saveData: " + e.toString());
            }
        }
        return tmpJson;
    }
}
