/*
 * Base for the app's screens. onCreate binds the shared Storage singleton and the private
 * "DataSave" preferences, and onPause, rateApp and the locale helpers use them, so those only work
 * after onCreate has run. Each subclass layout needs a CustomRelativeLayout with id
 * ad_view_container: loadAd replaces its contents with a new banner, and onPause writes that
 * layout's touch counters back to the preferences along with the stored version code. Other
 * helpers build share, rating and feedback intents, read package and locale details, and save or
 * restore a Locale as a language tag under a key prefix the caller chooses.
 */
package jp.gr.java_conf.siranet.calcvoice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;

public abstract class BaseActivity extends AppCompatActivity {

    protected SharedPreferences preferences;

    @NonNull
    protected com.google.gson.Gson gson = new com.google.gson.Gson();

    protected Storage storage;

    // 右から左に書く言語の設定
    private static final Set rightToLeftLanguages;
    static {
        Set aSet = new HashSet();
        aSet.add("ar"); // Arabic
        aSet.add("dv"); // Dhivehi
        aSet.add("fa"); // Persian
        aSet.add("ha"); // Hausa
        aSet.add("he"); // Hebrew
        aSet.add("iw"); // Hebrew
        aSet.add("ji"); // Yiddish
        aSet.add("ps"); // Pushto
        aSet.add("ur"); // Urdu
        aSet.add("yi"); // Yiddish
        rightToLeftLanguages = Collections.unmodifiableSet(aSet);
    }

    // EU加盟国と英国の国コード
    private static final Set euCountryCodes;
    static {
        Set aSet = new HashSet();
        aSet.add("AT"); // Austria オーストリア
        aSet.add("BE"); // Belgium ベルギー
        aSet.add("BG"); // Bulgaria ブルガリア
        aSet.add("HR"); // Croatia クロアチア
        aSet.add("CY"); // Cyprus キプロス
        aSet.add("CZ"); // Czech Republic チェコ
        aSet.add("DK"); // Denmark デンマーク
        aSet.add("EE"); // Estonia エストニア
        aSet.add("FI"); // Finland フィンランド
        aSet.add("FR"); // France フランス
        aSet.add("DE"); // Germany ドイツ
        aSet.add("GR"); // Greece ギリシャ
        aSet.add("HU"); // Hungary ハンガリー
        aSet.add("IE"); // Ireland アイルランド
        aSet.add("IT"); // Italy イタリア
        aSet.add("LV"); // Latvia ラトビア
        aSet.add("LT"); // Lithuania リトアニア
        aSet.add("LU"); // Luxembourg ルクセンブルク
        aSet.add("MT"); // Malta マルタ
        aSet.add("NL"); // Netherlands オランダ
        aSet.add("PL"); // Poland ポーランド
        aSet.add("PT"); // Portugal ポルトガル
        aSet.add("RO"); // Romania ルーマニア
        aSet.add("SK"); // Slovakia スロバキア
        aSet.add("SI"); // Slovenia スロベニア
        aSet.add("ES"); // Spain スペイン
        aSet.add("SE"); // Sweden スウェーデン
        aSet.add("GB"); // United Kingdom イギリス
        euCountryCodes = Collections.unmodifiableSet(aSet);
    }

    /**
     * Offers every activity that accepts ACTION_SEND with type text/plain in one chooser, with a
     * separate share text for the Facebook package. It builds one explicit intent per app and then
     * folds them into a single chooser intent.
     */
    public void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        List<ResolveInfo> shareActivities = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // With no matching app, the generic intent is started as is, with the normal share text.
        if (shareActivities.isEmpty()) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
            startActivity(shareIntent);
        } else {
            // ソート
            Collections.sort(shareActivities, new ResolveInfo.DisplayNameComparator(getPackageManager()));

            String shareText = getString(R.string.share_text);
            String facebookText = getString(R.string.facebook_share_text);

            List<Intent> targetIntents = new ArrayList<Intent>();
            for(ResolveInfo info : shareActivities) {
                // Each target gets its own clone, so the extras and component set below do not
                // leak into the next app's intent.
                Intent targetIntent = (Intent)shareIntent.clone();

                if (info.activityInfo.packageName.toLowerCase().equals("com.facebook.katana")) {
                    // Facebookの場合は専用のテキストを共有する
                    targetIntent.putExtra(Intent.EXTRA_TEXT, facebookText);
                } else {
                    targetIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                }

                targetIntent.setPackage(info.activityInfo.packageName);
                // Setting the exact package and activity makes each chooser entry open that app
                // directly instead of resolving again.
                targetIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                targetIntents.add(targetIntent);
            }
            // 最後を取り除く
            Intent chooserIntent = targetIntents.remove(targetIntents.size() - 1);
            // The last target becomes the chooser's base intent and the rest go in as
            // EXTRA_INITIAL_INTENTS. With sorted apps A, B, C, the chooser wraps C and lists A and
            // B as extra entries. Taking C out of the list first keeps it from appearing twice.
            chooserIntent = Intent.createChooser(chooserIntent, getString(R.string.title_share_intent_chooser));
            // 残りすべてを追加
            Parcelable[] extraIntentArray = targetIntents.toArray(new Parcelable[0]);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntentArray);
            startActivity(chooserIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        storage = Storage.getInstance();

        // The other preference reads and writes in this class all use this one private "DataSave"
        // file.
        preferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences.Editor prefEditor = preferences.edit();
        // The version code saved here comes from Storage, not from getVersionCode below.
        prefEditor.putInt("versionCode", storage.getVersionCode());

        // This findViewById needs the current layout to contain ad_view_container. A layout
        // without it gives null here and the calls below fail.
        CustomRelativeLayout frameLayout = findViewById(R.id.ad_view_container);
        prefEditor.putString("adTouchLastDate", frameLayout.getLastDate());
        prefEditor.putInt("adTouchNum", frameLayout.getTouchNum());

        // apply writes to disk in the background, so onPause does not block on the save.
        prefEditor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Puts a fresh banner into the ad_view_container layout and starts loading it. Calling it
     * again replaces the previous banner instead of adding a second one.
     */
    public void loadAd(Context context, String adUnitId, AdSize adSize) {
        CustomRelativeLayout frameLayout = findViewById(R.id.ad_view_container);
        frameLayout.removeAllViews();

        // Create an ad.
        final BaseAdView adView = new AdView(context);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // A failed load is only passed to DebugLog, and the empty container stays in
                // place.
                DebugLog.log("onAdFailedToLoad " + adError.getMessage());
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdSwipeGestureClicked() {
                super.onAdSwipeGestureClicked();
            }
        });

        // Add the AdView to the view hierarchy.
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(adSize);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Inserted at index 0, centred in the parent. Any other children of the container are
        // drawn on top of the banner.
        frameLayout.addView(adView, 0, layoutParams);

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Sets the screen's title and loads its banner at the given size.
     */
    public void setupScreen(Activity activity, String title, AdSize adSize) {
        // The title goes to the given activity, but the banner always goes into this activity's
        // own ad container.
        activity.setTitle(title);
        loadAd(activity, getString(R.string.banner_ad_unit_id), adSize);
    }

    public String getAppName() {
        PackageManager pm = getPackageManager();
        String appName;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), 0);
            appName = (String) pm.getApplicationLabel(ai);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the name is an empty string instead of null.
            appName = "";
            e.printStackTrace();
        }

        return appName;
    }

    @NonNull
    public Locale getCurrentLocale() {
        @NonNull Locale locale;
        // From API 24 the first entry of the configuration's locale list is used. Older versions
        // have only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N /* 24 */) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }

        return locale;
    }

    protected Locale getSavedLocale(String prefix, @NonNull Locale def) {
        Locale savedLocale;
        // The key is the prefix plus "_languageTag", the same key saveLocale writes. For example,
        // prefix "voice" reads "voice_languageTag".
        String tag = preferences.getString(prefix + "_languageTag", "");
        if ("".equals(tag)) {
            // If no tag is stored, the result is a copy of the given default.
            savedLocale = (Locale)def.clone();
        } else {
            // A stored tag such as "ja-JP" becomes a Locale with language ja and country JP.
            savedLocale = Locale.forLanguageTag(tag);
        }

        return savedLocale;
    }

    protected String formatNumber(Locale locale) {
        String numberStr = null;
        // Returns null for a locale that NumberFormat cannot format.
        if (isLocaleAvailable(locale)) {
            NumberFormat numberFormatter = NumberFormat.getNumberInstance(locale);
            numberFormatter.setGroupingUsed(true);
            numberFormatter.setMaximumFractionDigits(2);
            // Formats a fixed sample value, 1234567.89, with grouping on. For Locale.US this gives
            // "1,234,567.89", and for Germany "1.234.567,89".
            numberStr = numberFormatter.format(1234567.89);
        }

        return numberStr;
    }

    public int getVersionCode() {
        PackageManager packageManager = getPackageManager();
        int versionCode = 0;

        try {
            PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
            // Below API 28 the int field is read. From 28 the long version code is cast down to an
            // int.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P /* 28 */) {
                versionCode = info.versionCode;
            } else {
                versionCode = (int)info.getLongVersionCode();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version code stays 0.
            e.printStackTrace();
        }

        return versionCode;
    }

    public String getVersionName() {
        PackageManager packageManager = getPackageManager();
        String versionName;

        try {
            PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version name is an empty string.
            versionName = "";
            e.printStackTrace();
        }

        return versionName;
    }

    public boolean isLocaleAvailable(Locale loc) {
        boolean isAvailable = false;
        Locale[] availableLocales = NumberFormat.getAvailableLocales();

        for (Locale availableLocale : availableLocales) {
            // Only an exact equals match counts, so language "en" does not match "en_US".
            if (availableLocale.equals(loc)) {
                isAvailable = true;
                break;
            }
        }

        return isAvailable;
    }

    public void rateApp() {
        String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        // Opens this package's store page through a market: URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        startActivity(intent);

        SharedPreferences.Editor prefEditor = preferences.edit();
        // The flag is written only after startActivity returns normally, so it records that the
        // store page was opened, not that a rating was given.
        prefEditor.putBoolean("ratedUs", true);
        prefEditor.apply();
    }

    /**
     * Opens an email draft with the app, device, screen, OS and locale details appended to the
     * feedback text.
     */
    public void sendFeedback() {

        String appName = getAppName();
        String appVersion = getVersionName();
        int versionCode = getVersionCode();

        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        int densityDpi = getResources().getDisplayMetrics().densityDpi;

        @NonNull Locale currentLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N /* 24 */) {
            currentLocale = getResources().getConfiguration().getLocales().get(0);
        } else {
            currentLocale = getResources().getConfiguration().locale;
        }

        String languageCode = currentLocale.getLanguage();
        String displayLanguage = currentLocale.getDisplayLanguage();
        String country = currentLocale.getCountry();

        String header = getString(R.string.AlertFeedbackMessageHeader);
        String feedbackMessage = getString(R.string.msg_alert_feedback_message);
        String appInfo = appName + " / " + versionCode + "\n";
        String deviceInfo = Build.MANUFACTURER + " / " + Build.MODEL + " / ";
        // Screen part as height / width / dpi, for example "1920 / 1080 / 420" followed by a
        // newline.
        String screenInfo =
                Integer.toString(heightPixels) + " / " +
                        Integer.toString(widthPixels) + " / " +
                        Integer.toString(densityDpi) + "\n";
        String osInfo = Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT + " / ";
        String localeInfo = languageCode + " / " + country + "\n";

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a mailto: URI limits the handlers to email apps. The recipient comes
        // from EXTRA_EMAIL.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.feedback_mail_address)});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback:" + appName);
        // Body order: header, message, "name / versionCode", then "maker / model / " and the
        // screen line, then "release / sdk / " and "language / country".
        intent.putExtra(Intent.EXTRA_TEXT, header + feedbackMessage + appInfo + deviceInfo + screenInfo + osInfo + localeInfo);
        startActivity(intent);
    }

    protected void saveLocale(SharedPreferences.Editor prefEditor, String prefix, Locale locale) {

        // A null locale leaves any stored tag unchanged. The caller must apply or commit the
        // editor for anything to be saved.
        if (locale != null ) {
            String tag = locale.toLanguageTag();
            prefEditor.putString(prefix + "_languageTag", tag );
        }
    }

}
