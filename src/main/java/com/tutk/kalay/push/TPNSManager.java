package com.tutk.kalay.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

/**
 * Where the TPNS push server is and what BaiduPush tells it about this phone. URL ends in "?"
 * because BaiduPush appends the query right after it; the system property "tpns.url" (or an
 * assignment before the first request) points runs and tests at another server, such as the
 * loopback stand-in in stubs/.
 */
public class TPNSManager {

    public static String URL = System.getProperty("tpns.url", "https://push.iotcplatform.com:7380/tpns?");

    /**
     * A random id made on first use and kept in this install's preferences, so it stays the same
     * until the app's data is cleared.
     */
    public static synchronized String getUDID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tpns", Context.MODE_PRIVATE);
        String udid = prefs.getString("udid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("udid", udid).commit();
        }
        return udid;
    }

    /** The phone's language code, e.g. "en", for the text of the pushes. */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
