package jp.gr.java_conf.siranet.calcvoice;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void keysGiveResult() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.button_1).performClick();
        a.findViewById(R.id.button_2).performClick();
        a.findViewById(R.id.button_plus).performClick();
        a.findViewById(R.id.button_3).performClick();
        a.findViewById(R.id.button_equal).performClick();
        assertEquals("15", ((TextView) a.findViewById(R.id.inputValue)).getText().toString());
        System.out.println("HISTORY " + ((TextView) a.findViewById(R.id.historyTextView)).getText());
    }
}
