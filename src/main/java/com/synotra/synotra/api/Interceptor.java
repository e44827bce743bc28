/*
 * An OkHttp interceptor that records the server's session cookies. The response is passed on
 * unchanged, and its Set-Cookie values are saved into APICache for later requests to send.
 */
package com.synotra.synotra.api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.synotra.synotra.Utils.APICache;

import java.io.IOException;

import okhttp3.Response;

public class Interceptor implements okhttp3.Interceptor {
    Context context;

    public Interceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());

        // Without any Set-Cookie header the cookie saved earlier is left as it is.
        if (!originalResponse.headers("Set-Cookie").isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String cookie : originalResponse.headers("Set-Cookie")) {
                // The values are joined with ";", so "a=1; Path=/" and "b=2" are saved as "a=1;
                // Path=/;b=2". This replaces the previous cookie string.
                builder.append(builder.length() > 0 ? ";" : "").append(cookie);
            }
            APICache.saveCookie(context,builder.toString());
        }

        return originalResponse;
    }
}
