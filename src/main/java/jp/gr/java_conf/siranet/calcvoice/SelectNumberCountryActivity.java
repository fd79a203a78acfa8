/*
 * Lets the user choose a number-format locale in two steps: this screen lists countries, and
 * picking one opens SelectNumberLocaleActivity for that country's locales. The current locale
 * arrives in the mNumberLocale extra and is passed on to the second screen. When that screen
 * returns a locale, it is relayed back to this activity's caller under the same selectedLocale
 * key, and this screen closes.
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

public class SelectNumberCountryActivity extends BaseActivity {
    private Locale numberLocale;

    CountryListAdapter countryAdapter;

    /**
     * Turns the system bar and display cutout insets into margins on the content view, then
     * returns CONSUMED so no child view applies them again.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from request 1, the locale screen started below, is relayed. A
        // cancelled result leaves this list open so another country can be chosen.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            numberLocale = (Locale) data.getSerializableExtra("selectedLocale");
            Intent intent = new Intent();
            intent.putExtra("selectedLocale", numberLocale);
            setResult(Activity.RESULT_OK, intent);
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_number_country);

        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content), (view, insets) -> {
            return adjustInsets(view, insets);
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Dark status bar icons are requested when the app is not in night mode; before API R
            // the call is skipped.
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(!AppUtils.isNightMode(this));
        }

        AdSize adSize = AppUtils.getWindowSizeClass(this);
        setupScreen(this, getResources().getString(R.string.app_name), adSize);

        Intent intent = getIntent();
        numberLocale = (Locale) intent.getSerializableExtra("mNumberLocale");

        countryAdapter
                = new CountryListAdapter(this, numberLocale) {
        };

        final ListView countryListView = findViewById(R.id.activity_select_number_listview);
        countryListView.setAdapter(countryAdapter);
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapter, View view, int position, long id) {
                //選択された国を取得
                Locale selectedCountriesLocale = (Locale) adapter.getItemAtPosition(position);
                // The cast above needs Locale items in the adapter. The chosen country and the
                // original locale both travel to the next screen, whose result comes back in
                // onActivityResult with request code 1.
                Intent intent = new Intent(SelectNumberCountryActivity.this, SelectNumberLocaleActivity.class);
                intent.putExtra("mNumberLocale", numberLocale);
                intent.putExtra("selectedCountryLocale", selectedCountriesLocale);
                startActivityForResult(intent, 1);
            }
        });
    }
}
