/*
 * Runs the main screen of a four-function calculator. It keeps the number being typed in
 * valueBuilder, the formula so far in historyBuilder and a running BigDecimal total, and it can
 * speak each key and each result through TextToSpeech. Button listeners set up in onCreate call
 * inputDigits, onOperatorPressed, deleteDigit and clearEntry, which move statusCode between four
 * states and end with updateDisplay. Each operator step pushes an undo record onto calcStack so
 * deleteDigit can step back across operators, and each finished calculation adds a formula/result
 * pair to formulaHistory for the history list. saveState writes all of this to SharedPreferences
 * and restoreState reads it back, which must happen after setContentView because values are
 * formatted and shown at once; onCreate also starts a consent check that ends in loading a banner
 * ad.
 */
package jp.gr.java_conf.siranet.calcvoice;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowCompat;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.reflect.TypeToken;
import com.iabtcf.decoder.TCString;

import java.time.Instant;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The calculator is a state machine on statusCode: at value start the next digit replaces the
 * shown value, on the way digits are appended, at formula start a calculation has just finished
 * (or all was cleared) and the shown value is either replaced by a digit or used as the first
 * operand by an operator, and in error every input except clear entry and DEL is ignored.
 */
@SuppressLint({"DefaultLocale", "ClickableViewAccessibility"})
public class MainActivity extends BaseActivity implements TextToSpeech.OnInitListener {

    /**
     * button index code
     * indicates what kind of button is pressed
     */
    private static final int OPERATOR_NOTHING = 0;
    // previousOperatorCode is saved as an int by saveState and read back by restoreState, so
    // changing these values would make a saved state restore with the wrong pending operator.
    private static final int OPERATOR_PLUS = 1;
    private static final int OPERATOR_MINUS = 2;
    private static final int OPERATOR_MULTIPLY = 3;
    private static final int OPERATOR_DIVISION = 4;
    private static final int OPERATOR_EQUAL = 5;

    /**
     * status of calculator
     */
    private static final int STATUS_VALUE_INPUT_START = 0;
    // Status codes are also saved as ints; restoreState falls back to STATUS_FORMULA_INPUT_START
    // when nothing has been saved yet.
    private static final int STATUS_ON_THE_WAY = 1;
    private static final int STATUS_ERROR = 2;
    private static final int STATUS_FORMULA_INPUT_START = 3;

    // Limits the number of entries, not calculations, in calcStack and formulaHistory; trimStacks
    // enforces it only at the start of an operator press, so either deque can go past it until the
    // next press.
    private static final int MAX_FORMULA_HISTORY_NUM = 200;
    // Request code for the settings screen; onActivityResult adds nothing to the superclass call,
    // and the changed settings are read again by applyPreferences in onResume.
    private static final int ACTIVITY_RESULT_SETTING = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Fetched in onCreate; its "cap" integer is read inside the consent callback to decide whether
    // to show the consent form again.
    private RemoteConfig remoteConfig;
    // Set in onCreate before any consent callback can run; requestConsent reads its status on
    // every call.
    private ConsentInformation consentInformation;

    /**
     * stores current and past value which user inputs
     */
    private StringBuilder valueBuilder = new StringBuilder();

    /**
     * stores formula of calculation
     */
    private StringBuilder historyBuilder = new StringBuilder();

    /**
     * Memory for calculation
     */
    private Deque calcStack;

    /**
     * Memory for formula history
     */
    private Deque formulaHistory;

    /**
     * used to display number
     */
    private int displayScale = 12;
    /**
     * rate of speech
     */
    private float speechRate = 1.0f;
    // Number locale used when the saved or current locale does not pass isLocaleAvailable.
    @SuppressLint("ConstantLocale") private Locale defaultLocale = Locale.ENGLISH;

    /**
     * represents status of value, operator, and error
     */
    private int statusCode;


    /**
     * result of calculation
     */
    private BigDecimal resultValue;

    /**
     * previous button (OPERATOR_PLUS, OPERATOR_MINUS, OPERATOR_MULTIPLY, or OPERATOR_DIVISION)
     */
    private int previousOperatorCode;

    /**
     * error message
     */
    private String errorMessage;

    /**
     * Text To Speech
     */
    private TextToSpeech textToSpeech;

    /**
     * Text To Speech availability
     */
    private boolean ttsAvailable = false;

    /**
     * equal sign result
     * TODO It should be BigDecimal
     */
    private String prevEqualResult;

    /**
     * Text to speech locale
     */
    private Locale ttsLocale;

    /**
     * number locale to display numbers
     */
    private Locale numberLocale;

    /**
     * display number format
     */
    private NumberFormat numberFormat;

    /**
     * true when history view is visible
     */
    private boolean historyVisible = false;

    /**
     * decimal separator for display
     */
    private String displayDecimalSeparator;

    /**
     * decimal separator for TTS(Text to Speech)
     */
    private String speechDecimalSeparator;

    /**
     * true when you use TTS(Text to Speech) to guide input
     */
    private boolean speakInputEnabled;

    /**
     * true when you use TTS(Text to Speech) to speak result
     */
    private boolean speakResultEnabled;


    /**
     * Context for TTS
     */
    private Context localizedContext;

    // Does nothing when no clipboard service is returned; the history list calls it with an empty
    // label.
    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) return;
        ClipData clipData = ClipData.newPlainText(label, text);
        clipboardManager.setPrimaryClip(clipData);
    }

    /**
     * Get Decimal separator for TTS
     *
     * @return separator string
     */
    private String getSpeechDecimalSeparator() {
        //gen the separator by how to TTS speak e.g. "." -> point "," -> comma
        NumberFormat nf;
        // ttsLocale is used only when it is set and isLocaleAvailable rejects it; in every other
        // case the number locale decides, so the spoken separator then matches the displayed one.
        if (ttsLocale != null && !isLocaleAvailable(ttsLocale)) {
            nf = NumberFormat.getNumberInstance(ttsLocale);
        } else {
            nf = NumberFormat.getNumberInstance(numberLocale);
        }
        // With one fraction digit, 1.1 formats as a three-character string whose middle character
        // is the locale's decimal separator, for example "1.1" in English and "1,1" in German;
        // this takes for granted that the separator is a single character.
        nf.setMaximumFractionDigits(1);
        return nf.format(1.1).substring(1, 2);
    }

    /**
     * Get Decimal separator for showing
     *
     * @return separator string
     */
    private String getDisplayDecimalSeparator() {
        // This changes the shared numberFormat, but formatNumber sets the maximum fraction digits
        // again on every call, so the value 1 left here does not leak into later formatting.
        numberFormat.setMaximumFractionDigits(1);
        return numberFormat.format(1.1).substring(1, 2);
    }

    /**
     * apply preferences: language, decimal separator, show/hide history
     */
    private void applyPreferences() {
        // If the engine has not yet reported onInit, ttsAvailable is false and the language is
        // applied later inside onInit instead.
        ttsLocale = getSavedLocale("textToSpeechLocale", getCurrentLocale());
        if (ttsAvailable && ttsLocale != null) {
            textToSpeech.setLanguage(ttsLocale);
        }
        numberLocale = getSavedLocale("numberLocale", getCurrentLocale());
        // A locale that isLocaleAvailable rejects is replaced by English, so numberFormat is
        // always built from a usable locale.
        if (!isLocaleAvailable(numberLocale)) {
            numberLocale = defaultLocale;
        }
        // numberFormat has to be rebuilt before getDisplayDecimalSeparator reads it a few steps
        // below, otherwise the separator of the previous locale would be returned.
        numberFormat = NumberFormat.getNumberInstance(numberLocale);
        numberFormat.setGroupingUsed(true);
        speakInputEnabled = preferences.getBoolean("speakInputEnable", true);
        speakResultEnabled = preferences.getBoolean("speakResultEnable", true);
        // localizedContext is replaced only when a TTS locale exists; its resources give the
        // spoken words for digits, operators and separators, so the voice reads words in the TTS
        // language even when the app resources use another language.
        if (ttsLocale != null) {
            Configuration conf = new Configuration();
            conf.setLocale(ttsLocale);
            localizedContext = createConfigurationContext(conf);
        }
        displayDecimalSeparator = getDisplayDecimalSeparator();
        speechDecimalSeparator = getSpeechDecimalSeparator();
        // Only the key label follows the number locale; the key's click handler still passes
        // symbol_period to inputDigits whatever this text says.
        Button decimalSeparatorButton = findViewById(R.id.button_period);
        decimalSeparatorButton.setText(displayDecimalSeparator);

        // Building the history adapter again here keeps the open list in step with formulaHistory
        // after a restore or resume.
        if (historyVisible) {
            showHistory();
        } else findViewById(R.id.historyLayout).setVisibility(View.GONE);
    }


    private void restoreState() {
        //TODO should restore numbers
        valueBuilder.delete(0, valueBuilder.length());
        // Each key read here must match the key written in saveState; the shown value defaults to
        // "0".
        valueBuilder.append(preferences.getString("valueStringBuilderString", "0"));

        historyBuilder.delete(0, historyBuilder.length());
        historyBuilder.append(preferences.getString("historyStringBuilderString", ""));

        // With nothing saved the calculator starts at formula start, so the first digit replaces
        // the 0 and the first operator uses it.
        statusCode = preferences.getInt("statusCode", STATUS_FORMULA_INPUT_START);

        // saveState stores the total with toPlainString, so this parse never meets exponent
        // notation from a saved value.
        resultValue = new BigDecimal(preferences.getString("resultValue", "0"));
        previousOperatorCode = preferences.getInt("previousOperatorCode", OPERATOR_NOTHING);

        // The saved digit count is only a starting value; the global layout listener in onCreate
        // replaces it with a count measured from the display width.
        displayScale = preferences.getInt("mDisplayValueScale", 12);

        errorMessage = preferences.getString("exceptionMessage", "");

        speechRate = preferences.getFloat("speechRate", 1.0f);

        prevEqualResult = preferences.getString("prevEqualResultString", "");

        historyVisible = preferences.getBoolean("historyLayoutVisible", false);

        String calcStackString = preferences.getString("calcStack", "");
        // Gson returns null for the empty default string, which is why a fresh deque is created
        // when nothing was saved.
        calcStack = gson.fromJson(calcStackString, new TypeToken<ArrayDeque<String>>() {
        }.getType());
        if (calcStack == null) {
            calcStack = new ArrayDeque<String>();
        }
        String formulaHistoryString = preferences.getString("formulaHistory", "");
        formulaHistory = gson.fromJson(formulaHistoryString, new TypeToken<ArrayDeque<String>>() {
        }.getType());
        if (formulaHistory == null) {
            formulaHistory = new ArrayDeque<String>();
        }


        // applyPreferences has to come before updateDisplay because formatting needs numberFormat
        // and displayDecimalSeparator; it may also reopen the history list, which is why
        // formulaHistory is restored before it.
        applyPreferences();

        updateDisplay();

    }

    /**
     * Is operation label?
     *
     * @param label label in button
     * @return true if the label is operation
     */
    private boolean isOperatorLabel(String label) {
        // A calcStack entry counts as a record end only when it equals one of these six stack_*
        // strings; numbers and formula texts pushed next to them are told apart by this comparison
        // alone.
        return getString(R.string.stack_nothing).equals(label) ||
                getString(R.string.stack_plus).equals(label) ||
                getString(R.string.stack_minus).equals(label) ||
                getString(R.string.stack_multiply).equals(label) ||
                getString(R.string.stack_division).equals(label) ||
                getString(R.string.stack_equal).equals(label);
    }

    /**
     * to apply notch area padding
     *
     * @param view           same as ordered
     * @param windowInsets same as ordered
     * @return same as ordered
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {

        // Insets of the system bars and the display cutout are combined and applied as margins on
        // the content view; returning CONSUMED means child views get no further insets to apply a
        // second time.
        Insets safeArea = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mlp.topMargin = safeArea.top;
        mlp.leftMargin = safeArea.left;
        mlp.bottomMargin = safeArea.bottom;
        mlp.rightMargin = safeArea.right;
        view.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * prevent from over flow
     * delete unnecessary data from stacks
     */
    private void trimStacks() {
        // calcStack works as a stack with its newest entry first, and records are pushed as: a
        // first operand [value, nothing label]; an operator step [formula so far, running result,
        // operand, operator label]; a finished calculation [formula, result, equals label]. The
        // oldest record therefore sits at the tail and starts with a value, so removing entries
        // from the tail up to and including the first label drops exactly one whole record.
        DebugLog.log("MainActivity maintainStack");
        while (calcStack.size() > MAX_FORMULA_HISTORY_NUM) {
            //delete the oldest entries up to and including an operator label
            while (calcStack.size() > 0 && !isOperatorLabel((String) calcStack.getLast())) {
                calcStack.removeLast();
            }
            if (calcStack.size() > 0 && isOperatorLabel((String) calcStack.getLast())) {
                calcStack.removeLast();
            }
        }

        // formulaHistory holds pairs pushed as formula then result, so the oldest pair is the last
        // two entries; removing two at a time keeps formulas and results paired, e.g. 202 entries
        // become 200.
        while (formulaHistory.size() > MAX_FORMULA_HISTORY_NUM) {
            if (formulaHistory.size() > 0) {
                formulaHistory.removeLast();
            }
            if (formulaHistory.size() > 0) {
                formulaHistory.removeLast();
            }
        }
    }

    private void logCalcStack() {
        // Debug output only: at most 32 entries from the newest end are joined with "|" and
        // logged.
        Iterator counter = calcStack.iterator();
        int num = 0;
        StringBuffer sb = new StringBuffer();
        while (counter.hasNext()) {
            sb.append(counter.next().toString() + "|");
            if (num > 30) break;
            num++;
        }
        DebugLog.logTagged("check1", sb.toString());
    }

    /**
     * speak separators (. or ,)
     */
    private void speakSeparatorLabel() {
        if (!speakInputEnabled) return;
        // The only check is whether the speech separator is a period; any other separator is
        // announced with the comma word.
        if (speechDecimalSeparator.equals(".")) {
            speakQueued(localizedContext.getString(R.string.spoken_period));
        } else {
            speakQueued(localizedContext.getString(R.string.spoken_comma));
        }
    }

    /**
     * speak input guidance if it is enabled
     *
     * @param spokenText text to speak
     */
    private void speakText(String spokenText) {
        // Input guidance is gated by the speak-input setting, whereas speakResult is gated by the
        // separate speak-result setting.
        if (!speakInputEnabled) return;
        speakQueued(spokenText);
    }

    /**
     * speak input guidance at specified speed if it is enabled
     *
     * @param spokenText text to speak
     * @param rate       speech rate
     */
    private void speakTextAtRate(String spokenText, float rate) {
        if (!speakInputEnabled) return;
        speakAtRate(spokenText, rate);
    }

    /**
     * speak Result
     *
     * @param bd number to speak
     */
    private void speakResult(BigDecimal bd) {
        if (!speakResultEnabled) return;
        NumberFormat nf;
        //TODO we want number format class that knows speech decimal separator
        if (ttsLocale != null && !isLocaleAvailable(ttsLocale)) {
            nf = NumberFormat.getNumberInstance(ttsLocale);
        } else {
            nf = NumberFormat.getNumberInstance(numberLocale);
        }


        // Grouping is off so a large result is read as one number rather than as separated groups,
        // and the fraction limit equals the scale so no digits are dropped; for example 1234.5 is
        // spoken from the text "1234.5" in an English locale.
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(bd.scale());
        // Results are spoken at normal rate and queued behind the equals word spoken just before.
        speakAtRate(nf.format(bd), 1.0f);
    }

    /**
     * speak text which will be added to queue of speech
     *
     * @param speakText text to speak
     */
    private void speakQueued(String speakText) {
        if (!ttsAvailable) return;
        if (speakText.length() > 0) {
            // The speed adapts to how fast keys come: each key pressed while speech is still
            // playing raises the rate by 20 percent up to 5.0, e.g. 1.0, 1.2, 1.44, 1.728. A key
            // pressed in silence lowers it by 20 percent, never below 1.0, e.g. 1.728 becomes
            // 1.3824.
            if (textToSpeech.isSpeaking()) {
                speechRate *= 1.2f;
                if (speechRate > 5.0f) speechRate = 5.0f;
                textToSpeech.setSpeechRate(speechRate);
            } else {
                if (speechRate > 1.0f) {
                    speechRate *= 0.8f;
                    if (speechRate < 1.0f) speechRate = 1.0f;
                    textToSpeech.setSpeechRate(speechRate);
                }
            }
            // The text also serves as the utterance id; QUEUE_ADD adds the speech after anything
            // still playing instead of cutting it off.
            textToSpeech.speak(speakText, TextToSpeech.QUEUE_ADD, null, speakText);
        }
    }

    /**
     * speak queued text at specified speed
     *
     * @param speakText text to speak
     * @param rate      speed to speak
     */
    private void speakAtRate(String speakText, float rate) {
        if (!ttsAvailable) return;
        if (speakText.length() > 0) {
            // Only the engine rate changes here; speechRate keeps its value, and a later
            // speakQueued call sets the engine back to speechRate only when speech is playing or
            // speechRate is above 1.0.
            textToSpeech.setSpeechRate(rate);
            textToSpeech.speak(speakText, TextToSpeech.QUEUE_ADD, null, speakText);
        }
    }

    /**
     * speak the spoken form of a digit label
     *
     * @param label label in button
     */
    private void speakButtonLabel(String label) {
        // Maps a display symbol back to its spoken word from localizedContext; a label matching
        // none of the ten digit symbols gets no speech here.
        if (label.equals(getString(R.string.symbol_1))) {
            speakText(localizedContext.getString(R.string.spoken_1));
        } else if (label.equals(getString(R.string.symbol_2))) {
            speakText(localizedContext.getString(R.string.spoken_2));
        } else if (label.equals(getString(R.string.symbol_3))) {
            speakText(localizedContext.getString(R.string.spoken_3));
        } else if (label.equals(getString(R.string.symbol_4))) {
            speakText(localizedContext.getString(R.string.spoken_4));
        } else if (label.equals(getString(R.string.symbol_5))) {
            speakText(localizedContext.getString(R.string.spoken_5));
        } else if (label.equals(getString(R.string.symbol_6))) {
            speakText(localizedContext.getString(R.string.spoken_6));
        } else if (label.equals(getString(R.string.symbol_7))) {
            speakText(localizedContext.getString(R.string.spoken_7));
        } else if (label.equals(getString(R.string.symbol_8))) {
            speakText(localizedContext.getString(R.string.spoken_8));
        } else if (label.equals(getString(R.string.symbol_9))) {
            speakText(localizedContext.getString(R.string.spoken_9));
        } else if (label.equals(getString(R.string.symbol_0))) {
            speakText(localizedContext.getString(R.string.spoken_0));
        }
    }

    // Acts as backspace while a number is being typed and as undo once an operator has been
    // applied: it pops the newest calcStack record and restores the operand, running result,
    // formula and pending operator that existed before that operator was pressed.
    public void deleteDigit() {
        logStatus();

        // In error, DEL only clears the error and the current values; calcStack is kept, so a
        // later DEL can still step back through earlier records.
        if (statusCode == STATUS_ERROR) {
            //clear all
            previousOperatorCode = OPERATOR_NOTHING;
            resultValue = new BigDecimal("0");
            valueBuilder.delete(0, valueBuilder.length());
            valueBuilder.append("0");
            historyBuilder.delete(0, historyBuilder.length());

            statusCode = STATUS_VALUE_INPUT_START;
            updateDisplay();
            return;
        }

        // Right after an operator or equals the shown value is not being edited, so it is dropped
        // and control reaches the undo branch below through the empty builder.
        if (statusCode == STATUS_VALUE_INPUT_START || statusCode == STATUS_FORMULA_INPUT_START) {
            valueBuilder.delete(0, valueBuilder.length());
            updateDisplay();
        }
        if (valueBuilder.length() > 0) {
            // Backspace on "12" leaves "1"; a second press leaves an empty builder, which becomes
            // "0" with the value-start status so the next digit replaces it.
            valueBuilder.delete(valueBuilder.length() - 1, valueBuilder.length());
            if (valueBuilder.length() == 0) {
                valueBuilder.append("0");
                statusCode = STATUS_VALUE_INPUT_START;
            }
            updateDisplay();
        } else if (valueBuilder.length() == 0) {
            //BEGINNING
            if (calcStack.isEmpty()) {
                //clear all
                previousOperatorCode = OPERATOR_NOTHING;
                resultValue = new BigDecimal("0");
                valueBuilder.append("0");
                historyBuilder.delete(0, historyBuilder.length());
                statusCode = STATUS_FORMULA_INPUT_START;
                updateDisplay();
            } else {
                //retrieve a String from memory
                String formula = (String) calcStack.pop();

                // An equals record holds only the result and the full formula, and the operator
                // record beneath it has everything needed to restore, so both are dropped and the
                // next label is popped. For example, after 5 + 3 = the equals record ("5+3=", "8")
                // goes, then the plus record brings back operand 3, result 5, formula "5+" and the
                // plus operator.
                if (formula.equals(getString(R.string.stack_equal))) {

                    String prevValue = (String) calcStack.pop();
                    String prevFormula = (String) calcStack.pop();

                    // If the equals record was the only record, everything is cleared; formula
                    // still holds the equals label then, so none of the branches below match.
                    if (!calcStack.isEmpty()) {
                        formula = (String) calcStack.pop();
                    } else {
                        //delete all
                        previousOperatorCode = OPERATOR_NOTHING;
                        resultValue = new BigDecimal("0");
                        valueBuilder.append("0");
                        historyBuilder.delete(0, historyBuilder.length());
                        statusCode = STATUS_FORMULA_INPUT_START;
                        updateDisplay();
                    }
                }

                // A first-operand record puts that number back as an editable value with no
                // pending operator and an empty formula.
                if (formula.equals(getString(R.string.stack_nothing))) {
                    String prevValue = (String) calcStack.pop();
                    previousOperatorCode = OPERATOR_NOTHING;
                    resultValue = new BigDecimal(prevValue);
                    valueBuilder.append(prevValue);
                    historyBuilder.delete(0, historyBuilder.length());
                    statusCode = STATUS_ON_THE_WAY;
                    updateDisplay();
                } else if (formula.equals(getString(R.string.stack_plus))) {
                    String prevValue = (String) calcStack.pop();
                    String prevResult = (String) calcStack.pop();
                    String prevFormula = (String) calcStack.pop();
                    previousOperatorCode = OPERATOR_PLUS;
                    resultValue = new BigDecimal(prevResult);
                    valueBuilder.append(prevValue);
                    historyBuilder.delete(0, historyBuilder.length());
                    historyBuilder.append(prevFormula);
                    statusCode = STATUS_ON_THE_WAY;
                    updateDisplay();
                } else if (formula.equals(getString(R.string.stack_minus))) {
                    String prevValue = (String) calcStack.pop();
                    String prevResult = (String) calcStack.pop();
                    String prevFormula = (String) calcStack.pop();
                    previousOperatorCode = OPERATOR_MINUS;
                    resultValue = new BigDecimal(prevResult);
                    valueBuilder.append(prevValue);
                    historyBuilder.delete(0, historyBuilder.length());
                    historyBuilder.append(prevFormula);
                    statusCode = STATUS_ON_THE_WAY;
                    updateDisplay();
                } else if (formula.equals(getString(R.string.stack_multiply))) {
                    String prevValue = (String) calcStack.pop();
                    String prevResult = (String) calcStack.pop();
                    String prevFormula = (String) calcStack.pop();
                    previousOperatorCode = OPERATOR_MULTIPLY;
                    resultValue = new BigDecimal(prevResult);
                    valueBuilder.append(prevValue);
                    historyBuilder.delete(0, historyBuilder.length());
                    historyBuilder.append(prevFormula);
                    statusCode = STATUS_ON_THE_WAY;
                    updateDisplay();
                } else if (formula.equals(getString(R.string.stack_division))) {
                    String prevValue = (String) calcStack.pop();
                    String prevResult = (String) calcStack.pop();
                    String prevFormula = (String) calcStack.pop();
                    previousOperatorCode = OPERATOR_DIVISION;
                    resultValue = new BigDecimal(prevResult);
                    valueBuilder.append(prevValue);
                    historyBuilder.delete(0, historyBuilder.length());
                    historyBuilder.append(prevFormula);
                    statusCode = STATUS_ON_THE_WAY;
                    updateDisplay();
                }
            }
        }
    }

    /**
     * limit decimal digits of number
     *
     * @param bd number to limit
     * @return number after cutting decimal digits
     * @throws OverFlowException if numbers are too big, it throws exception
     */
    public BigDecimal limitDigits(BigDecimal bd) throws OverFlowException {
        // A value whose magnitude reaches 10^displayScale cannot be shown: with displayScale 12,
        // 999999999999 passes, while 1000000000000 and -1000000000000 both raise
        // OverFlowException.
        if (-1 != bd.compareTo(BigDecimal.ONE.scaleByPowerOfTen(displayScale))) {
            throw new OverFlowException();
        }
        if (1 != bd.compareTo(BigDecimal.ONE.scaleByPowerOfTen(displayScale).negate())) {
            throw new OverFlowException();
        }

        bd = stripTrailingZeros(bd);//it prevents from exponentiation
        int scale = bd.scale();

        if (scale <= 0) return bd;//return immediately if bd has only integers

        // Counts only the digit characters: the plain string length minus one for the decimal
        // point, which exists because the scale is positive here, and minus one more for a minus
        // sign.
        int bdDigitScale = bd.toPlainString().length() - 1;
        if (-1 == bd.signum()) {//subtract digits which is assigned to display minus sign
            bdDigitScale = bdDigitScale - 1;
        }
        if (bdDigitScale > displayScale) {
            // Extra digits are cut from the fraction toward zero. With displayScale 12,
            // 1234.56789012345 has 15 digits and scale 11, so the scale becomes 8, giving
            // 1234.56789012, and zeros the cut may expose are stripped again. The range check
            // above keeps the integer part within displayScale digits, so the new scale cannot go
            // below zero.
            bd = bd.setScale(scale - (bdDigitScale - displayScale), RoundingMode.DOWN);
            bd = stripTrailingZeros(bd);
        }
        return bd;
    }

    // Removes trailing fraction zeros by text, unlike BigDecimal.stripTrailingZeros, which can
    // turn 100 into 1E+2. For example, "2.50" becomes 2.5, and "3.00" becomes "3." which parses as
    // 3 with scale 0; strings without a point, such as "100", come back unchanged.
    public BigDecimal stripTrailingZeros(BigDecimal bd) {
        String str = bd.toPlainString();
        if (str.contains(".")) {
            return new BigDecimal(str.replaceFirst("0+$", ""));//works only if bd has scale > 0
        } else {
            return bd;
        }
    }

    /**
     * clear entry of calculator
     */
    public void clearEntry() {
        // Clear entry works in stages: while typing it clears only the current number, and
        // pressing it again from value start also clears the result, formula and pending operator.
        // calcStack is not touched in any case, so DEL can still pop earlier records afterwards.
        if (statusCode == STATUS_ERROR) {
            //cancel error
            previousOperatorCode = OPERATOR_NOTHING;
            resultValue = new BigDecimal("0");
            valueBuilder.delete(0, valueBuilder.length());
            valueBuilder.append("0");
            historyBuilder.delete(0, historyBuilder.length());
            statusCode = STATUS_VALUE_INPUT_START;
        } else if (statusCode == STATUS_ON_THE_WAY) {
            //delete latest number
            valueBuilder.delete(0, valueBuilder.length());
            valueBuilder.append("0");
            statusCode = STATUS_VALUE_INPUT_START;
        } else if (statusCode == STATUS_VALUE_INPUT_START || statusCode == STATUS_FORMULA_INPUT_START) {
            //delete everything
            previousOperatorCode = OPERATOR_NOTHING;
            resultValue = new BigDecimal("0");
            valueBuilder.delete(0, valueBuilder.length());
            valueBuilder.append("0");
            historyBuilder.delete(0, historyBuilder.length());
            statusCode = STATUS_FORMULA_INPUT_START;
        }

        updateDisplay();
    }

    /**
     * Measure Number of digits of display
     *
     * @return number of digits
     */
    public int measureDisplayDigits() {

        // Before the first layout the width is 0, so the loop does not run and 1 is returned until
        // the layout listener measures again.
        TextView inputValue = findViewById(R.id.inputValue);

        int displayWidth = inputValue.getWidth();
        float displayTextSize = inputValue.getTextSize();
        Paint measurePaint = new Paint();
        measurePaint.setTextSize(displayTextSize);

        //return scale where this number does not fit the board
        BigDecimal bd4measure = new BigDecimal("-9.9");//weak template
        // The template starts at -9.9 so the minus sign and the separator are counted in the width
        // from the start.
        int scaleMeasure = bd4measure.scale();
        NumberFormat nf = NumberFormat.getNumberInstance(numberLocale);
        nf.setGroupingUsed(true);
        nf.setMaximumFractionDigits(scaleMeasure);
        int decimal;
        float width = measurePaint.measureText(nf.format(bd4measure));
        // Templates grow as -9.9, -99.9, -999.9, measured with grouping in numberLocale, and the
        // result is the digit count of the widest template that still fits; e.g. if -99.9 fits and
        // -999.9 does not, the loop ends with decimal at 2 and returns 3, and if even -9.9 does
        // not fit it returns 1.
        for (decimal = 0; width < displayWidth; decimal++) {
            bd4measure = bd4measure.subtract(BigDecimal.ONE.scaleByPowerOfTen(decimal + 1).multiply(new BigDecimal("9")));
            width = measurePaint.measureText(nf.format(bd4measure));
        }

        return decimal + 1;
    }

    /**
     * return decimal formatted text
     *
     * @param inputText text which will be formatted
     * @return formatted text with decimal separators
     */
    public String formatNumbersInText(String inputText) {
        StringBuilder sb = new StringBuilder();
        // Only unsigned runs of digits and points are formatted; operator symbols, minus signs and
        // other text are copied as they are, so "12345+0.50=" becomes "12,345+0.50=" with an
        // English number locale.
        Pattern pattern = Pattern.compile("[0-9.]+");
        Matcher matcher = pattern.matcher(inputText);
        int pos = 0;
        while (matcher.find()) {
            int startIndex = matcher.start();
            int endIndex = matcher.end();
            String foundNumber = matcher.group();
            // add non number area
            if (pos < startIndex) {
                sb.append(inputText.substring(pos, startIndex));
            }
            sb.append(formatNumber(foundNumber));
            pos = endIndex;
        }
        // Adds the text after the last number, or the whole input when no number was found.
        sb.append(inputText.substring(pos));
        return sb.toString();
    }

    /**
     * format number with digit separators and zeros if it necessary
     *
     * @param text String to be converted
     * @return formatted String
     */
    public String formatNumber(String text) {
        // BigDecimal cannot parse an empty string or a lone minus, so both are returned
        // unformatted.
        if (text.equals("")) return text;
        if (text.equals("-")) return text;

        String decimalText = "";
        // NumberFormat drops a trailing point and trailing fraction zeros, so these are collected
        // here and appended after formatting so that what the user typed stays visible.
        int decimalPosition = text.lastIndexOf(".");
        if (decimalPosition != -1) {
            String subText = text.substring(decimalPosition);
            Pattern p = Pattern.compile("\\.[0]*$");
            Matcher m = p.matcher(subText);
            // A fraction made of only zeros keeps its separator: "12." gives decimalText "." and
            // "12.00" gives ".00", each with the display separator in place of the period.
            if (m.find()) {
                decimalText = m.group().replace(".", displayDecimalSeparator);
            } else {
                //experimental
                Pattern p2 = Pattern.compile("[0]*$");
                Matcher m2 = p2.matcher(subText);
                // Otherwise only the trailing zeros are kept, because the formatter already prints
                // the separator: "1.50" formats as "1.5" and gets "0" appended, giving "1.50".
                if (m2.find()) {
                    decimalText = m2.group();
                }
            }
        }

        BigDecimal bd = new BigDecimal(text);
        int scale = bd.scale();
        // The maximum fraction digits are set to the scale so that every typed fraction digit is
        // kept; this has to be set on each call because numberFormat is shared and
        // getDisplayDecimalSeparator leaves it at 1.
        numberFormat.setMaximumFractionDigits(scale);
        return numberFormat.format(bd) + decimalText;

    }

    // Returns 0 below API 26, where java.time is not available, and the caller then treats the
    // consent as recent. Otherwise it decodes the TCF consent string kept in the app's default
    // preferences and returns the difference in epoch seconds between its creation time and now.
    public long daysSinceConsent() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return 0;

        // Retrieve user consent data from the SDK's storage.
        SharedPreferences preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String consentString = preferences.getString("IABTCF_TCString", "");
        TCString consentData = TCString.decode(consentString);

        Instant currentInstant = Instant.now(); // Get current time as Instant
        long daysSinceConsent = currentInstant.getEpochSecond() - consentData.getCreated().getEpochSecond();
        return daysSinceConsent;
    }

    // The banner is loaded only inside the SDK's completion callback, using the ad unit id from
    // resources and the size that AppUtils.getWindowSizeClass returns.
    public void initAds() {
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(
                this,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        // Load a banner ad.
                        AdSize adSize = AppUtils.getWindowSizeClass(MainActivity.this);
                        loadAd(MainActivity.this, getResources().getString(R.string.ad_MAIN_A), adSize);
                    }
                });
    }

    /**
     * input digit depends on the status of calculator
     *
     * @param digit digit number as String
     */
    public void inputDigits(String digit) {
        logStatus();

        // All typing is ignored while an error is shown; only clear entry and DEL leave that
        // state.
        if (statusCode == STATUS_ERROR) return;

        // After a finished calculation the first digit starts a new formula: the old formula text
        // is cleared and the digit replaces the shown result.
        if (statusCode == STATUS_FORMULA_INPUT_START) {
            historyBuilder.delete(0, historyBuilder.length());
            statusCode = STATUS_VALUE_INPUT_START;
        }

        if (digit.equals(".")) {
            if (statusCode == STATUS_VALUE_INPUT_START) {
                speakSeparatorLabel();
                // Typing the separator first produces "0." rather than a lone point, so the value
                // always parses.
                if (digit.length() + 1 <= displayScale) {
                    valueBuilder.delete(0, valueBuilder.length());
                    valueBuilder.append("0");
                    valueBuilder.append(digit);
                    statusCode = STATUS_ON_THE_WAY;
                }
            } else if (!valueBuilder.toString().contains(".") &&//if period is not included
                    digit.length() + valueBuilder.length() <= displayScale +// possible numbers of digits
                            (valueBuilder.toString().contains("-") ? 1 : 0)//add 1 to unreal len if it has minus sign
                            + 1) { // add 1 for decimal point
                // The point is accepted only once and only while the digits still fit; with
                // displayScale 12 a 12-digit "123456789012" still takes the point (13 ≤ 13), and
                // after that no further digit fits.
                speakSeparatorLabel();
                valueBuilder.append(digit);
            }
        } else {
            if (statusCode == STATUS_VALUE_INPUT_START) {
                // Replaces whatever is shown; button digits have length 1, so this passes whenever
                // displayScale is at least 1.
                if (digit.length() <= displayScale) {
                    speakButtonLabel(digit);
                    valueBuilder.delete(0, valueBuilder.length());
                    valueBuilder.append(digit);
                    statusCode = STATUS_ON_THE_WAY;
                }
            } else if (valueBuilder.toString().equals("0")) {
                //0表示中の場合
                if (digit.length() <= displayScale) {
                    // A lone zero is replaced instead of extended, so typing 0 then 7 shows 7, and
                    // pressing 0 repeatedly keeps a single 0.
                    speakButtonLabel(digit);
                    valueBuilder.delete(0, valueBuilder.length());
                    valueBuilder.append(digit);
                }
            } else {
                //0以外の値を入力途中の場合
                if (digit.length() + valueBuilder.length() <=
                        displayScale +//digits
                                (valueBuilder.toString().contains(".") ? 1 : 0)//if string has period add 1
                                + (valueBuilder.toString().contains("-") ? 1 : 0)//if string has minus sign add 1
                ) {
                    // The point and the minus sign do not count toward the limit: with
                    // displayScale 12, "12.5" plus a digit checks 5 ≤ 13 and is accepted, while a
                    // 12-digit integer cannot take a 13th digit (13 ≤ 12 fails).
                    speakButtonLabel(digit);
                    valueBuilder.append(digit);
                }
            }
        }
        updateDisplay();
    }

    /**
     * recall formula from history
     *
     * @param str recalled formula
     */
    public void recallFormula(String str) {
        DebugLog.log("inputFromHistory " + str);

        logStatus();

        // A recalled value is handled like typed input, so it is ignored in error and clears the
        // old formula after a finished calculation.
        if (statusCode == STATUS_ERROR) return;

        if (statusCode == STATUS_FORMULA_INPUT_START) {
            historyBuilder.delete(0, historyBuilder.length());
            statusCode = STATUS_VALUE_INPUT_START;
        }

        while (true) {
            // Characters are cut from the end until the digit count fits displayScale, with the
            // point and the minus sign not counted; e.g. with displayScale 8, "-1234.56789"
            // becomes "-1234.5678". A trailing point left by the cut is removed when the next
            // operator is pressed.
            if (str.length() > displayScale +
                    (str.contains(".") ? 1 : 0) +
                    (str.contains("-") ? 1 : 0)) {
                str = str.substring(0, str.length() - 1);
                if (str.length() == 0) break;
            } else {
                break;
            }
        }
        DebugLog.log("str " + str);
        valueBuilder.delete(0, valueBuilder.length());
        valueBuilder.append(str);
        // The on-the-way status lets further digits extend the recalled value and makes the next
        // operator use it as its operand.
        statusCode = STATUS_ON_THE_WAY;
        updateDisplay();
    }

    // Returns true below API 26, so older devices never meet the re-prompt condition in onCreate.
    // Otherwise it decodes the stored TCF string and checks that each of the listed purpose ids
    // has consent.
    public boolean hasConsentPurposes() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;

// Access shared preferences which is set by the IAB's CMP
        SharedPreferences preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String consentString = preferences.getString("IABTCF_TCString", "");
        TCString consentData = TCString.decode(consentString);

        return consentData.getPurposesConsent().containsAll(1, 2, 7, 9, 10);
    }


    public void requestConsent(boolean requestChange) {
        // Without requestChange, ads start at once unless the status equals 2; with requestChange,
        // or when the status equals 2, the consent form is loaded and shown.
        int consentStatus = consentInformation.getConsentStatus();
        if (!requestChange
                && consentStatus != 2) {
            // Initialize the Google Mobile Ads SDK.
            initAds();
        } else {
            if (consentInformation.isConsentFormAvailable()) {
                // Load and present the consent form here if the consent is available.
                UserMessagingPlatform.loadConsentForm(
                        this,
                        new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                            @Override
                            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                                consentForm.show(
                                        MainActivity.this,
                                        new ConsentForm.OnConsentFormDismissedListener() {
                                            @Override
                                            public void onConsentFormDismissed(FormError formError) {
                                                if (formError != null) {
                                                    DebugLog.logTagged("check1", "onConsentFormDismissed " + formError.getMessage());
                                                }
                                                // After the form is dismissed the check runs again
                                                // without requestChange: ads start once the status
                                                // no longer equals 2, and the form is loaded again
                                                // otherwise.
                                                requestConsent(false);
                                            }
                                        });
                            }
                        },
                        new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                            @Override
                            public void onConsentFormLoadFailure(FormError error) {
                                // If the form fails to load or none is available, ads start
                                // anyway.
                                DebugLog.logTagged("check1", "onConsentFormLoadFailure " + error.getMessage());
                                // Initialize the Google Mobile Ads SDK.
                                initAds();
                            }
                        });
            } else {
                DebugLog.logTagged("check1", "not isConsentFormAvailable");

                // Initialize the Google Mobile Ads SDK.
                initAds();
            }

        }
    }

    // Debug output only: logs the name of the current status and then the top of calcStack.
    public void logStatus() {
        switch (statusCode) {
            case STATUS_VALUE_INPUT_START:
                DebugLog.log("STATUS_VALUE_INPUT_START");
                break;
            case STATUS_ON_THE_WAY:
                DebugLog.log("STATUS_ON_THE_WAY");
                break;
            case STATUS_ERROR:
                DebugLog.log("STATUS_ERROR");
                break;
            case STATUS_FORMULA_INPUT_START:
                DebugLog.log("STATUS_FORMULA_INPUT_START");
                break;
        }
        logCalcStack();
    }

    /**
     * called when operator button is pushed
     *
     * @param operatorCode code of operator
     */
    public void onOperatorPressed(int operatorCode) {
        // Trimming runs before the error check, so the stacks stay bounded even when the press
        // itself is ignored.
        logStatus();

        //エラー解除後に演算子ボタンが押される可能性を考慮
        trimStacks();
        if (statusCode == STATUS_ERROR) return;

        //演算子が押された場合
        if (statusCode == STATUS_FORMULA_INPUT_START) {
            // The formula of a finished calculation is dropped, but the shown result stays in
            // valueBuilder and the code below uses it as the first operand; after 5+3=, pressing ×
            // starts the new formula "8×".
            historyBuilder.delete(0, historyBuilder.length());
        }

        // An operator pressed right after another operator replaces the previous symbol, which
        // relies on each operator symbol being one character; for the four arithmetic operators no
        // calculation runs and nothing is pushed.
        if (statusCode == STATUS_VALUE_INPUT_START) {//数値入力中のプラス
            //もし前に演算子が押されていたらその部分を削除
            if (historyBuilder.length() > 0) {
                historyBuilder.delete(historyBuilder.length() - 1, historyBuilder.length());
            }
            switch (operatorCode) {
                case OPERATOR_PLUS:
                    speakText(localizedContext.getString(R.string.spoken_plus));
                    historyBuilder.append(getString(R.string.symbol_plus));
                    previousOperatorCode = operatorCode;
                    updateDisplay();
                    break;
                case OPERATOR_MINUS:
                    speakText(localizedContext.getString(R.string.spoken_minus));
                    historyBuilder.append(getString(R.string.symbol_minus));
                    previousOperatorCode = operatorCode;
                    updateDisplay();
                    break;
                case OPERATOR_MULTIPLY:
                    speakText(localizedContext.getString(R.string.spoken_multiply));
                    historyBuilder.append(getString(R.string.symbol_multiply));
                    previousOperatorCode = operatorCode;
                    updateDisplay();
                    break;
                case OPERATOR_DIVISION:
                    speakText(localizedContext.getString(R.string.spoken_division));
                    historyBuilder.append(getString(R.string.symbol_division));
                    previousOperatorCode = operatorCode;
                    updateDisplay();
                    break;
                // Equals pressed directly after an operator drops that operator: after 5+ and then
                // =, the formula becomes "5=" and the current result is recorded without applying
                // the pending operation.
                case OPERATOR_EQUAL:
                    speakTextAtRate(localizedContext.getString(R.string.spoken_equal), 1.0f);
                    historyBuilder.append(getString(R.string.symbol_equal));
                    calcStack.push(historyBuilder.toString());
                    calcStack.push(resultValue.toPlainString());
                    formulaHistory.push(historyBuilder.toString());
                    formulaHistory.push(resultValue.toPlainString());
                    speakResult(resultValue);
                    calcStack.push(getString(R.string.stack_equal));
                    previousOperatorCode = OPERATOR_NOTHING;
                    updateDisplay();
                    // The total is reset only after updateDisplay, while the shown value keeps the
                    // result so that the next operator can chain from it.
                    resultValue = new BigDecimal("0");
                    statusCode = STATUS_FORMULA_INPUT_START;
                    break;
            }
        } else {
            // Reached in the on-the-way and formula-start states, where valueBuilder holds an
            // operand that has not yet been applied.
            try {
                //計算実行中の場合
                if (valueBuilder.toString().endsWith(".")) {
                    valueBuilder.delete(valueBuilder.length() - 1, valueBuilder.length());
                }
                if (valueBuilder.toString().equals("-")) {
                    valueBuilder.delete(0, valueBuilder.length());
                    valueBuilder.append("0");
                }
                //1)増加3)表示更新4)減少を1, 2, 3, 4の順番でする必要あり
                if (previousOperatorCode != OPERATOR_NOTHING) {
                    // The formula written before this operand is pushed first, and only when an
                    // operator is pending, so it lies deepest in the operator record and
                    // deleteDigit pops it last.
                    calcStack.push(historyBuilder.toString());//1)
                }
                // Holds the formula from before this operand; when equals completes below it is
                // overwritten with the whole formula.
                prevEqualResult = historyBuilder.toString();
                historyBuilder.append(valueBuilder.toString());//3)
                // todo BigDecimalにだけしたい
                BigDecimal inputValue = new BigDecimal(valueBuilder.toString());
                switch (operatorCode) {
                    case OPERATOR_PLUS:
                        speakText(localizedContext.getString(R.string.spoken_plus));
                        historyBuilder.append(getString(R.string.symbol_plus));
                        break;
                    case OPERATOR_MINUS:
                        speakText(localizedContext.getString(R.string.spoken_minus));
                        historyBuilder.append(getString(R.string.symbol_minus));
                        break;
                    case OPERATOR_MULTIPLY:
                        speakText(localizedContext.getString(R.string.spoken_multiply));
                        historyBuilder.append(getString(R.string.symbol_multiply));
                        break;
                    case OPERATOR_DIVISION:
                        speakText(localizedContext.getString(R.string.spoken_division));
                        historyBuilder.append(getString(R.string.symbol_division));
                        break;
                    case OPERATOR_EQUAL:
                        speakTextAtRate(localizedContext.getString(R.string.spoken_equal), 1.0f);
                        historyBuilder.append(getString(R.string.symbol_equal));
                        break;
                }
                // The pending operator is applied, not the one just pressed: the running result,
                // this operand and the pending operator's label are pushed before computing, and
                // the new result then replaces the shown value. For 5 + 3 =, pressing + with
                // nothing pending pushes 5 and the nothing label, and pressing = with plus pending
                // pushes "5+", 5, 3 and the plus label and gives 8.
                switch (previousOperatorCode) {
                    case OPERATOR_PLUS://2) -> 2, 3
                        calcStack.push(resultValue.toPlainString());//2)
                        calcStack.push(inputValue.toPlainString());
                        calcStack.push(getString(R.string.stack_plus));
                        //計算してresultValue更新
                        resultValue = resultValue.add(inputValue);
                        resultValue = limitDigits(resultValue);//オーバーフロー例外処理
                        valueBuilder.delete(0, valueBuilder.length());
                        valueBuilder.append(resultValue.toPlainString());
                        break;
                    case OPERATOR_MINUS:
                        calcStack.push(resultValue.toPlainString());//2)
                        calcStack.push(inputValue.toPlainString());
                        calcStack.push(getString(R.string.stack_minus));
                        resultValue = resultValue.subtract(inputValue);
                        resultValue = limitDigits(resultValue);//オーバーフロー例外処理
                        valueBuilder.delete(0, valueBuilder.length());
                        valueBuilder.append(resultValue.toPlainString());
                        break;
                    case OPERATOR_MULTIPLY:
                        calcStack.push(resultValue.toPlainString());//2)
                        calcStack.push(inputValue.toPlainString());
                        calcStack.push(getString(R.string.stack_multiply));

                        resultValue = resultValue.multiply(inputValue);
                        resultValue = limitDigits(resultValue);//オーバーフロー例外処理
                        valueBuilder.delete(0, valueBuilder.length());
                        valueBuilder.append(resultValue.toPlainString());
                        break;
                    case OPERATOR_DIVISION:
                        calcStack.push(resultValue.toPlainString());//2)
                        calcStack.push(inputValue.toPlainString());
                        calcStack.push(getString(R.string.stack_division));

                        // signum also counts 0.0 and 0.00 as zero; without this check
                        // BigDecimal.divide would throw ArithmeticException instead of showing the
                        // error message.
                        if (inputValue.signum() == 0)
                            throw new DivisionByZeroException();
                        // Divides to displayScale fraction digits, rounded toward zero, and then
                        // limitDigits trims to the digit limit: with displayScale 12, 1 ÷ 3 gives
                        // 0.333333333333, which has 13 digits and becomes 0.33333333333.
                        resultValue = resultValue.divide(inputValue, displayScale, RoundingMode.DOWN);
                        resultValue = limitDigits(resultValue);//オーバーフロー例外処理
                        valueBuilder.delete(0, valueBuilder.length());
                        valueBuilder.append(resultValue.toPlainString());
                        break;
                    case OPERATOR_NOTHING:
                        // First operand of a new formula: only the value and the nothing label are
                        // pushed, since there is no earlier result or formula to restore.
                        calcStack.push(inputValue.toPlainString());
                        calcStack.push(getString(R.string.stack_nothing));
                        resultValue = inputValue;
                        resultValue = limitDigits(resultValue);//オーバーフロー例外処理
                        valueBuilder.delete(0, valueBuilder.length());
                        valueBuilder.append(resultValue.toPlainString());
                        break;
                }
                // Value start makes the next digit replace the intermediate result instead of
                // appending to it.
                statusCode = STATUS_VALUE_INPUT_START;//連続入力可い
                updateDisplay();
                // Finishing with equals pushes the complete formula, the result and the equals
                // label as one record and adds the formula and result as a pair to formulaHistory;
                // it then clears the total and the pending operator so the next operator starts
                // from the shown result.
                if (operatorCode == OPERATOR_EQUAL) {
                    //4)
                    prevEqualResult = historyBuilder.toString();
                    calcStack.push(prevEqualResult);
                    calcStack.push(resultValue.toPlainString());
                    formulaHistory.push(prevEqualResult);
                    formulaHistory.push(resultValue.toPlainString());
                    speakResult(resultValue);
                    calcStack.push(getString(R.string.stack_equal));
                    logCalcStack();
                    previousOperatorCode = OPERATOR_NOTHING;
                    resultValue = new BigDecimal("0");
                    statusCode = STATUS_FORMULA_INPUT_START;
                } else {
                    // Any other operator becomes pending and is applied when the next operator or
                    // equals is pressed.
                    previousOperatorCode = operatorCode;
                }

            } catch (OverFlowException e) {
                //桁オーバー
                statusCode = STATUS_ERROR;
                //エラーを画面表示する
                errorMessage = e.getMessage();
                // On overflow the display shows the exception's localized message, and the formula
                // keeps the operand and symbol already added to it; input stays blocked until
                // clear entry or DEL.
                updateDisplay();
            } catch (DivisionByZeroException e) {
                //ゼロ除算
                statusCode = STATUS_ERROR;
                // Division by zero is handled the same way and shows its own localized message.
                errorMessage = e.getMessage();
                updateDisplay();
            }
        }
    }

    /**
     * save current state to shared preferences
     */
    public void saveState() {
        // Key names must match those read in restoreState; both deques are stored as Gson JSON
        // arrays in their newest-first order.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("valueStringBuilderString", valueBuilder.toString());
        editor.putString("historyStringBuilderString", historyBuilder.toString());
        editor.putInt("statusCode", statusCode);
        editor.putString("resultValue", resultValue.toPlainString());
        editor.putInt("previousOperatorCode", previousOperatorCode);
        editor.putInt("mDisplayValueScale", displayScale);
        editor.putString("exceptionMessage", errorMessage);
        editor.putFloat("speechRate", speechRate);
        editor.putString("prevEqualResultString", prevEqualResult);
        editor.putBoolean("historyLayoutVisible", historyVisible);
        DebugLog.log("Gson stack" + gson.toJson(calcStack));
        editor.putString("calcStack", gson.toJson(calcStack));
        DebugLog.log("Gson formulaHistoryString" + gson.toJson(formulaHistory));
        editor.putString("formulaHistory", gson.toJson(formulaHistory));
        editor.apply();
    }

    /**
     * update display of calculator
     */
    public void updateDisplay() {
        TextView tv = findViewById(R.id.inputValue);
        // In error the value line shows the message instead of a number.
        if (statusCode == STATUS_ERROR) {
            tv.setText(errorMessage);
        } else {
            tv.setText(formatNumber(valueBuilder.toString()));
        }

        TextView tv2 = findViewById(R.id.historyTextView);
        if (statusCode == STATUS_ERROR) {
            tv2.setText(formatNumbersInText(historyBuilder.toString()));
        } else if (statusCode == STATUS_VALUE_INPUT_START || statusCode == STATUS_FORMULA_INPUT_START) {
            tv2.setText(formatNumbersInText(historyBuilder.toString()));
        } else {
            tv2.setText(formatNumbersInText(historyBuilder.toString()) + formatNumber(valueBuilder.toString()));
        }
    }

    /**
     * show formula history
     */
    public void showHistory() {
        // A new adapter is built on each call, so opening the list again rebuilds it from the
        // current formulaHistory.
        findViewById(R.id.historyLayout).setVisibility(View.VISIBLE);
        historyVisible = true;

        HistoryAdapter adapter = new HistoryAdapter(
                this, formulaHistory) {
            @Override
            protected String formatPrimary(String formula) {
                // Formulas get the same number formatting as the formula line, so history entries
                // use the current locale's separators.
                return formatNumbersInText(formula);
            }

            @Override
            protected String formatSecondary(String result) {
                return formatNumber(result);
            }

            @Override
            protected void onPrimaryClick(View v, int position) {
                super.onPrimaryClick(v, position);
                HistoryItem clickedItem = (HistoryItem) getItem(position);
                // Tapping an entry loads its result as the editable value and then closes the
                // list.
                recallFormula(clickedItem.result);
                //close history layout
                MainActivity.this.findViewById(R.id.historyLayout).setVisibility(View.GONE);
                historyVisible = false;
            }

            @Override
            protected void onSecondaryClick(View v, int position) {
                super.onSecondaryClick(v, position);
                HistoryItem longClickedItem = (HistoryItem) getItem(position);
                // A long press copies the formatted formula followed by the formatted result and
                // confirms with a toast.
                String resultText = formatPrimary(longClickedItem.formula) + formatSecondary(longClickedItem.result);
                copyToClipboard(MainActivity.this, "", resultText);
                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.copy_notification), Toast.LENGTH_SHORT).show();
                DebugLog.log("History formula " + longClickedItem.formula);
                DebugLog.log("History result " + longClickedItem.result);
            }
        };

        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Settings changes are picked up through applyPreferences in onResume rather than here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.log("MainActivity onCreate");

        super.onCreate(savedInstanceState);

        /*
         * Initialize Instance of UMP
         */
        remoteConfig = new RemoteConfig(this, "https://config.example/config/ump.json");
        // The fetched "cap" value is read later inside the consent success callback.
        remoteConfig.fetch();
        // Set tag for under age of consent. false means users are not under age
        // of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // Consent info is requested before the layout is set; its callbacks end in either
        // requestConsent or initAds.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        int consentStatus = consentInformation.getConsentStatus();
                        DebugLog.logTagged("check1", "consentStatus " + consentStatus);

                        boolean isTarget = false;

                        // The form is offered again only when the status equals 3, the stored
                        // consent lacks one of the listed purposes, and daysSinceConsent is at
                        // least cap × 60; with the default cap of 1440 that is 86400, one day when
                        // counted in the seconds daysSinceConsent returns.
                        if (consentStatus == 3 &&
                                !hasConsentPurposes()) {
                            isTarget = true;

                            int cap = remoteConfig.getIntOrDefault("cap", 1440);
                            if (daysSinceConsent() < cap * 60L)
                                isTarget = false;
                        }

                        requestConsent(isTarget);
                    }

                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError error) {
                        // Request failed.
                        DebugLog.logTagged("check1", "onConsentInfoUpdateFailure " + error.getMessage());
                        // Initialize the Google Mobile Ads SDK.
                        initAds();
                    }
                });
        // Elapsed milliseconds from this point are logged at several later steps.
        long startTime = System.nanoTime();
        long endTime;
        // The layout must be set before restoreState, because applyPreferences and updateDisplay
        // look up views.
        setContentView(R.layout.activity_main);
        //apply notch area
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content), (view, windowInsets) -> applyWindowInsets(view, windowInsets));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Light status-bar appearance (dark icons) is requested only outside night mode, so
            // the icons stay visible against the background.
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(!AppUtils.isNightMode(this));
        }

        int presentVersionCode = getVersionCode();
        storage.setVersionCode(presentVersionCode);


        CustomRelativeLayout cr = findViewById(R.id.main_layout);
        cr.setAdTouchLastDate(preferences.getString("adTouchLastDate", "20180101"));
        cr.setTouchNum(preferences.getInt("adTouchNum", 0));
        cr.setThreshold(6);

        endTime = System.nanoTime();
        DebugLog.log("time 1 –>" + (endTime - startTime) / (1000 * 1000) + " ms");
        endTime = System.nanoTime();
        DebugLog.log("time 1 –>" + (endTime - startTime) / (1000 * 1000) + " ms");

        //save current time
        SharedPreferences.Editor editor = preferences.edit();
        // Saves the start time in milliseconds since the epoch.
        editor.putLong("StartTime", (new Date()).getTime());
        editor.apply();

        endTime = System.nanoTime();
        DebugLog.log("time 2 –>" + (endTime - startTime) / (1000 * 1000) + " ms");

        //restore the saved state
        restoreState();

        // set listeners to each buttons

        Button buttonClearEntry = findViewById(R.id.button_clear_entry);
        // Clear entry works in stages as described in clearEntry.
        buttonClearEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEntry();
            }
        });

        Button button_1 = findViewById(R.id.button_1);
        button_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each digit key passes its symbol resource, which speakButtonLabel later matches
                // back to the spoken word.
                inputDigits(getString(R.string.symbol_1));
            }
        });
        Button button_2 = findViewById(R.id.button_2);
        button_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigits(getString(R.string.symbol_2));
            }
        });
        Button button_3 = findViewById(R.id.button_3);
        button_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigits(getString(R.string.symbol_3));
            }
        });
        Button button_4 = findViewById(R.id.button_4);
        button_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigits(getString(R.string.symbol_4));
            }
        });
        Button button_5 = findViewById(R.id.button_5);
        button_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigits(getString(R.string.symbol_5));
            }
        });
        Button button_6 = findViewById(R.id.button_6);
        button_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigits(getString(R.string.symbol_6));
            }
        });
        Button button_7 = findViewById(R.id.button_7);
        button_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigits(getString(R.string.symbol_7));
            }
        });
        Button button_8 = findViewById(R.id.button_8);
        button_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigits(getString(R.string.symbol_8));
            }
        });
        Button button_9 = findViewById(R.id.button_9);
        button_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigits(getString(R.string.symbol_9));
            }
        });
        Button button_0 = findViewById(R.id.button_0);
        button_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigits(getString(R.string.symbol_0));
            }
        });
        ImageButton buttonDEL = findViewById(R.id.button_del);
        buttonDEL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DEL is both backspace and undo, as handled in deleteDigit.
                deleteDigit();
            }
        });
        Button buttonPeriod = findViewById(R.id.button_period);
        buttonPeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The period key always passes symbol_period, whatever label applyPreferences gave
                // it.
                inputDigits(getString(R.string.symbol_period));
            }
        });

        Button buttonPlus = findViewById(R.id.button_plus);
        buttonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOperatorPressed(OPERATOR_PLUS);
            }
        });

        Button buttonMinus = findViewById(R.id.button_minus);
        buttonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOperatorPressed(OPERATOR_MINUS);
            }
        });
        Button buttonMultiply = findViewById(R.id.button_multiply);
        buttonMultiply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOperatorPressed(OPERATOR_MULTIPLY);
            }
        });
        Button buttonDivision = findViewById(R.id.button_division);
        buttonDivision.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOperatorPressed(OPERATOR_DIVISION);
            }
        });
        Button buttonEqual = findViewById(R.id.button_equal);
        buttonEqual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOperatorPressed(OPERATOR_EQUAL);
            }
        });

        Button buttonSettings = findViewById(R.id.button_settings);
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current settings are written to preferences before the settings screen
                // starts, and the TTS availability is passed as an extra; when this activity
                // resumes, applyPreferences reads the same keys back.
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                intent.putExtra("mTextToSpeechAvailable", ttsAvailable);
                SharedPreferences.Editor editor = preferences.edit();
                saveLocale(editor, "textToSpeechLocale", ttsLocale);
                editor.putBoolean("speakInputEnable", speakInputEnabled);
                editor.putBoolean("speakResultEnable", speakResultEnabled);
                saveLocale(editor, "numberLocale", numberLocale);
                editor.apply();
                startActivityForResult(intent, ACTIVITY_RESULT_SETTING);
            }
        });

        //initialize TextToSpeech
        // 1. インスタンス生成
        // 第1引数がコンテキスト、第2引数はTTSが初期化されたときに呼び出されるコールバック
        textToSpeech = new TextToSpeech(this, this);

        // The progress callbacks are left empty; the adaptive speed in speakQueued relies on
        // isSpeaking instead.
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
            }

        });

        endTime = System.nanoTime();
        DebugLog.log("time 4 –>" + (endTime - startTime) / (1000 * 1000) + " ms");

        TextView displayText = findViewById(R.id.inputValue);

        // Runs on every layout pass, so displayScale follows the display width after rotation or
        // resizing; input limits and overflow checks use the last value measured.
        displayText.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        displayScale = measureDisplayDigits();
                    }
                });

        // Tapping the value display opens the formula history.
        displayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHistory();
            }
        });


        endTime = System.nanoTime();
        DebugLog.log("time 5 –>" + (endTime - startTime) / (1000 * 1000) + " ms");

    }

    @Override
    protected void onDestroy() {
        DebugLog.log("MainActivity onDestroy");

        // 使用済みリソースの開放
        if (textToSpeech != null) {
            // Releases the speech engine; the null check covers a destroy that happens before
            // onCreate has created it.
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {

        // ttsAvailable becomes true only on success, so until then, or after a failed start, every
        // speak method does nothing.
        if (status == TextToSpeech.SUCCESS) {//豊富な言語でTTSがサポート
            ArrayList<Locale> supports = new ArrayList<>(Arrays.asList(textToSpeech.getAvailableLanguages().toArray(new Locale[0])));
            SharedPreferences.Editor editor = preferences.edit();
            // Publishes the engine's languages as JSON under TTSAvailableLocales in preferences.
            editor.putString("TTSAvailableLocales", gson.toJson(supports));
            editor.apply();
            ttsAvailable = true;
            // A non-negative isLanguageAvailable result means the locale is supported; otherwise
            // ttsLocale becomes null, so the speech separator and spoken results fall back to
            // numberLocale.
            if (textToSpeech.isLanguageAvailable(ttsLocale) >= 0) {
                textToSpeech.setLanguage(ttsLocale);
            } else {
                ttsLocale = null;
            }

        } else {
            ttsAvailable = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open history list and is consumed; only when the list is hidden
        // does it reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (historyVisible) {
                findViewById(R.id.historyLayout).setVisibility(View.GONE);
                historyVisible = false;
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        DebugLog.log("MainActivity onPause");
        super.onPause();
        // State is saved on every pause, so returning from settings or from the background
        // restores the same calculation.
        saveState();//save state
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        DebugLog.log("onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        DebugLog.log("MainActivity onResume");
        super.onResume();
        // Reapplies locales, speech switches and the separator label each time the activity
        // returns, including after the settings screen.
        applyPreferences();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DebugLog.log("onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Saves again here, using the same preferences as onPause rather than the Bundle.
        saveState();
    }

    @Override
    protected void onStop() {
        DebugLog.log("MainActivity onStop");
        super.onStop();
    }

    // An inner, non-static class so its constructor can read the localized message through the
    // activity's getString; onOperatorPressed shows that message as the error text.
    class OverFlowException extends Exception {
        OverFlowException() {
            super(getString(R.string.error_over_flow));
        }
    }

    // Like OverFlowException, it carries a localized message that becomes the error text on the
    // display.
    class DivisionByZeroException extends Exception {
        DivisionByZeroException() {
            super(getString(R.string.error_division_by_zero));
        }
    }

}
