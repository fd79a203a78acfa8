/*
 * Static helpers for screen metrics, theme and color lookup, and building an OkHttp client. The
 * HTTP path runs createHttpClient, which on API 25 and below asks createTrustManagerFactory for a
 * factory whose key store holds the embedded PEM certificate plus every issuer the platform's
 * default trust manager accepts. createHttpClient then wires that factory's first trust manager
 * into a TLS socket factory. The display helpers read the metrics of the default display, while
 * isNightMode and getColor read the given activity's or context's resources.
 */
package jp.gr.java_conf.siranet.calcvoice;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdSize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public abstract class AppUtils {

    /**
     * dpからpxに変換
     *
     * @param dp      dp値
     * @param context コンテキスト
     * @return ピクセル
     */
    public static float dpToPx(float dp, Context context) {
        // Scales by the display density factor, so 16 dp at density 2.0 gives 32.0 px; the result
        // stays fractional and is not rounded.
        float px = dp * context.getResources().getDisplayMetrics().density;
        return px;
    }

    /**
     * SizeClassを返す
     *
     * @param context コンテキスト
     * @return SizeClass
     */
    public static AdSize getWindowSizeClass(Context context) {
        // ウィンドウサイズを取得しdp単位に変換
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // From API 30 the real metrics are read, which cover the full display area; older versions
        // use getMetrics, which may leave out system decoration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }

        // The width in dp is truncated by the int cast: 1080 px at density 2.625 gives 411.43,
        // stored as 411.
        int wDp = (int) (metrics.widthPixels / metrics.density);
        // The truncated width picks an anchored adaptive banner size for the current orientation,
        // so the returned value is an ad size rather than a size class.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, wDp);
    }


    /**
     * Android 7.1以下ではISRG Root X1を追加した証明書で通信するHttpClientを作成する。
     *
     * @return OkHttpClient
     */
    public static OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Only API 25 and below get the custom trust setup; newer versions build the client with
        // OkHttp's default TLS settings.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            try {
                final TrustManagerFactory trustManagerFactory = createTrustManagerFactory();

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // The same trust managers feed both the SSL context and OkHttp below, so the
                // socket factory and the trust manager that OkHttp checks against agree.
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                // Index 0 is cast to X509TrustManager, so the factory is expected to return an
                // X509 manager first.
                builder.sslSocketFactory(
                        sslContext.getSocketFactory(),
                        (X509TrustManager) trustManagerFactory.getTrustManagers()[0]
                );
            } catch (Exception e) {
                // Any failure while building the trust setup is only logged and the builder is
                // used unchanged, so the caller still gets a client with default trust.
                e.printStackTrace();
            }
        }
        return builder.build();
    }

    /**
     * 既存の証明書にISRG Root X1を追加したTrustManagerFactoryを作成する。
     *
     * @return TrustManagerFactory
     * @throws IOException              IOException
     * @throws KeyStoreException        KeyStoreException
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws CertificateException     CertificateException
     */
    public static TrustManagerFactory createTrustManagerFactory()
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

        // PEM形式
        String isrgRootX1 =
                "-----BEGIN CERTIFICATE-----\n" +
                        "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\n" +
                        "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\n" +
                        "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\n" +
                        "WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\n" +
                        "ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\n" +
                        "MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\n" +
                        "h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n" +
                        "0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\n" +
                        "A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\n" +
                        "T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\n" +
                        "B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\n" +
                        "B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\n" +
                        "KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\n" +
                        "OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\n" +
                        "jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\n" +
                        "qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\n" +
                        "rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\n" +
                        "HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\n" +
                        "hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\n" +
                        "ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n" +
                        "3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\n" +
                        "NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\n" +
                        "ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\n" +
                        "TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\n" +
                        "jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\n" +
                        "oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n" +
                        "4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\n" +
                        "mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\n" +
                        "emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n" +
                        "-----END CERTIFICATE-----";

        // The PEM text is parsed from its UTF-8 bytes; if it cannot be read, generateCertificate
        // throws CertificateException, which propagates to the caller.
        InputStream in = new ByteArrayInputStream(isrgRootX1.getBytes(StandardCharsets.UTF_8));
        Certificate isrgRootX1Cert = certificateFactory.generateCertificate(in);

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream and password creates an empty store, and a key store must be
        // loaded before setCertificateEntry can be called.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("isrg_root", isrgRootX1Cert);

        final String defaultTmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(defaultTmfAlgorithm);
        // Initialising with a null key store yields the platform's default trust managers, whose
        // accepted issuers are copied below.
        tmf.init((KeyStore) null);

        TrustManager[] trustManagers = tmf.getTrustManagers();
        X509Certificate[] x509Certificates = ((X509TrustManager) trustManagers[0]).getAcceptedIssuers();
        // Platform issuers go in under the aliases 0, 1, 2 and so on, which cannot collide with
        // the isrg_root alias, so the embedded certificate is kept alongside them.
        int i = 0;
        for (X509Certificate x509Certificate : x509Certificates) {
            keyStore.setCertificateEntry(Integer.toString(i), x509Certificate);
            i += 1;
        }

        // A second factory with the same algorithm is built from the combined store and returned;
        // the first factory only served as the source of platform issuers.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(defaultTmfAlgorithm);
        trustManagerFactory.init(keyStore);
        return trustManagerFactory;
    }

    /**
     * NightModeかどうかを返す
     *
     * @param activity activity
     * @return NightModeかどうか
     */
    public static boolean isNightMode(AppCompatActivity activity) {
        // Masking uiMode keeps only the night bits, so the other flags in the value do not affect
        // the comparison.
        int nightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Only UI_MODE_NIGHT_YES gives true; NIGHT_NO and NIGHT_UNDEFINED both return false.
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * 色を取得する
     *
     * @param context  コンテキスト
     * @param colorRes 色リソースのID
     * @return 色
     */
    public static int getColor(Context context, int colorRes) {
        // Resolves the color resource through ContextCompat, which picks the right platform call
        // for the running API level.
        return ContextCompat.getColor(context, colorRes);
    }
}
