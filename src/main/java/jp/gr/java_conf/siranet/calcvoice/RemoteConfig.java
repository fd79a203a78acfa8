/*
 * Holds a JSON object read from a URL and cached in the private "RemoteConfig" preferences under
 * "jsonStr". The constructor starts from the cached copy, or from an empty object. fetch makes an
 * async OkHttp call, and only a successful response with a valid JSON object replaces both the
 * in-memory object and the cache. getIntOrDefault reads from whichever object is current.
 */
package jp.gr.java_conf.siranet.calcvoice;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

// JSON config fetched from a URL, cached in SharedPreferences
public class RemoteConfig {
    private SharedPreferences prefs;
    private String url;
    private JSONObject json;

    RemoteConfig(Context context, String url) {
        prefs = context.getSharedPreferences("RemoteConfig", Context.MODE_PRIVATE);
        this.url = url;
        // Before the first successful fetch, "{}" is used, so every lookup returns its default.
        String jsonStr = prefs.getString("jsonStr", "{}");
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void fetch() {
        Request request = new Request.Builder()
                .url(url)
                .build();

        AppUtils.createHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonStr = response.body().string();
                // An error status keeps the last good config.
                if (!response.isSuccessful()) {
                    return;
                }
                try {
                    // The cache is written only after parsing succeeds, so the stored string
                    // always parses at the next start.
                    json = new JSONObject(jsonStr);
                    SharedPreferences.Editor prefEditor = prefs.edit();
                    prefEditor.putString("jsonStr", jsonStr);
                    prefEditor.apply();
                } catch (JSONException e) {
                    // A body that is not a JSON object keeps the last good config too.
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure reloads the cached copy into memory.
                String jsonStr = prefs.getString("jsonStr", "{}");
                try {
                    json = new JSONObject(jsonStr);
                } catch (JSONException e2) {
                    throw new RuntimeException(e2);
                }
            }
        });
    }

    public int getIntOrDefault(String key, int defaultValue) {
        try {
            // org.json's getInt also accepts numeric strings, so "3" gives 3. A missing key or a
            // value that is not numeric gives the default.
            return json.getInt(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }
}
