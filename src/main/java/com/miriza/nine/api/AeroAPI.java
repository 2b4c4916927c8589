/*
 * A Retrofit interface. purchase posts a form-encoded purchase record to /billing_android and
 * parses the reply as a JSONObject through the converter factory set in API.init.
 */
package com.miriza.nine.api;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AeroAPI
{
    @FormUrlEncoded
    @POST("/billing_android")
    Call<JSONObject> purchase(@Field("platform") String platform,
                                  @Field("device_id") String device_id,
                                  @Field("id") String purchase_id,
                                  @Field("sku") String product_id,
                                  @Field("name") String user_name,
                                  @Field("data") String json);
}
