/*
 * Starts ActivityMain under Robolectric with no account server listening and expects the modes
 * fetch to fall back to the default list.
 */
package info.iso8583.nfcreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    @Test
    public void startWithNoServerShowsDefaultModes() throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Joining waits for the worker's checkUid and fetchNfcModes, and idle() then runs whatever
        // the worker posted to the main looper, such as toasts from showToast, before the toast
        // text is read.
        activity.worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Got default modes list", ShadowToast.getTextOfLatestToast());
    }
}
