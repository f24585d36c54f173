/*
 * OkHttp interceptor that replaces the User-Agent header on each request with the app name, a
 * fixed version and the Android release and SDK level. For example, release "9" and SDK 28 give
 * "Offline Surveys/1.14.7 (Android; v9, 28) " with a trailing space.
 */
package com.pririmex.offlinesurveys.util;

import android.os.Build;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        String userAgent = "Offline Surveys/1.14.7 (Android; v"
                        + Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT + ") ";

        Request userAgentRequest = chain.request()
                .newBuilder()
                .header("User-Agent", userAgent)
                .build();
        return chain.proceed(userAgentRequest);
    }

}
