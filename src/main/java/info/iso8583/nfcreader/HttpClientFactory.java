package info.iso8583.nfcreader;

import android.content.Context;
import android.webkit.CookieManager;

import f.b0;
import f.m;
import f.n;
import f.u;
import f.v;
import f.x;
import f.z;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HttpClientFactory {
    private final Context context;
    private String cookie;

    HttpClientFactory(Context context) {
        this.context = context;
    }

    public x buildClient() {
        // Unlike the jar in UidClient, this one keeps existing WebView cookies when saving and
        // does not check for null arguments.
        n cookieJar = new n() {
            @Override
            public List<m> a(u httpUrl) {
                cookie = PreferenceStore.getString2(context, "cookie");
                if (!cookie.isEmpty())
                    return Arrays.asList(m.f(httpUrl, cookie));
                else
                    return Collections.emptyList();
            }

            @Override
            public void b(u httpUrl, List<m> list) {
                CookieManager cookieManager = CookieManager.getInstance();
                for (m cook : list)
                    cookieManager.setCookie(httpUrl.toString(), cook.toString());
                String cookie = cookieManager.getCookie(httpUrl.toString());
                PreferenceStore.putString2(context, "cookie", cookie);
            }
        };
        f.i0.a logging = new f.i0.a();
        logging.d(f.i0.a.a_2.NONE);
        return new x.a()
                .c(20000, TimeUnit.MILLISECONDS)
                .K(20000, TimeUnit.MILLISECONDS)
                .d(cookieJar)
                .a(logging)
                .a(new v() {
                    @Override
                    public b0 a(v.a chain) throws IOException {
                        // Every request gets Accept: application/json and a mode header; an empty
                        // stored mode is sent as "PPSE".
                        String mode = PreferenceStore.getString2(context, "mode");
                        mode = mode.isEmpty() ? "PPSE" : mode;
                        z request = chain.b().h()
                                .a("Accept", "application/json")
                                .a("mode", mode)
                                .b();
                        b0 response;
                        try {
                            response = chain.a(request);
                        } catch (SocketTimeoutException | UnknownHostException e) {
                            e.printStackTrace();
                            throw new IOException(e);
                        }
                        return response;
                    }
                })
                .b();
    }
}
