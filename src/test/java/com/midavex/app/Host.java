package com.midavex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.provider.FirebaseInitProvider;

import campus.CampusServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.robolectric.Robolectric;

/** The parts of the Android host that Robolectric leaves to a test. */
final class Host {

    private Host() {
    }

    /** Android starts the app's content providers before any activity; Robolectric does not. */
    static void startFirebase() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.midavex.app.firebaseinitprovider");
    }

    static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Runs the paused main looper until the condition holds, as answers arrive from other threads. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A campus stand-in with one user, ana, whose password is "secreta". */
    static CampusServer campus(String... endpointDirs) {
        return new CampusServer("9.5", Map.of("ana", "secreta"), endpointDirs);
    }

    static void storeSession(String url, String user, String password) {
        prefs().edit().putString("storedUrl", url).putString("storedUsuario", user)
                .putString("storedClave", password).commit();
    }

    /** What another client of the campus sends, outside the app. */
    static void post(String url, Map<String, String> body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
        }
        connection.getInputStream().readAllBytes();
    }
}
