/*
 * Lazily builds one shared Retrofit instance for the backend API, with an OkHttp client that has
 * fixed timeouts and two response converters. Every later call returns that same instance.
 */
package com.callavio.callblocker.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import java.util.concurrent.TimeUnit;

public class ApiClient {

    private static Retrofit retrofit = null;
    /**
     * Gson uses this pattern for Date fields: an ISO-style timestamp with milliseconds and a
     * numeric zone offset.
     */
    private static Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .create();

    public static Retrofit getRetrofit() {
        // The null test is repeated inside the lock so that two threads which both saw null build
        // only one instance.
        if (retrofit == null) {
            synchronized (ApiClient.class) {
                if (retrofit == null) {
                    HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
                    // Level NONE means no requests or responses are logged.
                    interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

                    OkHttpClient httpClient = new OkHttpClient.Builder()
                            .readTimeout(20L, TimeUnit.SECONDS)
                            .writeTimeout(10L, TimeUnit.SECONDS)
                            .connectTimeout(10L, TimeUnit.SECONDS)
                            .addInterceptor(interceptor)
                            .build();

                    retrofit = new Retrofit.Builder()
                            .client(httpClient)
                            .baseUrl(System.getProperty("callverify.api.url", "https://backend.example"))
                            .addConverterFactory(ScalarsConverterFactory.create())
                            .addConverterFactory(GsonConverterFactory.create(gson))
                            .build();
                }
            }
        }
        return retrofit;
    }
}
