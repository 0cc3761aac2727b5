/*
 * Static helpers for runtime permissions that treat devices before API 23 as having everything
 * granted at install time. check asks whether one permission is held, checkGrantResults reads the
 * array from a permission-request callback, and shouldShowRequestPermissionRationale wraps the
 * Activity call.
 */
package jp.ne.melriro.domain.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.PermissionChecker;

/**
 * Holds no state; the private constructor stops instances from being made.
 */
public class PermissionUtils {

    private PermissionUtils() {}

    /**
     * Permissionの確認を行う。
     * permissionは、"android.Manifest.permission.READ_EXTERNAL_STORAGE"の形式で渡す。
     * @param context パーミッションの確認に使用するContext。
     * @param permission 確認するパーミッションの名前。
     * @return  PERMISSION_GRANTEDの場合true。PERMISSION_DENIEDの場合false.
     */
    public static boolean check(@NonNull Context context, @NonNull String permission) {
        // Below API 23 permissions are granted when the app is installed, so this returns true
        // without asking.
        if    (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }else{
        /* 許可があるかどうかチェック */
            return PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * パーミッションの許可・不許可の確認を行う。
     * @param grantResults onRequestPermissionsResultが引数として渡した許可結果の配列。空の場合は例外を投げる。
     * @return  全てのパーミッションがPERMISSION_GRANTEDの場合true。そうでない場合false.
     */
    public static boolean checkGrantResults(@NonNull int... grantResults) {

        // An empty array counts as a caller error here, not as a denial.
        if(grantResults.length == 0){
            throw new IllegalArgumentException("grantResults is empty");
        }

        boolean success = true;

        for (int grantResult : grantResults) {
            // 拒否されている権限があったらfalseとする。
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                success = false;
                // The first result that is not PERMISSION_GRANTED decides the answer, so later
                // entries are not read; for example {GRANTED, DENIED, GRANTED} returns false.
                break;
            }
        }
        return success;
    }

    /**
     * パーミッション要求の理由を説明すべきかを確認する。
     * API 23未満の場合は常にtrueを返す。
     * @param activity  確認を行うActivity。
     * @param permission    確認するパーミッションの名前。"android.Manifest.permission.READ_EXTERNAL_STORAGE"の形式で渡す。
     * @return  Activity.shouldShowRequestPermissionRationaleの結果。
     */
    public static boolean shouldShowRequestPermissionRationale(@NonNull Activity activity, @NonNull String permission) {
        // Activity.shouldShowRequestPermissionRationale only exists from API 23, so older devices
        // skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return true;
    }
}
