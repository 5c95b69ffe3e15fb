package com.callavio.callblocker.api;

import c.b.c.f_2;
import c.b.c.g_2;

import f.z;

import h.s;

import java.util.concurrent.TimeUnit;

public class ApiClient {

    /**
     * Built lazily by getRetrofit and then shared for the life of the process.
     */
    private static s retrofit = null;
    /**
     * The date pattern includes milliseconds and a numeric zone offset, e.g.
     * 2020-01-02T03:04:05.678+0100.
     */
    private static f_2 gson = new g_2()
            .r("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .d();

    public static s getRetrofit() {
        // Double-checked lock: only the first caller builds the client. The field is not volatile.
        if (retrofit == null) {
            synchronized (ApiClient.class) {
                if (retrofit == null) {
                    f.l0.a_2 mInterceptor = new f.l0.a_2();
                    // Body and header logging is turned off.
                    mInterceptor.e(f.l0.a_2.a_3.NONE);

                    z httpClient = new z.b_2()
                            .C(20L, TimeUnit.SECONDS)
                            .J(10L, TimeUnit.SECONDS)
                            .i(10L, TimeUnit.SECONDS)
                            .a(mInterceptor)
                            .d();

                    retrofit = new s.b_2()
                            .j(httpClient)
                            .c("https://backend.example")
                            .b(h.x.b.c_2.f())
                            .b(h.x.a.a_2.g(gson))
                            .f();
                }
            }
        }
        return retrofit;
    }
}
