/*
 * Checks TextSpeaker against Robolectric's TextToSpeech shadow: engine() returns the instance the
 * speaker built last, and ready() fires its init callback with SUCCESS, as the engine would. The
 * tests cover holding text until init, choosing a Spanish locale and broadcasting
 * act.tts.iniciado, re-creating the engine once after a failed speak, and release.
 */
package app.gps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TextSpeakerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static TextToSpeech engine() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    /** The engine reports that it is ready. */
    private static void ready(TextToSpeech engine) {
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void textBeforeTheEngineIsReadyIsSpokenAsOneUtterance() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "AR"));
        TextSpeaker speaker = new TextSpeaker(app);
        assertTrue(speaker.speak("Tu m\u00f3vil"));
        assertTrue(speaker.speak("lleg\u00f3"));
        // Both calls accept their text, but nothing reaches the engine before init.
        assertNull(shadowOf(engine()).getLastSpokenText());

        ready(engine());
        assertEquals(1, shadowOf(engine()).getSpokenTextList().size());
        // The held texts are joined, each followed by a newline, and spoken as a single utterance.
        assertEquals("Tu m\u00f3vil\nlleg\u00f3\n", shadowOf(engine()).getLastSpokenText());
    }

    @Test
    public void theFirstSpanishLocaleTheEngineHasIsChosenAndReadinessIsBroadcast() {
        int[] started = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Counts the act.tts.iniciado broadcasts sent through LocalBroadcastManager.
                started[0]++;
            }
        }, new IntentFilter("act.tts.iniciado"));

        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "MX"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "US"));
        new TextSpeaker(app);
        ready(engine());
        assertEquals(new Locale("es", "US"), shadowOf(engine()).getCurrentLanguage());
        // LocalBroadcastManager delivers on the main looper, so it is idled before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, started[0]);
    }

    @Test
    public void aFailedSpeakRecreatesTheEngineOnceThenReportsFalse() {
        TextSpeaker speaker = new TextSpeaker(app);
        TextToSpeech first = engine();
        ready(first);
        // Shutting the ready engine down makes the next speak fail, which triggers the single
        // re-creation.
        first.shutdown();
        // speak still returns true, because the text is kept for the new engine.
        assertTrue(speaker.speak("hola"));
        TextToSpeech second = engine();
        assertNotSame(first, second);

        // The new engine is broken too: the queued text fails again, and nothing is re-created.
        second.shutdown();
        ready(second);
        // The second failure reports false and builds no third engine.
        assertFalse(speaker.speak("chau"));
        assertSame(second, engine());
    }

    @Test
    public void releaseStopsTheEngine() {
        TextSpeaker speaker = new TextSpeaker(app);
        speaker.release();
        // release both stops any current speech and shuts the engine down.
        assertTrue(shadowOf(engine()).isStopped());
        assertTrue(shadowOf(engine()).isShutdown());
    }
}
