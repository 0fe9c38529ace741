/*
 * Robolectric tests of MainActivity's login against the CampusServer that CampusTestBase starts
 * and stops around each test. Form tests fill the four fields and press the button. Answers arrive
 * from other threads, so awaitStarted and toastAfter run the main looper through Host.idleUntil
 * until an activity start or a toast shows up. Assertions cover the request body the server
 * received, the values written to the default SharedPreferences, and the intent that opens
 * SecondActivity. Other tests seed a stored session and launch without the form, to check
 * resuming, a rejected session and a logged-out QR user.
 */
package com.midavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import campus.CampusServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in from the form, resume a stored session, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends CampusTestBase {

    @Before
    public void setUp() {
        // A fixed ANDROID_ID so the device id can be compared in the request body and in
        // preferences.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /**
     * Builds MainActivity from the launcher intent, with extras merged in when given. BrowseTest
     * uses it too.
     */
    static MainActivity launch(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void fill(MainActivity activity, String url, String user, String password, boolean privacy) {
        ((EditText) activity.findViewById(R.id.urlusuario)).setText(url);
        ((EditText) activity.findViewById(R.id.idusuario)).setText(user);
        ((EditText) activity.findViewById(R.id.claveusuario)).setText(password);
        ((CheckBox) activity.findViewById(R.id.checkBox_privacidad)).setChecked(privacy);
        // The click comes last, after every field is set.
        activity.findViewById(R.id.bt).performClick();
    }

    /** The next activity started, past the permission requests that Android shows itself. */
    static Intent awaitStarted(MainActivity activity) {
        // Intents with no component are the permission requests that Android shows itself. They
        // are popped and the wait goes on until an intent with a component is queued, which is
        // then returned.
        Host.idleUntil(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                shadowOf(activity).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String toastAfter(Runnable action) {
        // Clears earlier toasts, so the wait ends only on a toast caused by this action.
        ShadowToast.reset();
        action.run();
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logsInFromTheForm() {
        MainActivity activity = launch(null);
        // The URL is given without its trailing slash, yet the start URL and stored URL below are
        // the base with the slash.
        fill(activity, base.substring(0, base.length() - 1), "ana", "secreta", true);

        Intent started = awaitStarted(activity);
        assertEquals(SecondActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(base + "escritorio.cgi", started.getStringExtra("url_login"));
        Map<String, String> login = server.received().get(0);
        assertEquals("login_desde_app", login.get("accion"));
        // The password is sent and stored as MainActivity.md5 of what was typed.
        assertEquals(MainActivity.md5("secreta"), login.get("clave_usuario"));
        assertEquals("device-1", login.get("id_dispositivo"));
        SharedPreferences prefs = Host.prefs();
        assertEquals(base, prefs.getString("storedUrl", ""));
        assertEquals("ana", prefs.getString("storedUsuario", ""));
        assertEquals(MainActivity.md5("secreta"), prefs.getString("storedClave", ""));
        // A login from the form stores "0" as the QR flag.
        assertEquals("0", prefs.getString("storedCodigo_qr", ""));
        assertEquals("device-1", prefs.getString("storedDispositivo", ""));
        // Version and notification setting are stored later than the start of SecondActivity, so
        // the test waits for both keys.
        Host.idleUntil(() -> prefs.contains("storedVersion") && prefs.contains("recibeNotificacion"));
        assertEquals("9.5", prefs.getString("storedVersion", ""));
        assertEquals("-", prefs.getString("recibeNotificacion", ""));
    }

    @Test
    public void formMessages() throws Exception {
        MainActivity activity = launch(null);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the form refuse at once; the saved info is put back for the
        // checks below.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("No hay conexión a Internet", toastAfter(() -> fill(activity, base, "ana", "secreta", true)));
        shadowOf(cm).setActiveNetworkInfo(network);

        assertEquals("Por favor lea atentamente y acepte nuestra política de privacidad.",
                toastAfter(() -> fill(activity, base, "ana", "secreta", false)));
        assertEquals("Por favor ingrese su id de usuario", toastAfter(() -> fill(activity, base, "", "secreta", true)));
        assertEquals("Por favor ingrese su clave", toastAfter(() -> fill(activity, base, "ana", "", true)));
        // A path under the campus where nothing is installed gives the wrong-URL message.
        assertEquals("Url mal ingresada, no hay un campus aulavia instalado",
                toastAfter(() -> fill(activity, base + "nada/", "ana", "secreta", true)));

        // A URL without scheme gets https://; nothing listens on that port.
        String bare;
        // Binds a free port and closes it again, so the port has no listener.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            bare = "127.0.0.1:" + free.getLocalPort();
        }
        assertEquals("Url mal ingresada, no hay un campus aulavia instalado",
                toastAfter(() -> fill(activity, bare, "ana", "secreta", true)));
        assertTrue(((EditText) activity.findViewById(R.id.urlusuario)).getText().toString().startsWith("https://" + bare));
        // The progress bar is hidden again after a failed attempt.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBarLog).getVisibility());
    }

    @Test
    public void rejectedLogins() {
        MainActivity activity = launch(null);
        assertEquals("El usuario o clave ingresado es incorrecto", toastAfter(() -> fill(activity, base, "ana", "otra", true)));
        assertEquals("El usuario o clave ingresado es incorrecto", toastAfter(() -> fill(activity, base, "nadie", "x", true)));
        assertEquals("", Host.prefs().getString("storedUsuario", ""));
        // A rejected login stores no user and starts nothing.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void loginRefusedByTheServerEndsWithAMessage() throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            // HEAD gets 200 so the campus check passes, and every other request gets 403 with no
            // body (-1). The login step then fails with the connection message.
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("HEAD") ? 200 : 403, -1);
            exchange.close();
        });
        refusing.start();
        try {
            MainActivity activity = launch(null);
            assertEquals("No se pudo conectar con el campus, intente nuevamente.", toastAfter(() ->
                    fill(activity, "http://127.0.0.1:" + refusing.getAddress().getPort() + "/", "ana", "secreta", true)));
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBarLog).getVisibility());
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void campusWithoutLoginEndpointIsIncompatible() throws Exception {
        // No endpoint directories, unlike the empty one that CampusTestBase passes, so the login
        // endpoint is missing.
        CampusServer old = Host.campus();
        String oldBase = old.start();
        try {
            MainActivity activity = launch(null);
            assertEquals("La versión del campus aulavia ingresado no es compatible con esta app",
                    toastAfter(() -> fill(activity, oldBase, "ana", "secreta", true)));
        } finally {
            old.stop();
        }
    }

    @Test
    public void managerCampusIsFoundUnderLogin() throws Exception {
        // Directories "login/" and "aula/": the login is found under login/ and the screen opens
        // aula/escritorio.cgi. storedUrl keeps the base, and "storedEs_gestor" turns "1".
        CampusServer gestor = Host.campus("login/", "aula/");
        String gestorBase = gestor.start();
        try {
            MainActivity activity = launch(null);
            fill(activity, gestorBase, "ana", "secreta", true);

            assertEquals(gestorBase + "aula/escritorio.cgi", awaitStarted(activity).getStringExtra("url_login"));
            SharedPreferences prefs = Host.prefs();
            assertEquals(gestorBase, prefs.getString("storedUrl", ""));
            assertEquals("1", prefs.getString("storedEs_gestor", ""));
            Host.idleUntil(() -> prefs.contains("storedUsuario_gestor_en_aula") && prefs.contains("storedVersion"));
            assertEquals("1", prefs.getString("storedUsuario_gestor_en_aula", ""));
        } finally {
            gestor.stop();
        }
    }

    @Test
    public void resumesStoredSessionAndHandsOnNotificationLink() {
        // Stores the hashed password, as a login from the form would.
        Host.storeSession(base, "ana", MainActivity.md5("secreta"));
        Intent extras = new Intent().putExtra("link_from_server", base + "foros.cgi?id=3");
        MainActivity activity = launch(extras);

        // With a stored session the form is hidden and the session resumes without input.
        assertEquals(View.GONE, activity.findViewById(R.id.main_layout).getVisibility());
        Intent started = awaitStarted(activity);
        assertEquals(SecondActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("notificacion_externa"));
        // The notification link is passed on under "link_from_server_main", with
        // "notificacion_externa" set to "1".
        assertEquals(base + "foros.cgi?id=3", started.getStringExtra("link_from_server_main"));
    }

    @Test
    public void storedSessionRejectedIsClearedAndFormShown() {
        Host.storeSession(base, "ana", "secreta");
        // The stored password no longer matches, so resuming is rejected.
        server.setPassword("ana", "cambiada");
        MainActivity activity = launch(null);

        Intent restart = awaitStarted(activity);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // User and password are cleared, and MainActivity restarts; built from that intent it
        // shows the form again.
        assertEquals("", Host.prefs().getString("storedUsuario", ""));
        assertEquals("", Host.prefs().getString("storedClave", ""));
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.main_layout).getVisibility());
    }

    @Test
    public void loggedOutQrUserMustValidateAgain() throws Exception {
        // A QR user with an empty stored password, whose session is then closed by another client
        // posting to the login endpoint.
        Host.storeSession(base, "ana", "");
        Host.prefs().edit().putString("storedCodigo_qr", "1").commit();
        Map<String, String> logout = Map.of("accion", "guardar_preferencias_desde_app", "id_usuario", "ana",
                "recibe_notificacion", "-", "estado_sesion", "cerrar_sesion");
        Host.post(base + "rest/login_app.cgi", logout);
        MainActivity activity = launch(null);

        awaitStarted(activity);
        assertEquals("La sesión ha finalizado, debe validarse nuevamente.", ShadowToast.getTextOfLatestToast());
        // The app's request, received second, carries "codigo_qr" as "1".
        assertEquals("1", server.received().get(1).get("codigo_qr"));
        assertEquals("", Host.prefs().getString("storedUsuario", ""));
    }
}
