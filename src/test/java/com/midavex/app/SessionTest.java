package com.midavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationCompat;

import campus.CampusServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Forced logout, the settings popup and its switch, log out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends CampusTestBase {

    @Before
    public void setUp() {
        Host.storeSession(base, "ana", "secreta");
        Host.prefs().edit().putString("storedDispositivo", "device-1").putString("storedSin_back", "0").commit();
    }

    private static Map<String, String> last(CampusServer server) {
        return server.received().get(server.received().size() - 1);
    }

    private static void assertSessionCleared() {
        SharedPreferences prefs = Host.prefs();
        for (String key : new String[]{"storedUsuario", "storedClave", "storedDispositivo", "storedCodigo_qr", "storedEs_gestor"}) {
            assertEquals(key, "", prefs.getString(key, ""));
        }
    }

    /** Waits until the activity finishes after clearing the session, with its message and the activity it starts. */
    private static void awaitSessionEnded(Activity activity, String message, Class<?> next) {
        Host.idleUntil(activity::isFinishing);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertSessionCleared();
        assertEquals(next.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void awaitForcedLogout(SecondActivity activity) {
        awaitSessionEnded(activity, "La sesión ha finalizado, debe validarse nuevamente.", MainActivity.class);
    }

    @Test
    public void accessPageMeansTheCampusClosedTheSession() {
        SecondActivity activity = BrowseTest.campus("url_login", base + "escritorio.cgi").get();
        WebView webView = activity.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, base + "acceso.cgi", null);

        awaitForcedLogout(activity);
        assertEquals("borrar_logout_usuario", last(server).get("accion"));
    }

    @Test
    public void managerLoginPageMeansTheCampusClosedTheSession() throws Exception {
        CampusServer gestor = Host.campus("login/", "aula/");
        String gestorBase = gestor.start();
        try {
            Host.storeSession(gestorBase, "ana", "secreta");
            Host.prefs().edit().putString("storedEs_gestor", "1").commit();
            SecondActivity activity = BrowseTest.campus("url_login", gestorBase + "aula/escritorio.cgi").get();
            WebView webView = activity.findViewById(R.id.webview);
            shadowOf(webView).getWebViewClient().onPageStarted(webView, gestorBase + "login/?query=query", null);

            awaitForcedLogout(activity);
            assertEquals("borrar_logout_usuario", last(gestor).get("accion"));
        } finally {
            gestor.stop();
        }
    }

    @Test
    public void notificationSwitchIsSavedOnTheCampus() {
        Host.prefs().edit().putString("recibeNotificacion", "X").putString("sucesos", "[\"a\"]").commit();
        UserSettingActivity popup = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        assertEquals("ana", ((TextView) popup.findViewById(R.id.usuarioguardado)).getText().toString());
        SwitchCompat toggle = popup.findViewById(R.id.switch_notificacion);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertTrue(toggle.isChecked());

        toggle.setChecked(false);
        assertFalse(Host.prefs().contains("sucesos"));
        Host.idleUntil(() -> "-".equals(Host.prefs().getString("recibeNotificacion", "")));
        assertEquals("Cambio guardado", ShadowToast.getTextOfLatestToast());
        Map<String, String> saved = last(server);
        assertEquals("guardar_preferencias_desde_app", saved.get("accion"));
        assertEquals("mantener_sesion", saved.get("estado_sesion"));

        toggle.setChecked(true);
        Host.idleUntil(() -> "X".equals(Host.prefs().getString("recibeNotificacion", "")));
    }

    @Test
    public void popupRules() {
        Host.prefs().edit().putString("storedUsuario_gestor_en_aula", "0").commit();
        UserSettingActivity hidden = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        assertEquals(View.INVISIBLE, hidden.findViewById(R.id.switch_notificacion).getVisibility());
        assertFalse(((SwitchCompat) hidden.findViewById(R.id.switch_notificacion)).isChecked());

        ConnectivityManager cm = (ConnectivityManager) hidden.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ((SwitchCompat) hidden.findViewById(R.id.switch_notificacion)).setChecked(true);
        assertEquals("No hay conexión a Internet", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        hidden.findViewById(R.id.bt_olvidar).performClick();
        assertEquals("No hay conexión a Internet", ShadowToast.getTextOfLatestToast());
        assertEquals("ana", Host.prefs().getString("storedUsuario", ""));
        shadowOf(cm).setActiveNetworkInfo(network);

        // A user the campus no longer knows.
        Host.prefs().edit().putString("storedUsuario", "borrada").putString("storedUsuario_gestor_en_aula", "1").commit();
        UserSettingActivity popup = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        ((SwitchCompat) popup.findViewById(R.id.switch_notificacion)).setChecked(true);
        awaitSessionEnded(popup, "Usuario inexistente", UserSettingActivity.class);
    }

    @Test
    public void logoutReportsAndClearsEverything() {
        Host.prefs().edit().putString("sucesos", "[\"a\"]").putString("storedCodigo_qr", "0").commit();
        CookieManager.getInstance().setCookie(base, "IdSession=abc");
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, new NotificationCompat.Builder(context, "id_01").setSmallIcon(R.drawable.ic_stat_logo_notificacion).build());
        UserSettingActivity popup = Robolectric.buildActivity(UserSettingActivity.class).setup().get();

        popup.findViewById(R.id.bt_olvidar).performClick();

        assertSessionCleared();
        assertEquals(base, Host.prefs().getString("storedUrl", ""));
        assertFalse(Host.prefs().contains("sucesos"));
        assertEquals(0, shadowOf(manager).size());
        assertNull(CookieManager.getInstance().getCookie(base));
        Intent main = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Host.idleUntil(() -> server.received().size() == 1);
        assertEquals("cerrar_sesion", last(server).get("estado_sesion"));
        assertEquals("ana", last(server).get("id_usuario"));
    }

    @Test
    public void logoutOfUserOutsideTheClassroomIsNotReported() throws Exception {
        Host.prefs().edit().putString("storedUsuario_gestor_en_aula", "0").commit();
        UserSettingActivity popup = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        popup.findViewById(R.id.bt_olvidar).performClick();

        assertSessionCleared();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(server.received().isEmpty());
    }
}
