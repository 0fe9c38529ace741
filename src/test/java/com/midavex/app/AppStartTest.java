/*
 * Robolectric tests that start each app component the way Android would and check that it comes
 * up. The launcher intent resolves to MainActivity, which shows its login form. SecondActivity
 * loads the URL passed in its "url_login" extra. UserSettingActivity shows "-" when no user is
 * stored, and MyFirebaseMessagingService can be created. setUp puts the Firebase init provider in
 * place before every test, as a device does before any activity.
 */
package com.midavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts as Android starts it, and each screen opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        Host.startFirebase();
    }

    @Test
    public void launcherOpensTheLoginForm() {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest has no launcher activity, so the
        // intent is checked before it is used.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // views set up in any of these are in place.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout).getVisibility());
        // Checks each of the five views of the login form, ending with the button.
        for (int id : new int[]{R.id.urlusuario, R.id.idusuario, R.id.claveusuario, R.id.checkBox_privacidad, R.id.bt}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void secondActivityLoadsTheLoginUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class)
                .putExtra("url_login", "https://campus.test/escritorio.cgi");
        SecondActivity activity = Robolectric.buildActivity(SecondActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.webview);
        // No page is fetched: the shadow only records the last loadUrl argument.
        assertEquals("https://campus.test/escritorio.cgi", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void settingsPopupShowsDashWithoutStoredUser() {
        UserSettingActivity activity = Robolectric.buildActivity(UserSettingActivity.class).setup().get();

        // Fresh default preferences hold no user, so the view shows the placeholder.
        assertEquals("-", ((TextView) activity.findViewById(R.id.usuarioguardado)).getText().toString());
    }

    @Test
    public void messagingServiceStarts() {
        // setupService creates the service and runs its onCreate.
        assertNotNull(Robolectric.setupService(MyFirebaseMessagingService.class));
    }
}
