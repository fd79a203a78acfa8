/*
 * Shows the text-to-speech locales and returns the one the user taps. The current speech locale
 * arrives in the mTextToSpeechLocale extra and goes to the adapter. The choice goes back with
 * RESULT_OK under the selectedLocale key, the same key the number locale screens use, and the
 * activity then closes.
 */
package jp.gr.java_conf.siranet.calcvoice;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Locale;

import com.google.android.gms.ads.AdSize;

public class SelectSpeechLocaleActivity extends BaseActivity {

    private Locale ttsLocale;

    TextToSpeechLocaleListAdapter ttsAdapter;

    private com.google.gson.Gson gson = new com.google.gson.Gson();

    /**
     * Copies the system bar and display cutout insets into the content view's margins and returns
     * CONSUMED so children do not apply them again.
     */
    private static WindowInsetsCompat adjustInsets(View view, WindowInsetsCompat insets) {
        Insets safeArea = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mlp.topMargin = safeArea.top;
        mlp.leftMargin = safeArea.left;
        mlp.bottomMargin = safeArea.bottom;
        mlp.rightMargin = safeArea.right;
        view.setLayoutParams(mlp);

        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.log("SelectSpeechLocaleActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_speech_locale);

        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content), (view, insets) -> {
            return adjustInsets(view, insets);
        });

        // Dark status bar icons are set outside night mode, only from API R on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(!AppUtils.isNightMode(this));
        }

        AdSize adSize = AppUtils.getWindowSizeClass(this);
        setupScreen(this, getResources().getString(R.string.app_name), adSize);

        final Intent intent = getIntent();
        // A missing extra gives null, which is passed to the adapter as is.
        ttsLocale = (Locale) intent.getSerializableExtra("mTextToSpeechLocale");
        ttsAdapter
                = new TextToSpeechLocaleListAdapter(this, ttsLocale);

        // This layout's list uses the id activity_select_number_listview, the same id the number
        // screens use.
        final ListView ttsListView = findViewById(R.id.activity_select_number_listview);
        ttsListView.setAdapter(ttsAdapter);
        ttsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapter, View view, int position, long id) {
                //選択されたロケールを取得
                Locale selectedTtsLocale = (Locale) adapter.getItemAtPosition(position);

                // The cast needs Locale items in the adapter. Setting the result before finish()
                // is what lets the caller read the picked locale.
                Intent intent = new Intent();
                intent.putExtra("selectedLocale", selectedTtsLocale);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

}
