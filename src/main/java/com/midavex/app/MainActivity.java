/*
 * Runs the sign-in screen for a campus site. The user signs in either by typing a site URL, user
 * id and password, or by scanning a QR code whose link leads to a temporary-access login. A typed
 * sign-in goes through a fixed chain: makeJsonObjectRequestREST adds a trailing slash,
 * checkUrlAcceso sends a HEAD request to the site, checkUrlLogin looks for the login endpoint, and
 * its onPostExecute posts the JSON login. On success the user, hashed password, base URL and role
 * flags are kept in the default SharedPreferences, three follow-up sync requests are queued, and
 * SecondActivity opens. On the next launch, onCreate finds those stored values and replays the
 * same chain without showing the form. The fields getUrl, getUsuario, getClave and getQR carry the
 * input between the click handler, the background tasks and the Volley callbacks.
 */
package com.midavex.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.Result;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Also serves as the ZXing result handler, so every barcode the scanner view decodes comes back to
 * handleResult on this instance.
 */
public class MainActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {


    Button bt;
    EditText urlcampus ,usuario, clave;

    /**
     * Working values for one sign-in attempt. getUrl gets a trailing slash in
     * makeJsonObjectRequestREST and may be extended with login/ or aula/ by checkUrlLogin.
     * getClave holds the MD5 hex digest, never the typed text. getQR is set only on the stored QR
     * auto-login path.
     */
    String getUrl, getUsuario, getClave, getQR, FaultCodigo ;

    String TAG = "Response";
    SoapPrimitive resultString;
    private ZXingScannerView zXingScannerView;
    /**
     * Set to "1" when scan swaps the layout for the camera view. onKeyDown reads it to decide
     * whether the back key should rebuild the form.
     */
    private String usando_camara;
    String miurl;
    Button btqr;
    public String get_usando_camara()
    {
        return usando_camara;
    }

    public void set_usando_camara(String using)
    {
        usando_camara = using;
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the channel before anything else runs. On devices below API 26 the call does
        // nothing.
        createNotificationChannel();
        setContentView(R.layout.activity_main);
        // Get token
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("FCM Token", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                savePreferences("token_fire", token);

                // Log
                Log.d("new FCM Token", "Token: "+token);
            }
        });

        bt = findViewById(R.id.bt);
        urlcampus = findViewById(R.id.urlusuario);
        usuario = findViewById(R.id.idusuario);
        clave = findViewById(R.id.claveusuario);
        final CheckBox checkBox = findViewById(R.id.checkBox_privacidad);
        // These keys are written by a successful login in checkUrlLogin.onPostExecute, and they
        // are cleared by the failure branches there and in checkUrlAcceso.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String url_guardada = prefs.getString("storedUrl", "");
        String usuario_guardado = prefs.getString("storedUsuario", "");
        String clave_guardada = prefs.getString("storedClave", "");
        String codigoqr_guardado = prefs.getString("storedCodigo_qr","");
        Log.e(TAG, "codigo_qr: " + codigoqr_guardado);

        // The saved URL is restored only when one exists. The empty branch leaves the field as the
        // layout defines it.
        if (url_guardada.equals("")) {
        } else {
            urlcampus.setText(url_guardada);
        }

        urlcampus.requestFocus();

        // A stored QR flag of "1" stands in for a missing password. For example, stored user "u1",
        // empty password, QR flag "1", a URL and a live connection make this false, so auto-login
        // runs. The same values with QR flag "0" show the form instead.
        if (usuario_guardado.equals("") || (clave_guardada.equals("") && !codigoqr_guardado.equals("1")) || url_guardada.equals("") || isOnline() == false) {


            // Checks run in a fixed order and stop at the first failure: connectivity, the privacy
            // checkbox, the URL, the user id, then the password. Only after all pass is the
            // password hashed and the request chain started.
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getUrl = urlcampus.getText().toString();
                    getUsuario = usuario.getText().toString();
                    getClave = clave.getText().toString();
                    // The whole string is lowercased, including any path, before validation and
                    // before it is stored.
                    getUrl = getUrl.toLowerCase();

                    if(!isOnline())
                    {
                        Toast.makeText(MainActivity.this, "No hay conexión a Internet", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!checkBox.isChecked() )
                    {
                        Toast.makeText(MainActivity.this, "Por favor lea atentamente y acepte nuestra política de privacidad.", Toast.LENGTH_SHORT).show();
                        return;
                    }


                    if (!URLUtil.isValidUrl(getUrl) && !Pattern.compile("^https://.*").matcher(getUrl).matches() && URLUtil.isValidUrl("https://" + getUrl)) {
                        getUrl = "https://" + getUrl;
                        urlcampus.setText(getUrl);
                    }

                    if (!URLUtil.isValidUrl(getUrl)) {
                        Toast.makeText(MainActivity.this, "Por favor ingrese una url válida con http://", Toast.LENGTH_SHORT).show();
                    } else if (getUsuario.matches("")) {
                        Toast.makeText(MainActivity.this, "Por favor ingrese su id de usuario", Toast.LENGTH_SHORT).show();
                    } else if (getClave.matches("")) {
                        Toast.makeText(MainActivity.this, "Por favor ingrese su clave", Toast.LENGTH_SHORT).show();
                    } else {
                        ProgressBar mprogressBar = findViewById(R.id.progressBarLog);
                        // Grey color for progress bar
                        mprogressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#525252"), PorterDuff.Mode.MULTIPLY);
                        mprogressBar.setVisibility(View.VISIBLE);
                        // Se envia y se guarda el md5 que recibe el campus, nunca la clave
                        getClave = md5(getClave);
                        makeJsonObjectRequestREST();
                    }
                }
            });


            // The span sits inside the checkbox text, so the view passed in is the checkbox
            // itself. Cancelling its pending input keeps a tap on the link from also counting as a
            // click on the checkbox.
            ClickableSpan clickableSpanPP = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    view.cancelPendingInputEvents();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aulavia.example/politica-privacidad-playstore.html"));
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                }
            };

            // Both spans cover the whole phrase. expandTemplate puts the styled phrase in place of
            // ^1 and keeps its spans. Without LinkMovementMethod on the checkbox, the
            // ClickableSpan would never receive taps.
            SpannableString pp = new SpannableString("Política de Privacidad");
            pp.setSpan(clickableSpanPP, 0, pp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pp.setSpan(new ForegroundColorSpan(Color.CYAN), 0, pp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            checkBox.setText(TextUtils.expandTemplate("He leído y acepto la ^1", pp));
            checkBox.setMovementMethod(LinkMovementMethod.getInstance());




            // Leaves onCreate so the stored-session auto-login below runs only when every stored
            // value is present.
            return;
        }

        // The form stays hidden while the stored session is replayed. If the chain fails and
        // clears the stored data, the activity is restarted so the form comes back.
        LinearLayout mainLayout = findViewById(R.id.main_layout);
        mainLayout.setVisibility(View.GONE);

        getUrl = url_guardada;
        getUsuario = usuario_guardado;

        // A stored password takes priority over the QR flag. When both exist, getQR stays null and
        // the login sends clave_usuario.
        if(!clave_guardada.equals(""))
        {
                getClave = clave_guardada;
        }
        else if(codigoqr_guardado.equals("1"))
        {
                getQR = codigoqr_guardado;
        }

        Log.e("LOGS", "url_guardada inicio " + getUrl);

        // Runs the same reachability-then-login chain as the button, using the stored values.
        makeJsonObjectRequestREST();

    }

    /**
     * Repeats the button's connectivity and privacy checks, then replaces the whole content view
     * with a camera scanner. The permission request is asynchronous and the code does not wait for
     * its answer. When the dialog closes, onResume runs again and restarts the camera, because
     * zXingScannerView is no longer null.
     */
    public void scan(View view)
    {
        if(!isOnline())
        {
            Toast.makeText(MainActivity.this, "No hay conexión a Internet", Toast.LENGTH_LONG).show();
            return;
        }

        CheckBox checkBox = findViewById(R.id.checkBox_privacidad);
        if(!checkBox.isChecked() )
        {
            Toast.makeText(MainActivity.this, "Por favor lea atentamente y acepte nuestra política de privacidad.", Toast.LENGTH_SHORT).show();
                return;
        }

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.CAMERA},5);
        }
        zXingScannerView = new ZXingScannerView(getApplicationContext());
        setContentView(zXingScannerView);
        zXingScannerView.setResultHandler(this);
        zXingScannerView.startCamera();
        // Lets the back key in onKeyDown tell that the camera view is showing.
        set_usando_camara("1");


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The code 5 pairs this callback with the request made in scan.
        if(requestCode == 5 && grantResults.length > 0){
            int grantResult = grantResults[0];

        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if(zXingScannerView != null) {
            zXingScannerView.setResultHandler(this);
            zXingScannerView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(zXingScannerView != null) {
            zXingScannerView.stopCamera();
        }
    }

    @Override
    public void handleResult(Result result) {
        Log.e("handler", result.getText());
        Log.e("handler", result.getBarcodeFormat().toString());

        final String text = result.getText();

        if(text.contains("temporal_access")) {
            // Stopping the scanner view and queueing the request are done on the main thread.
            // SincronizarREST_url_campus takes over from here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    zXingScannerView.removeAllViews();
                    zXingScannerView.stopCamera();
                    SincronizarREST_url_campus(text);
                }
            });
        }
        else
        {
            zXingScannerView.removeAllViews();
            zXingScannerView.stopCamera();
            finish();
            startActivity(getIntent());
            Toast.makeText(MainActivity.this, "La url del codigo no es valida", Toast.LENGTH_SHORT).show();
        }

    }





    /**
     * Hashes the string's bytes in the platform default charset. BigInteger with signum 1 reads
     * the digest as a positive number, and toString(16) drops leading zero nibbles, so the loop
     * pads the result back to 32 characters. For example, a digest whose first byte is 0x0a gives
     * 31 hex digits and gets one "0" in front. If MessageDigest throws, the method returns null.
     */
    public static String md5(String s)
    {
        try
        {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            String hash = new BigInteger(1, messageDigest).toString(16); // Create complete hash
            while(hash.length() < 32)
            {
                hash = "0" + hash; // Add zeros to complete 32 chars
            }

            return hash; // return md5 hash
        }
        catch(Exception e){}
        return null;
    }


    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background. A
     * getString right after this call, such as in the SincronizarREST_* methods, therefore already
     * sees the new value.
     */
    private void savePreferences(String key, String value)
    {   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();


    }


    /**
     * Runs at most once per install of the activity's private preferences. The
     * PREF_KEY_SHORTCUT_ADDED flag is checked first and set with a synchronous commit after the
     * launcher broadcast. The shortcut opens this activity.
     */
    public void createShortCut()
    {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

        if(sharedPreferences.getBoolean("PREF_KEY_SHORTCUT_ADDED",false))
        {
            return;
        }

        Intent shortCutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortCutIntent.putExtra("duplicate", false);
        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Campus Aulavia");
        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));

        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getApplicationContext(), MainActivity.class));

        sendBroadcast(shortCutIntent);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("PREF_KEY_SHORTCUT_ADDED",true);
        editor.commit();
    }

   @SuppressWarnings("deprecation")
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
        { return true;}
       return false;}


  /**
   * Later steps add "rest/login_app.cgi", "login/" and "aula/" directly to getUrl, so it must end
   * in "/". For example, a URL ending in /campus becomes /campus/ here.
   */
  public void makeJsonObjectRequestREST() {

      Pattern pat_barra_final = Pattern.compile(".*/$");
      Matcher matcher_barra_final = pat_barra_final.matcher(this.getUrl);

      if (!matcher_barra_final.matches())
      {
          this.getUrl = this.getUrl + "/";
      }


      Log.e("LOGS", "chk acceso " + getUrl);

      // The chain continues in checkUrlAcceso.onPostExecute on the main thread once the HEAD
      // request finishes.
      new checkUrlAcceso().execute(this.getUrl);


}

        /**
         * Asks the server whether this user and device should get notifications. The endpoint
         * includes aula/ when storedEs_gestor is "1". A result of "X" stores "X" under
         * recibeNotificacion, and any other result stores "-". If the reply lacks "resultado", the
         * JSONException is caught and nothing is saved.
         */
        public void SincronizarREST_pref() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String usuario_guardado = prefs.getString("storedUsuario", "");
            String dispositivo_guardado = prefs.getString("storedDispositivo","");
            String url_guardada = prefs.getString("storedUrl", "");
            String loginurl = "";
            String Es_gestor = prefs.getString("storedEs_gestor","");
            if (Es_gestor.equals("1")) {
                loginurl = url_guardada + "/aula/rest/login_app.cgi";
                Log.e(TAG, "entro con gestor main rest: 1 " + loginurl);
            } else {
                loginurl = url_guardada + "/rest/login_app.cgi";
                Log.e(TAG, "entro sin gestor main rest: 1 " + loginurl);
            }
            Log.e("LOGS", "resultado rest ma1 " + url_guardada);
            // pass post parameters
            Map<String, String> params = new HashMap<>();
            params.put("accion", "obtener_preferencias_desde_app");
            params.put("id_usuario", usuario_guardado);
            params.put("id_dispositivo", dispositivo_guardado);



            JSONObject parameters = new JSONObject(params);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, loginurl, parameters,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject res) {
                            try {

                                String resultadoPrefs = res.getString("resultado");
                                Log.e(TAG, "resultadoPref notif main: " + resultadoPrefs);
                                if(resultadoPrefs.equals("X")){
                                    savePreferences("recibeNotificacion", "X");
                                }
                                else{
                                    savePreferences("recibeNotificacion", "-");
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "error12 ");
                    error.printStackTrace();

                }
            }
        ) ;


            // Each attempt gets 30 seconds. retry rethrows the error, so Volley makes no second
            // attempt and the failure goes straight to the error listener.
            jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 30 * 1000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 30 * 1000;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    throw error;
                }
            });


            // Each call builds a new Volley queue. The request runs asynchronously after this
            // method returns.
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            requestQueue.add(jsonObjectRequest);
    }


    /**
     * Fetches the server's version string for the stored user and saves it under storedVersion. An
     * empty result is saved as "". A missing key is caught and leaves the old value in place.
     */
    public void SincronizarREST_version() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String usuario_guardado = prefs.getString("storedUsuario", "");
        String url_guardada = prefs.getString("storedUrl", "");
        String loginurl = "";
        String Es_gestor = prefs.getString("storedEs_gestor","");
        if (Es_gestor.equals("1")) {
            loginurl = url_guardada + "/aula/rest/login_app.cgi";
            Log.e(TAG, "entro con gestor main rest: 2 " + loginurl);
        } else {
            loginurl = url_guardada + "/rest/login_app.cgi";
            Log.e(TAG, "entro sin gestor main rest: 2 " + loginurl);
        }
        Log.e("LOGS", "resultado rest ma2 " + url_guardada);
        // pass post parameters
        Map<String, String> params = new HashMap<>();
        params.put("accion", "obtener_version_desde_app");
        params.put("id_usuario", usuario_guardado);

        JSONObject parameters = new JSONObject(params);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, loginurl, parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject res) {
                        try {

                            String resultadoVersion = res.getString("resultado");
                            Log.e(TAG, "resultadoVer: " + resultadoVersion);
                            if(!resultadoVersion.equals("")){
                                savePreferences("storedVersion", resultadoVersion);
                            }
                            else{
                                savePreferences("storedVersion", "");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error10 ");
                error.printStackTrace();

            }
        }
        ) ;


        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 30 * 1000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 30 * 1000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });


        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Called only when the login URL ended in login/. It asks whether the stored user also exists
     * in the aula area. "usuario_no_existe" stores "0" under storedUsuario_gestor_en_aula, and any
     * other result stores "1".
     */
    public void SincronizarREST_usuario_gestor_en_aula() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String usuario_guardado = prefs.getString("storedUsuario", "");
        String url_guardada = prefs.getString("storedUrl", "");
        String Es_gestor = prefs.getString("storedEs_gestor","");

        Log.e("LOGS", "resultado rest usuario_guardado " + usuario_guardado);

        String loginurl = "";

        if (Es_gestor.equals("1")) {
            loginurl = url_guardada + "/aula/rest/login_app.cgi";
            Log.e(TAG, "entro con gestor main rest: 3 " + loginurl);
        } else {
            loginurl = url_guardada + "/rest/login_app.cgi";
            Log.e(TAG, "entro sin gestor main rest: 3 " + loginurl);
        }
        Log.e("LOGS", "resultado rest ma3 " + url_guardada);
        // pass post parameters
        Map<String, String> params = new HashMap<>();
        params.put("accion", "chequear_usuario_existente_en_aula");
        params.put("id_usuario", usuario_guardado);

        JSONObject parameters = new JSONObject(params);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, loginurl, parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject res) {
                        try {

                            String resultadoGestorAula = res.getString("resultado");
                            Log.e(TAG, "resultadoGestorAula: " + resultadoGestorAula);
                            if(resultadoGestorAula.equals("usuario_no_existe")){
                                savePreferences("storedUsuario_gestor_en_aula", "0");
                            }
                            else{
                                savePreferences("storedUsuario_gestor_en_aula", "1");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

            }
        }
        ) ;


        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 30 * 1000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 30 * 1000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });


        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }


    /**
     * Posts with no body to the scanned link and expects {"data":{"link":...}} back. The scanned
     * URL is matched against two shapes to find the site's base URL. Only when the returned link
     * contains that base are the URL and flags stored and the link handed to SecondActivity.
     * Otherwise the response is dropped without feedback.
     */
    public void SincronizarREST_url_campus(final String url_completa) {
        Log.e(TAG, "resultadoqr2 url_completa: " + url_completa);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url_completa, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject res) {
                        try {

                            Log.e(TAG, "resultadoqr2 resp: " + res);
                            Log.e(TAG, "resultadoqr2 link: " + res.getJSONObject("data").getString("link"));
                            String finallink = res.getJSONObject("data").getString("link");
                            Pattern pat_qr = Pattern.compile("(http(s)?:\\/\\/.*\\/)(aula\\/)?qr\\.cgi");
                            Matcher matcher_qr = pat_qr.matcher(url_completa);
                            // A second link shape, in which the base URL comes before
                            // user/user_mobile_temporal_access/<token>/.
                            Pattern pat_qr_nuevo = Pattern.compile("(http(s)?:\\/\\/.*\\/)user\\/user_mobile_temporal_access\\/.*\\/");
                            Matcher matcher_qr_nuevo = pat_qr_nuevo.matcher(url_completa);
                            Log.e(TAG, "resultadoqr3 final link: " + finallink);
                            if (matcher_qr.find()) {
                                Log.e(TAG, "resultadoqr3 entro por campus");
                                Log.e(TAG, "resultadoqr3: " + matcher_qr.group(1));

                                Log.e(TAG, "resultadoqr3 url_get: " + finallink);
                                String url_campus = matcher_qr.group(1);
                                Pattern pat_aula = Pattern.compile("(http://.*|https://.*/)aula/");
                                Matcher matcher_aula = pat_aula.matcher(url_campus);
                                if (matcher_aula.find()) {
                                    url_campus = matcher_aula.group(1);
                                    Log.e(TAG, "resultadoqr3 url_get sin aula: " + url_campus);
                                    savePreferences("storedEs_gestor", "1");
                                }

                                // The returned link must point into the same site the QR code came
                                // from before anything is stored.
                                if (finallink.contains(url_campus)) {
                                    vibrar();
                                    Log.e(TAG, "resultadoqr3 storedUrl: " + url_campus);
                                    savePreferences("storedUrl", url_campus);
                                    savePreferences("storedSin_back", "1");

                                    // A link with login/index.cgi?temporal_access is another sign
                                    // of a gestor account, even when the scanned URL had no aula/
                                    // segment.
                                    Pattern pat_gestor_viejo = Pattern.compile("http(s)?:\\/\\/.*\\/login\\/index\\.cgi\\?temporal_access");
                                    Matcher matcher_gestor_viejo = pat_gestor_viejo.matcher(finallink);


                                    if(matcher_gestor_viejo.find()){
                                        Log.e(TAG, "resultadoqr3 es gestor viejo: ");
                                        savePreferences("storedEs_gestor", "1");
                                    }

                                    // SecondActivity receives the server's link and the Desde_QR
                                    // flag. finish() removes this screen from the back stack.
                                    Intent redir2 = new Intent(MainActivity.this, SecondActivity.class);
                                    redir2.putExtra("url_login", finallink);
                                    redir2.putExtra("Desde_QR", "1");
                                    startActivity(redir2);
                                    finish();
                                }

                            } else if (matcher_qr_nuevo.find()) {
                                Log.e(TAG, "resultadoqr4 entro por gestor nuevo");
                                Log.e(TAG, "resultadoqr4: " + matcher_qr_nuevo.group(1));

                                Log.e(TAG, "resultadoqr4 url_get: " + finallink);
                                String url_campus = matcher_qr_nuevo.group(1);

                                if (finallink.contains(url_campus)) {
                                    vibrar();
                                    Log.e(TAG, "resultadoqr4 storedUrl: " + url_campus);

                                    savePreferences("storedUrl", url_campus);
                                    savePreferences("storedSin_back", "1");

                                    Pattern pat_gestor_nuevo_link = Pattern.compile("(http(s)?:\\/\\/.*\\/)login\\/login_temporal_link\\/.*\\/");
                                    Matcher matcher_link_nuevo = pat_gestor_nuevo_link.matcher(finallink);

                                    if (matcher_link_nuevo.find()) {
                                        Log.e(TAG, "resultadoqr4 es gestor nuevo: ");
                                        savePreferences("storedEs_gestor", "1");
                                    }

                                    Intent redir2 = new Intent(MainActivity.this, SecondActivity.class);
                                    redir2.putExtra("url_login", finallink);
                                    redir2.putExtra("Desde_QR", "1");
                                    startActivity(redir2);
                                    finish();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error22 ");
                error.printStackTrace();

            }
        }
        );
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        0,
                        1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // This call replaces the DefaultRetryPolicy set just above, so the 30-second
        // single-attempt policy is the one that applies.
        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 30 * 1000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 30 * 1000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });


        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if(get_usando_camara()=="1") {
                set_usando_camara("0");
                finish();
                startActivity(getIntent());
            }

        }
        return false;

    }

    /**
     * Vibrates for 750 ms when a scanned QR code is accepted.
     */
    private void vibrar(){
        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        v.vibrate(750);

    }

    /**
     * Pins the font scale to 1.0 in a copy of the base configuration and applies it before the
     * base context is attached. As a result, the system font-size setting does not resize this
     * screen.
     */
    @Override protected void attachBaseContext(Context baseContext) {
        final Configuration override = new Configuration(baseContext.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
        super.attachBaseContext(baseContext);
    }


    /**
     * Checks that the site answers at all. It sends a HEAD request to the base URL, follows
     * redirects, and waits at most 5 s to connect. The result is true only for a final 200. Any
     * exception, such as a malformed URL or an unreachable host, gives false. setFollowRedirects
     * is a static, process-wide switch, and checkUrlLogin sets it back to false.
     */
    private class checkUrlAcceso extends AsyncTask<String, Void, Boolean> {

        protected void onPreExecute() {

        }

        protected Boolean doInBackground(String... args) {
            try {

                URL url = new URL(args[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                HttpURLConnection.setFollowRedirects(true);
                connection.setRequestMethod("HEAD");
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(5000); //set timeout to 5 seconds
                return (connection.getResponseCode() == HttpURLConnection.HTTP_OK);

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        /**
         * On success the normalized URL is shown and the login endpoint is probed next. On
         * failure, any stored session is wiped so the next launch shows the form. The spinner is
         * hidden and a toast explains the problem.
         */
        protected void onPostExecute(Boolean result) {


            if (result) {


                urlcampus.setText(getUrl);
                new checkUrlLogin().execute(getUrl);


            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                String url_guardada = prefs.getString("storedUrl", "");

                    if (!url_guardada.equals("")) {

                        savePreferences("storedUrl", "");
                        savePreferences("storedUsuario", "");
                        savePreferences("storedClave", "");
                        savePreferences("storedDispositivo", "");
                        savePreferences("storedCodigo_qr", "");
                        savePreferences("storedSin_back", "");
                        savePreferences("storedEs_gestor","");
                        savePreferences("storedEs_escuela","");
                        savePreferences("storedUsuario_gestor_en_aula","");

                    }


                    Log.e(TAG, "se valida url getUrl: " + getUrl);

                    Log.e(TAG, "error url getUrl: " + getUrl);
                    Toast.makeText(MainActivity.this, "Url mal ingresada, no hay un campus aulavia instalado", Toast.LENGTH_SHORT).show();


                    ProgressBar mprogressBar = findViewById(R.id.progressBarLog);
                    mprogressBar.setVisibility(View.INVISIBLE);

                }

        }
    }

    /**
     * Looks for rest/login_app.cgi in three places, in this order: directly under the base URL,
     * under login/, then under aula/. The first 200 wins. Redirects are disabled, so a 3xx counts
     * as a miss. When a prefix matches, getUrl is extended with it on the background thread. For
     * example, if the base gives 404 and login/ gives 200, getUrl becomes the base plus "login/".
     */
    private class checkUrlLogin extends AsyncTask<String, Void, Boolean> {

        protected void onPreExecute() {

        }

        protected Boolean doInBackground(String... args) {
            try {

                URL url = new URL(args[0] + "rest/login_app.cgi");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                HttpURLConnection.setFollowRedirects(false);
                connection.setRequestMethod("HEAD");
                connection.setInstanceFollowRedirects(false);
                Log.e(TAG, "response code: " + connection.getResponseCode());

                if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    Log.e(TAG, "resultado: ok1");
                    return (connection.getResponseCode() == HttpURLConnection.HTTP_OK);


                }

                else
                {
                    Log.e(TAG, "resultado: else");

                    for(int i = 1; i<=2;i++)
                    {
                        String loginpath = "";
                        if(i == 1)
                        {
                            loginpath = "login/";
                        }
                        else
                        {
                            loginpath = "aula/";
                        }

                        url = new URL(args[0] + loginpath + "rest/login_app.cgi");
                        connection = (HttpURLConnection) url.openConnection();

                        HttpURLConnection.setFollowRedirects(false);
                        connection.setRequestMethod("HEAD");
                        connection.setInstanceFollowRedirects(false);

                        if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                        {
                            getUrl = args[0] + loginpath;
                            Log.e(TAG, "resultado: elseok " +
                                    getUrl);
                            return (connection.getResponseCode() == HttpURLConnection.HTTP_OK);

                        }


                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // Reached when the base URL and both prefixes answer with something other than 200.
            return false;
        }

        /**
         * Builds the login body from the shared fields: the user id, either codigo_qr "1" (QR
         * session) or the hashed clave_usuario, the stored push token, the device's ANDROID_ID,
         * and "so" set to "android".
         */
        protected void onPostExecute(Boolean result) {

            if (result) {

                final String loginurl = getUrl + "rest/login_app.cgi";
                Log.e(TAG, "resultado final " + loginurl);

                            String deviceUniqueIdentifier = Settings.Secure.getString(MainActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            String token_guardado = prefs.getString("token_fire", "");
                            // pass post parameters
                            Map<String, String> params = new HashMap<>();
                            params.put("accion", "login_desde_app");
                            params.put("id_usuario", getUsuario);


                            if (getQR != null && getQR.equals("1")) {
                                params.put("codigo_qr", "1");
                            } else {
                                params.put("clave_usuario", getClave);
                            }

                            params.put("id_token", token_guardado);
                            params.put("id_dispositivo", deviceUniqueIdentifier);
                            params.put("so", "android");
                            JSONObject parameters = new JSONObject(params);
                            Log.e(TAG, "post url " + loginurl);
                            Log.e(TAG, "post parameters " + parameters.names());
                            // make JsonObject Request
                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, loginurl, parameters,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject res) {
                                            try {

                                                // The server answers with a single "resultado"
                                                // string. Three known values mean failure, and any
                                                // other value is taken as success and used as the
                                                // URL that SecondActivity loads.
                                                String resultado = res.getString("resultado");
                                                String sin_back = "0";
                                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                                String url_guardada = prefs.getString("storedUrl", "");
                                                String usuario_guardado = prefs.getString("storedUsuario", "");
                                                String clave_guardada = prefs.getString("storedClave", "");
                                                String codigoqr_guardado = prefs.getString("storedCodigo_qr", "");


                                                Log.e(TAG, "post resultado " + resultado);
                                                if (resultado.equals("usuario_no_existe") || resultado.equals("Usuario inexistente")) {
                                                    ProgressBar mprogressBar = findViewById(R.id.progressBarLog);
                                                    mprogressBar.setVisibility(View.INVISIBLE);
                                                    Toast.makeText(MainActivity.this, "El usuario o clave ingresado es incorrecto", Toast.LENGTH_SHORT).show();
                                                    sin_back = "1";
                                                } else if (resultado.equals("clave_invalida")) {
                                                    ProgressBar mprogressBar = findViewById(R.id.progressBarLog);
                                                    mprogressBar.setVisibility(View.INVISIBLE);
                                                    Toast.makeText(MainActivity.this, "El usuario o clave ingresado es incorrecto", Toast.LENGTH_SHORT).show();
                                                    sin_back = "1";

                                                } else if (resultado.equals("usuario_hizo_logout")) {
                                                    ProgressBar mprogressBar = findViewById(R.id.progressBarLog);
                                                    mprogressBar.setVisibility(View.INVISIBLE);
                                                    Toast.makeText(MainActivity.this, "La sesión ha finalizado, debe validarse nuevamente.", Toast.LENGTH_SHORT).show();
                                                    sin_back = "1";

                                                }


                                                // If a full session was stored, which means this was
                                                // an auto-login, the stored session is cleared and
                                                // the activity restarts to show the form. storedUrl
                                                // is kept, so the form's URL field is filled again.
                                                // On a manual attempt the form simply stays with the
                                                // toast.
                                                if (sin_back.equals("1")) {

                                                    if (!usuario_guardado.equals("") && (!clave_guardada.equals("") || !codigoqr_guardado.equals("")) && !url_guardada.equals("")) {
                                                        savePreferences("storedUsuario", "");
                                                        savePreferences("storedClave", "");
                                                        savePreferences("storedDispositivo", "");
                                                        savePreferences("storedCodigo_qr", "");
                                                        savePreferences("storedSin_back", "");
                                                        savePreferences("storedEs_gestor","");
                                                        savePreferences("storedEs_escuela","");
                                                        savePreferences("storedUsuario_gestor_en_aula","");
                                                        finish();
                                                        startActivity(getIntent());
                                                    }


                                                    return;
                                                }

                                                // The password, QR flag "0" and Sin_back "1" are
                                                // stored only for password logins. On a QR
                                                // auto-login the values already stored are left as
                                                // they are.
                                                savePreferences("storedUsuario", getUsuario);

                                                if (getQR == null || getQR.equals("")) {
                                                    savePreferences("storedClave", getClave);

                                                    savePreferences("storedCodigo_qr", "0");

                                                    savePreferences("storedSin_back", "1");

                                                }

                                                // Works out the account type from the URL suffix
                                                // found by checkUrlLogin. login/ marks a gestor and
                                                // triggers the aula-membership check. aula/ marks a
                                                // gestor and also sets storedEs_escuela. In both
                                                // cases storedUrl keeps the base without the suffix.
                                                // Any other URL is stored unchanged.
                                                Pattern pat_login = Pattern.compile("(http://.*|https://.*/)login/$");
                                                Matcher matcher_login = pat_login.matcher(getUrl);

                                                Pattern pat_aula = Pattern.compile("(http://.*|https://.*/)aula/$");
                                                Matcher matcher_aula = pat_aula.matcher(getUrl);

                                                //este bloque determina si un usuario es LOGIN o AULA.
                                                if (matcher_login.find()) {
                                                    savePreferences("storedEs_gestor", "1");
                                                    getUrl = matcher_login.group(1);
                                                    savePreferences("storedUrl", getUrl);
                                                    SincronizarREST_usuario_gestor_en_aula();
                                                } else if (matcher_aula.find()) {
                                                    savePreferences("storedEs_gestor", "1");
                                                    getUrl = matcher_aula.group(1);
                                                    savePreferences("storedUrl", getUrl);
                                                    savePreferences("storedEs_escuela","1");

                                                } else {
                                                    savePreferences("storedUrl", getUrl);
                                                }
                                                Log.e(TAG, "resultado gestor url " + getUrl);
                                                savePreferences("storedDispositivo", deviceUniqueIdentifier);
                                                // Both sync calls read storedUrl, storedUsuario and
                                                // storedDispositivo from preferences, so the saves
                                                // above must come first.
                                                SincronizarREST_pref();
                                                SincronizarREST_version();

                                                Intent newActivity = new Intent(MainActivity.this, SecondActivity.class);
                                                newActivity.putExtra("url_login", resultado);

                                                // If this activity was opened from a notification
                                                // carrying link_from_server, that link is forwarded
                                                // so SecondActivity can open it after sign-in.
                                                if(getIntent().getStringExtra("link_from_server") != null)
                                                {
                                                    newActivity.putExtra("notificacion_externa", "1");
                                                    newActivity.putExtra("link_from_server_main", getIntent().getStringExtra("link_from_server"));
                                                }

                                                startActivity(newActivity);
                                                // Closing this screen keeps the back key from
                                                // returning to the form after sign-in.
                                                finish();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e(TAG, "error11 ");

                                    error.printStackTrace();
                                    ProgressBar mprogressBar = findViewById(R.id.progressBarLog);
                                    mprogressBar.setVisibility(View.INVISIBLE);
                                    Toast.makeText(MainActivity.this, "No se pudo conectar con el campus, intente nuevamente.", Toast.LENGTH_SHORT).show();

                                }
                            }
                            ) {

                            };

                            // Uses the same 30-second, single-attempt policy as the sync requests.
                            jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
                                @Override
                                public int getCurrentTimeout() {
                                    return 30 * 1000;
                                }

                                @Override
                                public int getCurrentRetryCount() {
                                    return 30 * 1000;
                                }

                                @Override
                                public void retry(VolleyError error) throws VolleyError {
                                    throw error;
                                }
                            });


                            // add JsonObjectRequest to the RequestQueue
                            RequestQueue requestQueue = Volley.newRequestQueue(MainActivity.this);
                            requestQueue.add(jsonObjectRequest);
            } else {
                // No login endpoint was found under any of the three paths. If a stored session
                // existed, it is fully reset: preferences, the "sucesos" entry, all notifications
                // and WebView cookies. finishAffinity then closes every activity in the task
                // before a fresh MainActivity starts.
                Toast.makeText(MainActivity.this, "La versión del campus aulavia ingresado no es compatible con esta app", Toast.LENGTH_SHORT).show();


                ProgressBar mprogressBar = findViewById(R.id.progressBarLog);
                mprogressBar.setVisibility(View.INVISIBLE);

                SharedPreferences prefsurl = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                String url_guardada = prefsurl.getString("storedUrl", "");


                if (!url_guardada.equals("")) {

                    savePreferences("storedUrl", "");
                    savePreferences("storedUsuario", "");
                    savePreferences("storedClave", "");
                    savePreferences("storedDispositivo", "");
                    savePreferences("storedCodigo_qr", "");
                    savePreferences("storedSin_back", "");
                    savePreferences("storedEs_gestor","");
                    savePreferences("storedEs_escuela","");
                    savePreferences("storedUsuario_gestor_en_aula","");
                    SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    if (prefs1 != null) {
                        prefs1.edit().remove("sucesos").commit();
                    }

                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancelAll();
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookies(null);

                    finishAffinity();
                    Intent i = new Intent(MainActivity.this, MainActivity.class );
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);

                    Log.e("LOGS", "url incompatible limpio sesion");
                }

            }


        }

    }

    /**
     * Notifications posted with the channel id "id_01" appear under this name at default
     * importance. Creating a channel that already exists leaves it in place, so calling this on
     * every launch is harmless.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Aulavia Mobile";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("id_01", name, importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


}
