/*
 * Robolectric tests that drive MainActivity as a calculator by pressing buttons one character at a
 * time and reading the input display and the formula text. Before each test the number locale
 * preference is set to en-US, which fixes the grouping and decimal signs. start builds the
 * activity, and restart destroys it and builds a fresh one, so the assertions after a restart see
 * only persisted state. The tests cover grouping, strict left-to-right chaining, delete and clear,
 * the display digit cap, overflow and division-by-zero errors, undo through delete, a
 * comma-decimal locale, restoring history and stacks, and stack caps.
 */
package jp.gr.java_conf.siranet.calcvoice;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
    /**
     * KEYS and IDS are parallel: each character maps to the button at the same index, with 'D' for
     * delete and 'C' for clear entry. An unlisted character gives index -1 and an
     * ArrayIndexOutOfBoundsException.
     */
    private static final String KEYS = "0123456789.+-*/=DC";
    private static final int[] IDS = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3,
            R.id.button_4, R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9,
            R.id.button_period, R.id.button_plus, R.id.button_minus, R.id.button_multiply,
            R.id.button_division, R.id.button_equal, R.id.button_del, R.id.button_clear_entry};
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void setUp() {
        useNumberLocale("en-US");
    }

    private void useNumberLocale(String tag) {
        // Committed before the activity is built, so onCreate reads the tag.
        RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", 0).edit()
                .putString("numberLocale_languageTag", tag).commit();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        ShadowLooper.idleMainLooper();
    }

    private void restart() {
        // A full teardown to destroy means the restored values cannot come from the old instance.
        controller.pause().stop().destroy();
        start();
    }

    private void press(String keys) {
        for (char c : keys.toCharArray()) {
            a.findViewById(IDS[KEYS.indexOf(c)]).performClick();
        }
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int displayLines() {
        // Lets layout run first; the line count comes from the laid-out text of the display.
        ShadowLooper.idleMainLooper();
        return ((TextView) a.findViewById(R.id.inputValue)).getLayout().getLineCount();
    }

    private String shown() {
        return text(R.id.inputValue);
    }

    private String formula() {
        return text(R.id.historyTextView);
    }

    private static String repeat(char c, int n) {
        // n NUL characters each replaced by c, e.g. repeat('9', 3) gives "999".
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void digitKeysShowGroupedNumber() {
        start();
        press("1234.5");
        assertEquals("1,234.5", shown());
        assertEquals(".", text(R.id.button_period));
    }

    @Test
    public void operatorsChainLeftToRight() {
        start();
        press("12+3*4-6/2=");
        // Evaluation is strictly left to right: 12+3=15, ×4=60, -6=54, ÷2=27, where operator
        // precedence would give 21.
        assertEquals("27", shown());
        assertEquals("12+3×4-6÷2=", formula());
    }

    @Test
    public void backSpaceDeletesLastDigit() {
        start();
        press("123D");
        assertEquals("12", shown());
        press("+4=");
        assertEquals("16", shown());
    }

    @Test
    public void clearEntryClearsValueThenEverything() {
        start();
        // The first C clears only the pending 34 and keeps "12+"; after the finished 12+5=17, C
        // clears the formula as well.
        press("12+34C");
        assertEquals("0", shown());
        assertEquals("12+", formula());
        press("5=");
        assertEquals("17", shown());
        press("C");
        assertEquals("0", shown());
        assertEquals("", formula());
    }

    @Test
    public void formulaInProgressSurvivesRestart() {
        start();
        press("12+3");
        restart();
        assertEquals("3", shown());
        assertEquals("12+3", formula());
        press("=");
        assertEquals("15", shown());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void entryIsNormalisedAndCappedToDisplayDigits() {
        start();
        // n is the number of digits the display holds, and is used to size the inputs below.
        int n = a.measureDisplayDigits();
        // A leading point gets a 0 and the second point is ignored, giving 0.52.
        press(".5.2");
        assertEquals("0.52", shown());
        // Leading zeros are dropped, so 007 shows 7.
        press("C007");
        assertEquals("7", shown());
        // Entering n+1 nines keeps only n, and the grouped number still fits on one line.
        press("C" + repeat('9', n + 1));
        assertEquals(repeat('9', n), shown().replace(",", ""));
        assertEquals(1, displayLines());
        press("C0-" + repeat('9', n) + "=");
        assertEquals(1, displayLines());
        // The leading 0 counts toward the cap, so only n-1 threes follow the point.
        press("C." + repeat('3', n));
        assertEquals("0." + repeat('3', n - 1), shown());
    }

    @Test
    public void resultsAreCutToDisplayDigitsAndOverflowLocksInput() {
        start();
        int n = a.measureDisplayDigits();
        press("1/3=");
        assertEquals("0." + repeat('3', n - 1), shown());
        // 0-2=-2, then ÷3; the result is cut to n-1 sixes rather than rounded up to a final 7.
        press("0-2/3=");
        assertEquals("-0." + repeat('6', n - 1), shown());
        // n nines plus 1 is 10^n, which needs n+1 digits and shows Overflow.
        press(repeat('9', n) + "+1=");
        assertEquals("Overflow", shown());
        // While Overflow shows, new digits and operators are ignored.
        press("5+");
        assertEquals("Overflow", shown());
        press("C");
        assertEquals("0", shown());
        assertEquals("", formula());
        // The intermediate -99…9 fits because only the n digits count; subtracting 1 more gives
        // -10^n and overflows.
        press("0-" + repeat('9', n) + "-");
        assertEquals("-" + repeat('9', n), shown().replace(",", ""));
        press("1=");
        assertEquals("Overflow", shown());
        // D leaves the overflow state, and fresh input then works normally: 4+5=9.
        press("D4+5=");
        assertEquals("9", shown());
    }

    @Test
    public void divisionByZeroShowsErrorUntilCleared() {
        start();
        press("5/0=");
        assertEquals("Division by zero", shown());
        assertEquals("5÷0=", formula());
        press("7");
        assertEquals("Division by zero", shown());
        // D after the error resets both the display and the formula.
        press("D");
        assertEquals("0", shown());
        assertEquals("", formula());
        // The error also appears when an operator evaluates 8÷0 in the chain.
        press("8/0+");
        assertEquals("Division by zero", shown());
        press("C");
        assertEquals("0", shown());
        press("2*3=");
        assertEquals("6", shown());
    }

    @Test
    public void backSpaceAtStartOfValueUndoesEachOperation() {
        start();
        press("8/2*3-4+5=");
        assertEquals("13", shown());
        // Each row holds keys, shown value, formula and the value after "=". After a result, D
        // reopens the last operand; a second D deletes its digit to 0; a third D at an empty value
        // undoes the last operator and restores the previous result. For example, 13 goes to 5,
        // then 0, then 4 with formula 8÷2×3-4.
        String[][] steps = {{"D", "5", "8÷2×3-4+5", "13"}, {"DDD", "4", "8÷2×3-4", "8"},
                {"DDD", "3", "8÷2×3", "12"}, {"DDD", "2", "8÷2", "4"}, {"DDD", "8", "8", "8"}};
        for (String[] s : steps) {
            press(s[0]);
            assertEquals(s[1], shown());
            assertEquals(s[2], formula());
            press("=");
            assertEquals(s[3], shown());
        }
        // Undoing past the first operand leaves 0 and an empty formula.
        press("DDD");
        assertEquals("0", shown());
        assertEquals("", formula());
        press("12+=D");
        assertEquals("12", shown());
        press("-2=");
        assertEquals("10", shown());
    }

    @Test
    public void numbersFollowCommaDecimalLocale() {
        // de-DE uses ',' as the decimal sign and '.' for grouping, and the period key's label
        // follows.
        useNumberLocale("de-DE");
        start();
        assertEquals(",", text(R.id.button_period));
        press("1234.5*2=");
        // 1234.5×2 = 2469, shown with '.' as the thousands separator.
        assertEquals("2.469", shown());
        assertEquals("1.234,5×2=", formula());
        // Trailing zeros typed after the decimal sign are kept while entering.
        press(".50");
        assertEquals("0,50", shown());
        press("C2.");
        assertEquals("2,", shown());
        assertEquals("1.234.567,0", a.formatNumber("1234567.0"));
        // Input strings use '.' as the decimal point, so "1.050" is 1.05 with its trailing zero
        // and becomes "1,050", not one thousand fifty.
        assertEquals("1,050", a.formatNumber("1.050"));
        // Every number inside the formula text is reformatted, including a leading minus.
        assertEquals("-1.000,25÷0,5=", a.formatNumbersInText("-1000.25÷0.5="));
    }

    @Test
    public void restartRestoresStacksHistoryAndError() {
        start();
        press("8/2=5+");
        // Clicking the display opens the history list, which must still be open after the restart.
        a.findViewById(R.id.inputValue).performClick();
        restart();
        assertEquals(View.VISIBLE, a.findViewById(R.id.historyLayout).getVisibility());
        ListView list = a.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        HistoryAdapter.HistoryItem item = (HistoryAdapter.HistoryItem) list.getAdapter().getItem(0);
        assertEquals("8÷2=", item.formula);
        assertEquals("4", item.result);
        assertEquals("5+", formula());
        press("D");
        assertEquals("5", shown());
        press("D");
        assertEquals("0", shown());
        // The undo stack survives the restart and reaches back into the finished 8÷2, showing its
        // last operand 2.
        press("D");
        assertEquals("2", shown());
        assertEquals("8÷2", formula());
        press("/0=");
        // An error state also survives a restart and still ignores digits.
        restart();
        assertEquals("Division by zero", shown());
        press("7");
        assertEquals("Division by zero", shown());
    }

    @Test
    public void stacksPastTheirCapKeepNewestEntries() {
        start();
        // 102 finished calculations; the list then shows 101 of them, and D still reopens the
        // newest operand 1.
        for (int i = 0; i < 102; i++) {
            press("1=");
        }
        press("D");
        assertEquals("1", shown());
        a.findViewById(R.id.inputValue).performClick();
        assertEquals(101, ((ListView) a.findViewById(R.id.list_view)).getAdapter().getCount());
    }
}
