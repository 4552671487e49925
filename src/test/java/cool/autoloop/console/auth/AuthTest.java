/*
 * Drives secure storage, downloads and the chrome client through the running activity, the way the
 * page would. Storage and download calls go through AppHarness.call, and their results are read as
 * the page gets them. Download headers are read from the requests the shadow DownloadManager
 * recorded. Permission and file chooser flows run through the WebView's chrome client, with
 * activity results fed back by AppHarness. Each test builds a fresh AppHarness, which first
 * answers the start-up notification permission request.
 */
package cool.autoloop.console.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import cool.autoloop.console.AppHarness;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.RecordingWebView.class, AppHarness.NoServiceWorkers.class})
public class AuthTest {

    // Builds the options the page sends. A null key goes out as JSON null, and the value goes
    // under unlocked for the nativeSession methods and under value for the rest. A null value
    // leaves the field out, as reads and removes do.
    private static JSONObject storage(AppHarness app, String method, String key, Object value) throws Exception {
        JSONObject options = new JSONObject().put("key", key == null ? JSONObject.NULL : key);
        if (value != null) options.put(method.startsWith("nativeSession") ? "unlocked" : "value", value);
        return app.result(app.call("AutoloopSecureStorage", method, options));
    }

    @Test
    public void storageKeepsTokenAndConsoleKeysWithoutKeystore() throws Exception {
        AppHarness app = new AppHarness();
        // The null key is the legacy entry. The others are the console list, the current console
        // and a per-console token key of the form host:port:device-token, here with a bracketed
        // IPv6 host.
        String[][] entries = {{null, "legacy"}, {"consoles", "[\"https://[::1]:8443\"]"},
                {"current-console", "https://[::1]:8443/"}, {"[::1]:8443:device-token", "tok-1"}};
        for (String[] entry : entries) {
            String key = entry[0];
            JSONObject set = storage(app, "nativeSet", key, entry[1]).getJSONObject("data");
            assertTrue(set.getBoolean("ok"));
            // Robolectric has no Android keystore: the plain copy answers, flagged as unavailable.
            assertEquals("AUTOLOOP_STORAGE_UNAVAILABLE", set.getString("error"));
            JSONObject got = storage(app, "nativeGet", key, null).getJSONObject("data");
            assertEquals(entry[1], got.getString("value"));
            assertEquals("AUTOLOOP_STORAGE_UNAVAILABLE", got.getString("error"));
        }
        storage(app, "nativeRemove", "consoles", null);
        // After removal the read answers with no value field at all, not an empty one.
        assertFalse(storage(app, "nativeGet", "consoles", null).getJSONObject("data").has("value"));
        // Reply and download read the current console's token.
        assertEquals("tok-1", AutoLoopSecureStorage.readToken(app.activity));
    }

    @Test
    public void storageRefusesBadKeyAndEmptyValue() throws Exception {
        AppHarness app = new AppHarness();
        for (String method : new String[] {"nativeGet", "nativeSet", "nativeRemove"}) {
            // A key with a path part is refused by all three methods, and the refusal comes back
            // as a failed call (success false) with the code in its error, not as data.
            JSONObject refused = storage(app, method, "../device-token", "x");
            assertFalse(refused.getBoolean("success"));
            assertTrue(refused.getString("error").contains("AUTOLOOP_STORAGE_INVALID_KEY"));
        }
        // A set with no value fails with the unavailable code rather than the invalid-key one.
        JSONObject empty = storage(app, "nativeSet", "consoles", null);
        assertTrue(empty.getString("error").contains("AUTOLOOP_STORAGE_UNAVAILABLE"));
    }

    @Test
    public void sessionUnlockIsKeptForTheProcess() throws Exception {
        AppHarness app = new AppHarness();
        // Session calls send a null key; true reads back as true and false as false within the
        // same activity.
        assertTrue(storage(app, "nativeSessionSet", null, true).getJSONObject("data").getBoolean("unlocked"));
        assertTrue(storage(app, "nativeSessionGet", null, null).getJSONObject("data").getBoolean("unlocked"));
        storage(app, "nativeSessionSet", null, false);
        assertFalse(storage(app, "nativeSessionGet", null, null).getJSONObject("data").getBoolean("unlocked"));
    }

    // Starts a download through the plugin and returns the id DownloadManager assigned, which
    // indexes both the recorded request and the completion broadcast.
    private static long download(AppHarness app, String url) throws Exception {
        JSONObject started = app.result(app.call("AutoloopDownload", "nativeStart",
                new JSONObject().put("url", url).put("name", "a.zip"))).getJSONObject("data");
        assertTrue(started.getBoolean("started"));
        return started.getLong("id");
    }

    // The headers the shadow DownloadManager kept for the request with this id.
    private static List<Pair<String, String>> headers(AppHarness app, long id) {
        return shadowOf(shadowOf(app.activity.getSystemService(DownloadManager.class)).getRequest(id)).getRequestHeaders();
    }

    @Test
    public void downloadCarriesTheConsoleTokenAndReportsCompletion() throws Exception {
        AppHarness app = new AppHarness();
        storage(app, "nativeSet", "current-console", "https://console.example:8443/");
        // The page's setter keeps the token under the legacy key, which serves until the console's own key is set.
        storage(app, "nativeSet", null, "legacy");
        assertTrue(headers(app, download(app, "https://console.example:8443/files/a.zip"))
                .contains(Pair.create("x-device-token", "legacy")));
        // Once the console's own key, its host and port plus :device-token, holds tok-1, that
        // value is sent instead of the legacy one.
        storage(app, "nativeSet", "console.example:8443:device-token", "tok-1");
        long id = download(app, "https://console.example:8443/files/a.zip");
        assertTrue(headers(app, id).contains(Pair.create("x-device-token", "tok-1")));
        // A file on another host is fetched without the token.
        assertFalse(headers(app, download(app, "https://files.example/a.zip")).toString().contains("x-device-token"));

        // Completion for the second download's id reaches the page as an
        // autoloop:download-complete event whose detail begins with that id and an ok flag; the
        // flag's value is left unchecked.
        app.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        app.await("'autoloop:download-complete',{detail:{id:" + id + ",ok:");
    }

    @Test
    public void downloadRefusesHttpAndMissingToken() throws Exception {
        AppHarness app = new AppHarness();
        // The http URL is refused with the invalid-URL code. The https one is refused because this
        // test stored no token.
        JSONObject http = app.result(app.call("AutoloopDownload", "nativeStart",
                new JSONObject().put("url", "http://console.example/a.zip")));
        assertTrue(http.getString("error").contains("AUTOLOOP_DOWNLOAD_INVALID_URL"));
        JSONObject noToken = app.result(app.call("AutoloopDownload", "nativeStart",
                new JSONObject().put("url", "https://console.example/a.zip")));
        assertTrue(noToken.getString("error").contains("AUTOLOOP_DOWNLOAD_NO_TOKEN"));
    }

    @Test
    public void webViewDownloadIsHandedToThePage() throws Exception {
        AppHarness app = new AppHarness();
        // The expected detail shows the URL as JSONObject.quote writes it: in double quotes, with
        // each slash escaped and the single quote left as it is.
        shadowOf(app.webView).getDownloadListener().onDownloadStart("https://x/a'b.zip", "ua", "", "application/zip", 1);
        app.await("'autoloop:download-fallback',{detail:{url:\"https:\\/\\/x\\/a'b.zip\"}}");
    }

    /** A page's request for capture devices, recording the answer. */
    static final class PageRequest extends PermissionRequest {
        /**
         * Set by grant and still null if the request was never granted.
         */
        String[] granted;
        boolean denied;

        @Override public Uri getOrigin() { return Uri.parse("https://localhost"); }
        /**
         * Asks for camera and microphone, which the denial test sees requested as the CAMERA and
         * RECORD_AUDIO runtime permissions.
         */
        @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void capturePermissionIsGrantedWhenHeld() throws Exception {
        AppHarness app = new AppHarness();
        // With both runtime permissions already held, the request is granted at once with exactly
        // the resources it asked for.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PageRequest request = new PageRequest();
        shadowOf(app.webView).getWebChromeClient().onPermissionRequest(request);
        assertArrayEquals(request.getResources(), request.granted);
    }

    @Test
    public void capturePermissionRefusedIsDeniedWithEvent() throws Exception {
        AppHarness app = new AppHarness();
        PageRequest request = new PageRequest();
        shadowOf(app.webView).getWebChromeClient().onPermissionRequest(request);
        // Without the permissions the request stays open while Android asks the user; it is denied
        // only once the answer arrives.
        assertFalse(request.denied);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                app.answerPermissions(PackageManager.PERMISSION_DENIED));
        assertTrue(request.denied);
        assertNull(request.granted);
        // The page also gets an autoloop:permission-denied event carrying the camera code.
        app.await("\"autoloop:permission-denied\",{detail:{code:\"AUTOLOOP_CAMERA_PERMISSION_DENIED\"");
    }

    @Test
    public void fileChooserResultReachesThePageCallback() throws Exception {
        AppHarness app = new AppHarness();
        // A one-slot array lets the callback lambda keep the picked URIs for the assertions.
        Uri[][] chosen = new Uri[1][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        assertTrue(shadowOf(app.webView).getWebChromeClient().onShowFileChooser(app.webView, uris -> chosen[0] = uris, params));
        Intent picker = app.nextStartedForResult(Intent.ACTION_GET_CONTENT);
        // A single pick comes back as the result intent's data URI.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertArrayEquals(new Uri[] {Uri.parse("content://media/1")}, chosen[0]);
        // Several files picked at once come back as clip data.
        assertTrue(shadowOf(app.webView).getWebChromeClient().onShowFileChooser(app.webView, uris -> chosen[0] = uris, params));
        Intent several = new Intent();
        several.setClipData(ClipData.newRawUri(null, Uri.parse("content://media/2")));
        several.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/3")));
        shadowOf(app.activity).receiveResult(app.nextStartedForResult(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[] {Uri.parse("content://media/2"), Uri.parse("content://media/3")}, chosen[0]);
    }
}
