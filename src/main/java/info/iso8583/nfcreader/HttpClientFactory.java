/*
 * Builds an OkHttpClient whose cookie jar keeps the session cookie in PreferenceStore under
 * "cookie". Incoming cookies pass through the WebView CookieManager, so the stored value is its
 * merged cookie string for the URL. Each request also gets an "Accept: application/json" header
 * and a "mode" header, both read from preferences at send time. Connect and read timeouts are 20
 * seconds each.
 */
package info.iso8583.nfcreader;

import android.content.Context;
import android.webkit.CookieManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HttpClientFactory {
    private final Context context;
    private String cookie;

    HttpClientFactory(Context context) {
        this.context = context;
    }

    public OkHttpClient buildClient() {
        CookieJar cookieJar = new CookieJar() {
            @Override
            public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                // The stored string is re-read for every request, so a cookie saved or cleared
                // elsewhere takes effect on the next call without rebuilding the client.
                cookie = PreferenceStore.getString(context, "cookie");
                if (!cookie.isEmpty())
                    return UidClient.parseCookies(httpUrl, cookie);
                else
                    return Collections.emptyList();
            }

            @Override
            public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                // CookieManager is not cleared first, so new cookies are merged with any it
                // already holds for this URL before the combined string is stored.
                CookieManager cookieManager = CookieManager.getInstance();
                for (Cookie cook : list)
                    cookieManager.setCookie(httpUrl.toString(), cook.toString());
                String cookie = cookieManager.getCookie(httpUrl.toString());
                PreferenceStore.putString(context, "cookie", cookie);
            }
        };
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE leaves the logging interceptor in the chain but makes it log nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        return new OkHttpClient.Builder()
                .connectTimeout(20000, TimeUnit.MILLISECONDS)
                .readTimeout(20000, TimeUnit.MILLISECONDS)
                .cookieJar(cookieJar)
                .addInterceptor(logging)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        String mode = PreferenceStore.getString(context, "mode");
                        // An unset mode is sent as "PPSE".
                        mode = mode.isEmpty() ? "PPSE" : mode;
                        Request request = chain.request().newBuilder()
                                .addHeader("Accept", "application/json")
                                .addHeader("mode", mode)
                                .build();
                        Response response;
                        try {
                            response = chain.proceed(request);
                        } catch (SocketTimeoutException | UnknownHostException e) {
                            e.printStackTrace();
                            throw new IOException(e);
                        }
                        return response;
                    }
                })
                .build();
    }
}
