/*
 * Tests the "AutoloopSpeech" bridge under Robolectric. Calls go through AppHarness, recognizer
 * callbacks are driven through ShadowSpeechRecognizer, and results reach the page as script
 * fragments that the harness waits for. A harness from withRecognizer has a service registered for
 * RecognitionService.SERVICE_INTERFACE, which the bridge needs before it reports speech as
 * available; a bare harness has no such service.
 */
package cool.autoloop.console.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import cool.autoloop.console.AppHarness;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.RecordingWebView.class, AppHarness.NoServiceWorkers.class})
public class SpeechTest {

    // Registers a recognition service component and an intent filter for it, so the package
    // manager can resolve a speech recognizer.
    private static AppHarness withRecognizer() {
        AppHarness app = new AppHarness();
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        return app;
    }

    // Calls the method with empty parameters and returns only the data object of its reply.
    private static JSONObject speech(AppHarness app, String method) throws Exception {
        return app.result(app.call("AutoloopSpeech", method, new JSONObject())).getJSONObject("data");
    }

    // Builds a results bundle holding a single hypothesis under RESULTS_RECOGNITION.
    private static Bundle heard(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return bundle;
    }

    @Test
    public void recognizedSpeechReachesThePage() throws Exception {
        AppHarness app = withRecognizer();
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(speech(app, "isAvailable").getBoolean("available"));
        assertTrue(speech(app, "start").getBoolean("started"));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Partial and final results are sent to the page as separate window CustomEvents,
        // autoloop:speech-partial and autoloop:speech-final, each carrying the text.
        recognizer.triggerOnPartialResults(heard("open the"));
        recognizer.triggerOnResults(heard("open the card"));
        app.await("text:'open the'};window.dispatchEvent(new CustomEvent('autoloop:speech-partial'");
        app.await("text:'open the card'};window.dispatchEvent(new CustomEvent('autoloop:speech-final'");
        // The recognizer is destroyed once the final result arrives.
        assertTrue(recognizer.isDestroyed());

        assertTrue(speech(app, "start").getBoolean("started"));
        assertTrue(speech(app, "stop").getBoolean("stopped"));
        // This is the recognizer created by the second start. stop alone does not destroy it.
        recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertFalse(recognizer.isDestroyed());
        // ERROR_NETWORK reaches the page as code AUTOLOOP_SPEECH_NETWORK, and only after that is
        // the recognizer destroyed.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        app.await("code:'AUTOLOOP_SPEECH_NETWORK'");
        assertTrue(recognizer.isDestroyed());
    }

    @Test
    public void missingServiceAndRefusedMicrophoneFail() throws Exception {
        AppHarness bare = new AppHarness();
        assertFalse(speech(bare, "isAvailable").getBoolean("available"));
        // With no service, start fails in its reply, and the page also receives the same code.
        assertEquals("AUTOLOOP_SPEECH_NO_SERVICE", speech(bare, "start").getString("error"));
        bare.await("code:'AUTOLOOP_SPEECH_NO_SERVICE'");

        AppHarness app = withRecognizer();
        // Without microphone permission, this start waits on the permission request, and a second
        // start in the meantime is refused with BUSY.
        String start = app.call("AutoloopSpeech", "start", new JSONObject());
        assertEquals("AUTOLOOP_SPEECH_BUSY", speech(app, "start").getString("error"));
        // Denying the request answers the waiting first start with PERMISSION_DENIED.
        app.answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals("AUTOLOOP_SPEECH_PERMISSION_DENIED", app.result(start).getJSONObject("data").getString("error"));
    }
}
