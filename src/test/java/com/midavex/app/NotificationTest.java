package com.midavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Receive a push notification and dismiss it; the test plays the push server. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private MyFirebaseMessagingService service;
    private NotificationManager manager;

    @Before
    public void setUp() {
        Host.startFirebase();
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification push(String body, String tipo, String urlFoto) {
        Bundle data = new Bundle();
        data.putString("title", "Nuevo mensaje");
        data.putString("body", body);
        data.putString("color", "#1565C0");
        data.putString("tipo", tipo);
        data.putString("url_foto", urlFoto);
        data.putString("link", "https://campus.test/mensajeria.cgi?id=" + body);
        data.putString("nombre_campus", "Campus Test");
        data.putString("url_escritorio", "https://campus.test/escritorio.cgi");
        service.onMessageReceived(new RemoteMessage(data));
        return shadowOf(manager).getNotification(1);
    }

    private static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messagesArePostedAndGrouped() {
        Notification one = push("uno", "clase", "");
        assertEquals("Nuevo mensaje", one.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("uno", one.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_logo_notificacion, one.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), tap(one).getComponent().getClassName());
        assertEquals("https://campus.test/mensajeria.cgi?id=uno", tap(one).getStringExtra("link_from_server"));

        Host.prefs().edit().putString("storedisRunning", "1").commit();
        Notification two = push("dos", "clase", "");
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Campus Test", two.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 sucesos", two.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_logo_multiple_notificacion, two.getSmallIcon().getResId());
        assertEquals(Arrays.asList("uno", "dos"), Arrays.asList(Arrays.stream(
                two.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).map(CharSequence::toString).toArray()));
        assertEquals(SecondActivity.class.getName(), tap(two).getComponent().getClassName());
        assertEquals("https://campus.test/escritorio.cgi", tap(two).getStringExtra("link_from_server"));
    }

    @Test
    public void priorityFollowsTheType() {
        assertEquals(Notification.PRIORITY_HIGH, push("a", "personal", "").priority);
        Host.prefs().edit().remove("sucesos").commit();
        assertEquals(Notification.PRIORITY_LOW, push("b", "intercambio", "").priority);
        assertEquals(Notification.PRIORITY_DEFAULT, push("c", "clase", "").priority);
    }

    @Test
    public void personalMessageShowsThePhotoWhenItLoads() throws Exception {
        HttpServer photos = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/mipmap-mdpi/ic_launcher.png"));
        photos.createContext("/foto.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        photos.start();
        String url = "http://127.0.0.1:" + photos.getAddress().getPort() + "/foto.png";
        try {
            assertNotNull(push("con foto", "personal", url).getLargeIcon());
            Host.prefs().edit().remove("sucesos").commit();
            assertNull(push("sin foto", "personal", url.replace("foto.png", "falta.png")).getLargeIcon());
        } finally {
            photos.stop(0);
        }
    }

    @Test
    public void summaryCountsEventsBeyondSeven() {
        Notification seventh = null;
        for (int i = 1; i <= 7; i++) {
            seventh = push("suceso " + i, "clase", "");
        }
        assertEquals("7 sucesos", seventh.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertEquals(0, seventh.number);

        Notification tenth = null;
        for (int i = 8; i <= 10; i++) {
            tenth = push("suceso " + i, "clase", "");
        }
        assertEquals("+3 sucesos más", tenth.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertEquals(10, tenth.number);
    }

    @Test
    public void dismissingStartsTheCountAgain() throws Exception {
        push("uno", "clase", "");
        Notification grouped = push("dos", "clase", "");

        grouped.deleteIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(Host.prefs().contains("sucesos"));

        Notification single = push("tres", "clase", "");
        assertEquals("tres", single.extras.getString(Notification.EXTRA_TEXT));
    }
}
