/*
 * Builds one UidClient for the host string resource and hands its two network calls to a worker
 * thread, so onCreate returns without waiting on them. showToast is how code on that thread, or
 * any other thread holding this Activity, gets a message onto the screen. Tests join the worker
 * field to wait for both calls to finish.
 */
package info.iso8583.nfcreader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * The Activity that Android starts. It checks the session, then loads the NFC modes list, on a
 * background thread.
 */
public class ActivityMain extends Activity {
    /**
     * Package-private so tests can join it. It stays null until onCreate runs, so joining it
     * before then throws NullPointerException.
     */
    Thread worker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final UidClient uidClient = new UidClient(this, getString(R.string.host));
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // checkUid always finishes before fetchNfcModes starts, and both run on this
                // thread, never on the UI thread.
                uidClient.checkUid();
                uidClient.fetchNfcModes();
            }
        });
        worker.start();
    }

    /**
     * May be called from any thread.
     */
    public void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityMain.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
