package com.midavex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.provider.FirebaseInitProvider;

import java.util.function.BooleanSupplier;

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
}
