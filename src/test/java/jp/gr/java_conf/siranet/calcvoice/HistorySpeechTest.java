/*
 * Robolectric tests for MainActivity's history list and spoken output, with ShadowSpeechEngine
 * standing in for TextToSpeech. Each test fixes the default locale to US and restores the previous
 * one afterwards. engine takes the shadow of the most recently created TextToSpeech and calls its
 * init listener with the given status, which is the point where the activity learns whether speech
 * is available. Spoken texts and speech rates are then read back from the shadow. The tests cover
 * recalling, copying and closing history, speaking keys and results under each preference, the
 * number locale's separator word, rate changes while busy, and a failed engine.
 */
package jp.gr.java_conf.siranet.calcvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeechEngine.class)
public class HistorySpeechTest {
    private Locale saved;
    private ActivityController<MainActivity> ctl;
    private MainActivity a;

    @Before
    public void setUp() {
        saved = Locale.getDefault();
        // A fixed default locale keeps the spoken key words and number formatting the same from
        // run to run.
        Locale.setDefault(Locale.US);
        ShadowSpeechEngine.reset(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", 0);
    }

    private void start() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
    }

    private ShadowSpeechEngine engine(int status) {
        // Nothing else fires onInit here, so the test delivers it by hand after the activity has
        // created its engine.
        ShadowSpeechEngine e = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        e.getOnInitListener().onInit(status);
        return e;
    }

    private void press(int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private ListView openList() {
        press(R.id.inputValue);
        // Lets the list lay out so getChildAt returns real rows.
        ShadowLooper.idleMainLooper();
        return a.findViewById(R.id.list_view);
    }

    private int listVisibility() {
        return a.findViewById(R.id.historyLayout).getVisibility();
    }

    @Test
    public void historyListRecallsCopiesAndClosesOnBack() {
        start();
        press(R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_plus,
                R.id.button_5, R.id.button_equal, R.id.button_2, R.id.button_multiply,
                R.id.button_3, R.id.button_equal);
        ListView list = openList();
        assertEquals(View.VISIBLE, listVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // The newest entry is first: 2×3= in row 0 and 1,234+5= in row 1.
        assertEquals("2×3=", text(list.getChildAt(0), R.id.primary_text));
        assertEquals("6", text(list.getChildAt(0), R.id.secondary_text));
        assertEquals("1,234+5=", text(list.getChildAt(1), R.id.primary_text));
        assertEquals("1,239", text(list.getChildAt(1), R.id.secondary_text));

        // The primary button recalls that row's result into the display and closes the list; the
        // value then works as an operand: 1,239+1 = 1,240.
        list.getChildAt(1).findViewById(R.id.button_primary).performClick();
        assertEquals(View.GONE, listVisibility());
        assertEquals("1,239", text(a.getWindow().getDecorView(), R.id.inputValue));
        press(R.id.button_plus, R.id.button_1, R.id.button_equal);
        assertEquals("1,240", text(a.getWindow().getDecorView(), R.id.inputValue));

        list = openList();
        assertEquals("1,239+1=", text(list.getChildAt(0), R.id.primary_text));
        // The secondary button copies formula and result joined into one string and shows a
        // "Copied" toast.
        list.getChildAt(1).findViewById(R.id.button_secondary).performClick();
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        assertEquals("2×3=6", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        // Back is consumed, returning true, while the list is open, and it closes the list.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, listVisibility());
    }

    @Test
    public void recallIsIgnoredInErrorState() {
        start();
        press(R.id.button_7, R.id.button_equal, R.id.button_1, R.id.button_division,
                R.id.button_0, R.id.button_equal);
        // Row 0 is 7=7; recalling it closes the list but does not replace the division-by-zero
        // error.
        openList().getChildAt(0).findViewById(R.id.button_primary).performClick();
        assertEquals(View.GONE, listVisibility());
        assertEquals("Division by zero", text(a.getWindow().getDecorView(), R.id.inputValue));
    }

    @Test
    public void speaksInputAndResultWhileEnabled() {
        prefs().edit().putString("textToSpeechLocale_languageTag", "fr-FR").commit();
        ShadowSpeechEngine.reset(Locale.FRANCE);
        start();
        ShadowSpeechEngine e = engine(TextToSpeech.SUCCESS);
        assertEquals(Locale.FRANCE, e.getCurrentLanguage());
        // The available locales are saved as a JSON array in the underscore form fr_FR.
        assertEquals("[\"fr_FR\"]", prefs().getString("TTSAvailableLocales", null));
        press(R.id.button_1, R.id.button_2, R.id.button_period, R.id.button_5, R.id.button_plus,
                R.id.button_3, R.id.button_equal);
        // Each key is spoken as a word, "=" as "equals", and then the result as its number string.
        assertEquals(Arrays.asList("one", "two", "point", "five", "plus", "three", "equals", "15.5"),
                e.getSpokenTextList());

        prefs().edit().putBoolean("speakInputEnable", false).commit();
        // Pause and resume make the activity read the changed preference; with input speech off
        // only the result "4" is added, for 9 entries.
        ctl.pause().resume();
        press(R.id.button_4, R.id.button_equal);
        assertEquals("4", e.getLastSpokenText());
        assertEquals(9, e.getSpokenTextList().size());

        prefs().edit().putBoolean("speakInputEnable", true).putBoolean("speakResultEnable", false).commit();
        ctl.pause().resume();
        press(R.id.button_6, R.id.button_equal);
        List<String> spoken = e.getSpokenTextList();
        // With input on and result off, only the key words are added.
        assertEquals(Arrays.asList("six", "equals"), spoken.subList(9, spoken.size()));
    }

    @Test
    public void speaksSeparatorOfNumberLocale() {
        prefs().edit().putString("numberLocale_languageTag", "de-DE").commit();
        start();
        ShadowSpeechEngine e = engine(TextToSpeech.SUCCESS);
        press(R.id.button_1, R.id.button_period, R.id.button_5, R.id.button_equal);
        // Under de-DE the decimal key is spoken as "comma", and the result is read as "1,5".
        assertEquals(Arrays.asList("one", "comma", "five", "equals", "1,5"), e.getSpokenTextList());
        press(R.id.button_period);
        assertEquals("comma", e.getLastSpokenText());
    }

    @Test
    public void speechRateRisesWhileSpeakingAndDecaysAfter() {
        start();
        engine(TextToSpeech.SUCCESS);
        ShadowSpeechEngine.speaking = true;
        for (int i = 0; i < 10; i++) press(R.id.button_plus);
        // While the engine reports speaking, each press raises the rate; the checked values are
        // 1.2 for the first press and 5.0 for the tenth.
        assertEquals(1.2f, ShadowSpeechEngine.rates.get(0), 1e-4);
        assertEquals(5.0f, ShadowSpeechEngine.rates.get(9), 1e-4);
        ShadowSpeechEngine.speaking = false;
        for (int i = 0; i < 10; i++) press(R.id.button_plus);
        // Once idle, the first press records 4.0; only eight rates are recorded for these ten
        // presses, the last being 1.0.
        assertEquals(4.0f, ShadowSpeechEngine.rates.get(10), 1e-4);
        assertEquals(18, ShadowSpeechEngine.rates.size());
        assertEquals(1.0f, ShadowSpeechEngine.rates.get(17), 1e-4);
    }

    @Test
    public void failedEngineSpeaksNothing() {
        start();
        ShadowSpeechEngine e = engine(TextToSpeech.ERROR);
        press(R.id.button_1, R.id.button_plus, R.id.button_equal);
        // After an ERROR init nothing is spoken and no available-locale list is saved.
        assertTrue(e.getSpokenTextList().isEmpty());
        assertFalse(prefs().contains("TTSAvailableLocales"));
    }
}
