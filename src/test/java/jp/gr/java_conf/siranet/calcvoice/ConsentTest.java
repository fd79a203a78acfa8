/*
 * Robolectric tests for the consent flow, RemoteConfig and AppUtils. FormShadow replaces
 * ConsentForm.show: it counts each call and dismisses at once, so FormShadow.shown tells whether
 * the activity asked for consent. tc builds a TCF version 2 consent string of a given age, holding
 * either purposes 1, 2, 7, 9 and 10 or only purpose 1. start stores that string under
 * IABTCF_TCString in the default shared preferences, builds MainActivity, and checks that the
 * banner loaded either way. The RemoteConfig test serves responses from a local MockWebServer, and
 * the last test checks AppUtils' trust store, colour, dp conversion and night-mode helpers.
 */
package jp.gr.java_conf.siranet.calcvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.google.android.ump.ConsentForm;
import com.iabtcf.encoder.TCStringEncoder;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import com.google.android.gms.ads.AdView;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsentTest.FormShadow.class)
public class ConsentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Implements(ConsentForm.class)
    public static class FormShadow {
        /**
         * Static so that tests can read it; start resets it before each activity.
         */
        static int shown;

        @Implementation
        protected void show(Activity a, ConsentForm.OnConsentFormDismissedListener l) {
            shown++;
            // Reports a dismissal with no error right away, as if the user closed the form.
            l.onConsentFormDismissed(null);
        }
    }

    private static String tc(long ageSeconds, boolean purposes) {
        Instant created = Instant.now().minusSeconds(ageSeconds);
        TCStringEncoder.Builder b = TCStringEncoder.newBuilder().version(2).created(created).lastUpdated(created);
        if (purposes) {
            // Either the full purpose set or only purpose 1; the activity treats only purpose 1 as
            // lacking the needed purposes.
            for (int p : new int[] {1, 2, 7, 9, 10}) {
                b.addPurposesConsent(p);
            }
        } else {
            b.addPurposesConsent(1);
        }
        return b.encode();
    }

    private MainActivity start(String tcString) {
        // packageName + "_preferences" is the file name Android uses for default shared
        // preferences.
        ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", 0).edit()
                .putString("IABTCF_TCString", tcString).commit();
        FormShadow.shown = 0;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup ads = a.findViewById(R.id.ad_view_container);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        return a;
    }

    @Test
    public void bannerLoadsAfterStoredConsent() {
        start(tc(3600, true));
        assertEquals(0, FormShadow.shown);
    }

    @Test
    public void consentRulesDecideWhetherToAskAgain() {
        // A two-day-old string with all purposes does not bring up the form.
        MainActivity a = start(tc(2 * 86400, true));
        assertTrue(a.hasConsentPurposes());
        assertEquals(0, FormShadow.shown);

        a = start(tc(2 * 86400, false));
        assertFalse(a.hasConsentPurposes());
        long age = a.daysSinceConsent();
        // The returned age is checked in seconds: from 172800 up to 60 seconds more, which allows
        // for test run time.
        assertTrue(age + "", age >= 2 * 86400 && age < 2 * 86400 + 60);
        // With purposes missing and a two-day-old string, the form is shown once.
        assertEquals(1, FormShadow.shown);

        start(tc(3600, false));
        // With purposes missing but a string only one hour old, no form is shown.
        assertEquals(0, FormShadow.shown);

        ctx.getSharedPreferences("RemoteConfig", 0).edit().putString("jsonStr", "{\"cap\":30}").commit();
        // After a stored cap of 30, the same one-hour-old string brings up the form.
        start(tc(3600, false));
        assertEquals(1, FormShadow.shown);
    }

    @Test
    public void remoteConfigKeepsLastGoodCopy() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"cap\":5}"));
        // Binds to the loopback address; port 0 picks a free port.
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        RemoteConfig config = new RemoteConfig(ctx, server.url("/c.json").toString());
        // Nothing is stored before the first fetch, so the default is returned.
        assertEquals(1440, config.getIntOrDefault("cap", 1440));
        config.fetch();
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        // fetch completes on another thread, so this polls for up to five seconds until the body
        // is saved.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (ctx.getSharedPreferences("RemoteConfig", 0).getString("jsonStr", null) == null
                && System.nanoTime() < deadline) {
            Thread.yield();
        }
        assertEquals("{\"cap\":5}", ctx.getSharedPreferences("RemoteConfig", 0).getString("jsonStr", null));
        assertEquals(5, config.getIntOrDefault("cap", 1440));
        // A key missing from the saved JSON falls back to the caller's default.
        assertEquals(7, config.getIntOrDefault("other", 7));

        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Captures exceptions from background threads, so a crash while handling a bad response
        // fails the assert below instead of going unnoticed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // A 500 status and a non-JSON body must both leave the last good copy in place.
            server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"cap\":1}"));
            server.enqueue(new MockResponse().setBody("<html>outage</html>"));
            config.fetch();
            config.fetch();
            assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
            assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
            // Gives the background handling of both responses time to finish before the checks.
            Thread.sleep(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
        assertEquals(5, config.getIntOrDefault("cap", 1440));
        assertEquals("{\"cap\":5}", ctx.getSharedPreferences("RemoteConfig", 0).getString("jsonStr", null));
        String url = server.url("/c.json").toString();
        // The server is shut down, so the new instance's fetch cannot succeed, yet it still reads
        // 5 from preferences.
        server.shutdown();

        RemoteConfig offline = new RemoteConfig(ctx, url);
        offline.fetch();
        assertEquals(5, offline.getIntOrDefault("cap", 1440));
    }

    @Test
    public void appUtilsAsScreensUseThem() throws Exception {
        X509Certificate[] issuers = ((X509TrustManager) AppUtils.createTrustManagerFactory()
                .getTrustManagers()[0]).getAcceptedIssuers();
        // The trust manager accepts more than one issuer, and ISRG Root X1 is among them.
        assertTrue(issuers.length > 1);
        assertTrue(Arrays.stream(issuers).anyMatch(c -> c.getSubjectX500Principal().getName().contains("CN=ISRG Root X1")));
        assertNotNull(AppUtils.createHttpClient());
        // Opaque ARGB 0xFF388E3C.
        assertEquals(0xFF388E3C, AppUtils.getColor(ctx, R.color.green));

        RuntimeEnvironment.setQualifiers("xhdpi");
        // At xhdpi the density is 2, so 16 dp becomes 32 px.
        assertEquals(32f, AppUtils.dpToPx(16, ctx), 0f);
        MainActivity day = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(AppUtils.isNightMode(day));
        // "+night" adds the night qualifier to the current ones, so a newly built activity runs in
        // night mode.
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(AppUtils.isNightMode(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }
}
