package info.iso8583.nfcreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.CookieManager;

import f.b0;
import f.c0;
import f.m;
import f.n;
import f.u;
import f.x;
import f.z;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Talks to the host over HTTPS under /uid/. Offline or failed calls return null, false or ""
 * instead of throwing. The session cookie lives in PreferenceStore under "cookie".
 */
public class UidClient {
    private final Context context;
    private final String host;
    private String cookie;

    UidClient(Context context, String host) {
        this.context = context;
        this.host = host;
    }

    /**
     * Always writes exactly the keys level, img and date_e. A key that is absent or unreadable is
     * stored as "", so "{}" clears all three. An empty string returns without touching stored
     * values. JSON that cannot be parsed also stores nothing.
     */
    private void saveJsonSettings(String settings) {
        String[] keys = new String[]{"level", "img", "date_e"};
        if (settings.isEmpty())
            return;
        try {
            JSONObject data = new JSONObject(settings);
            for (String key : keys) {
                String val = "";
                try {
                    val = data.getString(key);
                } catch (Exception e) {
                }
                PreferenceStore.putString2(context, key, val.isEmpty() ? "" : val);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty stored aid is sent as the literal "null", so the aid header is never omitted. The
     * builder is returned unfinished so callers can add headers before building.
     */
    private z.a buildRequest(URL url) {
        String mode = PreferenceStore.getString2(context, "aid");
        mode = mode.isEmpty() ? "null" : mode;
        z.a r = new z.a()
                .a("aid", mode)
                .h(url);
        return r;
    }

    private URL toUrl(Uri uri) {
        if (uri == null)
            return null;
        URL url;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        return url;
    }

    /**
     * A new client is built per call, so its cookie jar reads whatever cookie is stored at that
     * moment. An IOException yields null, which every caller treats as failure.
     */
    private b0 execute(final z req) {
        x client = buildClient();
        b0 resp = null;
        try {
            resp = client.z(req).v();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resp;
    }

    private x buildClient() {
        n cookieJar = new n() {
            @Override
            public List<m> a(u httpUrl) {
                // The cookie is re-read on every request, so clearing it in PreferenceStore takes
                // effect on the next call.
                cookie = PreferenceStore.getString2(context, "cookie");
                if (!cookie.isEmpty())
                    return Arrays.asList(m.f(httpUrl, cookie));
                else
                    return Collections.emptyList();
            }

            @Override
            public void b(u httpUrl, List<m> list) {
                if (httpUrl == null || list == null)
                    return;
                // All WebView cookies are removed first. The stored value then holds only what was
                // set for this URL.
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookies(null);
                cookieManager.flush();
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
                .b();
    }

    /**
     * Returns null if the URL cannot be formed or the request throws.
     */
    public b0 fetch(String urlStr) {
        Uri uri = Uri.parse(urlStr);
        uri = uri.buildUpon()
                .build();
        URL url = toUrl(uri);
        if (url == null)
            return null;
        z req = buildRequest(url)
                .b();
        return execute(req);
    }

    /**
     * Returns null when offline, for an empty URL, or on any failed request. The body is closed
     * even if decoding throws.
     */
    public Bitmap fetchBitmap(String urlStr) {
        if (!isOnline())
            return null;
        if (urlStr.isEmpty())
            return null;
        b0 resp = fetch(urlStr);
        if (resp == null || !resp.Q())
            return null;

        c0 body = resp.k();
        Bitmap bm = null;
        try {
            bm = BitmapFactory.decodeStream(Objects.requireNonNull(body).k());
        } finally {
            body.close();
        }
        return bm;
    }

    /**
     * Order of sources: online reply, then the cached list, then the bundled raw resource. When
     * offline it returns "" at once without using the cache. The context must be an ActivityMain
     * because of the casts below.
     */
    public String fetchNfcModes() {
        if (!isOnline())
            return "";
        String urlStr = "https://" + host + "/uid/nfc_modes";
        String cachedData = PreferenceStore.getString2(context, "nfc_modes");
        String md5 = HexUtil.md5(cachedData);
        String mode = PreferenceStore.getString2(context, "aid");
        mode = mode.isEmpty() ? "null" : mode;

        Uri uri = Uri.parse(urlStr);
        uri = uri.buildUpon()
                .build();
        URL url = toUrl(uri);
        // The md5 header carries the hash of the cached list; for an empty cache that is the hash
        // of "".
        z req = new z.a()
                .a("aid", mode)
                .a("md5", md5)
                .h(url)
                .b();
        b0 resp = execute(req);
        if (resp == null || !resp.Q()) {
            if (!cachedData.isEmpty())
                ((ActivityMain) context).showToast("Modes refreshed from local storage");
        } else {
            c0 body = resp.k();
            String data = "";
            try {
                data = body.K();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                body.close();
            }
            data = data.trim();
            // An empty reply keeps the cache. If the cache is also empty, "" is returned and the
            // raw resource is not read.
            if (data.isEmpty()) {
                return cachedData;
            } else {
                ((ActivityMain) context).showToast("Modes refreshed from Online service");
                cachedData = data;
                PreferenceStore.putString2(context, "nfc_modes", data);
            }
        }
        if (cachedData.isEmpty()) {
            // Read byte by byte, then decoded with the platform default charset.
            InputStream is = ((ActivityMain) context).getResources().openRawResource(R.raw.nfc_modes);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            try {
                int i;
                while ((i = is.read()) != -1) {
                    outStream.write(i);
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            cachedData = outStream.toString();
            ((ActivityMain) context).showToast("Got default modes list");
        }
        return cachedData;
    }

    public boolean isOnline() {
        ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectionManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Returns true on any successful reply, even if the body cannot be read or parsed.
     */
    public boolean checkUid() {
        if (!isOnline())
            return false;
        String urlStr = "https://" + host + "/uid/check";
        b0 resp = fetch(urlStr);
        if (resp == null || !resp.Q())
            return false;

        c0 body = resp.k();
        String data = "";
        try {
            data = body.K();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            body.close();
        }
        saveJsonSettings(data);
        return true;
    }

    /**
     * Email and token travel as query parameters.
     */
    public boolean loginEmail(String email, String token) {
        if (!isOnline())
            return false;
        if (email.isEmpty())
            return false;
        String urlStr = "https://" + host + "/uid/login_email";
        Uri uri = Uri.parse(urlStr);
        uri = uri.buildUpon()
                .appendQueryParameter("email", email)
                .appendQueryParameter("token", token)
                .build();
        z req = buildRequest(toUrl(uri))
                .b();
        // clear current cookie
        PreferenceStore.putString2(context, "cookie", "");
        b0 resp = execute(req);
        if (resp == null || !resp.Q())
            return false;
        return true;
    }

    public boolean loginToken(String token) {
        if (!isOnline())
            return false;
        if (token == null || token.isEmpty())
            return false;
        String urlStr = "https://" + host + "/uid/login_token_g";
        Uri uri = Uri.parse(urlStr);
        uri = uri.buildUpon()
                .build();
        // Here the token goes as a header, not a query parameter.
        z req = buildRequest(toUrl(uri))
                .a("token", token)
                .b();
        // clear current cookie
        PreferenceStore.putString2(context, "cookie", "");
        b0 resp = execute(req);
        if (resp == null || !resp.Q())
            return false;
        return true;
    }

    public void logout() {
        if (!isOnline())
            return;
        String urlStr = "https://" + host + "/uid/logout";
        Uri uri = Uri.parse(urlStr);
        uri = uri.buildUpon()
                .build();
        z req = buildRequest(toUrl(uri))
                .b();
        execute(req);
        // Local settings are cleared whatever the server replies, but only when online. The stored
        // cookie is left as it is.
        saveJsonSettings("{}");
    }
}
