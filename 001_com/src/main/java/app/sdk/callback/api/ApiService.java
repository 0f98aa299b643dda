/*
 * Declares the server calls as a Retrofit interface; Retrofit builds the implementation, and each
 * method returns a Call that sends nothing until it is executed or enqueued. getSettings keeps the
 * raw body, so the caller can parse it into a class of its own choosing. The two report calls are
 * converted into ApiResponse.
 */
package app.sdk.callback.api;

import app.sdk.callback.model.ApiResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Each parameter becomes one form pair, in declaration order, as the tests' expected bodies show,
 * for example apiKey=api&appKey=app&hl=fr.
 */
public interface ApiService {

    /**
     * All endpoints are form-encoded POSTs resolved against the base URL from ApiClient.
     */
    @FormUrlEncoded
    @POST( "getDetails.php" )
    Call<ResponseBody> getSettings(@Field("apiKey") String apiKey, @Field("appKey") String appKey, @Field("hl") String hl);

    /**
     * init always sends newClient as false.
     */
    @FormUrlEncoded
    @POST( "analytics.php" )
    Call<ApiResponse> sendAnalytics(@Field("apiKey") String apiKey, @Field("appKey") String appKey, @Field("newClient") boolean newClient);

    /**
     * The device report that GalroVo.init sends once per process.
     */
    @FormUrlEncoded
    @POST( "init.php" )
    Call<ApiResponse> init(@Field("apiKey") String apiKey, @Field("appKey") String appKey, @Field("sdkVersion") String sdkVersion,
                           @Field("firstOpening") boolean firstOpening, @Field("newDate") boolean newDate, @Field("versionName") String versionName,
                           @Field("brand") String brand, @Field("model") String model, @Field("language") String language,
                           @Field("androidVer") String androidVer, @Field("country") String country);

}
