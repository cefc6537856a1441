/*
 * Keeps one ad at a time for the menu. loadAd fetches it on a background thread and hands it back
 * through runOnUiThread, and showAd copies it into InterstitialActivity's intent extras and starts
 * that screen for request code 48484. request is the shared HTTP helper that AnalyticsTask also
 * uses, and buildEvent forms the query strings that the tests expect it to post.
 */
package ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.zalbedex.ads.interstitial.InterstitialActivity;
import com.zalbedex.virtualcigarettesimulator.MenuActivity;
import com.zalbedex.virtualcigarettesimulator.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The house-ad manager: loads one ad at a time from the house-ad server (the string resource
 * ad_server_url) and shows it in InterstitialActivity.
 */
public final class AdManager {
    /**
     * Set by the MenuActivity constructor, so it points at the last manager made that way.
     */
    public static AdManager instance;
    public MenuActivity owner;
    public MenuActivity activity;
    public final String serverUrl;
    public final String deviceId;
    /** 0 off; above 0 on; 4 after a failed show. */
    public int state;
    /** The load in flight. */
    public Thread activeRequest;
    /** The loaded ad, or null. */
    public AdData ad;
    public boolean resumed;
    public boolean showPending;
    public int impressionCount;

    /**
     * The only constructor that sets activity, which loadAd and showAd depend on; a manager made
     * with the two-argument constructor alone has activity null.
     */
    public AdManager(MenuActivity activity) {
        this(activity, activity.getString(R.string.ad_server_url));
        this.activity = activity;
        instance = this;
    }

    public AdManager(Activity activity, String serverUrl) {
        this.serverUrl = serverUrl;
        this.deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void setImpressionCount(int impressionCount) {
        this.impressionCount = impressionCount;
    }

    /**
     * Asks the server for one ad off the UI thread; a good answer replaces the loaded ad.
     */
    public void loadAd() {
        // The package name is URI-encoded as a query value appended to serverUrl + "/ad?app=".
        String url = this.serverUrl + "/ad?app=" + Uri.encode(this.activity.getPackageName());
        this.activeRequest = new Thread(() -> {
            AdData loaded = null;
            try {
                // A null body makes request issue a GET; a non-200 answer or a network failure
                // throws IOException, which is caught below.
                JSONObject json = new JSONObject(request(url, null));
                // image and gp are read with getString, so an answer missing either throws
                // JSONException and counts as no ad; am, ss and bckColor are optional.
                loaded = new AdData(null, null, json.getString("image"), null, json.optInt("bckColor", 0xFF000000),
                        json.getString("gp"), json.optString("am", null), json.optString("ss", null), null);
            } catch (IOException | JSONException ignored) {
                // no ad this time
            }
            AdData result = loaded;
            this.activity.runOnUiThread(() -> {
                // A failed load keeps the ad loaded earlier instead of clearing it.
                if (result != null) {
                    this.ad = result;
                }
                // Cleared in the same UI-thread step that stores the result, so activeRequest is
                // non-null from start until the result is delivered.
                this.activeRequest = null;
            });
        });
        this.activeRequest.start();
    }

    /**
     * Shows the loaded ad for result 48484; while the menu is paused the show waits for its
     * resume.
     */
    public void showAd() {
        // The resume check comes before the ad check, so a show asked for while paused is recorded
        // even when no ad has loaded yet.
        if (!this.resumed) {
            this.showPending = true;
            return;
        }
        if (this.ad == null) {
            return;
        }
        Intent intent = new Intent(this.activity, InterstitialActivity.class);
        intent.putExtra("extra_gpPackage", this.ad.adPackageName);
        intent.putExtra("", this.ad.imageUrl);
        intent.putExtra("extra_amPackage", this.ad.amPackageName);
        intent.putExtra("extra_ssPackage", this.ad.ssPackageName);
        intent.putExtra("extra_bckColor", this.ad.backgroundColor);
        this.activity.startActivityForResult(intent, 48484);
    }

    /**
     * Builds a URL-encoded query in a fixed order, for example
     * event=ADIMPRESSION&app=...&ad=...&device=..., with each value escaped.
     */
    public static String buildEvent(String type, String appPackage, String adPackage, String deviceId) {
        return new Uri.Builder().appendQueryParameter("event", type).appendQueryParameter("app", appPackage)
                .appendQueryParameter("ad", adPackage).appendQueryParameter("device", deviceId).build().getEncodedQuery();
    }

    /**
     * A GET, or a POST of body when it is given; returns the answer's text.
     */
    static String request(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Five-second connect and read timeouts keep a dead server from holding the calling thread
        // indefinitely.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200, other 2xx codes included, is treated as failure, with the
            // code put in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                in.transferTo(text);
                return text.toString(StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, the thrown ones included, so each connection is disconnected.
            connection.disconnect();
        }
    }
}
