/*
 * Hosts a WebView that shows a campus web site whose base address is kept in the default
 * SharedPreferences under "storedUrl", and adapts that site's navigation, popups, uploads and
 * downloads to the device. onCreate configures the main WebView with a WebChromeClient and with
 * MyBrowser: the chrome client opens script-created windows in a child WebView laid over the main
 * one, and MyBrowser routes links, starts DownloadManager downloads, injects page scripts and
 * detects logouts. Both back controls, the download listeners and MyBrowser share state through
 * preference keys such as storedUrl, storedEs_gestor, storedSin_back and storedVersion, and
 * through the fields estadoWB and es_con_cartel_para_abrir_archivos. A QR sign-in chains Volley
 * POSTs (GetREST_id_usuario, then SincronizarREST_url_campus2, then SincronizarREST_pref and
 * SincronizarREST_version), while SincronizarREST_estado_usuario clears the stored session and
 * returns to MainActivity.
 */
package com.midavex.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extends AppCompatActivity so the layout's Toolbar can be installed as the support action bar in
 * onCreate.
 */
public class SecondActivity extends AppCompatActivity {

    /**
     * Shared log tag for most Log calls in this class; a few calls pass their own tags instead,
     * such as "LOGS" and "FCM Token".
     */
    private static final String TAG = "MainActivity";
    /**
     * Request code for the Uri[] chooser. It has the value 1, the same as FILECHOOSER_RESULTCODE,
     * so onActivityResult receives both choosers under one code and routes only through
     * mFilePathCallback.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Name of a private preferences file kept apart from the default preferences that hold the
     * session keys.
     */
    private static final String PREFS_NAME = "app_permissions";
    /**
     * Boolean key in PREFS_NAME. Once it is true, checkPermissions stops asking for
     * POST_NOTIFICATIONS.
     */
    private static final String KEY_NOTIFICATION_PERMISSION_ASKED = "notification_permission_asked";

    Boolean es_final;
    /**
     * The chained assignment sets both es_final and this flag to false. MyBrowser sets the flag to
     * true for location.cgi, correlativas.cgi, certificado.cgi and /foros/ links and to false for
     * index.cgi links. The download paths read it to decide whether to step back once or twice in
     * history after a download starts.
     */
    Boolean es_con_cartel_para_abrir_archivos=es_final=false;
    /**
     * Single-Uri callback stored by the openFileChooser variants.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser. At most one is held at a time: a new chooser first
     * answers the old callback with null, and onActivityResult answers the current one and then
     * clears it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Holds "file:" plus the absolute path of the temp photo made for the camera option.
     * onActivityResult falls back to it when the result intent carries no data string.
     */
    private String mCameraPhotoPath;
    /**
     * Output Uri handed to the camera intent by the openFileChooser variants.
     */
    private Uri mCapturedImageURI = null;
    /**
     * Request code used by openFileChooser. It equals INPUT_FILE_REQUEST_CODE (both are 1).
     */
    private static final int FILECHOOSER_RESULTCODE   = 1;

    /**
     * Pull-to-refresh container. It is disabled while a popup WebView covers the page and enabled
     * again when the popup closes or its URL is loaded in the main view.
     */
    private SwipeRefreshLayout swipeLayout;
    /**
     * Set to "1" when onCreateWindow starts and after notification-driven loads, and back to "0"
     * by the popup close button and the back-reset paths. While it is "1", the back key and the
     * toolbar back button skip navigation and take the reset branch.
     */
    private String estadoWB;
    /**
     * Permissions requested together by checkPermissions. POST_NOTIFICATIONS is skipped once it
     * has been asked.
     */
    String[] permissions = new String[]{
Manifest.permission.RECORD_AUDIO,
Manifest.permission.WRITE_EXTERNAL_STORAGE,
Manifest.permission.READ_EXTERNAL_STORAGE,
Manifest.permission.CAMERA,
Manifest.permission.POST_NOTIFICATIONS
};


    /**
     * Start URL taken from the "url_login" extra. It is loaded only on a fresh start with no
     * "link_from_server" extra.
     */
    String nuevaurl;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;

    public String getEstadoWB() {
        return estadoWB;
    }

    /**
     * Written from onCreateWindow, the popup close button, the back handlers, the download
     * listener and MyBrowser; see the estadoWB field.
     */
    public void setEstadoWB(String estadoWB) {
        this.estadoWB = estadoWB;
    }

	/**
	 * Delivers the picked or photographed file back to the page that opened the chooser. Any other
	 * request code, or the case where no Uri[] callback is pending, goes to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		                if(requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
			            super.onActivityResult(requestCode, resultCode, intent);
			            return;
		                }
		                Uri[] results = null;
		                // Cancelling leaves results null. Passing null still answers the callback,
		                // which tells the page no file was chosen.
		                if(resultCode == Activity.RESULT_OK) {
				        // A picked document arrives as the intent's data string. A camera capture
				        // writes to the prepared file and usually returns no data, so the path
				        // saved in mCameraPhotoPath is used instead.
				        String dataString = intent == null ? null : intent.getDataString();
				        if(dataString != null) {
					results = new Uri[]{Uri.parse(dataString)};
				            } else if(mCameraPhotoPath != null) {
					results = new Uri[]{Uri.parse(mCameraPhotoPath)};
				            }
		                }
		                mFilePathCallback.onReceiveValue(results);
		                // Clearing the field lets the next onShowFileChooser start without
		                // answering a stale callback.
		                mFilePathCallback = null;
		                return;
	                }


/**
 * Sets up the screen in order: Firebase token fetch, running flag, permission request, toolbar,
 * then the WebView configuration inside a try block.
 */
@Override
    protected void onCreate(Bundle savedInstanceState) {
		 
		
		super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_second);
        Log.e(TAG,"entro create ");
		// The token arrives asynchronously and is stored under "token_fire", where
		// SincronizarREST_url_campus2 later reads it as id_token. If the fetch fails, the stored
		// token is left unchanged.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
    if (!task.isSuccessful()) {
        Log.w("FCM Token","Fetching FCM registration token failed", task.getException());
        return;
    }

    String token = task.getResult();
    savePreferences("token_fire",token);
    Log.d("new FCM Token","Token: " + token);
});
// Marks the activity as running. The lifecycle callbacks below keep this key updated.
savePreferences("storedisRunning","1");

        // Asks for any ungranted permissions before the WebView is built. The answer comes back in
        // onRequestPermissionsResult, and its return value is not used here.
        checkPermissions();

        swipeLayout = findViewById(R.id.swipe_container);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar just installed. The title is hidden and the
        // bar's background is set to white.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));

        // The home-looking button in the toolbar opens UserSettingActivity on top of this screen.
        ImageButton botonInicio = toolbar.findViewById(R.id.inicio);
        botonInicio.setOnClickListener(




                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(SecondActivity.this, UserSettingActivity.class);
                        startActivity(intent);
                    }

                });


// Everything from here to the end of onCreate runs inside one try block. Any exception, such as
// the one getExtras() causes when the intent has no extras, is printed, and the remaining setup is
// skipped, leaving the WebView without clients or a loaded page.
try {


        nuevaurl = getIntent().getExtras().getString("url_login");

        // Declared final so the anonymous listeners and clients below can capture it.
        final WebView myWebView = findViewById(R.id.webview);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);

        // Renders the WebView on a hardware layer.
        myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // habilita storage y base de datos
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setDatabaseEnabled(true);

        myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // usa la cache si existe
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        // Together with setJavaScriptCanOpenWindowsAutomatically, this makes window.open and
        // target-blank links call onCreateWindow below instead of replacing the current page.
        myWebView.getSettings().setSupportMultipleWindows(true);
        myWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);



        // This later call replaces the LOAD_CACHE_ELSE_NETWORK mode set above, so pages are always
        // fetched from the network.
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Static setting that enables remote debugging for every WebView in the process, including
        // the popup views.
        WebView.setWebContentsDebuggingEnabled(true);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Hides the spinner at once instead of waiting for the reload to finish.
                swipeLayout.setRefreshing(false);
                myWebView.reload();
            }
        });

        myWebView.setWebChromeClient(new WebChromeClient() {

            // habilita camara y microfono solo para las paginas del campus
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The decision depends only on the origin matching the stored campus URL; see
                // concederSoloAlCampus.
                concederSoloAlCampus(request);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                // requestFocusNodeHref fills the message's data bundle with the "url" of the link
                // that has focus. The value can be null when the window was opened by script
                // rather than by a link, and every branch below checks for null.
                Message result = view.getHandler().obtainMessage();
                view.requestFocusNodeHref(result);
                String url =  result.getData().getString("url");
                // Swipe is disabled and estadoWB is set to "1" before choosing a branch. The two
                // branches that load in the main view enable swipe again but leave estadoWB at
                // "1", so the next back press takes the reset path.
                swipeLayout.setEnabled(false);
                setEstadoWB("1");
                Log.e(TAG,"seteo EstadoWB 1 0");
                // Created before the branch is chosen, but attached to the screen only in the
                // popup branch further down.
                final WebView newWebView = new WebView(SecondActivity.this);
                Log.e(TAG,"entro window popup "+url);
                final SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String url_guardada = sharedpreferences.getString("storedUrl", "");
                Log.e(TAG,"entro window popup url guard "+url_guardada);

                final ImageButton btn = findViewById(R.id.cerrar_second);

                // si es una URL dentro del campus
                if (url != null && url.contains(url_guardada) && !url.endsWith("#") && !url.contains("location.cgi")) {
                    Log.e(TAG,"evitamos la ventana secundaria es una url dentro del campus"+url);
                    // Re-applies the same settings onCreate set before loading the URL in the main
                    // view.
                    myWebView.getSettings().setLoadWithOverviewMode(true);
                    myWebView.getSettings().setUseWideViewPort(true);
                    myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    myWebView.getSettings().setJavaScriptEnabled(true);
                    myWebView.getSettings().setDomStorageEnabled(true);
                    myWebView.getSettings().setSupportMultipleWindows(true);
                    myWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

                    myWebView.loadUrl(url);
                    swipeLayout.setEnabled(true);
                    // Returning false tells WebView that no window was created, so resultMsg is
                    // never sent and the page's window.open gets no new window.
                    return false;
                }
                else
                {

                    // "1" in storedEs_gestor selects the gestor path layout, which is also used to
                    // build the escritorio and REST URLs elsewhere.
                    String es_gestor = sharedpreferences.getString("storedEs_gestor", "");
                    Log.e(TAG,"antes de entrar cambios 2024 "+url);
                    Log.e(TAG,"antes de entrar cambios 2024 es_gestor: "+es_gestor);
                    // si es URL de las bibliotecas diferentes a url guardada, o un contenido o archivos dentro de clases
                    if ((url != null && es_gestor.equals("1") && url.contains("aula/index.cgi?id_curso") && !url.endsWith("#")) || (url != null && es_gestor.equals("1") && url.contains("/recurso/ver_recurso/")) || (url != null && es_gestor.equals("1") && url.startsWith(url_guardada) && !url.contains("/aula/"))) {
                        Log.e(TAG,"es desde gestor "+url);
                        myWebView.getSettings().setLoadWithOverviewMode(true);
                        myWebView.getSettings().setUseWideViewPort(true);
                        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                        myWebView.getSettings().setJavaScriptEnabled(true);
                        myWebView.getSettings().setDomStorageEnabled(true);
                        myWebView.getSettings().setSupportMultipleWindows(true);
                        myWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

                        myWebView.loadUrl(url);
                        swipeLayout.setEnabled(true);
                        // Same return contract as the campus branch: no popup window is created.
                        return false;
                    }

                    // The popup branch configures the child WebView. Unlike the main view, it does
                    // not enable multiple windows or set the cache mode.
                    newWebView.getSettings().setLoadWithOverviewMode(true);
                    newWebView.getSettings().setUseWideViewPort(true);
                    newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    newWebView.getSettings().setJavaScriptEnabled(true);
                    newWebView.getSettings().setDomStorageEnabled(true);
                    newWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

                    WebView.setWebContentsDebuggingEnabled(true);
                    // Inherits MyBrowser's URL routing, but this onPageStarted override does not
                    // call the superclass. As a result, the progress bar, the logout detection and
                    // the QR sign-in in MyBrowser.onPageStarted never run for popup pages.
                    newWebView.setWebViewClient(new MyBrowser() {

                        @Override
                        public void onPageStarted(WebView view, String newurl, Bitmap favicon) {


                            Log.e(TAG,"Entro File windo2 "+newurl);
                            // Only image, audio and video names immediately followed by the
                            // "?id_curso" query are matched. For example, .../foto.jpg?id_curso=7
                            // is downloaded, while .../foto.jpg without that query is not. The
                            // popup still goes on loading the page, because onPageStarted cannot
                            // cancel it.
                            if (newurl.contains(".jpg?id_curso") || newurl.contains(".png?id_curso") || newurl.contains(".gif?id_curso") || newurl.contains(".jpeg?id_curso") || newurl.contains(".mp3?id_curso") || newurl.contains(".mp4?id_curso") || newurl.contains(".m4a?id_curso")) {
                                Uri dUrl = Uri.parse(newurl);





                                Log.e(TAG,"entro jpg");
                                DownloadManager.Request request = new DownloadManager.Request(dUrl);
                                request.allowScanningByMediaScanner();
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                                // Sends the WebView's cookies for that URL so the download request
                                // uses the same signed-in session as the page.
                                request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(newurl));
                                // getLastPathSegment excludes the query, so
                                // .../foto.jpg?id_curso=7 is saved in Downloads as foto.jpg after
                                // nombreDeArchivo strips any remaining directory part.
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombreDeArchivo(dUrl.getLastPathSegment()));
                                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                dm.enqueue(request);

                                Toast.makeText(getApplicationContext(), "Descargando el archivo", Toast.LENGTH_LONG).show();

                            }

                        }

                    });


                    // Gives the popup the same permission rule and file choosers as the main view,
                    // so uploads also work inside popups.
                    newWebView.setWebChromeClient(new WebChromeClient() {


                        @Override
                        public void onPermissionRequest(PermissionRequest request) {
                            concederSoloAlCampus(request);
                        }

                        @Override
                        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                            Log.e(TAG,"Entro File");

                            // WebView opens no further chooser until the previous callback has
                            // been answered, so a leftover one is answered with null first.
                            if(mFilePathCallback != null) {
                                mFilePathCallback.onReceiveValue(null);
                            }
                            mFilePathCallback = filePathCallback;

                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera option is offered only when some app can handle
                            // ACTION_IMAGE_CAPTURE. If createImageFile fails, photoFile stays null
                            // and the camera intent is dropped.
                            if(takePictureIntent.resolveActivity(SecondActivity.this.getPackageManager()) != null) {
                                // Create the File where the photo should go
                                File photoFile = null;
                                try {
                                    photoFile = createImageFile();
                                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                                } catch(IOException ex) {
                                    // Error occurred while creating the File
                                }

                                // Continue only if the File was successfully created
                                if(photoFile != null) {
                                    mCameraPhotoPath = "file:"+photoFile.getAbsolutePath();
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                } else {
                                    takePictureIntent = null;
                                }
                            }

                            // The main picker accepts any openable content of any MIME type. The
                            // camera intent, when present, appears as an extra entry in the
                            // chooser.
                            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            contentSelectionIntent.setType("*/*");

                            Intent[] intentArray;
                            if(takePictureIntent != null) {
                                intentArray = new Intent[]{takePictureIntent};
                            } else {
                                intentArray = new Intent[0];
                            }

                            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

                            // Returning true promises WebView that mFilePathCallback will be
                            // answered, which happens in onActivityResult.
                            return true;
                        }

                        //The undocumented magic method override
                        //Eclipse will swear at you if you try to put @Override here
                        public void openFileChooser(ValueCallback<Uri> uploadMsg) {

                            // Keeps the single-Uri callback and builds a chooser that offers both
                            // documents and a camera capture saved in a folder under the public
                            // Pictures directory.
                            mUploadMessage = uploadMsg;
                            File imageStorageDir = new File(
                                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                                    , "AndroidExampleFolder");

                            if (!imageStorageDir.exists()) {
                                // mkdirs creates any missing parent folders as well. Its result is
                                // not checked, so the camera may be given a path in a folder that
                                // could not be created.
                                imageStorageDir.mkdirs();
                            }

                            // Create camera captured image file path and name
                            File file = new File(
                                    imageStorageDir + File.separator + "IMG_"
                                            + System.currentTimeMillis()
                                            + ".jpg");

                            // The name is built from the current time in milliseconds, for example
                            // IMG_1700000000000.jpg, so captures taken at different moments never
                            // share a file.
                            mCapturedImageURI = Uri.fromFile(file);

                            // Camera capture image intent
                            final Intent captureIntent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);

                            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

                            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            i.setType("*/*");

                            // Create file chooser intent
                            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");

                            // Set camera intent to file chooser
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS
                                    , new Parcelable[] { captureIntent });

                            // On select image call onActivityResult method of activy
                            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
                        }

                        //Handling input[type="file"] requests
                        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                            // In the popup client, the two- and three-argument overloads forward
                            // to the one-argument version, which holds the logic.
                            openFileChooser(uploadMsg);
                        }

                        //Handling input[type="file"] requests
                        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                            openFileChooser(uploadMsg, acceptType);
                        }
                    });


                    // Fills the parent, and is added as a child of the main WebView so it covers
                    // the page underneath.
                    newWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

                    myWebView.addView(newWebView);


                    // resultMsg.obj carries the WebViewTransport that WebView expects. Setting the
                    // child and sending the message completes the page's window.open, so the new
                    // window's content renders in newWebView. This has to happen after the clients
                    // are set, so the first load already uses them.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();


                    // The child sits at the main WebView's content origin, so scrolling to 0,0
                    // brings it into view.
                    myWebView.scrollTo(0, 0);

                    // calcula medidas de la pantalla para ubicar el boton volver
                    int screenWidth = ((View)myWebView.getParent()).getWidth();

                    // Raw pixel offsets. For example, on a container 1080 px wide the button lands
                    // at x = 1000, y = 120.
                    btn.setY(120);
                    btn.setX(screenWidth - 80);
                    btn.setVisibility(View.VISIBLE);

                    // Closing the popup blanks it, hides the button, detaches it, resets estadoWB
                    // and swipe, removes its clients and finally destroys it. WebView must be out
                    // of the view hierarchy before destroy() is called, which is why removeView
                    // comes first.
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            newWebView.loadUrl("about:blank");

                            btn.setVisibility(View.GONE);

                            myWebView.removeView(newWebView);
                            newWebView.removeAllViews();
                            newWebView.setVisibility(View.GONE);

                            myWebView.removeView(newWebView);
                            setEstadoWB("0");
                            swipeLayout.setEnabled(true);
                            newWebView.stopLoading();
                            newWebView.setWebViewClient(null);
                            newWebView.setWebChromeClient(null);

                            newWebView.destroy();

                        }
                    });

                    // Handles downloads started inside the popup with the same file-name rules as
                    // the main view's listener.
                    newWebView.setDownloadListener(new DownloadListener() {
                        @Override
                        public void onDownloadStart(String url, String userAgent,
                                                    String contentDisposition, String mimetype,
                                                    long contentLength) {

                            DownloadManager.Request request = new DownloadManager.Request(
                                    Uri.parse(url));

                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!

                            String filename = "";
                            // For example, with a Content-Disposition of attachment;
                            // filename="notas.pdf"; size=10, the split on "filename=" yields
                            // "\"notas.pdf\"; size=10". The text before the first ";" is
                            // "\"notas.pdf\"", and with the quotes removed and trimmed it becomes
                            // notas.pdf.
                            if (contentDisposition.contains("filename=")) {
                                String[] temp = contentDisposition.split("filename=");
                                Log.d(TAG, "download2 es contentDisposition: " + contentDisposition);

                                filename = nombreDeArchivo(temp[1].split(";")[0].replace("filename=", "").replace("\"", "").trim());
                                // nombreDeArchivo returns "" for "." or "..", and then the name is
                                // guessed from the URL, header and MIME type.
                                if (filename.isEmpty()) {
                                    filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                                }

                            } else {
                                filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                                Log.d(TAG, "download2 es not contentDisposition");
                            }
                            Log.d(TAG, "download2 es filename1: " + filename);

                            // For notas.pdf the extension is "pdf", which maps to application/pdf.
                            // A name with no dot gives lastIndexOf = -1, so the whole name is
                            // looked up, and getMimeTypeFromExtension may return null.
                            String extension = filename.substring(filename.lastIndexOf(".") + 1);
                            mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            request.setMimeType(mimetype);

                            Log.d(TAG, "download2 es extension: " + extension);
                            Log.d(TAG, "download2 es mimetype: " + mimetype);
                            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

                            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            dm.enqueue(request);


                            Toast.makeText(getApplicationContext(), "Descargando el archivo", Toast.LENGTH_LONG).show();

                            // After queuing the download, the popup steps back one entry when it
                            // has history.
                            if (newWebView.canGoBack()) {
                                Log.e(TAG,"webview2 goes back1 ");
                                newWebView.goBack();
                            }

                        }

                    });
                    // Returning true confirms a window was created. Together with sending
                    // resultMsg above, this hands the page its new window.
                    return true;
                }

            }

            // Main-view chooser. It follows the same flow as the popup version: answer any pending
            // callback with null, add a camera option when a temp file can be created, and wait
            // for onActivityResult.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                if(mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if(takePictureIntent.resolveActivity(SecondActivity.this.getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    } catch(IOException ex) {
                        // Error occurred while creating the File
                    }

                    // Continue only if the File was successfully created
                    if(photoFile != null) {
                        mCameraPhotoPath = "file:"+photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");

                Intent[] intentArray;
                if(takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

                return true;
            }

            //Handling input[type="file"] requests
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

                // In the main client, this two-argument variant holds the logic, and the one- and
                // three-argument overloads below forward to it.
                mUploadMessage = uploadMsg;
                File imageStorageDir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                        , "AndroidExampleFolder");

                if (!imageStorageDir.exists()) {
                    imageStorageDir.mkdirs();
                }

                // Create camera captured image file path and name
                File file = new File(
                        imageStorageDir + File.separator + "IMG_"
                                + System.currentTimeMillis()
                                + ".jpg");

                // Same timestamped naming as the popup variant, for example IMG_<millis>.jpg in a
                // folder under public Pictures.
                mCapturedImageURI = Uri.fromFile(file);

                // Camera capture image intent
                final Intent captureIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);

                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");

                // Create file chooser intent
                Intent chooserIntent = Intent.createChooser(i, "Image Chooser");

                // Set camera intent to file chooser
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS
                        , new Parcelable[] { captureIntent });

                startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg, acceptType);
            }
        });

        // The main view uses MyBrowser unchanged, so it gets the URL routing, page-start checks
        // and script injection.
        myWebView.setWebViewClient(new MyBrowser() {
        });


        // A "link_from_server" extra takes precedence over nuevaurl and clears the "sucesos"
        // preference. commit() writes that removal synchronously, before the page loads.
        if (getIntent().getStringExtra("link_from_server") != null) {
            final SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            if (sharedpreferences != null) {
                sharedpreferences.edit().remove("sucesos").commit();
            }
            myWebView.loadUrl(getIntent().getStringExtra("link_from_server"));
        }
        else if(savedInstanceState == null && getIntent().getStringExtra("link_from_server")==null) {
            myWebView.loadUrl(nuevaurl);
        }

        // Main-view download listener. It queues the file with the same naming rules as the popup
        // listener, then adjusts history in different ways depending on how the activity was
        // opened.
        myWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(url));

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!

                String filename = "";
                if (contentDisposition.contains("filename=")) {
                    String[] temp = contentDisposition.split("filename=");
                    Log.d(TAG, "download es contentDisposition: " + contentDisposition);

                    filename = nombreDeArchivo(temp[1].split(";")[0].replace("filename=", "").replace("\"", "").trim());
                    if (filename.isEmpty()) {
                        filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    }

                } else {
                    filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    Log.d(TAG, "download es not contentDisposition");
                }
                Log.d(TAG, "download es filename1: " + filename);

                String extension = filename.substring(filename.lastIndexOf(".") + 1);
                mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                request.setMimeType(mimetype);

                Log.d(TAG, "download es extension: " + extension);
                Log.d(TAG, "download es mimetype: " + mimetype);
                request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);

                Toast.makeText(getApplicationContext(), "Descargando el archivo", Toast.LENGTH_LONG).show();

                WebView webview = findViewById(R.id.webview);

                // Neither notification extra is present, so this is ordinary navigation. History
                // is changed only when the WebView can go back and the stored server version
                // starts with "9.".
                if (getIntent().getStringExtra("link_from_server") == null && getIntent().getStringExtra("link_from_server_main") == null) {

                    SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(SecondActivity.this);
                    String nueva_version = sh.getString("storedVersion", "");

                    if (webview.canGoBack() && nueva_version.startsWith("9.")) {

                        // Downloads from calificaciones.cgi leave history untouched.
                        if (url.contains("calificaciones.cgi")) {
                            Log.d(TAG, "es calificaciones download: " + url);
                        } else {
                            // When the flag was set by an earlier location, correlativas,
                            // certificado or foros link, the listener steps back twice and clears
                            // the flag. Otherwise it steps back once.
                            if (es_con_cartel_para_abrir_archivos) {
                                webview.goBack();
                                webview.goBack();
                                Log.d(TAG, "es con cartel download 2 backs: " + url);
                                es_con_cartel_para_abrir_archivos=false;
                            } else {
                                webview.goBack();
                                Log.d(TAG, "es sin cartel: " + url);
                            }
                        }
                    }
                } else {

                    // Opened from a notification: the listener loads the escritorio page and sets
                    // estadoWB to "1", so the next back press takes the reset path.
                    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SecondActivity.this);
                    String es_gestor_notif = sharedPreferences.getString("storedEs_gestor", "");

                    String url_guardada_notif = "";
                    if (es_gestor_notif.equals("1")) {
                        Log.e(TAG, "entro con gestor: 1 "+sharedPreferences.getString("storedUrl", ""));
                        // The stored URL is joined without a separator. For example, a stored
                        // "<base>/" with gestor "1" becomes "<base>/aula/escritorio.cgi", so the
                        // stored value needs its trailing slash.
                        url_guardada_notif = sharedPreferences.getString("storedUrl", "") + "aula/escritorio.cgi";
                    }
                    else {
                        Log.e(TAG, "entro sin gestor: 1 "+sharedPreferences.getString("storedUrl", ""));
                        url_guardada_notif = sharedPreferences.getString("storedUrl", "") + "escritorio.cgi";
                    }

                    webview.loadUrl(url_guardada_notif);
                    setEstadoWB("1");
                    Log.e(TAG,"seteo EstadoWB 1 1");


                }
            }

        });

        // Toolbar back button. It mirrors onKeyDown, with two differences: nothing happens at all
        // when the WebView has no history, and the reset branch runs only when history exists.
        ImageButton botonVolver = toolbar.findViewById(R.id.back_tool);
        botonVolver.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SecondActivity.this);
                        String sin_back = sharedPreferences.getString("storedSin_back", "");

                        if (myWebView.canGoBack()) {
                            // Navigation is attempted only when no popup or notification load is
                            // pending (estadoWB is not "1") and storedSin_back is not "1".
                            if (getEstadoWB() != "1" && (sin_back == null || !sin_back.equals("1"))) {
                                if (!isOnline()) {
                                    Toast.makeText(SecondActivity.this, "No hay conexión a Internet", Toast.LENGTH_LONG).show();
                                } else {
                                    // Si no alcanzo el escritorio, o la URL de la maquina
                                    String url_guardada = "";
                                    String url_guardada2 = "";

                                    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SecondActivity.this);
                                    String es_gestor = sharedPreferences.getString("storedEs_gestor", "");
                                    if (es_gestor.equals("1")) {
                                        Log.e(TAG, "entro con gestor: 2 "+sharedPreferences.getString("storedUrl", ""));
                                        // The escritorio and acceso pages act as floors. Back is
                                        // never taken from them, and the gestor layout puts both
                                        // under "aula/".
                                        url_guardada = sharedPreferences.getString("storedUrl", "") + "aula/escritorio.cgi";
                                        url_guardada2 = sharedPreferences.getString("storedUrl", "") + "aula/acceso.cgi";
                                    }
                                    else {
                                        Log.e(TAG, "entro sin gestor: 2 "+sharedPreferences.getString("storedUrl", ""));
                                        url_guardada = sharedPreferences.getString("storedUrl", "") + "escritorio.cgi";
                                        url_guardada2 = sharedPreferences.getString("storedUrl", "") + "acceso.cgi";
                                    }
                                    String url = myWebView.getUrl();
                                    // Si es el escritorio o el acceso no hago nada
                                    if (!url.contains(url_guardada) && !url.contains(url_guardada2)) {
                                        WebBackForwardList mWebBackForwardList = myWebView.copyBackForwardList();
                                        // An index above 0 means there is a previous entry. When
                                        // that previous entry is an acceso.cgi page, the button
                                        // stays put so it does not return to the sign-in page.
                                        if (mWebBackForwardList.getCurrentIndex() > 0) {
                                            // Si lo anterior es el acceso no vuelvo
                                            String historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
                                            Log.d(TAG, "es con cartel extensiones historyUrl "+historyUrl);

                                            if(historyUrl.contains("acceso.cgi")) {
                                                Log.d(TAG, "salteo back es con acceso.cgi "+url);
                                            }
                                            else
                                                myWebView.goBack();
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // Reset path: storedSin_back goes back to "0", history is wiped
                                // and estadoWB returns to "0". This press does not navigate, but
                                // the next one can.
                                savePreferences("storedSin_back","0");
                                myWebView.clearHistory();
                                setEstadoWB("0");
                            }

                        }
                    }
                });

    }catch (Exception e) {
    // Manejar la excepción
    e.printStackTrace();
        }
    }


 @Override
    public void onPause()
 {
        super.onPause();
        Log.e(TAG,"entro pause ");
// Still "1" on pause. The flag becomes "0" only in onStop and onDestroy, and onResume sets it back
// to "1".
savePreferences("storedisRunning","1");
}

@Override
public void onStop() {
   super.onStop();
   Log.e(TAG,"entro stop ");
savePreferences("storedisRunning","0");
}

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG,"entro resume ");
savePreferences("storedisRunning","1");
    }

@Override
public void onDestroy() {
   Log.e(TAG,"entro destroy ");
savePreferences("storedisRunning","0");
super.onDestroy();
}

    // Comportamiento al pulsar la tecla back (atras) extendido
    // No puede volver atras si volvio al inicio

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        final WebView webView = findViewById(R.id.webview);

        // Falls back to "" when no page is loaded yet, so the contains tests below cannot fail on
        // null.
        String url = webView.getUrl() != null ? webView.getUrl() : "";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SecondActivity.this);
        String sin_back = sharedPreferences.getString("storedSin_back", "");

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            Log.e(TAG," hago back");
            Log.e(TAG,"back var EstadoWB es " + getEstadoWB());

            // Same gate as the toolbar button: a pending popup or notification load, or
            // storedSin_back equal to "1", sends the press to the reset branch.
            if (getEstadoWB() != "1" && (sin_back == null || !sin_back.equals("1"))) {
                if (webView.canGoBack()) {

                    if (!isOnline()) {
                        Toast.makeText(SecondActivity.this, "No hay conexión a Internet", Toast.LENGTH_LONG).show();
                    } else {
                        // Si no alcanzo el escritorio, o la URL de la maquina
                        String url_guardada = "";
                        String url_guardada2 = "";

                        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SecondActivity.this);
                        String es_gestor = sharedPreferences.getString("storedEs_gestor", "");
                        if (es_gestor.equals("1")) {
                            Log.e(TAG, "entro con gestor: 3 "+sharedPreferences.getString("storedUrl", ""));
                            url_guardada = sharedPreferences.getString("storedUrl", "") + "aula/escritorio.cgi";
                            url_guardada2 = sharedPreferences.getString("storedUrl", "") + "aula/acceso.cgi";
                        }
                        else {
                            Log.e(TAG, "entro sin gestor: 3 "+sharedPreferences.getString("storedUrl", ""));
                            url_guardada = sharedPreferences.getString("storedUrl", "") + "escritorio.cgi";
                            url_guardada2 = sharedPreferences.getString("storedUrl", "") + "acceso.cgi";
                        }
                        // Si es el escritorio o el acceso no hago nada
                        if (!url.contains(url_guardada) && !url.contains(url_guardada2)) {
                            WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
                            if (mWebBackForwardList.getCurrentIndex() > 0) {
                                // Si lo anterior es el acceso no vuelvo
                                String historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
                                Log.d(TAG, "es con cartel extensiones historyUrl "+historyUrl);

                                // Skips back when the entry before the current one is a sign-in
                                // page, so the user is not returned to the acceso page.
                                if(historyUrl.contains("acceso.cgi")) {
                                    Log.d(TAG, "salteo back es con acceso.cgi "+url);
                                }
                                else {
                                    webView.goBack();
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    // With no WebView history left, the press is handed to the default back
                    // behaviour.
                    super.onBackPressed();
                }
            }
            else
            {
                // Reset path: the flags are cleared and history is wiped. The press returns false
                // without navigating.
                Log.e(TAG," salteo back "+getEstadoWB()+" | "+sin_back);
                savePreferences("storedSin_back","0");
                webView.clearHistory();
                setEstadoWB("0");
            }
        }
        // Every path that did not step back returns false, including presses of keys other than
        // back.
        return false;
    }


    /**
     * Runs only for configuration changes the activity handles itself. It moves the popup close
     * button to match the new width once the next layout pass has finished.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final ImageButton btn = findViewById(R.id.cerrar_second);
        final WebView myWebView = findViewById(R.id.webview);

        // The new size is known only after layout, so a one-shot global layout listener is used.
        // It removes itself after its first run so it does not fire on every later layout.
        myWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Log.v(TAG, String.format("new width=%d; new height=%d",
                        myWebView.getWidth(), myWebView.getHeight()));
                // Uses the WebView's own width here, while onCreateWindow uses its parent's width,
                // with the same 80 px offset from the right edge.
                btn.setX(myWebView.getWidth() - 80);
                myWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Counts a network that is still connecting as online. getActiveNetworkInfo returns null when
     * there is no active network, which makes this return false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        final WebView webView = findViewById(R.id.webview);
        // Saves the WebView's back/forward history into the same bundle, so a recreated activity
        // can restore it instead of loading nuevaurl again.
        super.onSaveInstanceState(bundle);
        webView.saveState(bundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        final WebView webView = findViewById(R.id.webview);
        super.onRestoreInstanceState(bundle);
        // Restores the history saved above. This pairs with onCreate skipping the initial load
        // when savedInstanceState is not null.
        webView.restoreState(bundle);
    }

    /**
     * createTempFile inserts a unique number between prefix and suffix, for example
     * captura_selfie8123456.jpg in the public Pictures directory. It throws IOException when that
     * directory is missing or not writable, and callers then drop the camera option. The prefix
     * must be at least three characters long, which "captura_selfie" is.
     */
    private File createImageFile() throws IOException {

        String imageFileName = "captura_selfie";

        File file = File.createTempFile(
                imageFileName,
                ".jpg",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        );
        return file;

    }

    private boolean wasNotificationPermissionAsked() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to false, so notifications are asked for on the first run.
        return prefs.getBoolean(KEY_NOTIFICATION_PERMISSION_ASKED, false);
    }

    private void markNotificationPermissionAsked() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // apply() writes asynchronously, but the next read of wasNotificationPermissionAsked in
        // this process already sees true.
        prefs.edit().putBoolean(KEY_NOTIFICATION_PERMISSION_ASKED, true).apply();
    }

    /**
     * Collects only the permissions that are not yet granted and requests them in one dialog. It
     * returns true when nothing needed asking. For example, with camera granted, audio denied and
     * notifications already asked, only audio (plus any ungranted storage permission) is
     * requested.
     */
    private boolean checkPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();

        for (String p : permissions) {
            // Si es el permiso de notificaciones y ya fue preguntado, lo saltamos
            if (p.equals(Manifest.permission.POST_NOTIFICATIONS) && wasNotificationPermissionAsked()) {
                continue;
            }

            int result = ContextCompat.checkSelfPermission(getApplicationContext(), p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }

    /**
     * Handles the answer to MULTIPLE_PERMISSIONS. grantResults is empty when the request was
     * interrupted, and then nothing is recorded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS:
                if (grantResults.length > 0) {
                    String permissionsDenied = "";

                    for (int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];

                        // Marcar que se preguntó por el permiso de notificaciones
                        if (permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
                            markNotificationPermissionAsked();
                        }

                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            // Builds a newline-separated list of denied permissions.
                            permissionsDenied += "\n" + permission;
                        }
                    }

                    if (!permissionsDenied.isEmpty()) {
                    }
                }
                break;
        }
    }

    /**
     * Extracts one cookie value from the WebView cookie string for siteName, or returns null when
     * there are no cookies or the name is absent.
     */
    public String getCookie(String siteName,String CookieName){
        String CookieValue = null;

        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(siteName);
        if (cookies == null) {
            return CookieValue;
        }
        String[] temp=cookies.split(";");
        Log.e(TAG, "cookieget cookies leidas");
        // For example, "a=1; IdSession=xyz; IdSessionLogin=q" with name IdSession: the entry "
        // IdSessionLogin=q" also contains the name, but its trimmed key differs, so only "
        // IdSession=xyz" matches and "xyz" is returned.
        for (String ar1 : temp ){


            if(ar1.contains(CookieName)){

                // The limit of 2 splits on the first "=" only, so values that themselves contain
                // "=" are kept whole.
                String[] temp1=ar1.split("=", 2);
                Log.e(TAG, "cookieget temp1[0]"+temp1[0]);
                Log.e(TAG,  "cookieget CookieName "+CookieName);
                // Entries after the first start with a space, so the key is trimmed before the
                // exact comparison. The returned value is not trimmed.
                if (CookieName.equals(temp1[0].trim())) {
                    CookieValue = temp1[1];
                    Log.e(TAG,  "cookieget ar1 encontrada");
                    Log.e(TAG,  "cookieget CookieName "+CookieName);
                    Log.e(TAG,  "cookieget CookieValue encontrado");
                    return CookieValue;
                }

            }
        }

        return CookieValue;
    }


    // Concede el permiso solo si el origen tiene el mismo esquema, servidor y puerto que la url guardada del campus
    private void concederSoloAlCampus(PermissionRequest request) {
        // Compares both scheme and authority, where the authority includes host and port. For
        // example, an origin on the same host but another port fails the authority test and is
        // denied. A match grants every resource the page asked for.
        Uri campus = Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).getString("storedUrl", ""));
        Uri origen = request.getOrigin();
        if (origen != null && campus.getScheme() != null && campus.getScheme().equals(origen.getScheme())
                && campus.getAuthority() != null && campus.getAuthority().equals(origen.getAuthority())) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    /**
     * Reduces a name to the part after its last "/" or "\", so a name cannot point into another
     * directory. For example, "../../x.pdf" becomes "x.pdf", "a\\b.txt" becomes "b.txt", ".."
     * becomes "", and null stays null.
     */
    private static String nombreDeArchivo(String nombre) {
        if (nombre == null) {
            return null;
        }
        // When neither separator is present, lastIndexOf gives -1, so substring starts at 0 and
        // the whole name is kept.
        String base = nombre.substring(Math.max(nombre.lastIndexOf('/'), nombre.lastIndexOf('\\')) + 1);
        if (base.equals(".") || base.equals("..")) {
            return "";
        }
        return base;
    }

    /**
     * Every preference write in this class goes through here. apply() persists asynchronously, but
     * later reads in the same process see the new value immediately.
     */
    private void savePreferences(String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

/**
 * First step of the QR sign-in, called from MyBrowser.onPageStarted with the IdSession cookie. It
 * asks the server which user owns that session. On a non-empty answer it stores the user and
 * device and continues with SincronizarREST_url_campus2; an empty answer clears storedUsuario.
 */
public void GetREST_id_usuario(final String id_sesion)
{
    // ANDROID_ID identifies the device. It is stored as storedDispositivo and sent again by the
    // later sync calls.
    final String id_dispositivo = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SecondActivity.this);
    final String url_guardada = sharedPreferences.getString("storedUrl","");
    String es_gestor = sharedPreferences.getString("storedEs_gestor", "");
    String url="";
    if(es_gestor.equals("1")) {
        Log.e(TAG,"entro con gestor rest: 7 " + url_guardada);
        // The gestor layout puts the REST endpoint under /aula/. Unlike the escritorio URLs, this
        // path starts with a slash.
        url =url_guardada + "/aula/rest/login_app.cgi";
    }
    else {
        Log.e(TAG,"entro sin gestor rest: 7 " + url_guardada);
        url =url_guardada + "/rest/login_app.cgi";
    }

    Log.e("LOGS","resultado rest sa4" + url_guardada);
    Log.e("LOGS","resultado rest url" + url);

    Map<String, String> params = new HashMap<String, String>();
    params.put("accion", "obtener_usuario_desde_app");
    params.put("id_sesion", id_sesion);
    Log.e(TAG,"resultadoSes0: " + (id_sesion != null));
    JSONObject parameters = new JSONObject(params);

    JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, parameters, new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // A response without "resultado" throws JSONException here. The catch below only
                // prints it, so no preference changes.
                String resultado = response.getString("resultado");
                Log.e(TAG,"resultadoSes1: " + resultado);
                if(!resultado.equals("")) {
                    savePreferences("storedUsuario", resultado);
                    savePreferences("storedDispositivo", id_dispositivo);
                    savePreferences("storedCodigo_qr", "1");
                    Log.e(TAG,"Resu storedUsuario: " + resultado);
                    // Continues the chain with the same base URL that built this request, not a
                    // fresh read of storedUrl.
                    SincronizarREST_url_campus2(url_guardada);
                }
                else
                {
                    savePreferences("storedUsuario", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Network or server errors are only logged, and the sign-in chain stops here.
            Log.e(TAG, "error1 ");
            error.printStackTrace(); }
    });
    // The 30000 ms timeout applies to the single attempt. retry() rethrows the error at once, so
    // Volley makes no second attempt and the first failure reaches the error listener.
    jsonRequest.setRetryPolicy(new RetryPolicy() {
        @Override
        public int getCurrentTimeout() {
            return 30000;
        }
        @Override
        public int getCurrentRetryCount() {
            return 30000;
        }

        @Override
        public void retry(VolleyError arg0) throws VolleyError {
            throw arg0;
        }
    });
    // Acceder al servicio
    RequestQueue requestQueue = Volley.newRequestQueue(this);
    requestQueue.add(jsonRequest);
}

/**
 * Second step of the QR sign-in. It registers the device, push token and user with the server. An
 * answer of usuario_no_existe or usuario_hizo_logout ends the stored session; any other answer
 * continues with the preference and version syncs.
 */
public void SincronizarREST_url_campus2(String url_guardada){
    final String id_dispositivo = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    final SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(SecondActivity.this);
    // The token written by the Firebase listener in onCreate. It is "" when that fetch has not
    // succeeded yet.
    String tokenf=sharedpreferences.getString("token_fire","");
    String so= "android";
    String usuario=sharedpreferences.getString("storedUsuario","");


    Map<String, String> params1 = new HashMap<String, String>();
    params1.put("accion", "login_desde_app");

    params1.put("id_usuario", usuario);
    params1.put("codigo_qr", "1");
    params1.put("id_token", tokenf );
    params1.put("id_dispositivo", id_dispositivo);
    params1.put("so", so);
    params1.put("login_desde_qr", "1");
    final JSONObject parameters1= new JSONObject(params1);

    Log.e(TAG,"Resu usuario: " + usuario);

    String url2 = "";

    String es_gestor = sharedpreferences.getString("storedEs_gestor", "");
    if(es_gestor.equals("1")) {
        url2 =url_guardada + "/aula/rest/login_app.cgi";
        Log.e(TAG,"entro con gestor rest: 8 " + url2);
    }
    else {
        url2 =url_guardada + "/rest/login_app.cgi";
        Log.e(TAG,"entro sin gestor rest: 8 " + url2);
    }

    Log.e(TAG,"Resu url: " + url2);

    JsonObjectRequest jsonRequest1 = new JsonObjectRequest(Request.Method.POST, url2, parameters1, new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                String resultado = response.getString("resultado");
                // "1" marks that the server reported no user or a logged-out user.
                String resultado2="0";
                Log.e(TAG,"Resu resultado: " + resultado);
                final SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(SecondActivity.this);
                String url=sharedpreferences.getString("storedUrl","");
                String usuario=sharedpreferences.getString("storedUsuario","");
                String codigo_qr_leido=sharedpreferences.getString("storedCodigo_qr","");

                if(resultado.equals("usuario_no_existe")){
                    Toast.makeText(SecondActivity.this, "El usuario o clave ingresado es incorrecto", Toast.LENGTH_SHORT).show();
                    resultado2="1";
                }
                else {

                    if (resultado.equals("usuario_hizo_logout")) {
                        Toast.makeText(SecondActivity.this, "La sesión ha finalizado, debe validarse nuevamente.", Toast.LENGTH_SHORT).show();
                        resultado2 = "1";
                    }
                }
                if(resultado2.equals("1")){
                    // Session keys are cleared only when a user, a QR flag and a campus URL are
                    // all stored. storedUrl itself is kept, so the restarted screen still knows
                    // the campus.
                    if(!usuario.equals("")&& !codigo_qr_leido.equals("")&& !url.equals("")) {
                        savePreferences("storedUsuario","");
                        savePreferences("storedClave","");
                        savePreferences("storedDispositivo","");
                        savePreferences("storedCodigo_qr","");
                        savePreferences("storedSin_back", "");
                        savePreferences("storedEs_gestor", "");
                        savePreferences("storedEs_escuela", "");
                        savePreferences("storedUsuario_gestor_en_aula", "");
                        finish();
                        // Finishes and relaunches this activity with the same intent and extras,
                        // so it starts again without the cleared session.
                        startActivity(getIntent());
                    }

                }
                else{

                    // On success, the notification preference and server version are fetched in
                    // parallel, and permissions are checked again.
                    SincronizarREST_pref();
                    SincronizarREST_version();
                    checkPermissions();


                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "error2 ");
            error.printStackTrace(); }
    });

    // The next setRetryPolicy call replaces this one, so the custom policy below is the one the
    // request uses.
    jsonRequest1.setRetryPolicy(new DefaultRetryPolicy(0,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    jsonRequest1.setRetryPolicy(new RetryPolicy() {
        @Override
        public int getCurrentTimeout() {
            return 30000;
        }
        @Override
        public int getCurrentRetryCount() {
            return 30000;
        }

        @Override
        public void retry(VolleyError arg0)
                throws VolleyError {
            throw arg0;
        }
    });
    // Acceder al servicio
    RequestQueue requestQueue = Volley.newRequestQueue(SecondActivity.this);
    requestQueue.add(jsonRequest1);
}

    /**
     * Fetches whether this user and device receive notifications and stores the result in
     * "recibeNotificacion".
     */
    public void SincronizarREST_pref(){

        final SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(SecondActivity.this);

        String usuario=sharedpreferences.getString("storedUsuario","");
        String id_dispositivo_sh=sharedpreferences.getString("storedDispositivo","");
        final String url_guardada = sharedpreferences.getString("storedUrl", "");

        String url2 = "";
        String es_gestor = sharedpreferences.getString("storedEs_gestor", "");
        if(es_gestor.equals("1")) {
            Log.e(TAG,"entro con gestor rest: 9 " + url_guardada);
            url2 =url_guardada + "/aula/rest/login_app.cgi";
        }
        else {
            Log.e(TAG,"entro sin gestor rest: 9 " + url_guardada);
            url2 =url_guardada + "/rest/login_app.cgi";
        }

        Log.e("LOGS","resultado rest sa1 " + url_guardada);

        Map<String, String> params1 = new HashMap<String, String>();
        params1.put("accion", "obtener_preferencias_desde_app");
        params1.put("id_usuario", usuario);
        params1.put("id_dispositivo", id_dispositivo_sh);
        final JSONObject parameters1= new JSONObject(params1);


        JsonObjectRequest jsonRequest1 = new JsonObjectRequest(Request.Method.POST, url2, parameters1, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String resultado = response.getString("resultado");

                    Log.e(TAG,"resultadoPref notif second: " + resultado);
                    // Only an exact "X" stores "X". Any other answer, including "", stores "-".
                    if(resultado.equals("X")) {
                        savePreferences("recibeNotificacion","X");

                    }
                    else
                    {
                        savePreferences("recibeNotificacion","-");
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            } }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error3 ");
                error.printStackTrace(); }
        });
        jsonRequest1.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 30000;
            }
            @Override
            public int getCurrentRetryCount() {
                return 30000;
            }

            @Override
            public void retry(VolleyError arg0) throws VolleyError {
                throw arg0;
            }
        });
        // Acceder al servicio
        RequestQueue requestQueue = Volley.newRequestQueue(SecondActivity.this);
        requestQueue.add(jsonRequest1);

    }
    /**
     * Fetches the server version into storedVersion. The "9." prefix test in the download listener
     * and in onPageFinished chooses its behaviour from this value.
     */
    public void SincronizarREST_version(){

        final SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(SecondActivity.this);
        String usuario=sharedpreferences.getString("storedUsuario","");


        String url="";
        final String url_guardada = sharedpreferences.getString("storedUrl", "");
        String es_gestor = sharedpreferences.getString("storedEs_gestor", "");
        if(es_gestor.equals("1")) {
            Log.e(TAG,"entro con gestor rest: 10 " + url_guardada);
            url =url_guardada + "/aula/rest/login_app.cgi";
        }
        else {
            Log.e(TAG,"entro sin gestor rest: 10 " + url_guardada);
            url =url_guardada + "/rest/login_app.cgi";
        }
        Log.e("LOGS","resultado rest sa2 " + url_guardada);

        Map<String, String> params = new HashMap<String, String>();
        params.put("accion", "obtener_version_desde_app");
        params.put("id_usuario", usuario);
        JSONObject parameters = new JSONObject(params);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String resultado = response.getString("resultado");

                    Log.e(TAG,"resultadoVer: " + resultado);
                    // Both branches store the answer as it came, so an empty answer stores "". For
                    // example, "9.4" selects the "9." paths, while "10.1" does not start with "9."
                    // and takes the other path.
                    if(!resultado.equals("")) {
                        savePreferences("storedVersion", resultado);
                    }
                    else
                    {
                        savePreferences("storedVersion", "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error4 ");
                error.printStackTrace(); }
        });
        jsonRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 30000;
            }
            @Override
            public int getCurrentRetryCount() {
                return 30000;
            }

            @Override
            public void retry(VolleyError arg0) throws VolleyError {
                throw arg0;
            }
        });

        // Acceder al servicio
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonRequest);

    }

    /**
     * Tells the server to clear this user's logout mark, then ends the local session.
     * MyBrowser.onPageStarted calls it when the site shows its sign-in page again.
     */
    public void SincronizarREST_estado_usuario(){

        final SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(SecondActivity.this);
        String usuario=sharedpreferences.getString("storedUsuario","");
        String url="";
        final String url_guardada = sharedpreferences.getString("storedUrl", "");
        String es_gestor = sharedpreferences.getString("storedEs_gestor", "");
        if(es_gestor.equals("1")) {
            Log.e(TAG,"entro con gestor rest: 11 " + url_guardada);
            url =url_guardada + "/aula/rest/login_app.cgi";
        }
        else {
            Log.e(TAG,"entro sin gestor rest: 11 " + url_guardada);
            url =url_guardada + "/rest/login_app.cgi";
        }
        Log.e("LOGS","resultado rest sa3 " + url_guardada);

        Map<String, String> params = new HashMap<String, String>();
        params.put("accion", "borrar_logout_usuario");
        params.put("id_usuario", usuario);
        JSONObject parameters = new JSONObject(params);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String resultado = response.getString("resultado");

                    Log.e(TAG,"resultadoborrado: " + resultado);
                    // Runs only when the response holds "resultado". Errors and malformed
                    // responses leave the stored session untouched.
                    savePreferences("storedUsuario","");
                    savePreferences("storedClave","");
                    savePreferences("storedDispositivo","");
                    savePreferences("storedCodigo_qr","");
                    savePreferences("storedSin_back", "");
                    savePreferences("storedEs_gestor", "");
                    savePreferences("storedEs_escuela", "");
                    savePreferences("storedUsuario_gestor_en_aula", "");
                    Toast.makeText(SecondActivity.this, "La sesión ha finalizado, debe validarse nuevamente.", Toast.LENGTH_SHORT).show();
                    finish();
                    Intent intent = new Intent(SecondActivity.this, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the task,
                    // if there is one, instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);                startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error5 ");
                error.printStackTrace(); }		});
        jsonRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 30000;
            }
            @Override
            public int getCurrentRetryCount() {
                return 30000;
            }

            @Override
            public void retry(VolleyError arg0) throws VolleyError {
                throw arg0;
            }
        });
        // Acceder al servicio
        RequestQueue requestQueue = Volley.newRequestQueue(SecondActivity.this);
        requestQueue.add(jsonRequest);
    }


    /**
     * WebViewClient shared by the main view and, with onPageStarted replaced, by popups.
     */
    private class MyBrowser extends WebViewClient {



        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SecondActivity.this);
        /**
         * Read once when the client is created. Later changes to storedUrl are not seen by this
         * field, although some branches below read the preference again.
         */
        final String url_guardada = sharedPreferences.getString("storedUrl", "");

        /**
         * Returning true means the app handled the URL itself; returning false lets the WebView
         * load it normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            Log.v(TAG, "url over es 1: " + url);
            // Offline, every navigation is blocked with a toast, so the current page stays.
            if(isOnline() == false){
                Toast.makeText(SecondActivity.this, "No hay conexión a Internet", Toast.LENGTH_LONG).show(); return true;}
            else
            {
                // These pages load normally, and the flag makes a following download step back
                // twice instead of once.
                if(url.contains("location.cgi") || url.contains("correlativas.cgi")|| url.contains("certificado.cgi")) {

                         Log.v(TAG, "url over es 7: " + url);
                    es_con_cartel_para_abrir_archivos=true;
                        return false;

                }

                else {
                    // Foros links set the flag, index.cgi links clear it, and other links leave it
                    // as it was.
                    if (url.contains("/foros/")) {
                        es_con_cartel_para_abrir_archivos=true;
                    }
                    else
                    {
                        if (url.contains("index.cgi")) {
                            es_con_cartel_para_abrir_archivos=false;
                        }
                    }
                    Uri uri = Uri.parse(url);
                    // Es en formato market
                    if(uri.getScheme().equals("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            Activity host = (Activity) view.getContext();
                            host.startActivity(intent);
                            return true;
                        } catch (ActivityNotFoundException e) {
                            // Market (Google Play) app seems not installed,
                            // let's try to load the store page
                            uri = Uri.parse(url);
                            view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                            return false;
                        }
                    } else {
                        // intent: URLs are consumed and nothing is loaded.
                        if (url.contains("intent:")) {

                            return true;
                        } else {

                            // Me fijo si es una URL de la institución
                            if (!url.contains(url_guardada)) {
                                Log.e(TAG, " popup laun url "+url+" url_guardada "+url_guardada);
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // Ninguna app abre este enlace
                                    e.printStackTrace();
                                }
                                if (getIntent().getStringExtra("link_from_server") == null && getIntent().getStringExtra("link_from_server_main") == null) {
                                    WebView webview = findViewById(R.id.webview);

                                    if (webview.canGoBack()) {

                                    }
                                } else {

                                    // When the activity came from a notification, the WebView is
                                    // also sent to the escritorio page. It is built from the field
                                    // read at construction time, not from a fresh read.
                                    String es_gestor_notif = sharedPreferences.getString("storedEs_gestor", "");

                                    String url_guardada_notif = "";
                                    if (es_gestor_notif.equals("1")) {
                                        Log.e(TAG, "entro con gestor: 4 "+url_guardada);
                                        url_guardada_notif = url_guardada + "aula/escritorio.cgi";
                                    }
                                    else {
                                        Log.e(TAG, "entro sin gestor: 4 "+url_guardada);
                                        url_guardada_notif = url_guardada + "escritorio.cgi";
                                    }
                                    view.loadUrl(url_guardada_notif);
                                    Log.e(TAG, " es notificacion voy a escritorio "+url_guardada_notif);

                                }

                            } else {
                                // Only stored-URL links whose text ends with one of these
                                // extensions are downloaded. For example, <storedUrl>x.pdf is
                                // downloaded, while <storedUrl>x.pdf?id=1 does not end with .pdf
                                // and is loaded by loadUrl below.
                                if (url.endsWith(".jpg") || url.endsWith(".png") || url.endsWith(".gif") || url.endsWith(".jpeg") || url.endsWith(".bmp") || url.endsWith(".pdf")|| url.endsWith(".mp3")|| url.endsWith(".mp4")) {
                                    Log.e(TAG, " entro url ends jpg / pdf "+url);
                                    Uri dUrl = Uri.parse(url);
                                    //download document


                                    DownloadManager.Request request = new DownloadManager.Request(dUrl);
                                    request.allowScanningByMediaScanner();
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                                    request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                                    // As in the popup, the last path segment goes through
                                    // nombreDeArchivo before being used as the name in Downloads.
                                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombreDeArchivo(dUrl.getLastPathSegment()));
                                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                    dm.enqueue(request);

                                    Toast.makeText(getApplicationContext(), "Descargando el archivo", Toast.LENGTH_LONG).show();


                                    WebView webview = findViewById(R.id.webview);

                                    if (getIntent().getStringExtra("link_from_server") == null && getIntent().getStringExtra("link_from_server_main") == null) {

                                        Log.v(TAG, "url over es 8: " + url);

                                        // For an actividades URL this extra back step runs first,
                                        // and one of the steps below always follows it. With the
                                        // flag false, that makes two back steps in total.
                                        if (url.contains("actividades")) {
                                            webview.goBack();
                                            Log.e(TAG, " es actividad");
                                        }

                                        if (es_con_cartel_para_abrir_archivos) {

                                            Log.v(TAG, "url over es 9: " + url);
                                            // Makes up to two back steps. Each pass re-reads the
                                            // history and skips the step when the previous entry
                                            // is an acceso, archivos or foros page.
                                            for (int i = 1; i <= 2; i++) {
                                                WebBackForwardList mWebBackForwardList = webview.copyBackForwardList();
                                                if (mWebBackForwardList.getCurrentIndex() > 0) {
                                                    // Si lo anterior es el acceso, archivos o foros no vuelvo
                                                    String historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
                                                    Log.d(TAG, "es con cartel extensiones historyUrl "+historyUrl);

                                                    if(historyUrl.contains("acceso.cgi")|| historyUrl.contains("archivos.cgi")|| historyUrl.contains("foros.cgi")) {
                                                    }
                                                    else {
                                                        webview.goBack();
                                                        Log.d(TAG, "es con cartel extensiones haciendo back "+i);
                                                    }
                                                }
                                            }
                                            Log.d(TAG, "es con cartel extensiones: " + url);

                                        } else {
                                            // Without the flag, a download takes exactly one back
                                            // step, plus the actividades step above when that
                                            // applies.
                                            Log.v(TAG, "url over es 10: " + url);
                                            webview.goBack();
                                            Log.d(TAG, "es sin cartel extensiones: " + url);
                                        }
                                    } else {

                                        // Notification case: the escritorio URL is built from a
                                        // fresh read of storedUrl, and estadoWB is set to "1".
                                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SecondActivity.this);
                                        String es_gestor_notif = sharedPreferences.getString("storedEs_gestor", "");

                                        String url_guardada_notif = "";
                                        if (es_gestor_notif.equals("1")) {
                                            Log.e(TAG, "entro con gestor: 5 "+url_guardada);
                                            url_guardada_notif = sharedPreferences.getString("storedUrl", "") + "aula/escritorio.cgi";
                                        }
                                        else {
                                            Log.e(TAG, "entro sin gestor: 5 "+url_guardada);
                                            url_guardada_notif = sharedPreferences.getString("storedUrl", "") + "escritorio.cgi";
                                        }

                                        webview.loadUrl(url_guardada_notif);
                                        setEstadoWB("1");
                                        Log.e(TAG,"seteo EstadoWB 1 2");

                                    }

                                } else {
                                    Log.v(TAG, "url over es 11: " + url);
                                    // Any other campus link is loaded explicitly, and true is
                                    // returned because that load has already started.
                                    view.loadUrl(url);
                                }
                            }

                            return true;
                        }
                    }
                }

            }

        }

        /**
         * On every main-view page start, this shows the progress bar, checks whether the site has
         * returned to its sign-in page and handles the QR sign-in pages.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            ProgressBar pb = findViewById(R.id.progressBarSA);
            // Tints the spinner light grey by multiplying with #eeeeee. onPageFinished hides it
            // again.
            pb.getIndeterminateDrawable().setColorFilter(Color.parseColor("#eeeeee"), PorterDuff.Mode.MULTIPLY);
            pb.setVisibility(View.VISIBLE);
            Log.e(TAG, "url started web es " + url);

            String es_gestor = sharedPreferences.getString("storedEs_gestor", "");
            String es_escuela = sharedPreferences.getString("storedEs_escuela", "");
            Log.d(TAG, "entro es_gestor: " + es_gestor);

            // si se vuelve a la pantalla de login la sesion fue cerrada
            if (es_gestor.equals("1") && !es_escuela.equals("1")) {
                if (url.contains("login/?query=query") && !url.contains("login/index.cgi?temporal_access") && !url.contains("login/?redireccion_producto")) {
                    Log.d(TAG, "entro logout forzado gestor: ");
                    SincronizarREST_estado_usuario();
                }
            } else if (url.contains("acceso.cgi") && !url.contains("acceso.cgi?temporal_access") && !url.contains("acceso.cgi?ticket")) {
                Log.d(TAG, "entro logout forzado aula: ");
                SincronizarREST_estado_usuario();
            }

            // ingreso desde QR: se obtiene el usuario a partir de la sesion
            if (url.contains("acceso.cgi?ticket=") || url.contains("acceso.cgi?temporal_access")) {
                Log.e(TAG, "cookiesqr acceso: " + url);
                String desde_qr = "";
                if (getIntent().getStringExtra("Desde_QR") != null) {
                    Log.e(TAG, "entro Desde_QR1");
                    desde_qr = getIntent().getExtras().getString("Desde_QR");
                    // The extra is removed after its first use, so later page starts on these URLs
                    // do not repeat the sign-in.
                    getIntent().removeExtra("Desde_QR");
                } else {
                    desde_qr = "0";
                }
                if (desde_qr != null && desde_qr.equals("1")) {
                    // The IdSession cookie for the current URL is what GetREST_id_usuario sends to
                    // identify the user. It is null when the cookie is absent.
                    String id_sesion = getCookie(url, "IdSession");
                    String id_sesion_login = getCookie(url, "IdSessionLogin");
                    String cookies = CookieManager.getInstance().getCookie(url);
                    Log.e(TAG, "cookiesqr url: " + url);
                    Log.e(TAG, "cookiesqr myCookies1: " + (cookies != null));
                    Log.e(TAG, "cookiesqr IdSession: " + (id_sesion != null));
                    Log.e(TAG, "cookiesqr IdSessionLogin: " + (id_sesion_login != null));
                    GetREST_id_usuario(id_sesion);
                    Log.e(TAG, "entro Desde_QR2");
                }
            }
            super.onPageStarted(view, url, favicon);
        }

        /**
         * After each main-view load, this resets the back history when requested, injects page
         * scripts chosen by the server version and user type, follows notification extras and
         * updates the toolbar.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            final SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(SecondActivity.this);

            String nueva_version = sharedpreferences.getString("storedVersion", "");

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            String cookies = cookieManager.getCookie(url);
            Log.e(TAG, "entro cookies" + (cookies != null));
            Log.e(TAG, "entro url" + url);

            Toolbar toolbar = findViewById(R.id.my_toolbar);

            String sin_back = sharedpreferences.getString("storedSin_back", "");
            // storedSin_back equal to "1" asks for history to be wiped once. Resetting it to "0"
            // first means only this page load clears history.
            if (sin_back != null && sin_back.equals("1")) {
                Log.e(TAG, " limpio back");
                savePreferences("storedSin_back", "0");
                WebView webview = findViewById(R.id.webview);
                webview.clearHistory();
            }
            Log.e(TAG, "url finished: " + url);


            // Versions that do not start with "9.", including an empty storedVersion, get this set
            // of scripts.
            if(!nueva_version.startsWith("9.")){
                Log.e(TAG, "entro > 9: ");

                String url_guardada_mobile="";
                String es_gestor_nueva = sharedpreferences.getString("storedEs_gestor", "");
                if (es_gestor_nueva.equals("1")) {
                    Log.e(TAG, "entro con gestor: 6 "+sharedpreferences.getString("storedUrl", ""));
                    url_guardada_mobile = sharedpreferences.getString("storedUrl", "") + "aula/escritorio.cgi";
                    Log.e(TAG, "entro con gestor: 6 url_guardada "+url_guardada_mobile);
                }
                else {
                    Log.e(TAG, "entro sin gestor: 6 "+sharedpreferences.getString("storedUrl", ""));
                    url_guardada_mobile = sharedpreferences.getString("storedUrl", "") + "escritorio.cgi";
                    Log.e(TAG, "entro sin gestor: 6 url_guardada "+url_guardada_mobile);
                }

                // A javascript: URL runs the script in the current page without navigating. This
                // script does nothing unless the document has finished loading, and it hides
                // several page elements and points the header's site-name link at the escritorio
                // page.
                view.loadUrl(
                        "javascript:(function() {" +
                                "if(document.readyState === 'complete') { " +
                                "if(document.getElementById('educativa_mobile_footer')) { " +
                                "document.getElementById('educativa_mobile_footer').style.display = 'none';" +
                                "} " +
                                " if(document.getElementsByClassName('eims_container')[0]) { " +
                                "document.getElementsByClassName('eims_container')[0].style.display = 'none';" +
                                "} " +
                                " if(document.getElementById('cerrado_sesion_aula')) { " +
                                "document.getElementById('cerrado_sesion_aula').style.display = 'none';" +
                                "}" +
                                "if(document.getElementById('acceso_app')) { " +
                                "document.getElementById('acceso_app').style.display = 'none';" +
                                "}" +
                                "if(document.getElementById('administracion_link_aula')) { " +
                                "document.getElementById('administracion_link_aula').style.display = 'none';" +
                                "}" +
                                "if(document.getElementById('function_bar')) {" +
                                "document.getElementById('function_bar').getElementsByClassName('header_nav color_plataforma_back')[0].getElementsByClassName('function_bar')[0].getElementsByClassName('nombre_instalacion linea_unica')[0].href = '" + url_guardada_mobile + "'" +
                                "}" +
                                "};" +
                                "})()");


                if (url.contains("location.cgi")) {
                    // Renames the save button on location.cgi and changes its click handler to
                    // submit the form with the value 'Abrir'. It also hides the close-window
                    // button. It uses the page's own $ helper.
                    view.loadUrl(
                            "javascript:(function() {" +
                                    "var parent_bt = document.getElementById('accion_guardar');" +
                                    "var boton_cerrar = document.getElementsByClassName('cerrar_ventana')[0];" +
                                    "if(boton_cerrar) {" +
                                    "boton_cerrar.hide();" +
                                    "}" +
                                    "if(parent_bt) {" +
                                    "parent_bt.id = 'accion_abrir_bt';" +
                                    "parent_bt.setAttribute(\"onclick\",\"$('wGuarda').value = 'Abrir';$('form_guardar').submit();\"); }" +
                                    "})()");
                }

                if (url.contains("escritorio.cgi")) {
                    // Hides the administra links and, for visible administra buttons, starts a
                    // timer that hides the box-administra footers every 3000 ms. It relies on the
                    // page's own $$ helper.
                    view.loadUrl(
                            "javascript:(function() {" +
                                    "$$('a[id^=\"administra-\"][class=\"administra\"]').invoke('hide'); " +
                                    "$$('button[id^=\"administra-\"][class=\"administra\"]').each(function (ele) {" +
                                    "console.log(ele.getStyle('display'));" +
                                    "if(ele.getStyle('display') != 'none'){" +
                                    "var refinter = setInterval(function(){" +
                                    "$$('div[id^=\"box-administra\"][class=\"box_footer\"]').invoke('hide')}, 3000);return false;" +
                                    "}" +
                                    "});" +
                                    "})()");

                }


                if (url.contains("programas.cgi")) {
                    // Hides the edit button on programas.cgi once the document has finished
                    // loading.
                    view.loadUrl(
                            "javascript:(function() {" +
                                    "if(document.readyState === 'complete') { " +
                                    "if(document.getElementById('btn_editar') && document.getElementById('btn_editar').style.display != 'none') { " +
                                    "document.getElementById('btn_editar').style.display = 'none';" +
                                    "} " +
                                    "} " +
                                    "})()");

                }

            }
            else
            {
                Log.e(TAG, "entro 9: ");

                // For "9." versions the same button rewrite also covers correlativas.cgi pages
                // that have a wid_unidad query.
                if(url.contains("correlativas.cgi?wid_unidad") || url.contains("location.cgi")) {
                    view.loadUrl(
                            "javascript:(function() {" +
                                    "var parent_bt = document.getElementById('accion_guardar');" +
                                    "var boton_cerrar = document.getElementsByClassName('cerrar_ventana')[0];" +
                                    "if(boton_cerrar) {" +
                                    "boton_cerrar.hide();" +
                                    "}" +
                                    "if(parent_bt) {" +
                                    "parent_bt.id = 'accion_abrir_bt';" +
                                    "parent_bt.setAttribute(\"onclick\",\"$('wGuarda').value = 'Abrir';$('form_guardar').submit();\"); }" +
                                    "})()");
                }

                // Points the message page's cancel and send links one and two steps back in the
                // page's own history.
                if(url.contains("mensajeria.cgi")) {
                    view.loadUrl(
                            "javascript:(function() {" +
                                    "if(document.getElementById('cancelar_mensaje_app')){document.getElementById('cancelar_mensaje_app').href = 'javascript:history.go(-1);';}" +
                                    "if(document.getElementById('enviar_mensaje_app')){document.getElementById('enviar_mensaje_app').href = 'javascript:history.go(-2);';}" +
                                    "})()");
                }

                view.loadUrl(
                        "javascript:(function() {" +
                                "if(document.getElementById('cerrado_sesion_aula')) { " +
                                "document.getElementById('cerrado_sesion_aula').style.display = 'none';" +
                                "}" +
                                "if(document.getElementById('administracion_link_aula')) { " +
                                "document.getElementById('administracion_link_aula').style.display = 'none';" +
                                "}" +
                                "})()");


            }

            // For gestor users, hides the apps link and menu items using the page's $ helper. This
            // runs on every finished page, whatever the version.
            if(sharedpreferences.getString("storedEs_gestor", "").equals("1")){
                view.loadUrl(
                        "javascript:(function() {" +
                                "if($('#function_bar_apps > a.main_link.icon.configurable-text-color')) {" +
                                "$('#function_bar_apps > a.main_link.icon.configurable-text-color').hide();" +
                                "}" +
                                "if($('#function_bar_menu_usuario div.opciones nav a:nth-child(2)')) {" +
                                "$('#function_bar_menu_usuario div.opciones nav a:nth-child(2)').hide();" +
                                "}" +
                                "if($(\"ul.nav > li[role='presentation']:nth-child(2)\")) {" +
                                "$(\"ul.nav > li[role='presentation']:nth-child(2)\").hide();" +
                                "}" +
                                "})()");

            }

// es una notificacion externa
            if(getIntent().getStringExtra("notificacion_externa") !=null) {
                Log.e(TAG, "resultado2 link_from_server_main " + getIntent().getStringExtra("link_from_server_main"));
                WebView webview = findViewById(R.id.webview);
                webview.loadUrl(getIntent().getStringExtra("link_from_server_main"));
                setEstadoWB("1");
                Log.e(TAG,"seteo EstadoWB 1 3");


                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SecondActivity.this.getBaseContext());
                if (sharedPreferences != null) {
                    sharedPreferences.edit().remove("sucesos").commit();
                }

                getIntent().removeExtra("notificacion_externa");
            }
            ProgressBar pb = findViewById(R.id.progressBarSA);
            // Hides the spinner that onPageStarted showed.
            pb.setVisibility(View.INVISIBLE);

            ImageButton botonVolver = toolbar.findViewById(R.id.back_tool);

            // No back button on the escritorio page, which is also the floor for back navigation.
            if (url.contains("escritorio.cgi")) {
                botonVolver.setVisibility(View.INVISIBLE);
            } else {
                botonVolver.setVisibility(View.VISIBLE);
            }

            // The notification extra is dropped after the first finished page that is not location
            // or correlativas. After that, downloads and outside links treat the activity as
            // ordinary navigation.
            if (getIntent().getStringExtra("link_from_server") != null && (!url.contains("location.cgi") && !url.contains("correlativas.cgi"))) {
			       getIntent().removeExtra("link_from_server");
				}
        }

    }

}
