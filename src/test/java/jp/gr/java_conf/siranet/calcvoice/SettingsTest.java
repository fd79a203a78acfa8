/*
 * Robolectric tests drive the calculator's settings screen and its pickers end to end, through
 * real clicks, started intents and delivered results. startMain builds MainActivity and, when
 * locales are given, resets the shadow speech engine and reports it ready. openSettings then
 * captures the intent that main starts, pauses main and builds SettingActivity from that intent.
 * Pickers are opened the same way, and their results are handed back with receiveResult. Each test
 * then checks the "DataSave" preferences and, after main is resumed, what the calculator shows or
 * speaks. The mainCtl and main fields and the engine's static state carry over between these
 * steps, so startMain must run first.
 */
package jp.gr.java_conf.siranet.calcvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * TextToSpeech is replaced by ShadowSpeechEngine, and resources resolve as en-rUS to match the
 * default locale that setUp pins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeechEngine.class, qualifiers = "en-rUS")
public class SettingsTest {
    /**
     * Locale.setDefault changes the whole process, so the earlier default is kept here and put
     * back in tearDown for later tests.
     */
    private Locale saved;
    private ActivityController<MainActivity> mainCtl;
    private MainActivity main;

    @Before
    public void setUp() {
        saved = Locale.getDefault();
        // Pinning the default keeps number formats such as "1,234,567.89" the same on any host
        // machine.
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    /**
     * With no locales the engine never gets onInit, and the tests that call it that way expect
     * settings to be told there is no speech engine.
     */
    private void startMain(Locale... ttsLocales) {
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainCtl.get();
        idle();
        if (ttsLocales.length > 0) {
            // This clears the static languages, rates and speaking flag left by an earlier test
            // before onInit, so getAvailableLanguages answers with just these locales.
            ShadowSpeechEngine.reset(ttsLocales);
            // The init listener is called by hand with SUCCESS after the looper has idled, so main
            // sees a ready engine only from this point.
            engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }

    private static ShadowSpeechEngine engine() {
        // This returns the most recently created TextToSpeech, so it is the engine that main made
        // only while no later instance exists.
        return Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The ids are clicked in the given order, and the looper is idled once after the last click.
     */
    private static void click(Activity a, int... ids) {
        for (int id : ids) {
            a.findViewById(id).performClick();
        }
        idle();
    }

    private static String text(Object in, int id) {
        // The root can be an Activity or a View such as a list row or a dialog's decor view.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static IntentForResult next(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /**
     * The intent is passed to the builder, so its extras reach the activity, and the class check
     * fails early if a different screen was started.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> c, IntentForResult started) {
        assertEquals(c.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, started.intent).setup();
    }

    private ActivityController<SettingActivity> openSettings(boolean ttsAvailable) {
        click(main, R.id.button_settings);
        IntentForResult started = next(main);
        // Main's plain started-activity queue is drained of the same start, so it does not linger
        // there.
        shadowOf(main).getNextStartedActivity();
        // The default is the opposite of the expected value, so the assertion also fails when the
        // extra is missing.
        assertEquals(ttsAvailable, started.intent.getBooleanExtra("mTextToSpeechAvailable", !ttsAvailable));
        // Main is paused as it would be behind settings; later tests resume it so it picks up
        // changed settings.
        mainCtl.pause();
        ActivityController<SettingActivity> ctl = open(SettingActivity.class, started);
        idle();
        return ctl;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.activity_select_number_listview);
    }

    /**
     * A row view exists only after the list has been scrolled to it and laid out, here at 480 by
     * 800 px. The child index is the position less the first visible position.
     */
    private static View row(Activity a, int position) {
        ListView list = list(a);
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void clickRow(Activity a, int position) {
        // The position is also passed as the item id.
        list(a).performItemClick(row(a, position), position, position);
        idle();
    }

    /**
     * When language is null, any language with that country code matches. The first match is
     * returned, and a missing row fails the test.
     */
    private static int positionOf(Activity a, String country, String language) {
        for (int i = 0; i < list(a).getCount(); i++) {
            Locale l = (Locale) list(a).getItemAtPosition(i);
            if (l.getCountry().equals(country) && (language == null || l.getLanguage().equals(language))) return i;
        }
        throw new AssertionError("no row for " + country);
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return main.getSharedPreferences("DataSave", 0);
    }

    @Test
    public void settingsSwitchIsSavedAndUsedByCalculator() {
        startMain(Locale.US);
        ActivityController<SettingActivity> ctl = openSettings(true);
        SettingActivity settings = ctl.get();
        assertEquals("English (United States)", text(settings, R.id.text_speech_language));
        assertEquals("English (United States)", text(settings, R.id.text_number_country));
        assertEquals("1,234,567.89", text(settings, R.id.text_number_format));
        Switch input = settings.findViewById(R.id.switchSpeakInput);
        assertTrue(input.isEnabled() && input.isChecked());
        click(settings, R.id.switchSpeakInput);
        // The test pauses settings before it reads the preferences.
        ctl.pause();
        assertFalse(prefs().getBoolean("speakInputEnable", true));
        assertTrue(prefs().getBoolean("speakResultEnable", false));

        mainCtl.resume();
        click(main, R.id.button_1, R.id.button_plus, R.id.button_2, R.id.button_equal);
        // With input speech off, entering 1 + 2 = speaks only the result, so the spoken list holds
        // just "3".
        assertEquals("[3]", engine().getSpokenTextList().toString());
    }

    @Test
    public void settingsWithoutSpeechEngine() {
        startMain();
        SettingActivity settings = openSettings(false).get();
        assertFalse(settings.findViewById(R.id.switchSpeakInput).isEnabled());
        assertFalse(settings.findViewById(R.id.switchSpeakResult).isEnabled());

        click(settings, R.id.layout_speech_language);
        // Without an engine, the language row starts nothing and shows a dialog with the not-found
        // message instead.
        assertNull(shadowOf(settings).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(settings.getString(R.string.msg_tts_not_found),
                text(dialog.getWindow().getDecorView(), android.R.id.message));

        click(settings, R.id.layout_tts_setting);
        Intent tts = shadowOf(settings).getNextStartedActivity();
        // The TTS settings row still opens the system TTS settings, as a new task.
        assertEquals("com.android.settings.TTS_SETTINGS", tts.getAction());
        assertTrue((tts.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void speechLanguagePickerChangesCalculatorLanguage() {
        // Four locales are offered; the engine's set is a HashSet, so the picker's order comes
        // from the activity, not from the engine.
        startMain(Locale.US, Locale.JAPAN, Locale.GERMANY, Locale.FRANCE);
        ActivityController<SettingActivity> ctl = openSettings(true);
        SettingActivity settings = ctl.get();
        click(settings, R.id.layout_speech_language);
        IntentForResult started = next(settings);
        assertEquals(1, started.requestCode);
        ctl.pause();
        Activity picker = open(SelectSpeechLocaleActivity.class, started).get();
        idle();

        // The rows are expected in alphabetical order of display name, and only the current
        // language, US English in row 0, is green.
        String[] names = {"English (United States)", "French (France)", "German (Germany)", "Japanese (Japan)"};
        int green = ContextCompat.getColor(picker, R.color.green);
        for (int i = 0; i < names.length; i++) {
            TextView item = (TextView) row(picker, i);
            assertEquals(names[i], item.getText().toString());
            assertEquals(i == 0, item.getCurrentTextColor() == green);
        }
        // Row 2 is "German (Germany)" in that order, so Locale.GERMANY comes back as
        // selectedLocale.
        clickRow(picker, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Locale.GERMANY, result.getSerializableExtra("selectedLocale"));
        assertTrue(picker.isFinishing());

        // The picker's result is delivered to settings under request code 1. The stored tag
        // becomes "de-DE", and main switches the engine to German once it resumes.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("de-DE", prefs().getString("textToSpeechLocale_languageTag", ""));
        ctl.resume();
        assertEquals("German (Germany)", text(settings, R.id.text_speech_language));
        ctl.pause();
        mainCtl.resume();
        assertEquals(Locale.GERMANY, engine().getCurrentLanguage());
    }

    @Test
    public void numberLocalePickerChangesCalculatorFormat() {
        // The number format flow needs no speech engine.
        startMain();
        ActivityController<SettingActivity> ctl = openSettings(false);
        SettingActivity settings = ctl.get();
        click(settings, R.id.layout_number_country);
        IntentForResult toCountry = next(settings);
        assertEquals(2, toCountry.requestCode);
        ctl.pause();
        ActivityController<SelectNumberCountryActivity> countryCtl = open(SelectNumberCountryActivity.class, toCountry);
        SelectNumberCountryActivity country = countryCtl.get();
        idle();

        Set<String> codes = new HashSet<>();
        for (int i = 0; i < list(country).getCount(); i++) {
            // Set.add returns false on a repeat, so each country code must appear in only one row.
            assertTrue(codes.add(((Locale) list(country).getItemAtPosition(i)).getCountry()));
        }
        int de = positionOf(country, "DE", null);
        assertEquals("Germany", ((TextView) row(country, de)).getText().toString());
        clickRow(country, de);
        IntentForResult toLocale = next(country);
        assertEquals(1, toLocale.requestCode);
        // The country picker opens the locale picker under request code 1 and passes the chosen
        // country as a Locale.
        assertEquals("DE", ((Locale) toLocale.intent.getSerializableExtra("selectedCountryLocale")).getCountry());
        countryCtl.pause();

        Activity localePicker = open(SelectNumberLocaleActivity.class, toLocale).get();
        idle();
        int german = positionOf(localePicker, "DE", "de");
        View item = row(localePicker, german);
        assertEquals("German (Germany)", text(item, R.id.item_name_ex));
        // Each locale row shows a sample number in that locale's format; German groups with dots
        // and uses a comma for decimals.
        assertEquals("1.234.567,89", text(item, R.id.item_code));
        clickRow(localePicker, german);
        assertEquals(Activity.RESULT_OK, shadowOf(localePicker).getResultCode());

        // The result goes back up two levels: the locale picker's result reaches the country
        // picker, which finishes with OK, and that result reaches settings under request code 2.
        shadowOf(country).receiveResult(toLocale.intent, Activity.RESULT_OK, shadowOf(localePicker).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(country).getResultCode());
        assertTrue(country.isFinishing());
        shadowOf(settings).receiveResult(toCountry.intent, Activity.RESULT_OK, shadowOf(country).getResultIntent());
        assertEquals("de-DE", prefs().getString("numberLocale_languageTag", ""));
        ctl.resume();
        assertEquals("1.234.567,89", text(settings, R.id.text_number_format));
        ctl.pause();

        mainCtl.resume();
        // Under de-DE the decimal key shows a comma, and the input 1234,5 is shown with a dot
        // between the thousands.
        assertEquals(",", text(main, R.id.button_period));
        click(main, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_period, R.id.button_5);
        assertEquals("1.234,5", text(main, R.id.inputValue));
    }

    @Test
    public void cancelledPickersKeepSettings() {
        startMain(Locale.US);
        ActivityController<SettingActivity> ctl = openSettings(true);
        SettingActivity settings = ctl.get();
        // Both rows are clicked before either picker is opened, so two starts are queued.
        click(settings, R.id.layout_speech_language, R.id.layout_number_country);
        // The queue gives back the number-country start first, which is the later of the two
        // clicks.
        IntentForResult toCountry = next(settings);
        IntentForResult toSpeech = next(settings);
        ctl.pause();
        SelectNumberCountryActivity country = open(SelectNumberCountryActivity.class, toCountry).get();
        clickRow(country, 0);
        // A cancelled locale pick leaves the country picker open and does not finish it.
        shadowOf(country).receiveResult(next(country).intent, Activity.RESULT_CANCELED, null);
        assertFalse(country.isFinishing());

        shadowOf(settings).receiveResult(toSpeech.intent, Activity.RESULT_CANCELED, null);
        shadowOf(settings).receiveResult(toCountry.intent, Activity.RESULT_CANCELED, null);
        ctl.resume();
        // After both pickers are cancelled, the stored tags are still the en-US defaults, and the
        // format text is unchanged.
        assertEquals("en-US", prefs().getString("textToSpeechLocale_languageTag", ""));
        assertEquals("en-US", prefs().getString("numberLocale_languageTag", ""));
        assertEquals("1,234,567.89", text(settings, R.id.text_number_format));
    }

    /**
     * A fake share target with only the fields the share code reads: package, activity name and
     * label.
     */
    private static ResolveInfo handler(String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Share";
        info.nonLocalizedLabel = label;
        return info;
    }

    @Test
    public void shareRateAndFeedback() {
        startMain();
        SettingActivity settings = openSettings(false).get();
        String shareText = settings.getString(R.string.share_text);
        click(settings, R.id.layout_share_app);
        // With no share targets registered, a plain ACTION_SEND with the share text is started.
        Intent plain = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, plain.getAction());
        assertEquals(shareText, plain.getStringExtra(Intent.EXTRA_TEXT));

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Once two targets resolve, sharing goes through a chooser. Each target gets its own SEND
        // intent, and Facebook gets its own text.
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(send, handler("com.facebook.katana", "Facebook"));
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(send, handler("com.example.mail", "Mail"));
        click(settings, R.id.layout_share_app);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Map<String, String> texts = new HashMap<>();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        texts.put(target.getComponent().getPackageName(), target.getStringExtra(Intent.EXTRA_TEXT));
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            Intent i = (Intent) p;
            assertEquals(Intent.ACTION_SEND, i.getAction());
            texts.put(i.getComponent().getPackageName(), i.getStringExtra(Intent.EXTRA_TEXT));
        }
        // The map is keyed by package, so two entries mean each target appears once across the
        // main and initial intents.
        assertEquals(2, texts.size());
        assertEquals(settings.getString(R.string.facebook_share_text), texts.get("com.facebook.katana"));
        assertEquals(shareText, texts.get("com.example.mail"));

        click(settings, R.id.layout_rate_app);
        Intent rate = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=jp.gr.java_conf.siranet.calcvoice", rate.getDataString());
        // Opening the store page also stores ratedUs as true.
        assertTrue(prefs().getBoolean("ratedUs", false));

        click(settings, R.id.layout_feedback);
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback:CalcVoice", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith(settings.getString(R.string.AlertFeedbackMessageHeader)));
        // The body is the header, then the app name with version 1, then device, SDK level,
        // language and country, each separated by " / ".
        assertTrue(body, body.contains("CalcVoice / 1\n" + Build.MANUFACTURER + " / " + Build.MODEL + " / "));
        assertTrue(body, body.endsWith(" / " + Build.VERSION.SDK_INT + " / en / US\n"));
    }
}
