/*
 * Static helpers for a login flow: URL encoding with extra percent-escapes, MD5 hex keys built
 * from call fields plus a fixed string, and AES encryption of an auth key and token into
 * preferences. encryptAndSave writes the ciphertexts, the IV and the raw key under "Pref", and
 * decrypt reads that same key and IV back, so decrypt only works after a successful
 * encryptAndSave. changeAuthInfoStorageLocation ties the two together: it pulls the token cookie
 * out of the WebView CookieManager, stores it encrypted, and expires the cookie.
 */
package jp.ne.melriro.domain.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.mobile.Logger;

/**
 * Holds no state; every member is static, and the private constructor stops instances from being
 * made.
 */
public class LiveOnUtils {

    /**
     * Logging tag taken from the class's simple name.
     */
    public static final String TAG = LiveOnUtils.class.getSimpleName();








    /** コンストラクタプライベート化 **/
    private LiveOnUtils(){}

    /**
     * 引数で与えられた文字列をURLエンコードし、以下の置換を行って返す
     * ・*は%2a
     * ・-は%2d
     * ・スペースは+でなく%20 
     * ・_は%5f  
     * ・.は%2e
     */
    public static String urlEncode(@NonNull String beforeChangeStr) {

        String afterChangeStr = "";

        try {
            // URLEncoder already escapes most characters and writes a space as "+". The chained
            // replaces then escape "*", "-", "_" and "." and turn "+" into %20, so "a b.c" becomes
            // "a%20b%2ec". A literal "+" in the input was already "%2B" before this point, so it
            // is not touched.
            afterChangeStr =
                    URLEncoder.encode(beforeChangeStr, "UTF-8").replace("*", "%2a")
                            .replace("-", "%2d").replace("+", "%20").replace("_", "%5f").replace(".", "%2e");
        } catch (UnsupportedEncodingException e) {
            Logger.d(TAG, e.getMessage());
        }

        // Stays the empty string if the UTF-8 lookup throws.
        return afterChangeStr;
    }

    /**
     * 引数で与えられた文字列をURLデコードして返す
     */
    public static String urlDecode(@NonNull String beforeChangeStr) {

        String afterChangeStr =
                beforeChangeStr.replace("%2a", "*").replace("%2d", "-").replace("%20", "+")
                        .replace("%5f", "_").replace("%2e", ".");
        try {
            // The value returned comes from decoding the argument as it was passed in.
            afterChangeStr = URLDecoder.decode(beforeChangeStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.d(TAG, e.getMessage());
        }

        // If decoding throws, the caller gets the string with the reverse replacements applied
        // instead.
        return afterChangeStr;
    }


    /**
     * Builds a 32-character lowercase hex MD5 of prefix, a fixed string and timeStamp joined in
     * that order. It returns an empty string if MD5 is unavailable, so callers must be ready for
     * "".
     */
    public static String makeAuthKey(@NonNull String prefix, @NonNull String timeStamp) {
        String result = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            md.update((prefix + "vendor.example" + timeStamp).getBytes());
            byte[] digest = md.digest();

            int[] hex = new int[digest.length];
            StringBuilder md5 = new StringBuilder();

            for (int i = 0; i < digest.length; i++) {
                // Masking turns a signed byte into 0..255, for example -1 becomes 255 and gives
                // "ff" instead of a sign-extended value.
                hex[i] = digest[i] & 0xff;

                // Pads single-digit values so each byte yields exactly two characters, for example
                // 10 gives "0a" rather than "a".
                if (hex[i] <= 15) md5.append("0");

                md5.append(Integer.toHexString(hex[i]));
            }
            result = md5.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.e(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * Same MD5 hex scheme as the two-argument overload, but the hash input is destination, source,
     * cseq and timeStamp followed by the fixed string, so the field order changes the key.
     */
    public static String makeAuthKey(@NonNull String destination, @NonNull String source, @NonNull String cseq, @NonNull String timeStamp) {
        String result = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update((destination + source + cseq + timeStamp + "vendor.example").getBytes());
            byte[] digest = md.digest();

            int[] hex = new int[digest.length];
            StringBuilder md5 = new StringBuilder();

            for (int i = 0; i < digest.length; i++) {
                hex[i] = digest[i] & 0xff;

                if (hex[i] <= 15) {
                    md5.append("0");
                }

                md5.append(Integer.toHexString(hex[i]));
            }
            result = md5.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return result;
    }





    /**
     * 引数の認証キー・認証トークンを暗号化し保存
     * @param authkey 認証キー
     * @param authtoken 認証トークン
     * @return 認証キー・トークンの暗号化に成功した場合true
     */
    public static boolean encryptAndSave(@NonNull String authkey, @NonNull String authtoken){
        boolean success = false;

        try {
            // A fresh 128-bit AES key is generated on every call, so each save replaces the
            // previously stored key and makes earlier ciphertexts unreadable.
            Key aesKey = getGeneratorKey(128);

            if (aesKey != null) {
                final byte[] keyBytes = aesKey.getEncoded();
                // 暗号鍵
                final SecretKeySpec key2 = new SecretKeySpec(keyBytes, "AES");
                // 暗号化処理
                Cipher encrypter = Cipher.getInstance("AES / CBC / PKCS5Padding");
                // With no IvParameterSpec given, the cipher picks a random IV from this
                // SecureRandom, and getIV() then returns it so it can be stored.
                encrypter.init(Cipher.ENCRYPT_MODE, key2, SecureRandom.getInstance("SHA1PRNG"));
                // 初期ベクター
                byte[] iv = encrypter.getIV();
                // 鍵情報を暗号化します。
                byte[] encodeAuthkey = encrypter.doFinal(authkey.toString().getBytes());
                // After the first doFinal the cipher is reset to the same key and IV, so both
                // values are encrypted under the one IV saved at "vector"; decrypt matches this by
                // re-initialising with that IV for each value.
                byte[] encodeAuthtoken = encrypter.doFinal(authtoken.toString().getBytes());
                // 暗号化のデータをBase64変換後に保存
                AppModule.prefWriter("Pref", "authkey", Base64.encodeToString(encodeAuthkey, Base64.NO_WRAP));
                // Values are stored as Base64 with NO_WRAP so they contain no line breaks, and
                // decrypt decodes them with the same flag.
                AppModule.prefWriter("Pref", "authtoken", Base64.encodeToString(encodeAuthtoken, Base64.NO_WRAP));
                // The IV is saved next to the ciphertexts because CBC decryption needs it.
                AppModule.prefWriter("Pref", "vector", Base64.encodeToString(iv, Base64.NO_WRAP));
                // 暗号鍵を保存
                AppModule.prefWriter("Pref", "secretKey", Base64.encodeToString(key2.getEncoded(), Base64.NO_WRAP));
            }
            // Reached even when getGeneratorKey returned null and nothing was written.
            success = true;
        }catch (Exception e){
            // Any failure from cipher setup, encryption or a preference write ends in false.
            success = false;
        }
        return success;
    }

    /**
     * 引数で渡された鍵情報のHashMapより認証キー・認証トークンを復号して返す
     */
    public static HashMap<String, String> decrypt(@NonNull HashMap<String,String> encryptedToken){

        // Key and IV come from preferences, while the ciphertexts come from the caller's map,
        // which is expected to hold "authkey" and "authtoken" entries.
        String secretKeyStr = AppModule.prefReader("Pref", "secretKey");
        String vectorStr = AppModule.prefReader("Pref", "vector");

        // どちらか一方が空の場合はnullを返します。
        if(TextUtils.isEmpty(secretKeyStr) || TextUtils.isEmpty(vectorStr)){
            // Null here means nothing has been saved yet, so callers must check for null before
            // reading the map.
            return null;
        }else{

            HashMap<String,String> decryptedToken = new HashMap<>();

            try {
                // 暗号鍵
                final byte[] keyBytes = Base64.decode(secretKeyStr, Base64.NO_WRAP);
                final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
                // Base64 char to vector
                final byte[] ivBytes = Base64.decode(vectorStr, Base64.NO_WRAP);
                final IvParameterSpec vec = new IvParameterSpec(ivBytes);
                // 暗号化処理
                final Cipher decrypter = Cipher.getInstance("AES / CBC / PKCS5Padding");
                // 復号化します

                decrypter.init(Cipher.DECRYPT_MODE, key, vec);
                // Decryption reverses encryptAndSave: Base64-decode the value, then AES/CBC with
                // the stored key and IV.
                byte[] decodeAuthkey = decrypter.doFinal(Base64.decode(encryptedToken.get("authkey"), Base64.NO_WRAP));
                // 復号したauthkeyをHashMapにセット
                decryptedToken.put("authkey", new String(decodeAuthkey));

                // Re-initialising restores the stored IV for the second value, matching how both
                // values were encrypted.
                decrypter.init(Cipher.DECRYPT_MODE, key, vec);
                byte[] decodeAuthtoken = decrypter.doFinal(Base64.decode(encryptedToken.get("authtoken"), Base64.NO_WRAP));
                // 復号したauthtokenをHashMapにセット
                decryptedToken.put("authtoken", new String(decodeAuthtoken));

                // Any exception during decoding or decryption goes to the catch and returns null,
                // so callers never get a map with only one entry.
                return decryptedToken;

            } catch (Exception e) {
                // 復号に失敗しました。
                return null;
            }
        }
    }


    /**
     * CookieのAUTH_TOKENを暗号化して保存し、Cookieからは破棄する
     */
    public static void changeAuthInfoStorageLocation(@NonNull String connectUrl){

        // getCookie returns the header-style string for the URL, such as "A=1; AUTH_TOKEN=abc".
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(connectUrl);
        // Cookieが取れなかった場合
        if(cookie == null){
            return;
        }
        // Splitting on "; " turns that example into "A=1" and "AUTH_TOKEN=abc", and pairs without
        // "=" are skipped.
        String[] arrStr = cookie.split("; ");
        String authToken = "";

        for (String s : arrStr) {
            int pos = s.indexOf("=");
            if (pos < 0) {
                continue;
            }
            String key = s.substring(0, pos);
            // This is a substring match, so any cookie name containing AUTH_TOKEN is taken, and if
            // several match, the last one wins.
            if (key.contains("AUTH_TOKEN")) {
                // The value is everything after the first "=", so "AUTH_TOKEN=a=b" yields "a=b".
                authToken = s.substring(pos + 1);
            }
        }

        // Nothing is saved or cleared when no token cookie was found.
        if(!TextUtils.isEmpty(authToken)){

            // The auth key is saved as an empty string, overwriting any stored key, because only
            // the token comes from the cookie.
            final String EMPTY= "";

            // 認証ID・認証トークンを更新
            encryptAndSave(EMPTY, authToken);
            // cookieを破棄します
            cookieManager.setCookie(connectUrl, "AUTH_TOKEN=; max-age=0");
        }
    }



    /**
     * Returns an AES key of the given bit size, or null if the generator or random source cannot
     * be set up; encryptAndSave checks for that null.
     */
    private static Key getGeneratorKey(int size){

        Key key = null;
        KeyGenerator keyGen = null;
        try {
            keyGen = KeyGenerator.getInstance("AES");
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            keyGen.init(size, random);
        } catch (Exception e) {
            keyGen = null;
        }

        // generateKey is only reached when init succeeded, because the catch sets keyGen back to
        // null.
        if (keyGen != null) key = keyGen.generateKey();

        return key;
    }





}
