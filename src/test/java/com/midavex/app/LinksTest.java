/*
 * Robolectric tests of how SecondActivity's WebView handles outside links, new windows, downloads,
 * file uploads and camera or microphone requests. Each test opens the desk page with a stored
 * session, calls the WebViewClient and WebChromeClient callbacks directly as the renderer would,
 * then checks started intents, DownloadManager requests, toasts and the WebView shadow's record.
 * ShadowRendererWebView is installed for the whole class through @Config. It gives WebView a
 * main-looper handler and answers requestFocusNodeHref with the static href that openWindow sets
 * before each window. PagePermission records whether a page request was granted or denied.
 */
package com.midavex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Links and windows, downloads, uploads; the test plays the WebView's renderer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LinksTest.ShadowRendererWebView.class)
public class LinksTest {

    /**
     * Same base as BrowseTest, so pages under it count as campus pages.
     */
    private static final String CAMPUS = BrowseTest.CAMPUS;

    /**
     * Replaced by open(), so a test that reopens the screen works on the new activity, WebView and
     * client.
     */
    private SecondActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        Host.startFirebase();
        // Clears requests that earlier tests left in the download manager shadow, so lastRequest
        // sees this test's newest request.
        ShadowDownloadManager.reset();
        Host.storeSession(CAMPUS, "ana", "secreta");
        open("url_login", CAMPUS + "escritorio.cgi");
        // The phone's table of mime types, which Robolectric leaves empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    }

    private void open(String extra, String url) {
        activity = BrowseTest.campus(extra, url).get();
        webView = activity.findViewById(R.id.webview);
        client = shadowOf(webView).getWebViewClient();
        // Drops intents started while the activity was created, so nextStarted only sees what the
        // test triggers.
        shadowOf(activity).clearNextStartedActivities();
    }

    private Intent nextStarted() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Skips intents with neither a component nor an action. Only explicit starts and action
        // intents such as ACTION_VIEW or ACTION_CHOOSER are returned, and null when none is left.
        while (next != null && next.getComponent() == null && next.getAction() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void linksOutsideTheCampusOpenOutside() {
        // True means the WebView does not load the link; it goes to another app through
        // ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://otro.sitio/nota"));
        Intent outside = nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://otro.sitio/nota"), outside.getData());

        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.ejemplo"));
        assertEquals(Uri.parse("market://details?id=com.ejemplo"), nextStarted().getData());

        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;end"));
        assertNull(nextStarted());

        // A link that no app on the phone opens.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:ana@otro.sitio"));
        shadowOf(activity.getApplication()).checkActivities(false);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://otro.sitio/nota"));
        assertEquals("No hay conexión a Internet", ShadowToast.getTextOfLatestToast());
        // With no network the link is refused with a toast and nothing is started.
        assertNull(nextStarted());
    }

    @Test
    public void outsideLinkFromNotificationGoesBackToTheDesk() {
        open("link_from_server", CAMPUS + "foros.cgi?id=3");
        client.shouldOverrideUrlLoading(webView, "https://otro.sitio/nota");

        assertEquals(Uri.parse("https://otro.sitio/nota"), nextStarted().getData());
        // After handing out an outside link from a screen opened by notification, the WebView goes
        // to the desk page.
        assertEquals(CAMPUS + "escritorio.cgi", shadowOf(webView).getLastLoadedUrl());
    }

    /** A page's window.open, with the link that the renderer reports under the focus. */
    private boolean openWindow(String href) {
        ShadowRendererWebView.href = href;
        // The WebViewTransport message a renderer passes with window.open. The call below is a
        // user gesture and not a dialog.
        Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper()), 0, webView.new WebViewTransport());
        return shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, resultMsg);
    }

    @Test
    public void campusWindowsLoadInTheMainViewOthersInAnOverlay() {
        // A campus target opens no window (false) and loads in the main WebView.
        assertEquals(false, openWindow(CAMPUS + "programas.cgi"));
        assertEquals(CAMPUS + "programas.cgi", shadowOf(webView).getLastLoadedUrl());

        View close = activity.findViewById(R.id.cerrar_second);
        // Any other target is shown in a child WebView overlay. The close button appears and
        // getEstadoWB turns "1"; closing undoes all three.
        assertEquals(true, openWindow("https://otro.sitio/ventana"));
        assertEquals(1, webView.getChildCount());
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals("1", activity.getEstadoWB());

        close.performClick();
        assertEquals(View.GONE, close.getVisibility());
        assertEquals(0, webView.getChildCount());
        assertEquals("0", activity.getEstadoWB());
    }

    private static DownloadManager.Request lastRequest(Context context, String file) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        // The newest request is the last one enqueued; indexes start at 0.
        DownloadManager.Request request = shadow.getRequest(shadow.getRequestCount() - 1);
        // The destination must be the public Download folder with exactly the given file name.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/" + file));
        return request;
    }

    @Test
    public void downloadsGoToDownloadsWithTheirName() {
        String url = CAMPUS + "archivos.cgi?id=7";
        // The session cookie for the file's URL has to reach the download as a request header.
        CookieManager.getInstance().setCookie(url, "IdSession=abc");
        Host.prefs().edit().putString("storedVersion", "9.1").commit();
        BrowseTest.visit(webView, CAMPUS + "archivos.cgi");
        BrowseTest.visit(webView, url);

        // Trace: the header names "../notas.pdf", and the file is saved as "notas.pdf" without the
        // directory part. The generic octet-stream type is replaced by the type for ".pdf" from
        // the MimeTypeMap table filled in setUp.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=\"../notas.pdf\"",
                "application/octet-stream", 10);
        DownloadManager.Request request = lastRequest(activity, "notas.pdf");
        assertEquals("application/pdf", shadowOf(request).getMimeType());
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("cookie", "IdSession=abc")));
        assertEquals("Descargando el archivo", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // With an inline disposition and no file name, the name comes from the last segment of the
        // URL path.
        shadowOf(webView).getDownloadListener().onDownloadStart(CAMPUS + "files/programa.pdf", "agent", "inline",
                "application/pdf", 10);
        lastRequest(activity, "programa.pdf");
    }

    @Test
    public void campusLinkToAFileIsDownloaded() {
        BrowseTest.visit(webView, CAMPUS + "escritorio.cgi");
        BrowseTest.visit(webView, CAMPUS + "clase.cgi");
        // A campus link into files/ is downloaded instead of loaded, and the WebView steps back
        // once.
        assertTrue(client.shouldOverrideUrlLoading(webView, CAMPUS + "files/guia.pdf"));

        lastRequest(activity, "guia.pdf");
        assertEquals("Descargando el archivo", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void pickedFileIsHandedBackToThePage() {
        // The phone's camera app.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.camara";
        camera.activityInfo.name = "Captura";
        // Registers a camera app for ACTION_IMAGE_CAPTURE, so the chooser below can offer a camera
        // intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(capture, camera);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        AtomicReference<Uri[]> handedBack = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> page = handedBack::set;

        assertTrue(chrome.onShowFileChooser(webView, page, null));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The chooser wraps ACTION_GET_CONTENT and puts the camera intent first among its initial
        // intents.
        Intent camaraIntent = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camaraIntent.getAction());

        Uri picked = Uri.parse("content://media/external/file/12");
        // Request code 1 with data: the picked URI is handed back to the page as a one-element
        // array.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, handedBack.get());

        chrome.onShowFileChooser(webView, page, null);
        Intent photoIntent = (Intent) nextStarted().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // With no data, the answer is the file that the camera intent named in EXTRA_OUTPUT. Paths
        // are compared because the URIs may differ in scheme.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        Uri photo = handedBack.get()[0];
        assertEquals(((Uri) photoIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), photo.getPath());

        // Camera apps that answer with an empty intent.
        chrome.onShowFileChooser(webView, page, null);
        photoIntent = (Intent) nextStarted().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // An empty intent without data is treated the same as no intent.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals(((Uri) photoIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), handedBack.get()[0].getPath());

        chrome.onShowFileChooser(webView, page, null);
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        // A cancelled pick hands back null, which ends the page's pending file request.
        assertNull(handedBack.get());
    }

    @Test
    public void onlyCampusPagesGetTheCameraAndMicrophone() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        PagePermission campus = new PagePermission(CAMPUS);
        chrome.onPermissionRequest(campus);
        // A request from a campus origin gets every resource it asked for.
        assertArrayEquals(campus.getResources(), campus.granted);

        PagePermission other = new PagePermission("https://otro.sitio/");
        chrome.onPermissionRequest(other);
        // Any other origin is denied, and grant is never called.
        assertNull(other.granted);
        assertTrue(other.denied);
    }

    /** A page's request for the camera and the microphone, as the renderer makes it. */
    static class PagePermission extends PermissionRequest {
        private final Uri origin;
        /**
         * Null until grant is called; the test reads these after onPermissionRequest returns.
         */
        String[] granted;
        boolean denied;

        PagePermission(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            // Both camera and microphone on every call.
            return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    /** Robolectric's WebView with the renderer's handler and its answer to requestFocusNodeHref. */
    @Implements(WebView.class)
    public static class ShadowRendererWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow instances; openWindow sets it before each
         * onCreateWindow.
         */
        static String href;

        @Implementation
        protected Handler getHandler() {
            // A handler on the main looper, so messages posted through the WebView's handler run
            // when the looper idles.
            return new Handler(Looper.getMainLooper());
        }

        @Implementation
        protected void requestFocusNodeHref(Message hrefMsg) {
            // Only fills the message's bundle under "url", the key WebView uses for this answer.
            // The message is not sent, so a caller that reads getData() after the call finds the
            // link.
            hrefMsg.getData().putString("url", href);
        }
    }
}
