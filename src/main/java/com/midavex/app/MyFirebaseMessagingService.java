/*
 * Turns the data map of each incoming push message into one notification posted under id 1, so
 * every message replaces the previous one. Each body is appended to a JSON-array string kept in
 * default SharedPreferences under "sucesos". With one entry the message is shown alone; with more,
 * it becomes an inbox list of all stored bodies titled with the campus name. The tap target
 * depends on the "storedisRunning" preference, and dismissing the notification broadcasts
 * "notification_cancelled" to NotificationBroadcastReceiver. UserSettingActivity removes "sucesos"
 * on logout or when notifications are switched off, which restarts the count at one.
 */
package com.midavex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Only logs the refreshed registration token; nothing in this class sends it to the server.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN firebase", token);
    }

    private final static String CHANNEL_NAME = "Educativa";
    private final static String CHANNEL_DESC = "Novedades de Educativa";
    private final static String CHANNEL_ID = "id_01";

    /**
     * Builds the broadcast fired when the user dismisses the notification. Request code 1 keeps it
     * apart from the content intent's request code 0, and FLAG_CANCEL_CURRENT replaces any earlier
     * copy. FLAG_IMMUTABLE is added on API 31 and later, where a mutability flag is required.
     */
    protected PendingIntent getDeleteIntent() {
        Intent intent = new Intent(getApplicationContext(), NotificationBroadcastReceiver.class);
        intent.setAction("notification_cancelled");

        int pendingIntentFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
                : PendingIntent.FLAG_CANCEL_CURRENT;

        return PendingIntent.getBroadcast(getApplicationContext(), 1, intent, pendingIntentFlag);
    }

    /**
     * Reads the payload, builds the notification and posts it. The color string loses one leading
     * "#" and is parsed as base 16, so "#FF0000" gives 16711680 (0x00FF0000). Eight-digit values
     * above 7FFFFFFF exceed the int range and make parseInt throw. The channel is created before
     * notify runs so that the notification has a channel to post to on API 26 and later.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("Firebase", "Notificación recibida: " + remoteMessage.getData().toString());

        // Obtener datos del mensaje
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String body = data.get("body");
        String colorHex = data.get("color");
        String tipo = data.get("tipo");
        String urlFoto = data.get("url_foto");
        String link = data.get("link");
        String nombre_campus = data.get("nombre_campus");
        String url_escritorio = data.get("url_escritorio");

        // Convertir color
        int color = Integer.parseInt(colorHex.replaceFirst("^#", ""), 16);

        // Crear canal de notificación
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel(mNotifyMgr);

        // Crear builder de notificación
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setColor(color)
                        .setAutoCancel(true)
                        .setPriority(getNotificationPriority(tipo))
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setOnlyAlertOnce(true)
                        .setDeleteIntent(getDeleteIntent());

        // Configurar según tipo de notificación
        applyNotificationSettings(builder, tipo);

        // Manejo de sucesos acumulados
        ArrayList<String> stringArray = getStringArrayPref(this, "sucesos");
        // The list is read, extended and written back on every message, so its size is the number
        // of messages since "sucesos" was last removed; a third message gives sucesos = 3.
        stringArray.add(body);
        setStringArrayPref(this, "sucesos", stringArray);
        int sucesos = stringArray.size();

        // Configurar intent
        Intent notificationIntent;
        // A stored value of "1" sends the tap to SecondActivity; any other value, or a missing
        // one, sends it to MainActivity.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("storedisRunning", "").equals("1")) {
            notificationIntent = new Intent(this, SecondActivity.class);
        } else {
            notificationIntent = new Intent(this, MainActivity.class);
        }
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A single event opens its own link; once events are grouped, the tap opens url_escritorio
        // instead.
        notificationIntent.putExtra("link_from_server", (sucesos == 1) ? link : url_escritorio);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and overwrites its
        // extras, so the tap always carries the latest link_from_server.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Aplicar contenido a la notificación
        if (sucesos == 1) {
            // Notificación única
            if ("personal".equals(tipo)) {
                // Only a single notification of tipo "personal" fetches the sender photo; a failed
                // download or undecodable image leaves the notification without a large icon.
                Bitmap largeIcon = getBitmapFromURL(urlFoto);
                if (largeIcon != null) {
                    builder.setLargeIcon(largeIcon);
                }
            }
            builder.setContentIntent(contentIntent)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(R.drawable.ic_stat_logo_notificacion);
        } else {
            // Notificación múltiple (agrupada)
            builder.setContentIntent(contentIntent)
                    .setContentTitle(nombre_campus)
                    .setContentText(sucesos + " sucesos")
                    .setSmallIcon(R.drawable.ic_stat_logo_multiple_notificacion);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
                    .setBigContentTitle(nombre_campus);

            // Every stored body becomes an inbox line, oldest first, because the list is only ever
            // appended to.
            for (int i = 0; i < sucesos; i++) {
                inboxStyle.addLine(stringArray.get(i));
            }

            // From eight events on, the summary counts the events beyond seven and the total is
            // also set as the notification number. For example, 10 events give "+3 sucesos más"
            // and number 10, while 5 events give "5 sucesos".
            if (sucesos >= 8) {
                inboxStyle.setSummaryText("+" + (sucesos - 7) + " sucesos más");
                builder.setNumber(sucesos);
            } else {
                inboxStyle.setSummaryText(sucesos + " sucesos");
            }

            builder.setStyle(inboxStyle);
        }

        // Mostrar notificación
        mNotifyMgr.notify(1, builder.build());
    }

    /**
     * On API 26 and later, registers a high-importance channel that vibrates with a pattern of 0
     * ms wait, 300 on, 200 off, 300 on. Earlier versions have no channels and rely on the
     * builder's priority and defaults.
     */
    private void createNotificationChannel(NotificationManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
            );
            mChannel.setDescription(CHANNEL_DESC);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{0, 300, 200, 300});
            manager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Only "clase" and "personal" get the lights and sound defaults; any other tipo leaves the
     * builder without defaults. "personal" also vibrates the device for 750 ms immediately,
     * separately from the notification itself.
     */
    private void applyNotificationSettings(NotificationCompat.Builder builder, String tipo) {
        Log.d("Firebase", "Aplicando configuración para tipo: " + tipo);

        switch (tipo) {
            case "clase":
                builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND);
                break;
            case "personal":
                builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND);
                Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(750);
                break;
        }
    }

    /**
     * The priority only takes effect below API 26; from API 26 on, the channel's importance
     * decides instead.
     */
    private int getNotificationPriority(String tipo) {
        switch (tipo) {
            case "personal":
                return android.app.Notification.PRIORITY_HIGH;
            case "intercambio":
                return android.app.Notification.PRIORITY_LOW;
            default:
                return android.app.Notification.PRIORITY_DEFAULT;
        }
    }

    private int getNotificationDefault(String tipo) {
        Log.d("Firebase", "Notificación tipo: " + tipo);
        return (tipo.equals("personal")) ? (NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND) :
                (tipo.equals("clase")) ? (NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND) : 0;
    }

    /**
     * Downloads src and decodes it into a bitmap, returning null on any I/O error; decodeStream
     * also returns null when the bytes are not an image. The stream is closed by
     * try-with-resources, and the connection is disconnected in finally on every path.
     */
    private Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Stores the list as a single JSON array string; apply updates the in-memory preferences at
     * once, so the next message reads the new list.
     */
    private void setStringArrayPref(Context context, String key, ArrayList<String> values) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, new JSONArray(values).toString());
        editor.apply();
    }

    /**
     * Returns an empty list when the key is absent or the stored text does not parse as a JSON
     * array, so after "sucesos" is cleared the next message counts as one.
     */
    private ArrayList<String> getStringArrayPref(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(key, null);
        ArrayList<String> values = new ArrayList<>();
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return values;
    }
}
