/*
 * Posts each given event string as the body of a POST to serverUrl + "/event", one after another
 * on the AsyncTask's background thread, through AdManager.request.
 */
package ads;

import android.os.AsyncTask;

import com.zalbedex.virtualcigarettesimulator.MenuActivity;

import java.io.IOException;

/**
 * Sends each event string to the house-ad server's analytics address.
 */
public final class AnalyticsTask extends AsyncTask<String, Void, Void> {
    public final MenuActivity activity;
    public final AdManager adManager;

    public AnalyticsTask(MenuActivity activity, AdManager adManager) {
        this.activity = activity;
        this.adManager = adManager;
    }

    @Override
    protected Void doInBackground(String... events) {
        // Events go in order, each waiting for the previous request to finish or time out; a
        // failure skips only that one event.
        for (String event : events) {
            try {
                AdManager.request(this.adManager.serverUrl + "/event", event);
            } catch (IOException ignored) {
                // an event that can't be sent is dropped
            }
        }
        return null;
    }
}
