/*
 * A settings popup that shows the stored user, a switch for receiving notifications, and a button
 * that ends the session. Both the switch and the button call makeJsonObjectRequestREST_pref, which
 * posts a "guardar_preferencias_desde_app" JSON request to the server's login_app.cgi. The
 * server's reply decides whether "recibeNotificacion" is saved or whether the stored session is
 * wiped and the activity restarted. Logging out clears the stored credentials, the "sucesos" list
 * that MyFirebaseMessagingService accumulates, all posted notifications and WebView cookies, then
 * reopens MainActivity. All state is kept in the default SharedPreferences.
 */
package com.midavex.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserSettingActivity extends AppCompatActivity {

    private View button;
    /**
     * Shows the stored user name, or "-" when none is saved.
     */
    TextView usuario_save;
    String getUsuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pop);

        // Missing keys read as empty strings, so an absent storedUsuario_gestor_en_aula does not
        // equal "0" and leaves the switch visible.
        SharedPreferences prefs_switch = PreferenceManager.getDefaultSharedPreferences(this);
        String usuario_guardado = prefs_switch.getString("storedUsuario", "");
        String getNotificacion = prefs_switch.getString("recibeNotificacion", "");
        String usuario_gestor_en_aula = prefs_switch.getString("storedUsuario_gestor_en_aula", "");

        usuario_save = findViewById(R.id.usuarioguardado);



        if(!usuario_guardado.equals("")) {

            usuario_save.setText(usuario_guardado);

        } else {

            usuario_save.setText("-");

        }

        final SwitchCompat notificationSwitch = findViewById(R.id.switch_notificacion);



        // INVISIBLE rather than GONE hides the switch but keeps its layout space.
        if(usuario_gestor_en_aula.equals("0")) {

            Log.e("LOGS", "escondo prefs: ");
            notificationSwitch.setVisibility(View.INVISIBLE);

        }else{

            notificationSwitch.setVisibility(View.VISIBLE);

        }



        // When online, a user not flagged "0" first has the server told that notifications are off
        // and the session is closed. Every online user then has stored credentials, the "sucesos"
        // list, all notifications and cookies cleared, and is restarted at MainActivity. When
        // offline, only a toast is shown and nothing is cleared.
        final Button button = findViewById(R.id.bt_olvidar);
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        if (!isOnline()) {

                            Toast.makeText(UserSettingActivity.this, "No hay conexión a Internet", Toast.LENGTH_LONG).show();

                        } else {

                                if ((usuario_gestor_en_aula.equals("0"))) {

                                    Log.e("LOGS", "escondo prefs: ");

                                } else {


                                    // prefs de la notificacion
                                    String estado_notificacion = "-";
                                    String estadoSesion = "cerrar_sesion";
                                    // The request reads storedUsuario, storedDispositivo,
                                    // storedUrl and storedEs_gestor synchronously while building
                                    // its body, so it must run before the lines below blank those
                                    // keys. The reply arrives later, after the session is already
                                    // gone locally.
                                    makeJsonObjectRequestREST_pref(estado_notificacion, estadoSesion);

                                }


                                // The keys are blanked rather than removed; every check in this
                                // class reads them with an empty default, so blank and absent
                                // behave the same.
                                savePreferences("storedUsuario", "");
                                savePreferences("storedClave", "");
                                savePreferences("storedDispositivo", "");
                                savePreferences("storedCodigo_qr", "");
                                savePreferences("storedSin_back", "");
                                savePreferences("storedEs_gestor", "");
                                savePreferences("storedUsuario_gestor_en_aula", "");

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                if (prefs != null) {
                                    // Removing "sucesos" resets the running event count used by
                                    // MyFirebaseMessagingService; commit writes synchronously.
                                    prefs.edit().remove("sucesos").commit();
                                }

                                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                manager.cancelAll();


                                Log.e("LOGS", "Entro Cerrar Sesion");

                                // Cookies are removed asynchronously, with no callback to wait on.
                                CookieManager.getInstance().removeAllCookies(null);
                                // finishAffinity closes this activity and the ones below it in the
                                // task before MainActivity is started.
                                finishAffinity();

                                Intent intent_sesion = new Intent(UserSettingActivity.this, MainActivity.class);

                                intent_sesion.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                startActivity(intent_sesion);
                                Log.e("LOGS", "abro main sesion");



                        }

                    }
                }
        );


        // Only "X" counts as enabled; "-", an empty string or any other value shows the switch as
        // off.
        if (getNotificacion.equals("X")) {

            notificationSwitch.setChecked(true);

        } else {

            notificationSwitch.setChecked(false);
        }

        // The listener is attached after the initial setChecked, so restoring the saved state does
        // not send a request.
        notificationSwitch.setOnCheckedChangeListener(onCheckedChanged());



    }


    /**
     * On each toggle, sends the new state with "mantener_sesion"; when offline it returns without
     * sending or storing anything. Turning the switch off also drops the stored "sucesos" list at
     * once, while "recibeNotificacion" is only updated after the server answers "ok".
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChanged() {

        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (!isOnline()) {
                    Toast.makeText(UserSettingActivity.this, "No hay conexión a Internet", Toast.LENGTH_LONG).show();
                    return;
                }

                String estadoSesion = "mantener_sesion";

                if (isChecked) {
                    String estado_notificacion = "X";
                    makeJsonObjectRequestREST_pref(estado_notificacion, estadoSesion);
                } else {
                    String estado_notificacion = "-";
                    makeJsonObjectRequestREST_pref(estado_notificacion, estadoSesion);
                    // Limpiar datos específicos de notificaciones
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    if (prefs != null) {
                        prefs.edit().remove("sucesos").commit();
                    }
                }
            }
        };
    }

    /**
     * Posts a JSON body built from the stored user, the device and the given states. The target is
     * login_app.cgi under the stored base URL, with the "/aula" prefix only when storedEs_gestor
     * is "1"; for a non-gestor base B the URL is B + "/rest/login_app.cgi". A new Volley queue is
     * created on each call, and the reply is handled asynchronously.
     */
    public void makeJsonObjectRequestREST_pref(final String estado_notificacion, final String estadoSesion) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String url_guardada = prefs.getString("storedUrl", "");
        String usuario_guardado = prefs.getString("storedUsuario", "");
        String dispositivo = prefs.getString("storedDispositivo", "");

        String esGestor = prefs.getString("storedEs_gestor", "");
        String url;

            if(esGestor.equals("1")) {

                url = url_guardada + "/aula/rest/login_app.cgi";


            }else{

                url = url_guardada + "/rest/login_app.cgi";

            }

        Log.e("LOGS", "resultado rest se1" + url_guardada);

        Map<String, String> params = new HashMap<>();

        params.put("accion", "guardar_preferencias_desde_app");
        params.put("id_usuario", usuario_guardado);
        params.put("id_dispositivo", dispositivo);
        params.put("recibe_notificacion", estado_notificacion);
        params.put("estado_sesion", estadoSesion);

        JSONObject jsonObject = new JSONObject(params);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply without "resultado" throws JSONException, which is caught and
                        // only printed, so nothing is saved.
                        try {
                            String resultado = response.getString("resultado");
                            String cerrarSesion = "0";

                            // "usuario_no_existe" shows a toast. If a user and URL were stored
                            // when the request was built, it also blanks the session keys and
                            // relaunches this activity with its original intent. The return skips
                            // the "ok" branch.
                            if (resultado.equals("usuario_no_existe")) {
                                cerrarSesion = "1";
                                Toast.makeText(UserSettingActivity.this, "Usuario inexistente", Toast.LENGTH_SHORT).show();
                            }

                            if (cerrarSesion.equals("1")) {
                                // recarga la activity si ya hay una sesión guardada
                                    if (!usuario_guardado.equals("") && !url_guardada.equals("")) {
                                        savePreferences("storedUsuario", "");
                                        savePreferences("storedClave", "");
                                        savePreferences("storedDispositivo", "");
                                        savePreferences("storedCodigo_qr", "");
                                        savePreferences("storedSin_back", "");
                                        savePreferences("storedEs_gestor", "");
                                        savePreferences("storedUsuario_gestor_en_aula", "");

                                        finish();
                                        startActivity(getIntent());
                                        return ;
                                    }
                            }

                            // Only "ok" stores the choice, saving "X" for "X" and "-" for anything
                            // else; any other result leaves the stored preference unchanged.
                            if(resultado.equals("ok")){


                                Toast.makeText(UserSettingActivity.this, "Cambio guardado", Toast.LENGTH_SHORT).show();

                                // guarda la preferencia que recibe la notificación
                                if (estado_notificacion.equals("X")) {

                                    savePreferences("recibeNotificacion", "X");

                                } else {

                                    savePreferences("recibeNotificacion", "-");

                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            // Network and HTTP errors are only printed; the switch stays where the user left it
            // and no preference changes.
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        Volley.newRequestQueue(this).add(request);
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background.
     */
    private void savePreferences(String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A network that is still connecting counts as online; having no active network gives false.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }
}
