/*
 * Retrofit declaration of the server endpoints, resolved against the base URL that API holds. The
 * one GET returns the objects.Call model; it is fully qualified because retrofit2.Call shares its
 * name. Each POST sends a single form field DATA carrying an encrypted JSON string and gets a
 * Responce back.
 */
package com.synotra.synotra.api;

import com.synotra.synotra.objects.Responce;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface ApiInterface {

    @GET("api/versions/")
    Call<com.synotra.synotra.objects.Call> call();

    /**
     * hello is the only POST without a Cookie header, since it opens the session.
     */
    @FormUrlEncoded
    @POST("api/vp/1/hello")
    Call<Responce> hello(@Field("DATA") String jsonString);

    /**
     * Each of these calls takes the cookie string as an explicit argument, as stored by
     * Interceptor.
     */
    @FormUrlEncoded
    @POST("api/vp/1/login")
    Call<Responce> login(@Header("Cookie") String cookie, @Field("DATA") String jsonString);

    @FormUrlEncoded
    @POST("api/vp/1/logout")
    Call<Responce> logout(@Header("Cookie") String cookie, @Field("DATA") String jsonString);

    @FormUrlEncoded
    @POST("api/vp/1/ping")
    Call<Responce> ping(@Header("Cookie") String cookie, @Field("DATA") String jsonString);


    @FormUrlEncoded
    @POST("api/vp/1/check")
    Call<Responce> check(@Header("Cookie") String cookie,@Field("DATA") String jsonString);

    @FormUrlEncoded
    @POST("api/vp/1/clear")
    Call<Responce> clear(@Header("Cookie") String cookie,@Field("DATA") String jsonString);

    @FormUrlEncoded
    @POST("api/vp/1/unclear")
    Call<Responce> unclear(@Header("Cookie") String cookie,@Field("DATA") String jsonString);

    @FormUrlEncoded
    @POST("api/vp/1/charge")
    Call<Responce> charge(@Header("Cookie") String cookie,@Field("DATA") String jsonString);
}
