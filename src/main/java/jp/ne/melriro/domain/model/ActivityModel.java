/*
 * Holds the session state behind one activity and turns preference values and that state into
 * video, frame-rate and permission decisions. It keeps the room, call, user, login, setting and
 * app-screen-share data objects, a camera lock, and the admin-tool caps. Construction first
 * migrates old preferences; setShareInfo must then run before initForLogin, which fills room and
 * call data from the share info, creates the camera lock and computes the caps. Per-camera
 * settings live in the "Pref" group under keys suffixed with the current camera id, or "usb" when
 * camera mode is 10, with fallbacks of 320x240 at 5 fps. Camera frames pass through onVideoInput
 * or onFrame, which gate on role and self-view, choose rotation, flip and output size, and hand
 * the work to the ActivityInterface.
 */
package jp.ne.melriro.domain.model;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.ReentrantLock;

import jp.ne.melriro.core.LiveOn;
import jp.ne.melriro.data.entities.APShareInfo;
import jp.ne.melriro.data.entities.APShareRecInfo;
import jp.ne.melriro.data.entities.CallInfo;
import jp.ne.melriro.data.entities.LoginInfo;
import jp.ne.melriro.data.entities.RoomInfo;
import jp.ne.melriro.data.entities.SettingInfo;
import jp.ne.melriro.data.entities.ShareInfo;
import jp.ne.melriro.data.entities.UserInfo;
import jp.ne.melriro.data.repository.LogFileManager;
import jp.ne.melriro.domain.utils.LiveOnUtils;
import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.mobile.Converter;
import jp.ne.melriro.mobile.Define;
import jp.ne.melriro.mobile.Logger;
import jp.ne.melriro.mobile.R;
import jp.ne.melriro.presentation.controller.ActivityInterface;

/**
 * Most getters and checks read m_shareInfo, so nearly every method needs setShareInfo to have run
 * first; after destroy the data objects are null and any further call fails with a
 * NullPointerException.
 */
public class ActivityModel {
    //*****************************************************************
    // 定数定義
    //*****************************************************************
    private static final String TAG = ActivityModel.class.getSimpleName();

    //*****************************************************************
    // クラス変数定義
    //*****************************************************************
    private ActivityInterface m_activityInterface;

    // データクラス
    private ShareInfo m_shareInfo = null;
    /**
     * Created in the constructor, cleared in place by resetForLogout, and set to null only by
     * destroy.
     */
    private RoomInfo m_roomInfo;
    private CallInfo m_callInfo;
    private UserInfo m_userInfo;
    private LoginInfo m_loginInfo;
    private SettingInfo m_settingInfo;
    private APShareInfo m_apShareInfo;
    private APShareRecInfo m_apShareRecInfo;

     // 管理者ツールで制限する動画サイズ
    private int m_adminToolLimitedWidth = -1;
    /**
     * Both sizes stay -1 until initForLogin runs setAdminToolLimited, and resetForLogout returns
     * them to -1, so getLimitedWidth and getLimitedHeight report -1 in between when high
     * resolution is available.
     */
    private int m_adminToolLimitedHeight = -1;
    // 管理者ツールで制限するフレームレート
    private int m_adminToolLimitedFrameRate = -1;
    // カメラを開いているか
    private boolean m_isCameraOpen = false;
    /**
     * Exists only between initForLogin and resetForLogout or destroy; the three lock methods throw
     * a NullPointerException outside that window.
     */
    private ReentrantLock m_cameraDeviceLock;
    // カメラモード
    private int m_cameraMode = 0;
    // 有効なカメラなしエラーダイアログを無視するか
    private boolean m_isThroughCameraErrDialog = false;
    /**
     * Both parameters are cleared together by getAdminToolDefFrameRate and by setAdminToolLimited;
     * otherwise they only change through their setters.
     */
    private String m_frameRateParamFront = null;
    private String m_frameRateParamBack = null;

    //*****************************************************************
    // メソッド定義
    //*****************************************************************
    /**
     * コンストラクタ
     */
    public ActivityModel(ActivityInterface activityInterface) {
        // プリファレンスのリファクタリング
        refactorPref();
        // refactorPref has already run at this point, so the preferences these objects may read
        // are in the current format. m_shareInfo and m_apShareRecInfo stay null here.
        m_roomInfo = new RoomInfo();
        m_callInfo = new CallInfo();
        m_userInfo = new UserInfo();
        m_loginInfo = new LoginInfo();
        m_settingInfo = new SettingInfo();
        m_apShareInfo = new APShareInfo();
        m_activityInterface = activityInterface;
    }

    /*****************************
     * ▽ URL保存関連のリファクタリング
     *****************************/
    /**
     * 現在の接続URLを扱う。
     * ・現在: "UrlIndex"に直接書き込む
     * ・変更前: 配列の0番目に書き込む
     *
     * @param urlIndex 保存済み接続URLのキー (UrlIndex の値)
     */
    public void refactorSaveUrl(String urlIndex) {
        // 変数定義
        String tempUrl = null;
        // Remains null when urlIndex is null; that path sets isUseService, so indexOf(saveUrl) is
        // never reached with it.
        String saveUrl = null;
        // Index i walks the preference keys "0", "1", ... until the first missing key ends the
        // list.
        int i = 0;
        boolean isUseService = false;
        // Collects the stored URLs in key order before all the keys are cleared and rewritten.
        ArrayList<String> saveUrlList = new ArrayList<>();

        // 引数がnullの場合は、デフォルトを使用する。その場合、使用サービス判定はOK。
        if (urlIndex == null) {
            // A null argument means the default URL, which always counts as the service URL.
            AppModule.prefWriter("URL", "UseService", String.valueOf(true));
            isUseService = true;
        } else {
            // 保存しようとしているURLが使用サービスURLかを判定
            saveUrl = AppModule.prefReader("URL", urlIndex);
            // Reads the URL text stored under the given key; the key must exist, because contains
            // is then called on the result.
            LiveOnUtils.changeAuthInfoStorageLocation(saveUrl);
            // Any stored URL containing this fixed host text is treated as the service URL; every
            // other URL is saved with UseService false.
            if (saveUrl.contains("meeting-host.example")) {
                AppModule.prefWriter("URL", "UseService", String.valueOf(true));
                isUseService = true;
            } else {
                AppModule.prefWriter("URL", "UseService", String.valueOf(false));
            }
        }

        // 直近にURLを取得
        while (true) {
            // Reads the next numbered slot; prefReader returns null for a missing key, which ends
            // the scan.
            tempUrl = AppModule.prefReader("URL", Integer.toString(i));
            if (tempUrl == null) { break; }
            // デフォルトURLは除く
            if(!AppModule.getStrings(R.string.default_url).equals(tempUrl)) {
                // The default URL string is dropped here, so it never reappears in the rewritten
                // list.
                saveUrlList.add(tempUrl);
            }
            // URLリストから初期化
            AppModule.prefWriter("URL", Integer.toString(i), null);
            i++;
        }

        // 直近のURLを逆順で登録
        Collections.reverse(saveUrlList);
        // Rewrites the kept URLs from key "0" in reversed order. Example: slots 0=A, 1=default,
        // 2=B give the list [A, B], which becomes 0=B, 1=A, and slot 2 is left cleared.
        for(i = 0; i < saveUrlList.size(); i++) {
            AppModule.prefWriter("URL", String.valueOf(i), saveUrlList.get(i));
        }

        // リスト内でのインデックス値を保存
        if(isUseService) {
            // UrlIndex is cleared back to the default.
            AppModule.prefWriter("URL", "UrlIndex", null);
        } else {
            // The index is looked up in the reversed list; a URL that was dropped or absent yields
            // -1, stored as the string "-1".
            AppModule.prefWriter("URL", "UrlIndex", String.valueOf(saveUrlList.indexOf(saveUrl)));
        }
    }

    /**
     * 登録しているURLリストから、entry(主催者接続)URLを削除
     *
     * @param url 削除するentry(主催者接続)URL
     */
    public void refactorEntryUrl(String url) {
        // 変数定義
        String tempUrl = null;
        // Keeps the key-walk order of refactorSaveUrl, scanning "0", "1", ... until a missing key.
        int i = 0;
        // Stays -1 when the entry URL is not in the list, which skips the compaction step.
        int deletedUrlIndex = -1;

        // デフォルトを選択していればdefaultで保存
        if(AppModule.getStrings(R.string.url_set_entry_url).equals(url)) {
            // Only the argument's equality with the entry-URL string triggers this reset, and it
            // happens whether or not that URL is found in the list.
            AppModule.prefWriter("URL", "UseService", String.valueOf(1));   /* すべての場合において、デフォルト保存は使用サービスURLとして扱う */
            AppModule.prefWriter("URL", "UrlIndex", null);                  /* UrlIndexにはデフォルトに戻す */
        }

        // entry(主催者接続)URLのインデックスを取得
        while (true) {
            // Only the first slot holding the entry URL is removed; later duplicates remain.
            tempUrl = AppModule.prefReader("URL", String.valueOf(i));
            if (tempUrl == null) { break; }
            if(AppModule.getStrings(R.string.url_set_entry_url).equals(tempUrl)) {
                AppModule.prefWriter("URL", String.valueOf(i), null);
                deletedUrlIndex = i;
                break;
            }
            i++;
        }
        // プリファレンスからURLを削除(詰める)
        if(deletedUrlIndex != -1) {
            i = deletedUrlIndex;
            // Shifts every later slot down by one until a missing key is read; the null read from
            // the first empty key is written into the previous slot, which clears the old last
            // entry.
            while (true) {
                i++;
                tempUrl = AppModule.prefReader("URL", String.valueOf(i));
                // Example: 0=A, 1=E(entry), 2=B gives key 1 = B, then key 2 = null, so the list
                // becomes 0=A, 1=B.
                AppModule.prefWriter("URL", String.valueOf(i-1), tempUrl);
                if(tempUrl == null) { break; }
            }
        }
    }

    /**
     * Urlをパースする
     * @param url パースするURL
     * @return パース済みのURL
     */
    public String parseUrl(String url){
        // URLの最後が/の場合落とす
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // 一度Uri型で取得
        Uri uri = Uri.parse(url);
        // pathを取得
        String path = uri.getPath();
        // pathがnullでない場合
        if(path != null && path.lastIndexOf(".") > path.lastIndexOf("/")) {
            path = path.substring(0, path.lastIndexOf("/"));
            // The URL is rebuilt from scheme, authority and the shortened path only, so any query
            // or fragment of the input is not kept.
            url = uri.getScheme() + "://" + uri.getAuthority() + path;
        }
        // Returns the input without its trailing slash when the last segment has no dot.
        return url;
    }

    /**
     * バックグラウンドレシーバのフィルタを生成する
     * @return バックグラウンドレシーバのフィルタ
     */
    public IntentFilter createBackgroundReceiverFilter() {
        // Listens for the app-defined "ACTION_APP_CONF_CHANGE" action and for the system shutdown
        // broadcast.
        IntentFilter result = new IntentFilter();
        result.addAction("ACTION_APP_CONF_CHANGE");
        result.addAction(Intent.ACTION_SHUTDOWN);
        return result;
    }

    /**
     * 書き込みボードの全ユーザ描画を許可するか判定
     *
     * @return true:許可する、false:許可しない
     */
    public boolean isDocShareDrawAll(){
        // Needs the share-info permission first; outside seminar rooms that is enough, inside a
        // seminar room the user must also be the main user or hold speech rights.
        return getShareInfo().isAvailableDocShareDrawAll() && (!getRoomInfo().isSeminarRoom() || getUserInfo().isMainUser() || getUserInfo().hasSpeechRight());
    }

    // ▽ アプリ画面共有
    public void createAPShareRecInfo(short displayWidth, short displayHeight, Rect captureRect, String sharerId, String sharerName, String operatorId, String operatorName, boolean isPortrait) throws Exception {
        // Any failure while building the receive info is logged and replaced by an exception
        // carrying a user-facing message that names the sharer and embeds the "3840 x 2160" size
        // text.
        try {
            // The sharer and request state below are updated only after this construction
            // succeeds, so a thrown exception leaves APShareInfo untouched.
            m_apShareRecInfo = new APShareRecInfo(displayWidth, displayHeight, captureRect, isPortrait);
        } catch (Exception e) {
            LogFileManager.writeLogFile(0, e.getMessage(), false);
            String errorMessage = String.format(AppModule.getStrings(R.string.ap_share_too_large_desktop_msg1), sharerName) +
                    "3840 x 2160" +
                    AppModule.getStrings(R.string.ap_share_too_large_desktop_msg2);
            // The original exception is not chained; only its message reaches the log file.
            throw new Exception(errorMessage);
        }
        // Records who shares and who operates before marking the share as being received.
        getAPShareInfo().setSharerInfo(sharerId, sharerName);
        getAPShareInfo().setOperatorInfo(operatorId, operatorName);
        getAPShareInfo().setAPShareReceive(true);
        // When this user had sent a request, an incoming share from the requested user moves the
        // request to state 10021, while a share from anyone else resets the pending request.
        if(getAPShareInfo().isAPShareReqSend()) {
            if (getAPShareInfo().isRequesteeId(sharerId)) {
                getAPShareInfo().setRequestSendState(10021, sharerId);
            } else {
                getAPShareInfo().initRequestSendStatus();
            }
        }
    }
    /**
     * Must follow a successful createAPShareRecInfo; after resetForLogout, resetForReconnect or a
     * second call, the field is null and the destroy call throws a NullPointerException.
     */
    public void destroyAPShareRecInfo() {
        m_apShareRecInfo.destroy();
        m_apShareRecInfo = null;
        getAPShareInfo().setAPShareReceive(false);
        getAPShareInfo().initRequestRecStatus();
        getAPShareInfo().initRequestSendStatus();
    }
    // アプリ画面共有申請可否
    public boolean canAPShareRequest(String requesteeId){
        // Both the app-share and the request features must be enabled, and in many-user rooms the
        // separate many-meeting permission too.
        if(getShareInfo().isAvailableApShare() && getShareInfo().isAvailableApShareRequire()) {
            if(getRoomInfo().isManyRoom() && !getShareInfo().isAvailableManyMtgApShare()) {
                return false;
            }
            // A user who is already sending a share can never send a request.
            if (getAPShareInfo().isAPShareSend()) {
                return false;
            } else if ((!getRoomInfo().isSeminarRoom() && getUserInfo().isOwner()) || (getRoomInfo().isSeminarRoom() && (getUserInfo().isMainUser() || getUserInfo().hasSpeechRight()))) {
                // While a request is outstanding or a share is being received, a request is
                // allowed only toward the same requestee, so a second target is refused.
                if(getAPShareInfo().isAPShareReqSend()) {
                    return getAPShareInfo().isRequesteeId(requesteeId);
                } else if(getAPShareInfo().isAPShareReceive()){
                    return getAPShareInfo().isRequesteeId(requesteeId);
                } else {
                    // Eligible user with no request and no incoming share: any requestee is
                    // accepted.
                    return true;
                }
            }
        }
        // Reached when a feature is disabled or the user's role does not qualify.
        return false;
    }
    // アプリ画面共有開始可否
    public boolean canAPShareStartSend(){
        // Starting is refused while a share is already being sent.
        if(getAPShareInfo().isAPShareSend()) {
            return false;
        }
        boolean ret = false;
        // In seminar rooms only the main user or a speech-right holder may start.
        if(getRoomInfo().isSeminarRoom()){
            ret = getUserInfo().isMainUser() || getUserInfo().hasSpeechRight();
        } else {
            // Elsewhere the owner may start, as may a user who has received a share request.
            ret = getUserInfo().isOwner() || getAPShareInfo().isAPShareReqReceive();
        }
        return ret;
    }

    // データクラスゲッター
    public ShareInfo getShareInfo() {
        return m_shareInfo;
    }

    /**
     * Must be called before initForLogin and before any getter or check that reads share info.
     */
    public void setShareInfo(ShareInfo shareInfo) { this.m_shareInfo = shareInfo; }

    public LoginInfo getLoginInfo() {
        return m_loginInfo;
    }

    public UserInfo getUserInfo() {return m_userInfo;}

    public RoomInfo getRoomInfo() {return m_roomInfo;}

    public SettingInfo getSettingInfo() {return m_settingInfo;}

    public APShareInfo getAPShareInfo() {return m_apShareInfo;}

    public APShareRecInfo getAPShareRecInfo() {return m_apShareRecInfo;}

    public CallInfo getCallInfo() {return m_callInfo;}

    /**
     * Requires setShareInfo first. Keys read with a null default must be present, or
     * Integer.parseInt throws a NumberFormatException; missing keys with a "0" default give 0. The
     * method always returns true.
     */
    public boolean initForLogin(String entryNo, String entryPassword, String entryName) {
        Logger.d(TAG, "call initForLogin");

        m_userInfo.setUserId(entryNo);
        m_userInfo.setPassword(entryPassword);
        m_userInfo.setUserName(entryName);

        // The room fields are filled from the common info map; CLASSNAME may be stored as null.
        m_roomInfo.setName(m_shareInfo.getCommonIncInfo("CLASSNAME", null));
        m_roomInfo.setCategory(Integer.parseInt(m_shareInfo.getCommonIncInfo("CATEGORY", "0")));
        m_roomInfo.setSamplingRate(Integer.parseInt(m_shareInfo.getCommonIncInfo("SAMPLERATE", null)));
        m_roomInfo.setCapacity(Integer.parseInt(m_shareInfo.getCommonIncInfo("MAXPARTICIPANT", "0")));
        m_roomInfo.setTopRoomId(Integer.parseInt(m_shareInfo.getCommonIncInfo("COMPANYID", null)));
        m_roomInfo.setRoomId(Integer.parseInt(m_shareInfo.getCommonIncInfo("CLASSID", null)));

        m_callInfo.setUserType(Integer.parseInt(m_shareInfo.getCommonIncInfo("MODE_CALL_USER_TYPE", "0")));

        // A fresh lock is made on every login, so a lock held before logout is not carried over.
        m_cameraDeviceLock = new ReentrantLock();

        // Must run after share info is available, since the caps depend on HD mode and the
        // admin-tool maxima.
        setAdminToolLimited();

        return true;
    }

    /**
     * The data objects are destroyed and nulled; m_apShareRecInfo is left as it is, and any method
     * called afterwards on the nulled fields throws.
     */
    public void destroy() {
        m_userInfo.destroy();
        m_userInfo = null;
        m_callInfo.destroy();
        m_callInfo = null;
        m_roomInfo.destroy();
        m_roomInfo = null;
        m_loginInfo.destroy();
        m_loginInfo = null;
        m_settingInfo.destroy();
        m_settingInfo = null;
        m_shareInfo = null;
        m_apShareInfo.destroy();
        m_apShareInfo = null;
        m_cameraDeviceLock = null;
    }

    /**
     * Keeps the data objects but resets them, drops the receive info and the camera lock, and
     * returns the admin-tool caps to -1, so initForLogin must run again before camera locking.
     */
    public void resetForLogout() {
        m_roomInfo.resetForLogout();
        m_callInfo.resetForLogout();
        m_userInfo.resetForLogout();
        m_loginInfo.resetForLogout();
        m_settingInfo.resetForLogout();
        m_apShareInfo.reset();
        m_apShareRecInfo = null;
        m_adminToolLimitedWidth = -1;
        m_adminToolLimitedHeight = -1;
        m_adminToolLimitedFrameRate = -1;
        m_cameraDeviceLock = null;
    }

    /**
     * A lighter reset than logout: room, call, login and setting data, the caps and the camera
     * lock all survive a reconnect.
     */
    public void resetForReconnect() {
        m_userInfo.resetForReconnect();
        m_apShareInfo.reset();
        m_apShareRecInfo = null;
    }

    /**
     * カメラモードを取得
     */
    public int getCameraMode() {
        return m_cameraMode;
    }

    /**
     * カメラモードを設定
     */
    public void setCameraMode(int cameraMode) {
        m_cameraMode = cameraMode;
    }

    /**
     * カメラデバイスがロックされているかを取得
     */
    public boolean isCameraDeviceLock() {
        // ReentrantLock.isLocked reports whether any thread holds the lock, not just the caller.
        return m_cameraDeviceLock.isLocked();
    }

    /**
     * カメラデバイスをロック
     */
    public void cameraDeviceLock() {
        // Blocks until the lock is free; a thread that already holds it gets it again, and each
        // lock needs its own unlock.
        m_cameraDeviceLock.lock();
    }

    /**
     * カメラデバイスをアンロック
     */
    public void cameraDeviceUnlock() {
        // Throws IllegalMonitorStateException if the calling thread does not hold the lock.
        m_cameraDeviceLock.unlock();
    }

    /**
     * カメラを開いているか
     */
    public boolean isCameraOpen() {
        return m_isCameraOpen;
    }

    /**
     * カメラ状態の設定
     */
    public void setCameraOpen(boolean isOpen) {
        m_isCameraOpen = isOpen;
    }

    /**
     * 自己表示の動画サイズを保存
     */
    public void saveVideoSize(int w, int h) {
        // Keys are "videoSizeWidth"/"videoSizeHeight" plus "usb" for camera mode 10, or plus the
        // current camera id, so each camera keeps its own size.
        String widthKey;
        String heightKey;
        if (getCameraMode() == 10) {
            // 外部カメラの場合
            widthKey = "videoSizeWidth" + "usb";
            heightKey = "videoSizeHeight" + "usb";
        } else {
            // 内部カメラの場合
            widthKey = "videoSizeWidth" + getCameraId();
            heightKey = "videoSizeHeight" + getCameraId();
        }

        // -1 in either value marks a failed read; nothing is overwritten unless the stored pair is
        // itself unusable.
        if (w == -1 || h == -1){
            // 取得した値がデフォルトの「-1」である場合
            LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_fail_saved_video_size), false);

            // Example: stored 640x480 plus a call with (-1, 480) keeps 640x480; a missing or "-1"
            // stored value causes both values to be written as 320x240.
            String width = AppModule.prefReader("Pref", widthKey);
            String height = AppModule.prefReader("Pref", heightKey);
            // カメラ情報が取れない場合
            if (width == null || height == null || "-1".equals(width) || "-1".equals(height)) {
                // デフォルト値に「横：320」、「縦：240」に固定値を保存
                LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_saved_default_width), false);
                AppModule.prefWriter("Pref", widthKey, String.valueOf(320));
                LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_saved_default_height), false);
                AppModule.prefWriter("Pref", heightKey, String.valueOf(240));
            }
        } else {
            // Valid values are saved as given, with no range check.
            AppModule.prefWriter("Pref", widthKey, Integer.toString(w));
            AppModule.prefWriter("Pref", heightKey, Integer.toString(h));
        }
    }

    /**
     * Mirrors getVideoSizeHeight with 320 in place of 240; the two must stay in step, because
     * onVideoInput and onFrame use both.
     */
    public int getVideoSizeWidth() {
        String width;
        String prefKey;
        // The USB path has no older key to fall back on and only writes 320 when the key is
        // missing.
        if (getCameraMode() == 10) {
            prefKey = "videoSizeWidth" + "usb";
            width = AppModule.prefReader("Pref", prefKey);
            if (width == null) {
                // カメラ情報が取れない場合、「320」に固定値を入れる
                AppModule.prefWriter("Pref", prefKey, String.valueOf(320));
                return 320;
            }
        } else {
            // The per-id key is tried first. When it is missing, the older "videoSizeWidthFront"
            // key is used for camera id "0" and "videoSizeWidthBack" for any other id, and the
            // value found is copied into the per-id key.
            prefKey = "videoSizeWidth" + getCameraId();
            width = AppModule.prefReader("Pref", prefKey);
            if (width == null) {
                // getCameraId is called again here, and each call reads the preference and may ask
                // the interface for a supported id.
                width = AppModule.prefReader("Pref", "videoSizeWidth" +
                        ("0".equals(getCameraId()) ? "Front" : "Back"));
                if (width == null) {
                    // カメラ情報が初期設定以外前／背面のカメラ情報から取得できない場合、「320」に固定値を入れる
                    AppModule.prefWriter("Pref", prefKey, String.valueOf(320));
                    return 320;
                } else {
                    // カメラ情報が取得できた場合、再度プリファレンスに書き込む
                    AppModule.prefWriter("Pref", prefKey, width);
                }
            }
        }

        // A stored "-1" from a failed save is replaced by 320 and written back, so later reads
        // return 320 directly.
        if ("-1".equals(width)){
            LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_saved_default_width), false);
            width = String.valueOf(320);
            AppModule.prefWriter("Pref", prefKey, width);
        }

        // Any other stored text must be an integer, or parseInt throws a NumberFormatException.
        return Integer.parseInt(width);
    }

    /**
     * Same lookup chain as getVideoSizeWidth with the height keys and a 240 fallback.
     */
    public int getVideoSizeHeight() {
        String height;
        String prefKey;
        if (getCameraMode() == 10) {
            prefKey = "videoSizeHeight" + "usb";
            height = AppModule.prefReader("Pref", prefKey);
            if (height == null) {
                // カメラ情報が取れない場合、「240」に固定値を入れる
                AppModule.prefWriter("Pref", prefKey, String.valueOf(240));
                return 240;
            }
        } else {
            prefKey = "videoSizeHeight" + getCameraId();
            height = AppModule.prefReader("Pref", prefKey);
            if (height == null) {
                // Camera id "0" selects the "Front" key and any other id selects "Back".
                height = AppModule.prefReader("Pref", "videoSizeHeight" +
                        ("0".equals(getCameraId()) ? "Front" : "Back"));
                if (height == null) {
                    // カメラ情報が初期設定以外前／背面のカメラ情報から取得できない場合、「240」に固定値を入れる
                    AppModule.prefWriter("Pref", prefKey, String.valueOf(240));
                    return 240;
                } else {
                    // カメラ情報が取得できた場合、再度プリファレンスに書き込む
                    AppModule.prefWriter("Pref", prefKey, height);
                }
            }
        }

        if ("-1".equals(height)){
            LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_saved_default_height), false);
            height = String.valueOf(240);
            AppModule.prefWriter("Pref", prefKey, height);
        }

        return Integer.parseInt(height);
    }

    /**
     * The argument is stored unchecked; getCameraId normalises it on every read.
     */
    public void saveCameraId(String cameraId) {
        AppModule.prefWriter("Pref", "cameraSide", cameraId);
    }

    /**
     * Older stored booleans are mapped to ids: null or "true" become "1" (back), "false" becomes
     * "0" (front). Any other text must parse as an integer, or parseInt throws.
     */
    public String getCameraId() {
        String cameraId = AppModule.prefReader("Pref", "cameraSide");
        if (cameraId == null || "true".equals(cameraId)) {
            // 初期値は背面(1)
            cameraId = "1";
        }
        // falseの場合は前面(0)
        else if ("false".equals(cameraId)) {
            cameraId = "0";
        }

        // カメラが「前面」ではない場合
        if (Integer.parseInt(cameraId) >= 1) {
            // 端末でサポートされているカメラIDを取得
            String supportedCameraId = m_activityInterface.getSupportedCameraId(cameraId);
            // For any id of 1 or more the interface supplies a supported id; when it differs, the
            // stored id is replaced, so later reads start from the corrected value.
            if (!cameraId.equals(supportedCameraId)) {
                // 値を更新して再度保存
                AppModule.prefWriter("Pref", "cameraSide", supportedCameraId);
                cameraId = supportedCameraId;
            }
        }

        return cameraId;
    }

    /**
     * ログインに使用するカメラIDを取得
     *
     * @return カメラID
     */
    public String getCameraIdForLogin() {
        // A camera id from the login parameters takes priority over the stored side setting.
        String id = m_loginInfo.getCameraIdParam();             // INCパラメータから取得
        return id != null ? id : getCameraId();                 // 前面か背面
    }

    /**
     * Without high resolution the width is fixed at 320; otherwise the admin-tool cap computed at
     * login is returned.
     */
    public int getLimitedWidth() {
        if (!m_shareInfo.isAvailableHighResolution()) {
            return 320;
        }

        return m_adminToolLimitedWidth;
    }

    /**
     * Height counterpart of getLimitedWidth, with 240 as the low-resolution value.
     */
    public int getLimitedHeight() {
        if (!m_shareInfo.isAvailableHighResolution()) {
            return 240;
        }

        return m_adminToolLimitedHeight;
    }

    /**
     * -1 from the share info means no admin default and gives 320x240; other values index the
     * Define width and height tables together.
     */
    public Point getAdminToolDefVideoSize(){
        if(m_shareInfo.getAdminToolDefVideoSize() == -1){
            return new Point(320, 240);
        }else{
            return new Point(Define.VIDEO_WIDTH_IN_PC[m_shareInfo.getAdminToolDefVideoSize()],
                    Define.VIDEO_HEIGHT_IN_PC[m_shareInfo.getAdminToolDefVideoSize()]);
        }
    }

    /**
     * Besides returning the default rate, a set admin default clears both stored frame-rate
     * parameters; with no default (-1) they are kept and 5 is returned.
     */
    public int getAdminToolDefFrameRate(){
        if(m_shareInfo.getAdminToolDefFrameRate() == -1){
            return 5;
        }else{
            m_frameRateParamFront = null;
            m_frameRateParamBack = null;
            return Define.FRAME_RATE_IN_PC[m_shareInfo.getAdminToolDefFrameRate()];
        }
    }

    public Point checkTargetVideoSize(List<Point> videoSizeList, int width, int height){
        // The requested size is what is returned when the list is empty.
        Point targetVideoSize = new Point(width, height);
        // A request for exactly 320x240 uses the default-size search, which scans the list from
        // the start instead of from the end.
        if(width == 320 && height == 240) {
            targetVideoSize = checkDefaultVideoSize(videoSizeList);
        } else {
            // The list is walked from its end, so it is expected in ascending size order. An exact
            // match wins. Otherwise the first entry that exceeds neither width nor height is taken.
            // If none fits, the default size rule applies. Example: list [176x144, 320x240,
            // 640x480, 1280x720] with a request of 800x600 gives 640x480. An empty list returns
            // the requested size unchanged.
            ListIterator<Point> iterator = videoSizeList.listIterator(videoSizeList.size());
            Point point = null;
            while (iterator.hasPrevious()) {            // 大きい方から順に検索
                point = iterator.previous();
                // 端末から取得したサイズリストに、指定したサイズと合致する値があれば、そのサイズで設定
                if (point.x == width && point.y == height) {
                    // The matching list element itself is returned, not a copy.
                    targetVideoSize = point;
                    break;
                /*
                 * 端末から取得したサイズリストに、指定したサイズと合致する値がなければ、
                 * 端末のサイズリストにある中で、制限を超えないサイズで設定(大きい方から順に検索し、見つかった場合に終了)
                 */
                } else if (point.x <= width && point.y <= height) {
                    // Logs that the requested size is unsupported and settles for the largest
                    // entry that fits within both bounds.
                    targetVideoSize = point;
                    LogFileManager.writeLogFile(1, AppModule.getStrings(R.string.log_not_support_target_video_size, width + "x" + height), false);
                    break;
                } else if (iterator.hasPrevious()) {
                    continue;                           // もし次の要素があるならば処理を続ける
                // デフォルトの要素
                } else {
                    // Reached only on the first element when nothing fits, so the default-size
                    // rule picks from the whole list.
                    targetVideoSize = checkDefaultVideoSize(videoSizeList);
                    LogFileManager.writeLogFile(1, AppModule.getStrings(R.string.log_not_support_target_video_size, width + "x" + height), false);
                    break;
                }
            }
        }
        return targetVideoSize;
    }

    /**
     * Uses the same key suffix rule as saveVideoSize, with "videoFrameRate" as the prefix.
     */
    public void saveFrameRate(int fps) {
        String frameRate = Integer.toString(fps);

        String prefKey;
        if (getCameraMode() == 10) {
            // 外部カメラの場合
            prefKey = "videoFrameRate" + "usb";
        } else {
            // 内部カメラの場合
            prefKey = "videoFrameRate" + getCameraId();
        }
        AppModule.prefWriter("Pref", prefKey, frameRate);
    }

    /**
     * Same lookup and migration chain as getVideoSizeWidth with a 5 fps fallback; a stored "-1" is
     * not replaced here.
     */
    public int getFrameRate() {
        String frameRate;
        String prefKey;
        if (getCameraMode() == 10) {
            prefKey = "videoFrameRate" + "usb";
            frameRate = AppModule.prefReader("Pref", prefKey);
            if (frameRate == null) {
                // カメラ情報が取れない場合、「5」に固定値を入れる
                AppModule.prefWriter("Pref", prefKey, String.valueOf(5));
                return 5;
            }
        } else {
            prefKey = "videoFrameRate" + getCameraId();
            frameRate = AppModule.prefReader("Pref", prefKey);
            if (frameRate == null) {
                // Camera id "0" reads the older "Front" key and every other id reads "Back"; a
                // value found is copied into the per-id key.
                frameRate = AppModule.prefReader("Pref", "videoFrameRate" +
                        ("0".equals(getCameraId()) ? "Front" : "Back"));
                if (frameRate == null) {
                    // カメラ情報が初期設定以外前／背面のカメラ情報から取得できない場合、「5」に固定値を入れる
                    AppModule.prefWriter("Pref", prefKey, String.valueOf(5));
                    return 5;
                } else {
                    // カメラ情報が取得できた場合、再度プリファレンスに書き込む
                    AppModule.prefWriter("Pref", prefKey, frameRate);
                }
            }
        }

        // The stored text must be an integer, or parseInt throws a NumberFormatException.
        return Integer.parseInt(frameRate);
    }

    /**
     * White balance and exposure are kept per camera id, so switching cameras switches the values
     * read and written here.
     */
    public Integer getWhiteBalance() {
        return m_settingInfo.getWhiteBalance(getCameraId());
    }

    public int getExposure() {
        return m_settingInfo.getExposure(getCameraId());
    }

    public void setWhiteBalance(int whiteBalance) {
        m_settingInfo.setWhiteBalance(getCameraId(), whiteBalance);
    }

    public void setExposure(int exposure) {
        m_settingInfo.setExposure(getCameraId(), exposure);
    }

    /**
     * Without high resolution the cap is 5 fps; otherwise it is the admin-tool cap, which is -1
     * before initForLogin and after logout.
     */
    public double getLimitedFrameRate() {
        if (!m_shareInfo.isAvailableHighResolution()) {
            // 高画質が使用できない場合、fps:5
            return 5.0;
        }

        return m_adminToolLimitedFrameRate;
    }

    /**
     * Both caps apply in turn, so the smaller one wins. Example: 15 fps during an app share
     * without the no-limit flag, in a category-2 room with limit 2 and no many-room speech right,
     * becomes 3 and then 2.
     */
    public double checkFrameRateLimited(double fps) {
        // アプリ画面共有開始時はFPS3以上にならないようする
        if(m_apShareInfo.isAPShareStarted() && !getShareInfo().isAPShareNoLimitFrameRate()) {
            // Only rates above 3 are lowered; lower rates pass unchanged.
            if(fps > 3) {
                fps = 3;
            }
        }

        // 大人数会議室：発言者以外はINCからのFPS制御値でFPS制御
        if(m_roomInfo.getCategory() == 2) {
            // Users with many-room speech rights keep their rate.
            if(!m_userInfo.hasSpeechRightMany()) {
                if(fps > m_roomInfo.getManyMtgLimitFps()) {
                    fps = m_roomInfo.getManyMtgLimitFps();
                }
            }
        }

        return fps;
    }

    // ▽ ActivityInterface ラッパメソッド群
    public void setThroughCameraErrDialog(boolean isThrough) {
        // Only stored here; nothing in this class reads it except the getter.
        m_isThroughCameraErrDialog = isThrough;
    }
    public boolean isThroughCameraErrDialog() {return m_isThroughCameraErrDialog;}
    /**
     * Only category-1 users without speech rights or main-user status skip their own frames. With
     * self-view off the interface gets onCameraOff; with self-view on and a null frame nothing is
     * done.
     */
    public void onVideoInput(byte[] frame, int capWidth, int capHeight, double capFps, int deviceOrientation, int facing) {
        // サブユーザの場合は、自身のデータの処理を行わない
        if((m_roomInfo.getCategory() != 1) || m_userInfo.hasSpeechRight() || m_userInfo.isMainUser()) {
            if(m_settingInfo.isSelfViewOn() && (frame != null)) {
                // Input and output formats depend on hardware support and lens facing; front and
                // back cameras get different output formats.
                int inputFormat = (m_shareInfo.isSupportedHW()) ? 2 : 3;
                int outputFormat;
                if(facing == CameraCharacteristics.LENS_FACING_FRONT){
                    outputFormat = (m_shareInfo.isSupportedHW()) ? 1 : 3;
                }else{
                    outputFormat = (m_shareInfo.isSupportedHW()) ? 0 : 2;
                }
                int rotateMode = 0;
                int flipMode = 0;
                Display defaultDisplay;
                // API 30 and above reads the default display through DisplayManager, otherwise the
                // WindowManager default. A missing service silently drops the frame.
                if (LiveOn.isSupportSdk(Build.VERSION_CODES.R)) {
                    DisplayManager displayManager = AppModule.getContext().getSystemService(DisplayManager.class);
                    if (displayManager == null) {
                        return;
                    }
                    defaultDisplay = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
                } else {
                    WindowManager windowManager = (WindowManager) AppModule.getContext().getSystemService(Context.WINDOW_SERVICE);
                    if (windowManager == null) {
                        return;
                    }
                    defaultDisplay = windowManager.getDefaultDisplay();
                }
                // The display rotation constant is converted to degrees, with -1 for an unknown
                // value.
                int rotation = defaultDisplay.getRotation();
                switch (rotation) {
                case Surface.ROTATION_0:
                    rotation = 0;
                    break;
                case Surface.ROTATION_90:
                    rotation = 90;
                    break;
                case Surface.ROTATION_180:
                    rotation = 180;
                    break;
                case Surface.ROTATION_270:
                    rotation = 270;
                    break;
                default:
                    rotation = -1;
                    break;
                }
                if(facing == CameraCharacteristics.LENS_FACING_FRONT){
                    // Front camera: sensor and display angles are added. Example: a sensor at 270
                    // with display rotation 0 gives 270, so rotateMode 2 and flipMode 1.
                    deviceOrientation = (deviceOrientation + rotation) % 360;
                    switch (deviceOrientation) {
                    case 0:
                        flipMode = 1;
                        break;
                    case 90:
                        rotateMode = 1;
                        flipMode = 1;
                        break;
                    case 180:
                        flipMode = 2;
                        break;
                    case 270:
                        rotateMode = 2;
                        flipMode = 1;
                        break;
                    default:
                        deviceOrientation = -1;
                        break;
                    }
                }
                else{
                    // Back camera: the display angle is subtracted, with 360 added to keep the
                    // result non-negative. Example: sensor 90 and display 90 give 0, so no
                    // rotation and no flip.
                    deviceOrientation = (deviceOrientation - rotation + 360) % 360;
                    switch (deviceOrientation) {
                    case 0:
                        break;
                    case 90:
                        rotateMode = 1;
                        break;
                    case 180:
                        flipMode = 3;
                        break;
                    case 270:
                        rotateMode = 2;
                        break;
                    default:
                        deviceOrientation = -1;
                        break;
                    }
                }
                // An angle that is not a multiple of 90, including one produced by an unknown
                // display rotation, drops the frame without notifying the interface.
                if (deviceOrientation < 0) {
                    return;
                }
                // 保存済みの動画サイズから縦横比を割り出す
                Point point = checkVideoSizeLimited(getVideoSizeWidth(), getVideoSizeHeight());
                // The output bitmap takes the saved video size, swapped for portrait and capped in
                // many-user rooms by checkVideoSizeLimited; a new bitmap is made for each frame.
                Bitmap bitmap = Bitmap.createBitmap(point.x, point.y, Bitmap.Config.ARGB_8888);
                m_activityInterface.onVideoInput(frame, capWidth, capHeight, point.x, point.y, capFps, bitmap, outputFormat, inputFormat, rotateMode, flipMode);
            }else if(!m_settingInfo.isSelfViewOn()){
                m_activityInterface.onCameraOff();
            }
        }
    }

    /**
     * Returns true when the frame falls due under the rate check, whether or not it was forwarded,
     * and false when it is skipped or the user is a category-1 user without speech rights or
     * main-user status.
     */
    public boolean onFrame(ByteBuffer frame, Point orgSize, double capFps, long prevTime, long currentTime) {
        // サブユーザの場合は、自身のデータの処理を行わない
        if (m_roomInfo.getCategory() == 1) {
            // Same role gate as onVideoInput: a category-1 user needs speech rights or main-user
            // status to process their own frames.
            if (!m_userInfo.hasSpeechRight() && !m_userInfo.isMainUser()) {
                return false;
            }
        }

        // capFps による フレームレート制御
        if (currentTime - prevTime > (1000 / capFps)) {
            // The rate check uses the elapsed time in milliseconds. Example: capFps 15 gives about
            // 66.7 ms, so a frame 60 ms after prevTime returns false; capFps 0 makes the bound
            // infinite and no frame is ever due.
            if (m_settingInfo.isSelfViewOn() && (frame != null)) {
                // The copy is sized by the buffer's capacity, so the bytes are taken from the
                // duplicate's starting position up to capacity.
                byte[] rawFrame = new byte[frame.capacity()];
                // Reading through a duplicate leaves the caller's buffer position untouched.
                ByteBuffer clone = frame.duplicate();
                clone.get(rawFrame);

                // Formats match the non-front case of onVideoInput, and no rotation or flip is
                // requested.
                int inputFormat = m_shareInfo.isSupportedHW() ? 2 : 3;
                int outputFormat = m_shareInfo.isSupportedHW() ? 0 : 2;

                // 保存済みの動画サイズから縦横比を割り出す
                Point point = checkVideoSizeLimited(getVideoSizeWidth(), getVideoSizeHeight());

                Bitmap bitmap = Bitmap.createBitmap(point.x, point.y, Bitmap.Config.ARGB_8888);
                m_activityInterface.onVideoInput(rawFrame,
                        orgSize.x, orgSize.y, point.x, point.y, capFps, bitmap, outputFormat, inputFormat, 0, 0);

            } else if (!m_settingInfo.isSelfViewOn()) {
                m_activityInterface.onCameraOff();
            }

            // A due frame returns true even when self-view is on but the frame is null and nothing
            // is forwarded.
            return true;
        } else {
            // Frames arriving sooner than the rate allows are skipped with false.
            return false;
        }
    }

    /**
     * 使い捨て利用ユーザかのフラグ判断
     * @param userName ユーザ名
     * @return true: 使い捨て利用ユーザ, false: ログインユーザ
     */
    public boolean isOneTimeUser(String userName){

        // A leading "/" marks a one-time user. userName must not be null.
        return userName.startsWith("/");
    }

    /**
     * The front and back parameters are set separately but cleared together elsewhere.
     */
    public void setFrameRateParamFront(String frameRateParam) {
        this.m_frameRateParamFront = frameRateParam;
    }

    public String getFrameRateParamFront() {
        return m_frameRateParamFront;
    }

    public void setFrameRateParamBack(String frameRateParam) {
        this.m_frameRateParamBack = frameRateParam;
    }

    public String getFrameRateParamBack() {
        return m_frameRateParamBack;
    }

    // private methods.......
    private void setAdminToolLimited(){
        // Base caps: 1280x720 with HD mode, 640x480 otherwise, both at 30 fps.
        m_adminToolLimitedWidth = m_shareInfo.isAvailableHDMode() ? 1280 : 640;
        m_adminToolLimitedHeight = m_shareInfo.isAvailableHDMode() ? 720 : 480;
        // Without an admin-tool maximum these base values stand.
        m_adminToolLimitedFrameRate = 30;

        // 管理者ツールでの設定がされている場合
        if(m_shareInfo.isSettingDefMaxFlag()){
            // 動画サイズ
            if(m_shareInfo.getAdminToolDefVideoSizeMax() == -1){
                // An admin size maximum of -1 forces 320x240, and sets 5 fps here before the
                // frame-rate block below decides the rate.
                m_adminToolLimitedWidth = 320;
                m_adminToolLimitedHeight = 240;
                m_adminToolLimitedFrameRate = 5;
            }else if( m_adminToolLimitedWidth > Define.VIDEO_WIDTH_IN_PC[m_shareInfo.getAdminToolDefVideoSizeMax()] ||
                    m_adminToolLimitedHeight > Define.VIDEO_HEIGHT_IN_PC[m_shareInfo.getAdminToolDefVideoSizeMax()]){
                // The table size replaces the base only when the base exceeds it in either
                // dimension, so the admin maximum can lower the cap but never raise it. Example:
                // base 640x480 and a table entry of 320x240 give 320x240.
                m_adminToolLimitedWidth = Define.VIDEO_WIDTH_IN_PC[m_shareInfo.getAdminToolDefVideoSizeMax()];
                m_adminToolLimitedHeight = Define.VIDEO_HEIGHT_IN_PC[m_shareInfo.getAdminToolDefVideoSizeMax()];
            }
            // フレームレート
            if(m_shareInfo.getAdminToolDefFrameRateMax() == -1){
                // An admin frame-rate maximum of -1 caps the rate at 5.
                m_adminToolLimitedFrameRate = 5;
            }else {
                // Otherwise the rate comes from the Define frame-rate table at the admin index.
                m_adminToolLimitedFrameRate = Define.FRAME_RATE_IN_PC[m_shareInfo.getAdminToolDefFrameRateMax()];
                // A stored front frame-rate parameter above the new cap clears both parameters;
                // the parameter must be numeric or Integer.valueOf throws. Only parameters set
                // before initForLogin are checked here.
                if (!TextUtils.isEmpty(m_frameRateParamFront) && m_adminToolLimitedFrameRate < Integer.valueOf(m_frameRateParamFront)) {
                    m_frameRateParamFront = null;
                    m_frameRateParamBack = null;
                }
            }
        }
    }

    /**
     * Walks the list forward. Example: [176x144, 352x288, 640x480] gives 352x288, the first entry
     * wider than 320.
     */
    private Point checkDefaultVideoSize(List<Point> videoSizeList) {
        // An empty list skips the loop and returns 320x240.
        Point targetVideoSize = new Point(320, 240);
        for (int i = 0; i < videoSizeList.size(); i++) {
            Point point = videoSizeList.get(i);
            // 320x240 is chosen only if it appears before any entry wider than 320.
            if (point.x == 320 && point.y == 240) {
                targetVideoSize = new Point(320, 240);
                break;
            } else if (point.x > 320) {
                // The list element itself is returned.
                targetVideoSize = point;
                break;
            } else if (i == videoSizeList.size() - 1) {
                // When no entry is 320x240 or wider than 320, the last entry is used and the
                // fallback is logged.
                targetVideoSize = point;
                LogFileManager.writeLogFile(1, AppModule.getStrings(R.string.log_not_support_def_video_size), false);
                break;
            }
        }
        return targetVideoSize;
    }

    /**
     * Unless the orientation is landscape or a USB camera (mode 10) is in use, width and height are
     * swapped. In a mode-2 room without speech rights, both values are replaced together by the
     * room limit as soon as either one exceeds it. Example: stored 640x480, limit 320x240, swapped
     * gives 480x640, which is clamped to 240x320.
     */
    private Point checkVideoSizeLimited(int videoWidth, int videoHeight) {
        // 大人数時の制限を加えるか
        if((m_roomInfo.getCategory() == 2) && !m_userInfo.hasSpeechRightMany()) {
            // In portrait with a built-in camera the stored sizes are read again with width and
            // height swapped, and then checked against the limits, which are swapped as well.
            if(AppModule.getOrientation() != Configuration.ORIENTATION_LANDSCAPE && getCameraMode() != 10) {
                // The sizes come from the stored values here, not from the arguments.
                videoWidth = getVideoSizeHeight();
                videoHeight = getVideoSizeWidth();
                if(videoWidth > m_roomInfo.getManyMtgLimitHeight() || videoHeight > m_roomInfo.getManyMtgLimitWidth()) {
                    videoWidth = m_roomInfo.getManyMtgLimitHeight();
                    videoHeight = m_roomInfo.getManyMtgLimitWidth();
                }
            } else {
                // Landscape or USB camera: no swap; the pair is replaced by the limit as soon as
                // either dimension exceeds it.
                if(videoWidth > m_roomInfo.getManyMtgLimitWidth() ||
                        videoHeight > m_roomInfo.getManyMtgLimitHeight()) {
                    videoWidth = m_roomInfo.getManyMtgLimitWidth();
                    videoHeight = m_roomInfo.getManyMtgLimitHeight();
                }
            }
            return new Point(videoWidth, videoHeight);
        } else {
            // Outside the many-user limit only the portrait swap applies. Example: 640x480 in
            // portrait gives 480x640.
            if(AppModule.getOrientation() != Configuration.ORIENTATION_LANDSCAPE && getCameraMode() != 10) {
                return new Point(videoHeight, videoWidth);
            } else {
                return new Point(videoWidth, videoHeight);
            }
        }
    }

    /**
     * プリファレンスデータが旧バージョンと互換性保つためのリファクタリング
     */
    private void refactorPref() {
        // 互換性を保ちたいデータ
        String versionCode;

        // バージョン情報(バージョンコード)の取得
        versionCode = AppModule.prefReader("Pref", "versionCode");

        // プリファレンスにバージョンコードの情報が存在しない場合
        if(versionCode == null) {
            // Runs the preference conversion only when no version code was ever stored, that is,
            // for preferences written before version tracking.
            new Converter().convertPreferences();
        }

        // 現在のアプリバージョンコードを取得し、保存
        try {
            // From API 28 the long version code is stored; earlier versions store the int
            // versionCode field.
            if (LiveOn.isSupportSdk(Build.VERSION_CODES.P)) {
                AppModule.prefWriter("Pref", "versionCode",
                    Long.toString(AppModule.getPackageInfo().getLongVersionCode()));
            } else {
                AppModule.prefWriter("Pref", "versionCode",
                    Integer.toString(AppModule.getPackageInfo().versionCode));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If package info cannot be found, the error is only logged and the stored version
            // code is left as it was.
            Logger.e(TAG, e.getMessage());
        }
    }
}
