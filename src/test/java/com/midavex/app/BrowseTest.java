/*
 * Robolectric tests of SecondActivity, the WebView screen for the campus, and of MainActivity's
 * launcher shortcut. Before each test a session whose URL is CAMPUS is stored in the default
 * SharedPreferences. Each test then opens SecondActivity through campus() with a "url_login" or
 * "link_from_server" extra. It drives the screen with clicks, key events and direct calls on the
 * WebView client. It checks the WebView shadow's record of loads, back steps, reloads and history
 * clears, and the preference flags the activity writes. No renderer runs, so visit() plays its
 * part by pushing history entries. getUrl() then follows what the test pushed.
 */
package com.midavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Browse the campus, runtime permissions, the launcher shortcut. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Ends in a slash so page names are appended directly; LinksTest uses the same base.
     */
    static final String CAMPUS = "https://campus.test/";

    @Before
    public void setUp() {
        Host.startFirebase();
        // The stored password is plain text here; these tests never log in against a server.
        Host.storeSession(CAMPUS, "ana", "secreta");
    }

    /**
     * Builds SecondActivity with one string extra and runs it to resumed. It returns the
     * controller rather than the activity, so a test can recreate, pause or stop it. LinksTest
     * opens its screens through this too.
     */
    static ActivityController<SecondActivity> campus(String extra, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class).putExtra(extra, url);
        return Robolectric.buildActivity(SecondActivity.class, intent).setup();
    }

    @Test
    public void campusOpensAndFollowsTheActivityLife() {
        ActivityController<SecondActivity> controller = campus("url_login", CAMPUS + "escritorio.cgi");
        SecondActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(CAMPUS + "escritorio.cgi", shadowOf(webView).getLastLoadedUrl());
        assertEquals("1", Host.prefs().getString("storedisRunning", ""));

        activity.findViewById(R.id.inicio).performClick();
        // getNextStartedActivity removes the intent it returns, so each start is checked once.
        assertEquals(UserSettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A key on the recreated activity, before its page has an address again.
        SecondActivity recreated = controller.recreate().get();
        // recreate() destroys the activity and builds a new one whose WebView has no pushed
        // history, so getUrl() is null. A non-back key must still be passed on (false) without
        // failing on that null address.
        assertFalse(recreated.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));

        // Only pause and stop run; the flag is already "0" after stop.
        controller.pause().stop();
        assertEquals("0", Host.prefs().getString("storedisRunning", ""));
    }

    @Test
    public void notificationLinkIsLoadedAndEventsCleared() {
        // Seeds stored events, which opening from a notification link must remove, as a dismissed
        // notification does.
        Host.prefs().edit().putString("sucesos", "[\"a\"]").commit();
        SecondActivity activity = campus("link_from_server", CAMPUS + "foros.cgi?id=3").get();

        assertEquals(CAMPUS + "foros.cgi?id=3", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        assertFalse(Host.prefs().contains("sucesos"));
    }

    /** The renderer's part: a page visited enters the WebView's history. */
    static void visit(WebView webView, String url) {
        // pushEntryToHistory sets the shadow's current URL and adds a back step, which is what a
        // finished navigation leaves.
        shadowOf(webView).pushEntryToHistory(url);
    }

    private static void backKey(SecondActivity activity) {
        // The return value is ignored; only the effect on the WebView and preferences is checked.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backButtonAndKeyStayOnTheDesk() {
        SecondActivity activity = campus("url_login", CAMPUS + "escritorio.cgi").get();
        WebView webView = activity.findViewById(R.id.webview);
        View backButton = activity.findViewById(R.id.back_tool);
        // The first entry is the desk page that was loaded at start.
        visit(webView, CAMPUS + "escritorio.cgi");

        visit(webView, CAMPUS + "foros.cgi");
        // From a page that is neither the desk nor next to the access page, the back button goes
        // back one step.
        backButton.performClick();
        assertEquals(CAMPUS + "escritorio.cgi", webView.getUrl());

        visit(webView, CAMPUS + "foros.cgi");
        backKey(activity);
        assertEquals(CAMPUS + "escritorio.cgi", webView.getUrl());
        // One goBack from the button and one from the key, so the count is 2.
        assertEquals(2, shadowOf(webView).getGoBackInvocations());

        // On the desk and on the access page, or just after the access page, the back steps stay.
        visit(webView, CAMPUS + "foros.cgi");
        // Trace: the history now ends on the desk, so neither press below may call goBack. After
        // the next two visits the access page sits just behind forums, and again neither press
        // goes back. The count stays 2 and the URL stays on forums.
        visit(webView, CAMPUS + "escritorio.cgi");
        backButton.performClick();
        backKey(activity);
        visit(webView, CAMPUS + "acceso.cgi");
        visit(webView, CAMPUS + "foros.cgi");
        backButton.performClick();
        backKey(activity);
        assertEquals(CAMPUS + "foros.cgi", webView.getUrl());
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        // Back presses that are refused must not finish the activity either.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAfterQrOrNotificationEntryClearsHistory() {
        SecondActivity activity = campus("url_login", CAMPUS + "escritorio.cgi").get();
        WebView webView = activity.findViewById(R.id.webview);
        visit(webView, CAMPUS + "escritorio.cgi");
        visit(webView, CAMPUS + "foros.cgi");

        // With "storedSin_back" at "1", back clears the WebView history instead of stepping back
        // and resets the flag to "0".
        Host.prefs().edit().putString("storedSin_back", "1").commit();
        activity.findViewById(R.id.back_tool).performClick();
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertEquals("0", Host.prefs().getString("storedSin_back", ""));

        Host.prefs().edit().putString("storedSin_back", "1").commit();
        backKey(activity);
        assertEquals("0", Host.prefs().getString("storedSin_back", ""));
        // Neither press went through goBack, since the flag turned both into a history clear.
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void swipeReloads() throws Exception {
        SecondActivity activity = campus("url_login", CAMPUS + "escritorio.cgi").get();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // SwipeRefreshLayout has no public getter for its listener, so reflection reads the
        // private field "mListener". This depends on the library's field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);

        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // One refresh gives exactly one reload of the WebView.
        assertEquals(1, shadowOf((WebView) activity.findViewById(R.id.webview)).getReloadInvocations());
    }

    @Test
    public void progressAndPageTweaksByVersion() {
        SecondActivity activity = campus("url_login", CAMPUS + "escritorio.cgi").get();
        WebView webView = activity.findViewById(R.id.webview);
        // The client that the activity registered on the WebView; calling it directly acts as the
        // renderer's page events.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View progress = activity.findViewById(R.id.progressBarSA);

        client.onPageStarted(webView, CAMPUS + "programas.cgi", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The version is stored between start and finish because onPageFinished chooses its page
        // tweak from it.
        Host.prefs().edit().putString("storedVersion", "10.2").commit();
        client.onPageFinished(webView, CAMPUS + "programas.cgi");
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // The tweak is applied through loadUrl, so the last loaded URL holds its text. On version
        // 10.2 the programs page gets the "btn_editar" tweak, and the back tool shows on a page
        // other than the desk.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("btn_editar"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back_tool).getVisibility());

        Host.prefs().edit().putString("storedVersion", "9.4").commit();
        // On version 9.4 the desk page gets the "cerrado_sesion_aula" tweak without "btn_editar",
        // and the back tool is hidden on the desk.
        client.onPageFinished(webView, CAMPUS + "escritorio.cgi");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("cerrado_sesion_aula"));
        assertFalse(shadowOf(webView).getLastLoadedUrl().contains("btn_editar"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.back_tool).getVisibility());
    }

    @Test
    public void missingPermissionsAreRequestedAndNotificationsOnlyOnce() {
        SecondActivity first = campus("url_login", CAMPUS + "escritorio.cgi").get();
        // Creating the activity asks for every runtime permission still missing, all in one
        // request.
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        List<String> permissions = Arrays.asList(asked.requestedPermissions);
        assertTrue(permissions.containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS)));

        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Every permission is denied, which is what the next activity sees as already asked.
        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);

        SecondActivity second = campus("url_login", CAMPUS + "escritorio.cgi").get();
        List<String> again = Arrays.asList(shadowOf(second).getLastRequestedPermission().requestedPermissions);
        assertTrue(again.contains(Manifest.permission.CAMERA));
        // Camera is asked again after a denial, but notifications are asked only the first time.
        assertFalse(again.contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void shortcutIsAddedOnce() {
        // Any shortcut sent while launching counts as well. Exactly one broadcast after launch
        // plus two calls shows the shortcut is sent at most once.
        MainActivity activity = LoginTest.launch(null);
        activity.createShortCut();
        activity.createShortCut();

        List<Intent> shortcuts = new java.util.ArrayList<>();
        // The shadow application records every broadcast; only the legacy launcher action for
        // installing shortcuts is kept.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                shortcuts.add(sent);
            }
        }
        assertEquals(1, shortcuts.size());
        Intent shortcut = shortcuts.get(0);
        assertEquals("Campus Aulavia", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The icon is compared by resource name, which is what ShortcutIconResource carries.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getResourceName(R.mipmap.ic_launcher), icon.resourceName);
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
    }
}
