/*
 * Settings screen for speech and number options, keeping its in-memory fields in step with the
 * shared preferences. onCreate loads the stored values, registers listeners and fills the views.
 * Each switch only updates its field, while the two locale rows open picker activities whose
 * results come back through onActivityResult and are saved at once. Each onResume reloads the
 * preferences and refreshes the views, and each onPause writes the fields back. The TTS
 * availability flag comes from the launching intent and decides whether the speech controls can be
 * used.
 */
package jp.gr.java_conf.siranet.calcvoice;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Locale;

import com.google.android.gms.ads.AdSize;

public class SettingActivity extends BaseActivity {

    //TextToSpeechの言語(存在しない場合はnull)
    private Locale textToSpeechLocale;

    //入力・結果を読み上げるかどうか
    private boolean speakInputEnable;
    private boolean speakResultEnable;

    //TextToSpeechの利用可否
    private boolean textToSpeechAvailable;

    //デフォルトTextView色
    private ColorStateList defaultTextColors;

    //数字の国
    private Locale numberLocale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.log("SettingActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);


        // Edge to Edge
        View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        // applyWindowInsets below turns the insets into margins on the content view, which keeps
        // the content out from under the system bars and cutouts.
        ViewCompat.setOnApplyWindowInsetsListener(contentView, SettingActivity::applyWindowInsets);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above the status bar icons are made dark in day mode and light in
            // night mode, so they stay readable against the background.
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(!AppUtils.isNightMode(this));
        }


        //TextToSpeechが利用可能か
        Intent intent = getIntent();
        // Defaults to true when the launching intent carries no extra, so the speech controls stay
        // enabled unless the caller reports TTS as unavailable.
        textToSpeechAvailable = intent.getBooleanExtra("mTextToSpeechAvailable", true);

        //設定読み込み
        loadSettings();

        //広告を読み込む
        loadAd(this, getResources().getString(R.string.banner_ad_unit_id), AdSize.BANNER);


        //読み上げスイッチが切り替わった
        Switch ttsInputSwitch = findViewById(R.id.switchSpeakInput);
        // The switch listeners only change the fields; the values reach the preferences when
        // saveSettings runs in onPause or after a picker result. Because these listeners are set
        // before refreshViews, its setChecked calls also fire them, writing back the same values.
        ttsInputSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    speakInputEnable = true;
                } else {
                    speakInputEnable = false;
                }
            }
        });
        Switch ttsResultSwitch = findViewById(R.id.switchSpeakResult);
        ttsResultSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    speakResultEnable = true;
                } else {
                    speakResultEnable = false;
                }
            }
        });

        //読み上げ言語をクリック
        LinearLayout layoutSpeechLanguage = findViewById(R.id.layout_speech_language);
        layoutSpeechLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without TTS the picker is not opened; instead a dialog shows the not-found
                // message, with a positive button labelled with the app name that just closes it.
                if (textToSpeechAvailable == true) {
                    Intent intent = new Intent(SettingActivity.this, SelectSpeechLocaleActivity.class);
                    intent.putExtra("mTextToSpeechLocale", textToSpeechLocale);
                    // Request code 1 is matched by the speech-language branch of onActivityResult.
                    startActivityForResult(intent, 1);
                } else {
                    new AlertDialog.Builder(SettingActivity.this)
                            .setPositiveButton(R.string.app_name, null)
                            .setMessage(getResources().getString(R.string.msg_tts_not_found))
                            .show();
                }
            }
        });

        //数字の国
        LinearLayout layoutNumberCountry = findViewById(R.id.layout_number_country);
        layoutNumberCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, SelectNumberCountryActivity.class);
                intent.putExtra("mNumberLocale", numberLocale);
                // Request code 2 is matched by the number-country branch of onActivityResult.
                startActivityForResult(intent, 2);
            }
        });

        //読み上げ設定をクリック
        LinearLayout layoutTtsSetting = findViewById(R.id.layout_tts_setting);
        layoutTtsSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent serviceIntent = new Intent();
                // Opens the system text-to-speech settings by action string; the new-task flag
                // starts that screen in its own task.
                serviceIntent.setAction("com.android.settings.TTS_SETTINGS");
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(serviceIntent);
            }
        });

        //アプリを共有をクリック
        LinearLayout layoutShareApp = findViewById(R.id.layout_share_app);
        layoutShareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareApp();
            }
        });

        //アプリを評価をクリック
        LinearLayout layoutRateApp = findViewById(R.id.layout_rate_app);
        layoutRateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateApp();
            }
        });

        //ご意見・ご要望をクリック
        LinearLayout layoutFeedback = findViewById(R.id.layout_feedback);
        layoutFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedback();
            }
        });


        //ビューを更新
        refreshViews();
    }

    /**
     * The system bar and display cutout insets are combined, so a side with a notch and a side
     * with a navigation bar both get margins.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Insets safeArea =
                windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

        //StatusBarやNavigationBarに隠れないようにする
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // The cast needs the content view's layout params to support margins.
        mlp.topMargin = safeArea.top;
        mlp.leftMargin = safeArea.left;
        mlp.bottomMargin = safeArea.bottom;
        mlp.rightMargin = safeArea.right;
        view.setLayoutParams(mlp);

        // Returning CONSUMED stops the insets from being dispatched further to child views, so
        // they are not applied twice.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * 設定を読み込む
     */
    private void loadSettings() {
        //言語
        textToSpeechLocale = getSavedLocale("textToSpeechLocale", getCurrentLocale());

        //読み上げ
        speakInputEnable = preferences.getBoolean("speakInputEnable", true);
        // Both reading flags default to true when never saved, so on a fresh install both switches
        // show as on.
        speakResultEnable = preferences.getBoolean("speakResultEnable", true);

        //数字の国
        numberLocale = getSavedLocale("numberLocale", getCurrentLocale());
    }

    /**
     * 設定を保存
     */
    public void saveSettings() {

        // All four values are written through one editor, so they are stored together.
        SharedPreferences.Editor e = preferences.edit();

        //言語
        saveLocale(e, "textToSpeechLocale", textToSpeechLocale);

        //読み上げ
        e.putBoolean("speakInputEnable", speakInputEnable);
        e.putBoolean("speakResultEnable", speakResultEnable);

        //数字の国
        saveLocale(e, "numberLocale", numberLocale);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following loadSettings already sees these values.
        e.apply();
    }

    /**
     * ビューの内容を更新
     */
    private void refreshViews() {

        Switch ttsInputSwitch = findViewById(R.id.switchSpeakInput);
        Switch ttsResultSwitch = findViewById(R.id.switchSpeakResult);
        TextView textSpeechLanguage = findViewById(R.id.text_speech_language);
        TextView textNumberCountry = findViewById(R.id.text_number_country);
        TextView textNumberFormat = findViewById(R.id.text_number_format);


        //TextToSpeechが利用不可能な場合は入力・結果を読み上げるスイッチを無効化
        ttsInputSwitch.setEnabled(textToSpeechAvailable);
        // When TTS is unavailable the switches are disabled rather than hidden.
        ttsResultSwitch.setEnabled(textToSpeechAvailable);
        // When TTS is unavailable the switches keep whatever checked state they had and the speech
        // language text is left as laid out.
        if (textToSpeechAvailable) {
            //TextToSpeechが利用可能な場合はスイッチに値を設定
            ttsInputSwitch.setChecked(speakInputEnable);
            ttsResultSwitch.setChecked(speakResultEnable);
            // A null speech locale leaves the language label unchanged.
            if (textToSpeechLocale != null) {
                textSpeechLanguage.setText(textToSpeechLocale.getDisplayName());
            }
        }

        //数字の国
        textNumberCountry.setText(numberLocale.getDisplayName());

        //数字のフォーマット
        textNumberFormat.setText(formatNumber(numberLocale));


        //デフォルトのTextViewの色を設定
        TextView textViewDefault = findViewById(R.id.text_default);
        // The switch text colors are copied from the reference text view each time the views
        // refresh.
        defaultTextColors = textViewDefault.getTextColors();

        ((Switch) findViewById(R.id.switchSpeakInput)).setTextColor(defaultTextColors);
        ((Switch) findViewById(R.id.switchSpeakResult)).setTextColor(defaultTextColors);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.log("SettingActivity onActivityResult");

        //読み上げ言語
        if (requestCode == 1) {
            // Only RESULT_OK applies a choice, so cancelling the picker keeps the previous locale.
            if (resultCode == RESULT_OK) {
                textToSpeechLocale = (Locale) data.getSerializableExtra("selectedLocale");
                // Saving right away matters because onResume runs after onActivityResult and
                // reloads from preferences; without this save the reload would replace the new
                // choice with the old stored locale.
                saveSettings();
            }
        }

        //数字の国
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                numberLocale = (Locale) data.getSerializableExtra("selectedLocale");
                // This is the same immediate save as above, so the onResume reload keeps the
                // chosen number locale.
                saveSettings();
            }
        }
    }

    @Override
    protected void onResume() {
        DebugLog.log("SettingActivity onResume");
        super.onResume();

        //設定読み込み
        loadSettings();
        // Reloading before refreshing makes the views show values saved since the last pause,
        // including picker results.
        refreshViews();
    }

    @Override
    protected void onPause() {
        DebugLog.log("SettingActivity onPause");
        // Saving here keeps the preferences current whenever the screen leaves the foreground,
        // including when a picker activity is opened on top of it.
        super.onPause();

        //設定保存
        saveSettings();
    }
}
