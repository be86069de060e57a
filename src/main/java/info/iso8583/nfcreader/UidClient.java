/*
 * Talks to the service at host over HTTPS: login by email or token, logout, UID checks that store
 * account settings, NFC mode list download with a cache and a bundled fallback, and image fetches.
 * Each public call except fetch and isOnline first checks connectivity. Requests carry an "aid"
 * header and run on a fresh OkHttpClient whose cookie jar keeps the session cookie in
 * PreferenceStore. Logging in clears the stored cookie so that the response's cookies become the
 * new session. checkUid and logout write the "level", "img" and "date_e" preferences.
 * fetchNfcModes casts the context to ActivityMain to show toasts, so it needs that activity as its
 * context.
 */
package info.iso8583.nfcreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.CookieManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UidClient {
    private final Context context;
    private final String host;
    private String cookie;

    UidClient(Context context, String host) {
        this.context = context;
        this.host = host;
    }

    /**
     * Copies the "level", "img" and "date_e" fields of a JSON object into preferences, and a key
     * missing from the object is stored as "", so "{}" clears all three. Empty input changes
     * nothing, and JSON that cannot be parsed throws before the loop, leaving all three untouched.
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
                PreferenceStore.putString(context, key, val);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Request.Builder buildRequest(URL url) {
        String aid = PreferenceStore.getString(context, "aid");
        // When no aid is stored, the header carries the literal text "null".
        aid = aid.isEmpty() ? "null" : aid;
        return new Request.Builder()
                .addHeader("aid", aid)
                .url(url);
    }

    /**
     * Returns null for a null Uri or for one whose text is not a valid URL, which fetch then turns
     * into a null response.
     */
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
     * Builds a new client for each call and returns null when the call fails with an IOException.
     * A non-null response must be closed by the caller.
     */
    private Response execute(final Request req) {
        OkHttpClient client = buildClient();
        Response resp = null;
        try {
            resp = client.newCall(req).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * The stored value is what CookieManager gives, several cookies joined with "; "; each is
     * parsed on its own.
     */
    static List<Cookie> parseCookies(HttpUrl httpUrl, String cookie) {
        // Splitting "a=1; b=2" on ";" gives "a=1" and " b=2", and each part is handed to
        // Cookie.parse against the request URL.
        List<Cookie> cookies = new ArrayList<>();
        for (String part : cookie.split(";"))
            cookies.add(Cookie.parse(httpUrl, part));
        return cookies;
    }

    private OkHttpClient buildClient() {
        CookieJar cookieJar = new CookieJar() {
            @Override
            public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                cookie = PreferenceStore.getString(context, "cookie");
                if (!cookie.isEmpty())
                    return parseCookies(httpUrl, cookie);
                else
                    return Collections.emptyList();
            }

            @Override
            public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                if (httpUrl == null || list == null)
                    return;
                CookieManager cookieManager = CookieManager.getInstance();
                // All CookieManager cookies are removed and flushed first, so the stored string
                // holds only this response's cookies rather than a merge with older ones.
                cookieManager.removeAllCookies(null);
                cookieManager.flush();
                for (Cookie cook : list)
                    cookieManager.setCookie(httpUrl.toString(), cook.toString());
                String cookie = cookieManager.getCookie(httpUrl.toString());
                PreferenceStore.putString(context, "cookie", cookie);
            }
        };
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        return new OkHttpClient.Builder()
                .connectTimeout(20000, TimeUnit.MILLISECONDS)
                .readTimeout(20000, TimeUnit.MILLISECONDS)
                .cookieJar(cookieJar)
                .addInterceptor(logging)
                .build();
    }

    public Response fetch(String urlStr) {
        Uri uri = Uri.parse(urlStr);
        // buildUpon().build() yields the same Uri, and a malformed URL makes this method return
        // null without sending anything.
        uri = uri.buildUpon()
                .build();
        URL url = toUrl(uri);
        if (url == null)
            return null;
        Request req = buildRequest(url)
                .build();
        return execute(req);
    }

    public Bitmap fetchBitmap(String urlStr) {
        // Being offline, an empty URL, a failed call or a non-2xx status all give null, and the
        // response is closed whenever it exists.
        if (!isOnline())
            return null;
        if (urlStr.isEmpty())
            return null;
        Response resp = fetch(urlStr);
        if (resp == null || !resp.isSuccessful()) {
            if (resp != null)
                resp.close();
            return null;
        }

        ResponseBody body = resp.body();
        Bitmap bm = null;
        try {
            // decodeStream returns null for data it cannot decode, and the body is closed in
            // finally whether or not decoding throws.
            bm = BitmapFactory.decodeStream(Objects.requireNonNull(body).byteStream());
        } finally {
            body.close();
        }
        return bm;
    }

    public String fetchNfcModes() {
        if (!isOnline())
            return "";
        String urlStr = "https://" + host + "/uid/nfc_modes";
        String cachedData = PreferenceStore.getString(context, "nfc_modes");
        // The hash of the cached list is sent as the "md5" header. A successful but empty body is
        // treated as no change, and the cached list is returned at once, skipping the toast and
        // the bundled fallback.
        String md5 = HexUtil.md5(cachedData);
        String aid = PreferenceStore.getString(context, "aid");
        aid = aid.isEmpty() ? "null" : aid;

        Uri uri = Uri.parse(urlStr);
        uri = uri.buildUpon()
                .build();
        URL url = toUrl(uri);
        Request req = new Request.Builder()
                .addHeader("aid", aid)
                .addHeader("md5", md5)
                .url(url)
                .build();
        Response resp = execute(req);
        // On failure the cached list is kept, with a toast shown only if a cached list exists.
        if (resp == null || !resp.isSuccessful()) {
            if (resp != null)
                resp.close();
            if (!cachedData.isEmpty())
                ((ActivityMain) context).showToast("Modes refreshed from local storage");
        } else {
            ResponseBody body = resp.body();
            String data = "";
            try {
                data = body.string();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                body.close();
            }
            data = data.trim();
            if (data.isEmpty()) {
                return cachedData;
            } else {
                ((ActivityMain) context).showToast("Modes refreshed from Online service");
                cachedData = data;
                PreferenceStore.putString(context, "nfc_modes", data);
            }
        }
        // This is reached with an empty list only when the call failed and nothing was cached. The
        // bundled raw resource is then read byte by byte and returned.
        if (cachedData.isEmpty()) {
            InputStream is = context.getResources().openRawResource(R.raw.nfc_modes);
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
        // Online means an active network exists and reports isConnected, so having no active
        // network counts as offline.
        NetworkInfo activeNetwork = connectionManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public boolean checkUid() {
        if (!isOnline())
            return false;
        String urlStr = "https://" + host + "/uid/check";
        Response resp = fetch(urlStr);
        // Any 2xx response counts as a valid UID, even if reading the body fails. In that case the
        // empty string leaves the stored settings unchanged.
        if (resp == null || !resp.isSuccessful()) {
            if (resp != null)
                resp.close();
            return false;
        }

        ResponseBody body = resp.body();
        String data = "";
        try {
            data = body.string();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            body.close();
        }
        saveJsonSettings(data);
        return true;
    }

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
        Request req = buildRequest(toUrl(uri))
                .build();
        // clear current cookie
        PreferenceStore.putString(context, "cookie", "");
        // Because the stored cookie is cleared before sending, the jar sends no old session and
        // the login response's cookies become the new one. The response is closed at once because
        // only its status is used.
        Response resp = execute(req);
        if (resp != null)
            resp.close();
        if (resp == null || !resp.isSuccessful())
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
        // Unlike loginEmail, this method sends the token in a "token" header rather than in the
        // query.
        Request req = buildRequest(toUrl(uri))
                .addHeader("token", token)
                .build();
        // clear current cookie
        PreferenceStore.putString(context, "cookie", "");
        Response resp = execute(req);
        if (resp != null)
            resp.close();
        if (resp == null || !resp.isSuccessful())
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
        Request req = buildRequest(toUrl(uri))
                .build();
        Response resp = execute(req);
        if (resp != null)
            resp.close();
        // Settings are cleared even when the request fails, but nothing changes when offline, and
        // the stored cookie is left as it is.
        saveJsonSettings("{}");
    }
}
