package com.synotra.synotra.api;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class TokenAuthenticator implements Authenticator {
    Context context;

    public TokenAuthenticator(Context context) {
        this.context = context;
    }

    /**
     * OkHttp calls this on a 401 and resends whatever request is returned. Here that is the
     * original request, unchanged, once; a second 401 goes back to the caller.
     */
    @Nullable
    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        return response.priorResponse() == null ? response.request() : null;
    }
}
