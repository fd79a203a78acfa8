package jp.gr.java_conf.siranet.calcvoice;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import static org.robolectric.Shadows.shadowOf;
import android.speech.tts.TextToSpeech;
import java.util.Locale;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeechEngine.class)
public class SmokeTest {
    @Test
    public void keysGiveResult() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ShadowSpeechEngine.reset(Locale.US);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowSpeechEngine sh = Shadow.extract(tts);
        sh.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        a.findViewById(R.id.button_1).performClick();
        a.findViewById(R.id.button_2).performClick();
        a.findViewById(R.id.button_plus).performClick();
        a.findViewById(R.id.button_3).performClick();
        a.findViewById(R.id.button_equal).performClick();
        assertEquals("15", ((TextView) a.findViewById(R.id.inputValue)).getText().toString());
        System.out.println("SPOKEN " + sh.getSpokenTextList() + " prefs=" + a.getSharedPreferences("DataSave", 0).getString("TTSAvailableLocales", null) + " w=" + a.findViewById(R.id.inputValue).getWidth());
        System.out.println("HISTORY " + ((TextView) a.findViewById(R.id.historyTextView)).getText());
    }
}
