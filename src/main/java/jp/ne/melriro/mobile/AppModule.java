package jp.ne.melriro.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.text.TextUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Application-wide access to the context, resources, preferences, network state and HTTP settings.
 * MainActivity sets the context in onCreate, before any other call.
 */
public class AppModule {
    private static final String TAG = AppModule.class.getSimpleName();

    /** Application context */
    private static Context s_context = null;

    private AppModule() {}

    /**
     * コンテキストの設定. The application context of the given one is kept.
     */
    public static void setContext(Context context) {
        s_context = context.getApplicationContext();
    }

    public static Context getContext() {
        return s_context;
    }

    /**
     * Reads a string resource, formatted with args like Context.getString(int, Object...).
     * Without args the raw string is returned.
     */
    public static String getStrings(int resId, Object... args) {
        if (args.length == 0) {
            return s_context.getString(resId);
        }
        return s_context.getString(resId, args);
    }

    public static boolean getBool(int resId) {
        return s_context.getResources().getBoolean(resId);
    }

    /**
     * @return Configuration.ORIENTATION_PORTRAIT(1) or ORIENTATION_LANDSCAPE(2)
     */
    public static int getOrientation() {
        return s_context.getResources().getConfiguration().orientation;
    }

    public static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        return s_context.getPackageManager().getPackageInfo(s_context.getPackageName(), 0);
    }

    /**
     * プリファレンスへの書き込み. A null value removes the key.
     */
    public static void prefWriter(String prefName, String key, String value) {
        if (s_context == null) {
            return;
        }
        SharedPreferences pref = s_context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        if (value != null) {
            prefEditor.putString(key, value);
        } else {
            prefEditor.remove(key);
        }
        prefEditor.commit();
    }

    /**
     * プリファレンスからの読み込み.
     *
     * @return the value, or null when the key is absent
     */
    public static String prefReader(String prefName, String key) {
        if (s_context == null) {
            return null;
        }
        SharedPreferences pref = s_context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

    /**
     * @return true when the smallest screen width is 600dp or more
     */
    public static boolean isTablet() {
        return s_context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * @return true when an active network over Wi-Fi, cellular or Ethernet exists
     */
    public static boolean isConnectNetwork() {
        NetworkCapabilities caps = getActiveNetworkCapabilities();
        return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * @return true when the active network is Wi-Fi
     */
    public static boolean isWifiNetwork() {
        NetworkCapabilities caps = getActiveNetworkCapabilities();
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * Accept-Language value of the default locale, e.g. "ja-JP,ja;q=0.9", or "en" for a locale
     * with no country.
     */
    public static String getAcceptLanguage() {
        Locale locale = Locale.getDefault();
        String tag = locale.toLanguageTag();
        String language = locale.getLanguage();
        if (TextUtils.isEmpty(language) || tag.equals(language)) {
            return tag;
        }
        return tag + "," + language + ";q=0.9";
    }

    /**
     * The HTTP proxy of the system properties http.proxyHost/http.proxyPort, or Proxy.NO_PROXY.
     */
    public static Proxy getProxy() {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port)) {
            return Proxy.NO_PROXY;
        }
        try {
            return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, Integer.parseInt(port)));
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, e.getMessage());
            return Proxy.NO_PROXY;
        }
    }

    public static HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * The platform's default X509TrustManager, or null if none can be had.
     */
    public static X509TrustManager getTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            Logger.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * A TLS socket factory that trusts what getTrustManager trusts.
     */
    public static SSLSocketFactory getSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[] { getTrustManager() }, null);
        return sslContext.getSocketFactory();
    }

    private static NetworkCapabilities getActiveNetworkCapabilities() {
        ConnectivityManager cm = (ConnectivityManager) s_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        Network network = cm.getActiveNetwork();
        return network == null ? null : cm.getNetworkCapabilities(network);
    }
}
