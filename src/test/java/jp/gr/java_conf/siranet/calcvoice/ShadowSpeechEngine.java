package jp.gr.java_conf.siranet.calcvoice;

import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stands in for the phone's speech engine, which Robolectric lacks: it answers
 * getAvailableLanguages from the languages a test adds, says whether speech is still playing as a
 * test sets it, and records each speech rate.
 */
@Implements(TextToSpeech.class)
public class ShadowSpeechEngine extends ShadowTextToSpeech {
    static final Set<Locale> languages = new HashSet<>();
    static final List<Float> rates = new ArrayList<>();
    static boolean speaking;

    /** Clears what an earlier test left, and makes the locales available. */
    static void reset(Locale... available) {
        languages.clear();
        rates.clear();
        speaking = false;
        for (Locale locale : available) {
            languages.add(locale);
            ShadowTextToSpeech.addLanguageAvailability(locale);
        }
    }

    @Implementation
    protected Set<Locale> getAvailableLanguages() {
        return languages;
    }

    @Implementation
    protected boolean isSpeaking() {
        return speaking;
    }

    @Implementation
    protected int setSpeechRate(float speechRate) {
        rates.add(speechRate);
        return TextToSpeech.SUCCESS;
    }
}
