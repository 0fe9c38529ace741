package com.midavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;

import campus.CampusServer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Log in by QR code and finish the QR session inside the campus. */
@RunWith(RobolectricTestRunner.class)
public class QrLoginTest extends CampusTestBase {

    /** Opens the scanner through the layout's QR button, as the user does. */
    private static MainActivity openScanner() {
        return openScanner(LoginTest.launch(null));
    }

    private static MainActivity openScanner(MainActivity activity) {
        ((CheckBox) activity.findViewById(R.id.checkBox_privacidad)).setChecked(true);
        ViewGroup form = activity.findViewById(R.id.main_layout);
        form.getChildAt(form.getChildCount() - 1).performClick();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ZXingScannerView);
        return activity;
    }

    private static Result qr(String text) {
        return new Result(text, null, null, BarcodeFormat.QR_CODE);
    }

    @Test
    public void qrCodeOpensTheCampus() {
        MainActivity activity = openScanner();
        String code = server.issueTemporalAccess("ana", false);
        activity.handleResult(qr(code));

        Intent started = LoginTest.awaitStarted(activity);
        assertEquals(SecondActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(base + "acceso.cgi?temporal_access=" + code.substring(code.indexOf('=') + 1),
                started.getStringExtra("url_login"));
        assertEquals("1", started.getStringExtra("Desde_QR"));
        SharedPreferences prefs = Host.prefs();
        assertEquals(base, prefs.getString("storedUrl", ""));
        assertEquals("1", prefs.getString("storedSin_back", ""));
        assertEquals("", prefs.getString("storedEs_gestor", ""));
    }

    @Test
    public void newFormQrCodeMarksTheManagerCampus() {
        MainActivity activity = openScanner();
        activity.handleResult(qr(server.issueTemporalAccess("ana", true)));

        Intent started = LoginTest.awaitStarted(activity);
        assertTrue(started.getStringExtra("url_login").startsWith(base + "login/login_temporal_link/"));
        assertEquals(base, Host.prefs().getString("storedUrl", ""));
        assertEquals("1", Host.prefs().getString("storedEs_gestor", ""));
    }

    @Test
    public void otherCodesAndBackLeaveTheScanner() {
        MainActivity activity = openScanner();
        activity.handleResult(qr("https://otro.sitio/promo"));
        assertEquals("La url del codigo no es valida", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        MainActivity scanning = openScanner();
        scanning.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(scanning.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(scanning).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scannerReleasesTheCameraWhilePaused() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup content = openScanner(controller.get()).findViewById(android.R.id.content);
        Host.idleUntil(() -> cameraOf(content.getChildAt(0)) != null);
        Camera camera = cameraOf(content.getChildAt(0)).mCamera;

        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        Host.idleUntil(() -> cameraOf(content.getChildAt(0)) != null);
    }

    /** The camera that the scanner holds open, if any. */
    private static CameraWrapper cameraOf(View scanner) {
        try {
            Field wrapper = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
            wrapper.setAccessible(true);
            return (CameraWrapper) wrapper.get(scanner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** SecondActivity as the QR login opens it, and the campus page's start as the renderer reports it. */
    private SecondActivity enterFromQr() throws Exception {
        String code = server.issueTemporalAccess("ana", false);
        String link = base + "acceso.cgi?temporal_access=" + code.substring(code.indexOf('=') + 1);
        Host.prefs().edit().putString("storedUrl", base).putString("storedSin_back", "1").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class)
                .putExtra("url_login", link).putExtra("Desde_QR", "1");
        SecondActivity activity = Robolectric.buildActivity(SecondActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());

        HttpURLConnection page = (HttpURLConnection) new URL(link).openConnection();
        String cookie = page.getHeaderField("Set-Cookie");
        CookieManager.getInstance().setCookie(link, cookie);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, link, null);
        return activity;
    }

    @Test
    public void qrSessionIsFinishedInsideTheCampus() throws Exception {
        enterFromQr();
        SharedPreferences prefs = Host.prefs();
        Host.idleUntil(() -> prefs.contains("storedVersion") && prefs.contains("recibeNotificacion"));

        assertEquals("ana", prefs.getString("storedUsuario", ""));
        assertEquals("1", prefs.getString("storedCodigo_qr", ""));
        Map<String, String> login = server.received().get(1);
        assertEquals("login_desde_app", login.get("accion"));
        assertEquals("1", login.get("login_desde_qr"));
        assertEquals("ana", login.get("id_usuario"));
    }

    @Test
    public void rejectedQrLoginClearsTheSession() throws Exception {
        Host.post(base + "rest/login_app.cgi", Map.of("accion", "guardar_preferencias_desde_app",
                "id_usuario", "ana", "recibe_notificacion", "-", "estado_sesion", "cerrar_sesion"));
        SecondActivity activity = enterFromQr();

        Host.idleUntil(activity::isFinishing);
        assertEquals("La sesión ha finalizado, debe validarse nuevamente.", ShadowToast.getTextOfLatestToast());
        assertEquals("", Host.prefs().getString("storedUsuario", ""));
        assertEquals("", Host.prefs().getString("storedCodigo_qr", ""));
    }
}
