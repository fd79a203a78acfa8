/*
 * Lists the locales of the country chosen on the previous screen and returns the one the user
 * picks. The current number locale and the country locale both arrive as extras and are handed to
 * the adapter. A tap sets the selectedLocale result and finishes, and SelectNumberCountryActivity
 * receives that result in onActivityResult as request 1.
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

public class SelectNumberLocaleActivity extends BaseActivity {
    private Locale numberLocale;
    private Locale countryLocale;

    LocaleListAdapter localeAdapter;

    /**
     * Applies the system bar and display cutout insets as content view margins and returns
     * CONSUMED so they are not passed further down.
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
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_number_locale);

        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content), (view, insets) -> {
            return adjustInsets(view, insets);
        });

        // Status bar icons are set dark outside night mode, and only on API R and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(!AppUtils.isNightMode(this));
        }

        AdSize adSize = AppUtils.getWindowSizeClass(this);
        setupScreen(this, getResources().getString(R.string.app_name), adSize);

        final Intent intent = getIntent();
        numberLocale = (Locale) intent.getSerializableExtra("mNumberLocale");
        // An absent extra yields null, which the adapter then receives for that argument.
        countryLocale = (Locale) intent.getSerializableExtra("selectedCountryLocale");

        localeAdapter
                = new LocaleListAdapter(this, numberLocale, countryLocale) {
            @Override
            protected String describeLocale(Locale locale) {
                // Each row shows the locale's sample number format, so the locales of one country
                // can be told apart.
                return formatNumber(locale);
            }
        };

        final ListView countryListView = findViewById(R.id.activity_select_number_listview);
        countryListView.setAdapter(localeAdapter);
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapter, View view, int position, long id) {
                //選択されたロケールを取得
                Locale selectedLocale = (Locale) adapter.getItemAtPosition(position);
                // The result must be set before finish() so the calling activity sees RESULT_OK
                // with the locale. The row item is cast to Locale, so the adapter must hold Locale
                // items.
                Intent intent = new Intent();
                intent.putExtra("selectedLocale", selectedLocale);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
