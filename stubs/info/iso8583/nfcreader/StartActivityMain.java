/*
 * A stand-in for the Android host: the start command (see README.md). Under Robolectric it runs
 * ActivityMain with the account server stand-in listening at the host setting, then prints each
 * toast that ActivityMain showed and the level, img and date_e settings it stored.
 */
package info.iso8583.nfcreader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import uidserver.UidServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityMain {
    @Test
    public void start() throws Exception {
        UidServer server = new UidServer(RuntimeEnvironment.getApplication().getString(R.string.host));
        try {
            ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
            // Joining the worker makes this run wait for ActivityMain's background calls, which an
            // Android device never does for an app's threads.
            activity.worker.join();
            shadowOf(Looper.getMainLooper()).idle();
            for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
                System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
            for (String key : new String[]{"level", "img", "date_e"})
                System.out.println(key + " = \"" + PreferenceStore.getString(activity, key) + "\"");
        } finally {
            server.stop();
        }
    }
}
