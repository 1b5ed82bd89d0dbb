/*
 * Fetches the server's public status with one HTTP GET on a new background thread, parses the JSON
 * body with Gson, and passes a Status to the callback on the main thread through a main-looper
 * Handler. fetchStatusBlocking turns every failure into a Status of (false, 0, 0), so the callback
 * gets a value instead of an exception. Failures include HTTP codes of 400 or more, network errors
 * and malformed JSON.
 */
package net.melretro;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sunucunun herkese acik durum ucunu kullanan kucuk yardimci.
 *
 * Yalniz durum gostergeleri (acik/kapali, oyuncu sayisi) icindir. Hatalar
 * yakalanir; bu durumda "kapali" durumu dondurulur.
 */
public final class MelreTroApi {

    private MelreTroApi() {}

    /** Sunucu durumu ozeti. */
    public static final class Status {
        public final boolean up;
        public final int online;
        public final int max;
        Status(boolean up, int online, int max) { this.up = up; this.online = online; this.max = max; }
    }

    public interface StatusCallback { void onResult(Status s); }

    /**
     * Bound to the main looper, so the callback runs on the UI thread whichever thread called
     * fetchStatus.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** Durumu cekip ANA IS PARCACIGINDAN geri cagirir. */
    public static void fetchStatus(final StatusCallback cb) {
        // Each call starts its own thread, and nothing here limits or cancels overlapping
        // requests.
        new Thread(() -> {
            final Status s = fetchStatusBlocking();
            UI.post(() -> cb.onResult(s));
        }, "nc-status").start();
    }

    private static Status fetchStatusBlocking() {
        HttpURLConnection con = null;
        try {
            URL url = new URL("https://portal.example/api/status");
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(6000);
            con.setReadTimeout(6000);
            int code = con.getResponseCode();
            if (code >= 400) return new Status(false, 0, 0);

            String body = readAll(con.getInputStream());
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            // Missing keys fall back to false or 0, so a body of {"up":true} gives up=true,
            // online=0, max=0.
            boolean up = o.has("up") && o.get("up").getAsBoolean();
            int online = o.has("online") ? o.get("online").getAsInt() : 0;
            int max = o.has("max") ? o.get("max").getAsInt() : 0;
            return new Status(up, online, max);
        } catch (Throwable t) {
            Log.w("MelreTro", "durum alinamadi: " + t);
            return new Status(false, 0, 0);
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) bos.write(b, 0, n);
        // The bytes are decoded as UTF-8 only once, at the end, so a multi-byte character split
        // across two reads still decodes correctly.
        return bos.toString(StandardCharsets.UTF_8.name());
    }

}
