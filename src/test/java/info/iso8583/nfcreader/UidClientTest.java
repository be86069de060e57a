/*
 * Runs UidClient and HttpClientFactory under Robolectric against a UidServer listening at the host
 * setting, checking both what each call returns and which settings and toasts it leaves behind.
 * Each test gets a fresh server, client and settings, and the server is stopped afterwards. The
 * server's lastHeaders field shows what the last request sent, or null if no request reached it.
 */
package info.iso8583.nfcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import okhttp3.Request;
import uidserver.UidServer;

/**
 * UidClient and HttpClientFactory against the account server stand-in at the host setting.
 */
@RunWith(RobolectricTestRunner.class)
public class UidClientTest {
    private ActivityMain activity;
    private String host;
    private UidServer server;
    private UidClient client;

    @Before
    public void setUp() throws Exception {
        // Built but not created, so its own start-up calls don't run.
        activity = Robolectric.buildActivity(ActivityMain.class).get();
        host = activity.getString(R.string.host);
        // The server must be listening before any client call, and it uses the same host string
        // the app reads.
        server = new UidServer(host);
        client = new UidClient(activity, host);
    }

    @After
    public void tearDown() {
        // Stopping frees the port, so the next test's server can bind to the same host.
        server.stop();
    }

    private String setting(String key) {
        return PreferenceStore.getString(activity, key);
    }

    @Test
    public void fetchNfcModesOnlineThenCachedThenDefault() {
        // The first fetch gets the server's list, which differs from the default list, so a match
        // proves it came online. It also stores that list in the nfc_modes setting.
        assertEquals(UidServer.MODES, client.fetchNfcModes());
        assertEquals("Modes refreshed from Online service", ShadowToast.getTextOfLatestToast());
        assertEquals(UidServer.MODES, setting("nfc_modes"));

        ShadowToast.reset();
        // Now the client sends the md5 of its stored list. The server finds it matches and replies
        // with an empty body, yet the call still returns the stored list and shows no toast.
        assertEquals(UidServer.MODES, client.fetchNfcModes());
        assertEquals(HexUtil.md5(UidServer.MODES), server.lastHeaders.getFirst("md5"));
        assertNull(ShadowToast.getTextOfLatestToast());

        server.stop();
        // With the server down, the list comes from the nfc_modes setting, and the toast names
        // local storage.
        assertEquals(UidServer.MODES, client.fetchNfcModes());
        assertEquals("Modes refreshed from local storage", ShadowToast.getTextOfLatestToast());

        // Emptying the stored list leaves only the default, which is recognised by its "PPSE\n"
        // entry.
        PreferenceStore.putString(activity, "nfc_modes", "");
        assertTrue(client.fetchNfcModes().contains("PPSE\n"));
        assertEquals("Got default modes list", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginEmailThenCheckUidStoresSettings() {
        assertTrue(client.loginEmail("user@example.com", "secret"));
        assertTrue(setting("cookie").startsWith("uid_session="));
        // date_e is set before the check so the test can see the check clear it. The server's
        // reply carries only level and img, so date_e is expected to read "" afterwards.
        PreferenceStore.putString(activity, "date_e", "2026-01-01");
        assertTrue(client.checkUid());
        assertEquals("0", setting("level"));
        assertEquals("https://" + host + "/uid/card.png", setting("img"));
        assertEquals("", setting("date_e"));
    }

    @Test
    public void refusedLoginsAndCheckWithoutSession() {
        // Clearing lastHeaders lets the next assert prove that an empty email sends no request at
        // all.
        server.lastHeaders = null;
        assertFalse(client.loginEmail("", "secret"));
        assertNull(server.lastHeaders);
        // An empty password may reach the server, but the login still fails and no cookie is
        // stored.
        assertFalse(client.loginEmail("user@example.com", ""));
        assertEquals("", setting("cookie"));
        // A check without a session must fail and leave the existing level setting as it was.
        PreferenceStore.putString(activity, "level", "5");
        assertFalse(client.checkUid());
        assertEquals("5", setting("level"));
    }

    @Test
    public void loginToken() {
        assertFalse(client.loginToken(null));
        assertFalse(client.loginToken(""));
        assertTrue(client.loginToken("google-token"));
        // The token travels as a request header named token, not as a query parameter.
        assertEquals("google-token", server.lastHeaders.getFirst("token"));
        assertTrue(setting("cookie").startsWith("uid_session="));
    }

    @Test
    public void logoutEndsSessionAndClearsSettings() {
        client.loginEmail("user@example.com", "secret");
        client.checkUid();
        // Logout empties the three settings the check stored, and a check after it fails.
        client.logout();
        assertEquals("", setting("level"));
        assertEquals("", setting("img"));
        assertEquals("", setting("date_e"));
        assertFalse(client.checkUid());
    }

    @Test
    public void fetchBitmapOfStoredImg() {
        client.loginEmail("user@example.com", "secret");
        client.checkUid();
        // The img setting stored by checkUid points at the server's card.png, which decodes to a
        // bitmap. An empty URL gives null.
        assertNotNull(client.fetchBitmap(setting("img")));
        assertNull(client.fetchBitmap(""));
    }

    @Test
    public void offlineCallsSendNothing() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, isOnline is false and every call returns its empty result.
        // fetchNfcModes returns "" here rather than the default list.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(client.isOnline());
        assertEquals("", client.fetchNfcModes());
        assertFalse(client.checkUid());
        assertFalse(client.loginEmail("user@example.com", "secret"));
        assertFalse(client.loginToken("google-token"));
        assertNull(client.fetchBitmap("https://" + host + "/uid/card.png"));
        client.logout();
        // lastHeaders stays null, which proves none of these calls, logout included, reached the
        // server. No toast is shown either.
        assertNull(server.lastHeaders);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpClientFactoryHeadersAndCookie() throws Exception {
        HttpClientFactory factory = new HttpClientFactory(activity);
        Request login = new Request.Builder()
                .url("https://" + host + "/uid/login_email?email=a%40b.c&token=t").build();
        // Closing the response releases its connection. The cookie setting is already written by
        // then.
        factory.buildClient().newCall(login).execute().close();
        assertEquals("application/json", server.lastHeaders.getFirst("Accept"));
        // With the mode setting empty, the factory's client sends "PPSE".
        assertEquals("PPSE", server.lastHeaders.getFirst("mode"));
        String cookie = setting("cookie");
        assertTrue(cookie.startsWith("uid_session="));

        // Every client built after this reads the new mode and sends the stored cookie, so the
        // check succeeds without logging in again.
        PreferenceStore.putString(activity, "mode", "PSE");
        Request check = new Request.Builder().url("https://" + host + "/uid/check").build();
        assertTrue(factory.buildClient().newCall(check).execute().isSuccessful());
        assertEquals("PSE", server.lastHeaders.getFirst("mode"));
        assertEquals(cookie, server.lastHeaders.getFirst("Cookie"));
    }
}
