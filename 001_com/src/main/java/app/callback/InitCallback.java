/*
 * Logs the result of the asynchronous init request. Success messages from the server go to the
 * info log, and every other outcome goes to the error log.
 */
package app.callback;

import android.util.Log;

import app.sdk.callback.model.ApiResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InitCallback implements Callback<ApiResponse> {

    @Override
    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
        // A non-null body is the parsed ApiResponse, and its success flag decides the log level.
        if (response.body() != null) {
            if (response.body().success) {
                Log.i("GalroVo", response.body().message);
            } else {
                Log.e("GalroVo", "Error while initializing: " + response.body().message);
            }
        } else {
            // Retrofit leaves the body null for non-2xx responses, which are logged as errors too.
            Log.e("GalroVo", "Error while initializing: Connection failure");
        }
    }

    @Override
    public void onFailure(Call<ApiResponse> call, Throwable t) {

    }
}
