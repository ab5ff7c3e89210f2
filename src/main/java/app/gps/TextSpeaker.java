/*
 * Speaks text through the platform TextToSpeech engine, buffering it until the engine's
 * asynchronous init succeeds with a Spanish locale or the device default. The constructor starts
 * the engine with this object as its init listener; onInit picks the language, broadcasts that it
 * is ready and flushes pendingText as one utterance. speak retries once by rebuilding the engine
 * after a failed call and reports false only on a second consecutive failure.
 */
package app.gps;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

public class TextSpeaker implements TextToSpeech.OnInitListener {

    private TextToSpeech tts = null;
    /**
     * Set only by a successful onInit and cleared when a failed speak rebuilds the engine; while
     * false, speak only appends to pendingText.
     */
    private boolean ready = false;
    /**
     * Consecutive failed speak calls; a successful call resets it to 0.
     */
    private int failureCount = 0;
    private Context context = null;
    /**
     * Newline-separated text waiting for the engine, spoken in one call after init.
     */
    private String pendingText = "";

    public TextSpeaker(Context contexto)
    {
        tts = new TextToSpeech(contexto, this);
        context = contexto;
    }

    /**
     * Any exception counts as unsupported; only the three AVAILABLE results count as available.
     */
    private boolean isLocaleAvailable(Locale loc){
        int res = TextToSpeech.LANG_NOT_SUPPORTED;
        try {
            res = tts.isLanguageAvailable(loc);
        }
        catch (Exception exc)
        {
        }
        return (res == TextToSpeech.LANG_AVAILABLE || res == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
        res == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean speakWithId(String text)
    {
        // The utterance id is this object's hash code, so every utterance carries the same id.
        String recID = "" + hashCode();
        // QUEUE_FLUSH drops anything still queued or speaking, so each call replaces the previous
        // one.
        int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, recID);
        return (result == TextToSpeech.SUCCESS);
    }

    @SuppressWarnings("deprecation")
    private boolean speakLegacy(String text)
    {
        int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        return (result == TextToSpeech.SUCCESS);
    }

    public void release()
    {
        tts.stop();
        tts.shutdown();
    }

    /**
     * Returns true when the text was spoken, queued for later, or left for a rebuilt engine to
     * retry.
     */
    public boolean speak(String text)
    {
        boolean ret = true;

        if (ready) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ret = speakLegacy(text);
            }
            else {
                ret = speakWithId(text);
            }

            if (!ret)
            {
                // On a first failure the text is queued, the engine is shut down and a new one is
                // started, and onInit speaks the queued text once it is ready. Example: a failing
                // call with failureCount 0 rebuilds and returns true; a second failure in a row,
                // such as that queued text failing again, returns false without rebuilding.
                if (failureCount == 0)
                {
                    pendingText += text + "\n";
                    release();
                    ready = false;
                    tts = new TextToSpeech(this.context, this);
                }
                // en el segundo intento da por hecho que fallaba el hablador
                if (failureCount > 0)
                    ret = false;
                else ret = true;
                ++failureCount;
            }
            else failureCount = 0;
        }
        else {
            pendingText += text + "\n";
        }
        return ret;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS)
        {
            if (tts == null)
                return;

            Locale locFinal = null;
            // Tried in order, so the first one the engine supports wins, es-US ahead of es-AR,
            // es-MX and plain es.
            Locale[] opciones = new Locale[] {
                    new Locale("ES", "US"),
                    new Locale("ES", "AR"),
                    new Locale("ES", "MX"),
                    new Locale("ES")
            };

            for (Locale s: opciones) {
                if (isLocaleAvailable(s)) {
                    locFinal = s;
                    break;
                }
            }

            // With no candidate the three-letter code spa is tried; if its voice data is missing,
            // the missing-data action is broadcast and ready stays false, so text keeps queuing.
            if (locFinal == null){
                locFinal = new Locale("spa");
                if (tts.isLanguageAvailable(locFinal) == TextToSpeech.LANG_MISSING_DATA){
                    Intent intent = new Intent("act.tts.datos.faltantes");

                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
                    return;
                }
            }

            // A locale the engine has, by language, country or variant, is used. One it lacks
            // falls back to the device default.
            if (tts.isLanguageAvailable(locFinal) < TextToSpeech.LANG_AVAILABLE){
                tts.setLanguage(Locale.getDefault());
            }
            else {
                try {
                    tts.setLanguage(locFinal);
                } catch (Exception exc) {
                    try {
                        tts.setLanguage(Locale.getDefault());
                    } catch (Exception e){
                        // a ver si por esta no hay problema
                    }
                }
            }
            ready = true;
            Intent intent = new Intent("act.tts.iniciado");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            // The queue is emptied before speaking it, so a failure inside speak queues that text
            // once again instead of twice.
            if (pendingText.length() > 0)
            {
                String aux = pendingText;
                pendingText = "";
                speak(aux);
            }
        }
        else
        {
            // A failed init leaves the text queued with no further retry.
            ready = false;
        }
    }

}
