/*
 * Downloads a URL over OkHttp and returns the response body as bytes, or null on any failure. Each
 * call builds a new client with the shared cookie jar, fifteen second timeouts, and, when
 * AppModule supplies them, a proxy, an Accept-Language header, and SSL settings for https
 * requests. A redirect response is handled by recursing on the Location header and recording that
 * URI in a field, which getRedirectUrl exposes to callers afterwards.
 */
package jp.ne.melriro.mobile;

import android.text.TextUtils;

import java.io.IOException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {

    //Member
    private static final String TAG = HttpClient.class.getSimpleName();
    /**
     * Set only when a redirect is followed and never cleared, so after a call without a redirect
     * it still holds the URI from an earlier call.
     */
    private URI m_redirectUrl = null;

    //URLからバイト配列を取得
    //@param url: String型 引数
    public byte[] getByteArray(final String url) {

        Request request = null;
        Request.Builder requestBuilder = null;
        Response response = null;
        
        // 配列return用
        byte[] result = null;
        
        // A URL string OkHttp cannot parse, or a null one, ends the call here with null before any
        // network work.
        try {
        		//リクエスト生成
                requestBuilder = new Request.Builder().url(url)
                								.addHeader("User-Agent", MainActivity.s_userAgent);
        } catch (IllegalArgumentException e) {
        		Logger.e(TAG, e.getMessage());
        		return null;
        } catch (NullPointerException e) {
        		Logger.e(TAG, e.getMessage());
        		return null;
        }

        // A fresh client is built per call; only the cookie jar object is shared across calls.
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder()
											.cookieJar(CookieStore.getInstance())
											.connectTimeout(15, TimeUnit.SECONDS)
											.readTimeout(15, TimeUnit.SECONDS)
 											.writeTimeout(15, TimeUnit.SECONDS);

        //プロキシ接続
        final Proxy proxy = AppModule.getProxy();
        if (proxy != null) {
            builder.proxy(proxy);
        }

        String acceptLanguage = AppModule.getAcceptLanguage();
        // The header is added only for a non-empty value, so a null or blank language sends no
        // Accept-Language.
        if (!TextUtils.isEmpty(acceptLanguage)) {
            requestBuilder.addHeader("Accept-Language", acceptLanguage);
        }
        request = requestBuilder.build();
        try {

			//SSL設定
            if (request.isHttps()) {
                // Custom socket factory, trust manager and hostname verifier are applied only to
                // https requests; plain http uses the client defaults.
                builder.sslSocketFactory(AppModule.getSocketFactory(), AppModule.getTrustManager());
                builder.hostnameVerifier(AppModule.getHostnameVerifier());
            }

            //リクエスト送信
            response = builder.build().newCall(request).execute();

            // For a redirect the result comes from a recursive call on the Location value, so a
            // chain of redirects is followed one request per level.
            if (response.isRedirect()) {
                //redirectタグが付与されていた場合

                String redirectUrl = response.header("Location");
                if (TextUtils.isEmpty(redirectUrl)) {
                    Logger.e(TAG, "Redirect NG");
                } else {
                    m_redirectUrl = new URI(redirectUrl);
                    result = getByteArray(redirectUrl);
                }

            } else if (response.isSuccessful()) {
                //HttpClient正常完了

                result = response.body().string().getBytes();

            } else {
                //レスポンスNG
                Logger.e(TAG, "response NG");

            }

        } catch (NoSuchAlgorithmException e) {
            // Every failure is only logged, leaving result null for the caller.
            Logger.e(TAG, e.getMessage());
        } catch (KeyManagementException e) {
        	Logger.e(TAG, e.getMessage());
        } catch (URISyntaxException e) {
        	Logger.e(TAG, e.getMessage());
        } catch (IOException e) {
        	Logger.e(TAG, e.getMessage());
        } catch (Exception e) {
        	Logger.e(TAG, e.getMessage());
        } finally {
            requestBuilder.delete();
            // Closing the response releases its connection even when the body was not read.
            if (response != null) {
                response.close();
            }
        }

        // Null means a bad URL, an exception, a non-success status, or a redirect without a
        // Location header.
        return result;

    }

    //getter
    //@return: URI型 redirecturl
    URI getRedirectUrl() {
        return m_redirectUrl;
    }

}
