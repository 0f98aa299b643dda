package com.galrovo.sdk.rest;

import com.galrovo.sdk.models.AnalyticsResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiInterface {

    /**
     * Both endpoints are form-encoded POSTs resolved against the base URL from ApiClient.
     */
    @FormUrlEncoded
    @POST( "getDetails.php" )
    Call<ResponseBody> getSettings(@Field("apiKey") String apiKey, @Field("appKey") String appKey, @Field("hl") String hl);

    /**
     * init always sends newClient as false.
     */
    @FormUrlEncoded
    @POST( "analytics.php" )
    Call<AnalyticsResponse> sendAnalytics(@Field("apiKey") String apiKey, @Field("appKey") String appKey, @Field("newClient") boolean newClient);

}
