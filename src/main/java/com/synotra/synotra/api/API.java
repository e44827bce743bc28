package com.synotra.synotra.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Keeps one shared Retrofit instance. getClient builds it lazily against PROD_URL, and rebuild
 * replaces it for later calls.
 */
public class API {


    /**
     * The stage and prod addresses; the system properties vendor.stage.url and vendor.prod.url
     * point them elsewhere, such as at the server stand-in in stubs/.
     */
    public static final String STAGE_URL = System.getProperty("vendor.stage.url", "https://stage.vendor.example/index.cfm/");

    public static final String API_KEY="YOUR_API_KEY";

    private static final String PROD_URL = System.getProperty("vendor.prod.url", "https://www.vendor.example/index.cfm/");

    /**
     * Values of the ERR field in a response; ERROR marks a server-side failure.
     */
    public static final int ACCESS=0;
    public static final int ERROR=1;

    private static Retrofit retrofit = null;

    private static final Gson gson = new GsonBuilder().setLenient().create();

    @SuppressWarnings("unchecked")
    public static <T> T getClient() {

        // The first call builds a client without interceptors; later calls reuse whichever
        // instance was set last.
        if (retrofit == null) {
            retrofitBuild(PROD_URL);
        }
        return (T) retrofit.create(ApiInterface.class);
    }

    public static void retrofitBuild(String url){
        retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }


    /**
     * true selects PROD_URL and false STAGE_URL. The new client stores cookies and has the
     * authenticator. Interfaces created earlier stay bound to the old instance.
     */
    public static void rebuild(boolean isProd, Context context) {
        String url = STAGE_URL;
        if (isProd) {
            url = PROD_URL;
        }

        retrofitBuildWithInterceptor(url, context);
    }

    public static void retrofitBuildWithInterceptor(String url, Context context){
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .authenticator(new TokenAuthenticator(context))
                .addNetworkInterceptor(new Interceptor(context))//to each request
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient)
                .build();
    }

}
