/*
 * Builds and reads the line-based key=value text used for remote settings. scenarioRemoteSetting
 * logs an incoming request and passes it to a RemoteSettingListener, chosen by message ID. The
 * createRemoteSettingMessage overloads render the current device state, a change map or an option
 * list as text that starts with "#TYPE=0" and ends with a line holding a single space.
 * parseRemoteSettingMessage turns a change request into a map of the keys it accepts. The single
 * shared instance from getInstance also keeps the last listener, a deny flag, a success map and a
 * sender between calls; other code sets and reads these through the accessors.
 */
package jp.ne.melriro.mobile;

import android.graphics.Point;
import android.os.Build;

import java.util.Arrays;
import java.util.Formatter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ne.melriro.data.repository.LogFileManager;

/**
 * リモート設定および情報設定に使うクラス
 */
public class RemoteSetting {

    //ログ用
    private static final String TAG = RemoteSetting.class.getSimpleName();

    //クラス変数
    private static RemoteSetting s_remoteSetting = null;

    //インスタンス変数
    private boolean m_isRemoteSettingDeny = false;   // リモート設定、情報設定拒否
    /**
     * Replaced on every scenarioRemoteSetting call, whatever the message ID, so it always refers
     * to the most recent caller's listener.
     */
    private RemoteSettingListener m_remoteSettingListener;
    /**
     * Holds the map reference exactly as passed to setSuccessMap; no copy is made, so later
     * changes the caller makes to that map show through getSuccessMap.
     */
    private Map<String, String> m_successMap;
    /**
     * Written only by setSender. scenarioRemoteSetting passes its sender argument straight to the
     * listener and does not store it here.
     */
    private String m_sender;

    /**
     * Private so that the only way to get an instance is through getInstance.
     */
    private RemoteSetting() {
    }

    /**
     * インスタンスを返す。シングルトン
     *
     * @return インスタンス
     */
    static RemoteSetting getInstance() {
        // The instance is created lazily on the first call, and every later call returns that same
        // object.
        if (s_remoteSetting == null) {
            s_remoteSetting = new RemoteSetting();
        }
        return s_remoteSetting;
    }

    /**
     * シナリオリモート設定受信時の処理
     *
     * @param messageId     メッセージID
     * @param message       受信メッセージ
     * @param scenarioId    シナリオID
     * @param sender        変更確認時にリスナーへ渡す文字列
     * @param listener      呼び出し元インスタンス
     */
    void scenarioRemoteSetting(final int messageId, final String message,
                               final int scenarioId, final String sender, final RemoteSettingListener listener) {
        // The listener is stored before the ID is checked. An ID other than 10041 or 10043
        // therefore still replaces the listener, but nothing is logged and no listener method is
        // called.
        m_remoteSettingListener = listener;
        if (messageId == 10041) {
            //INFOログ出力
            LogFileManager.writeLogFile(2,
                    String.format(AppModule.getStrings(R.string.log_recv_fm_remote_set_req_info),
                    		message) , false);
            // For 10041 only the message and scenario ID are passed on. The sender is used
            // only by the 10043 branch below.
            m_remoteSettingListener.getRemoteSettingInfo(message, scenarioId);

        } else if (messageId == 10043) {
            //INFOログ出力
            LogFileManager.writeLogFile(2,
                    String.format(AppModule.getStrings(R.string.log_recv_fm_remote_set_req_change),
                            message) , false);
            // The request is written to the log at level 2 before the listener runs, so it is
            // recorded even if the listener's handling fails.
            m_remoteSettingListener.checkRemoteSettingInfo(message, scenarioId, sender);
        }
    }


    /**
     * リモート設定変更確認応答後のメッセージ生成する
     *
     * @param change 変更内容マップ
     * @return 生成したメッセージ文字列
     */
    String createRemoteSettingMessage(final Map<String, String> change) {
        // An empty change map yields null rather than a message that holds only the header, so
        // callers must be ready for null.
        if (change.isEmpty()) {
            return null;
        }

        StringBuilder message = new StringBuilder();
        message.append("#TYPE");
        // Each appended line ends with a newline followed by a space, so every line after the
        // header starts with a space.
        message.append("=0\n ");

        // Lines follow the map's own iteration order. With the LinkedHashMap that
        // parseRemoteSettingMessage returns, that is the order of the request. For example,
        // {"#ZOOM":"2","#FPS":"15"} gives "#TYPE=0\n #ZOOM=2\n #FPS=15\n \n".
        Iterator<Map.Entry<String, String>> iterator = change.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();

            //DataKeyにvalueをセット
            message.append(entry.getKey());
            message.append("=");
            message.append(entry.getValue());
            message.append("\n ");
        }
        // Adds the closing newline after the last "\n ", so the message ends with a line that
        // holds only a space.
        message.append("\n");
        return message.toString();
    }


    /**
     * リモート設定情報送信前のメッセージ生成する
     *
     * @param type 状態番号
     * @param selectMic 選択中マイクデバイス文字列
     * @param isMicOn マイクON/OFF状態
     * @param micVolume マイクボリューム(%)
     * @param isSpeakerOn スピーカON/OFF状態
     * @param selectSpeaker 選択中スピーカデバイス文字列
     * @param isSpeakerChangeOK スピーカ可変有無
     * @param speakerAdjuster スピーカボリュームバーの有無
     * @param isCameraOn カメラON/OFF状態
     * @param selectCamera 選択中のカメラ文字列
     * @param isCameraChangeOK カメラ名が変更可か否か
     * @param selectFps カメラfps
     * @param isFpsChangeOK カメラfpsが変更可か否か
     * @param selectResolution 選択中のカメラ解像度
     * @param isResolutionChangeOK 解像度が変更可か否か
     * @param imgOther 高解像度、
     * @param imgHigh 最大高解像度の設定
     * @param isImgHighChangeOK 高解像度の設定が変更可か否か
     * @param divideNum 分割枚数
     * @param zoomSize ズームサイズ
     * @param lightOnOff ライトの状態
     * @param isLightOnOffChangeOK ライトのON/OFFが変更可か否か
     * @param isEnablePhoto フォトモード可能か否か
     * @param whiteBalance ホワイトバランス文字列表現
     * @param isWhiteBalanceOK ホワイトバランス変更可否
     * @param exposure 露出
     * @param isExposureOK 露出変更可否
     * @return 生成したメッセージ文字列
     */
    String createRemoteSettingMessage(final int type, final String selectMic,
                                            final boolean isMicOn, final int micVolume, final boolean isSpeakerOn, final String selectSpeaker,
                                            final boolean isSpeakerChangeOK, final boolean speakerAdjuster, final boolean isCameraOn, final String selectCamera,
                                            final boolean isCameraChangeOK, final int selectFps, final boolean isFpsChangeOK, final String selectResolution,
                                            final boolean isResolutionChangeOK, final boolean imgOther, final boolean imgHigh, final boolean isImgHighChangeOK,
                                            final int divideNum, final int zoomSize,
                                            final boolean lightOnOff, final boolean isLightOnOffChangeOK, final boolean isEnablePhoto,
                                            final String whiteBalance, final boolean isWhiteBalanceOK, final String exposure,
                                            final boolean isExposureOK) {
        // The "*R*" marker goes between key and "=". This marker is set only in photo mode,
        // so those keys are marked only then.
        String readOnlyMark = "";
        if (isEnablePhoto) {
            readOnlyMark = "*R*";
        }

        // The Formatter appends into its own internal buffer, and toString at the end returns
        // everything written so far as a single string.
        Formatter fm = new Formatter();
        fm.format("%s=0\n ", "#TYPE");
        // The OS line joins "Android" directly with the platform release string, with no
        // separator.
        fm.format("%s=Android%s\n ", "#OS", Build.VERSION.RELEASE);
        fm.format("%s=%s\n ", "#MODEL", Build.MODEL);
        // The mic volume line always carries the fixed value 100 and the *R* mark, and so does the
        // speaker volume line below. The mic device line is always marked as well.
        fm.format("%s%s=100\n ", "#MICVOL", "*R*");
        fm.format("%s%s=%s\n ", "#MICDEV", "*R*", selectMic);
        // Booleans are sent as 1 or 0. In photo mode this line becomes, for example,
        // "#MICONOFF*R*=1".
        fm.format("%s%s=%s\n ", "#MICONOFF", readOnlyMark, (isMicOn ? 1 : 0));
        fm.format("%s%s=100\n ", "#SPKVOL", "*R*");
        fm.format("%s%s=%s\n ", "#SPKONOFF", readOnlyMark, (isSpeakerOn ? 1 : 0));
        // Device, fps, resolution, light, white balance and exposure lines are marked by their own
        // change flag, not by photo mode. A changeable speaker gives "#SPKDEV=name", otherwise
        // "#SPKDEV*R*=name".
        fm.format("%s%s=%s\n ", "#SPKDEV",
                (isSpeakerChangeOK) ? "" : "*R*", selectSpeaker);
        fm.format("%s%s=%s\n ", "#CAMONOFF", readOnlyMark, (isCameraOn ? 1 : 0));
        fm.format("%s%s=%s\n ", "#CAMDEV",
                (isCameraChangeOK) ? "" : "*R*", selectCamera);
        fm.format("%s%s=%s\n ", "#FPS",
                (isFpsChangeOK) ? "" : "*R*", selectFps);
        fm.format("%s%s=%s\n ", "#RESO",
                (isResolutionChangeOK) ? "" : "*R*", selectResolution);
        fm.format("%s%s=%s\n ", "#IMGOTHER", readOnlyMark, (imgOther ? 1 : 0));
        // When the high-resolution setting cannot be changed, the #IMGHIGH line is left out
        // entirely instead of being marked read-only.
        if (isImgHighChangeOK) {
        	fm.format("%s%s=%s\n ", "#IMGHIGH", readOnlyMark, (imgHigh ? 1 : 0));
        }
        // A divideNum of 0 leaves out the #IMGNUM line. Any other value, including a negative one,
        // is written as it is.
        if (divideNum!=0) {
            fm.format("%s%s=%s\n ", "#IMGNUM", readOnlyMark, divideNum);
        }
        fm.format("%s%s=%s\n ", "#ZOOM", readOnlyMark, zoomSize);
        fm.format("%s%s=%s\n ", "#LIGHT",
                (isLightOnOffChangeOK) ? "" : "*R*", (lightOnOff ? 1 : 0));

        fm.format("%s%s=%s\n ", "#WHITEBALANCE",
                (isWhiteBalanceOK) ? "" : "*R*", whiteBalance);
        fm.format("%s%s=%s\n ", "#EXPOSURE",
                (isExposureOK) ? "" : "*R*", exposure);
        // Ends the message with a line holding only a space, the same ending the other builders
        // produce.
        fm.format("\n");
        return fm.toString();
    }

    /**
     * マイク(type=2)、スピーカ(type=3)、カメラ(type=4)、ホワイトバランス(type=9)、露出(type=10)の情報を送信メッセージ文字列に生成する
     *
     * @param type      リモート設定フラグ
     * @param dataList  マイク、スピーカ、カメラ、ホワイトバランス、露出データリスト
     * @param active    現在active文字列
     * @return 生成したメッセージ文字列
     */
    String createRemoteSettingMessage(final int type, final List<String> dataList,
            final String active) {
        StringBuilder message = new StringBuilder();
        message.append("#TYPE");
        message.append("=0\n ");

        // For an empty list num stays 0, which matches size() anyway. The check does not protect
        // against a null list; dataList.isEmpty() would throw first.
        int num = 0;
        if (!dataList.isEmpty()) {
            num = dataList.size();
        }

        // Only types 2, 3, 4, 9 and 10 write a count line. Any other type goes straight from the
        // header to #ACTIVE.
        if (type == 2) {
            message.append("#MICNUM");
            message.append("=");
            message.append(num);
            message.append("\n ");
        } else if (type == 3) {
            message.append("#SPKNUM");
            message.append("=");
            message.append(num);
            message.append("\n ");
        } else if (type == 4) {
            message.append("#CAMNUM");
            message.append("=");
            message.append(num);
            message.append("\n ");
        } else if (type == 9) {
            message.append("#WHBANUM");
            message.append("=");
            message.append(num);
            message.append("\n ");
        } else if (type == 10) {
            message.append("#EXPONUM");
            message.append("=");
            message.append(num);
            message.append("\n ");
        }

        // With no entries, #ACTIVE and #DATA are sent with empty values, and no position is
        // computed.
        if (dataList.isEmpty()) {
            message.append("#ACTIVE");
            message.append("=\n ");
            message.append("#DATA");
            message.append("=\n");
        } else {
            // Positions are 1-based. indexOf returns -1 for a value not in the list, so a missing
            // active value becomes 0. For example, ["A","B","C"] with active "B" gives 2, and with
            // active "X" gives 0.
            int selectedNo = dataList.indexOf(active) + 1;
            message.append("#ACTIVE");
            message.append("=");
            message.append(selectedNo);
            message.append("\n ");
            message.append("#DATA");
            message.append("=");
            // Items after "#DATA=" are separated by a plain newline with no leading space. For
            // example, type 2 with ["A","B"] and active "B" gives "#TYPE=0\n #MICNUM=2\n
            // #ACTIVE=2\n #DATA=A\nB\n \n".
            Iterator<String> iterator = dataList.iterator();
            while (iterator.hasNext()) {
                String value = iterator.next();
                //DataKeyにvalueをセット
                message.append(value);
                message.append("\n");
            }
        }

        message.append(" \n");
        return message.toString();
    }

    /**
     * FPS(type=6)、画像分割数(type=7)、ズームサイズ(type=8)の情報を送信文字列に生成する
     * @param type      リモート設定フラグ
     * @param dataList  フレームレート、画像分割数、カメラズーム・パンデータリスト
     * @param active    現在active文字列
     * @return 生成したメッセージ文字列
     */
    String createRemoteSettingMessage(final int type, final List<Integer> dataList,
            final int active) {
        // Produces the same layout as the String-list overload, but for integer options.
        StringBuilder message = new StringBuilder();
        message.append("#TYPE");
        message.append("=0\n ");

        int num = 0;
        if (!dataList.isEmpty()) {
            num = dataList.size();
        }

        // Only types 6, 7 and 8 write a count line. Other types get no count line.
        if (type == 6) {
            message.append("#FPSNUM");
            message.append("=");
            message.append(num);
            message.append("\n ");
        } else if (type == 7) {
            message.append("#OTHERNUM");
            message.append("=");
            message.append(num);
            message.append("\n ");
        } else if (type == 8) {
            message.append("#ZOOMNUM");
            message.append("=");
            message.append(num);
            message.append("\n ");
        }

        if (dataList.isEmpty()) {
            message.append("#ACTIVE");
            message.append("=\n ");
            message.append("#DATA");
            message.append("=\n");
        } else {
            // The int active value is autoboxed and compared with equals. For example, 30 in [15,
            // 30] gives 2, and 60 gives 0.
            int selectedNo = dataList.indexOf(active) + 1;
            message.append("#ACTIVE");
            message.append("=");
            message.append(selectedNo);
            message.append("\n ");
            message.append("#DATA");
            message.append("=");
            Iterator<Integer> iterator = dataList.iterator();
            while (iterator.hasNext()) {
            	// Each element is unboxed here, so a null element in the list throws a
            	// NullPointerException.
            	int value = iterator.next();
                //DataKeyにvalueをセット
                message.append(value);
                message.append("\n");
            }
        }

        message.append(" \n");
        return message.toString();
    }

    /**
     * カメラ解像度の情報を送信文字列に生成する
     * @param resolutionList 対応解像度
     * @param active 現在active解像度
     * @return 生成したメッセージ文字列
     */
    String createRemoteSettingMessage(List<Point> resolutionList, final Point active) {
        // The null case is handled separately, so a null list gives "#RESONUM=0" with empty
        // #ACTIVE and #DATA values.
        StringBuilder message = new StringBuilder();
        message.append("#TYPE");
        message.append("=0\n ");

        if (resolutionList == null) {
            message.append("#RESONUM");
            message.append("=");
            message.append(0);
            message.append("\n ");
            message.append("#ACTIVE");
            message.append("=\n ");
            message.append("#DATA");
            message.append("=\n");
        } else {
            // An empty, non-null list still takes this branch. It gives "#RESONUM=0", "#ACTIVE=0"
            // and "#DATA=" with no items.
            message.append("#RESONUM");
            message.append("=");
            message.append(resolutionList.size());
            message.append("\n ");
            // Point equality compares x and y, so the match is by size and not by object identity.
            int selectedNo = resolutionList.indexOf(active) + 1;
            message.append("#ACTIVE");
            message.append("=");
            message.append(selectedNo);
            message.append("\n ");
            message.append("#DATA");
            message.append("=");
            Iterator<Point> iterator = resolutionList.iterator();
            while (iterator.hasNext()) {
                Point value = iterator.next();
                //DataKeyにvalueをセット
                message.append(value.x);
                // Sizes are written with spaces around the asterisk, for example Point(1280, 720)
                // becomes "1280 * 720".
                message.append(" * ");
                message.append(value.y);
                message.append("\n");
            }
        }

        message.append(" \n");

        return message.toString();
    }

    /**
     * 変更依頼パーシング処理
     *
     * @param msg 受信メッセージ文字列
     * @param speakerDeviceList スピーカデバイス一覧
     * @param cameraDeviceList カメラデバイス一覧
     * @param resolutionList 解像度一覧
     * @param fpsList FPS一覧
     * @param whitebalanceMap ホワイトバランス一覧
     * @return 受理した変更項目を格納したマップ
     */
    Map<String, String> parseRemoteSettingMessage(final String msg,
            final List<String> speakerDeviceList, final List<String> cameraDeviceList,
            final List<Point> resolutionList, final List<Integer> fpsList,
            final Map<Integer, String> whitebalanceMap) {
         String dataKey;
         String value;
         int code;
         // Collects every key=value seen, including rejected and unknown ones, for one combined
         // log line at the end.
         StringBuffer changeLogString = new StringBuffer();

         // These local codes only link the key switch to the validation switch. They are never
         // sent or returned.
         final int TYPE_MIC_ON_OFF = 0;              // マイクON/OFF状態
         final int TYPE_SPEAKER_ON_OFF = 1;          // スピーカON/OFF状態
         final int TYPE_CAMERA_ON_OFF = 2;           // カメラON/OFF状態
         final int TYPE_OTHER_RES_ON_OFF = 3;        // 高解像度（diff）
         final int TYPE_HIGHEST_RES_ON_OFF = 4;      // 最大解像度（full）
         final int TYPE_LED_ON_OFF = 5;              // LED状態ON/OFF
         final int TYPE_MIC_DEVICE = 6;              // マイクデバイス
         final int TYPE_MIC_VOLUME = 7;              // マイクボリューム
         final int TYPE_SPEAKER_DEVICE = 8;          // スピーカデバイス
         final int TYPE_SPEAKER_VOLUME = 9;          // スピーカボリューム
         final int TYPE_CAMERA_DEVICE  = 10;         // カメラデバイス
         final int TYPE_RESOLUTION = 11;             // 解像度
         final int TYPE_FPS = 12;                    // FPS
         final int TYPE_IMG_NUM = 13;                // 分割数
         final int TYPE_ZOOM_SIZE = 14;              // ズームサイズ
         final int TYPE_WHITE_BALANCE = 15;          // ホワイトバランス
         final int TYPE_EXPOSURE = 16;               // 露出

         // 受信した変更依頼のキーを取得する
         int type = -1;

         // A LinkedHashMap keeps the order in which keys were first accepted. If a key repeats,
         // its later accepted value replaces the earlier one while keeping the first position.
         Map<String, String> resultMap = new LinkedHashMap<String, String>();

         // 複数メッセージ受信のため、改行キーで区切る
         String[] messageList = msg.split("\n");
         // Several requests can arrive in one message, one per line. Lines without "=" are
         // skipped, and so are the empty lines that split leaves out.
         for (String message : messageList) {
             if (!message.contains("=")) {
                 continue;
             }
             // Only the first "=" splits key from value, so a value may itself contain "=". For
             // example, "#FPS=30" gives key "#FPS" and value "30".
             int index = message.indexOf("=");
             dataKey = message.substring(0, index);
             value = message.substring(index + "=".length());

             // Every line with "=" is logged, whether or not its value is later accepted.
             changeLogString.append(dataKey).append("=").append(value).append(",");

             // Keys must match exactly and are case-sensitive. A key with extra characters, such
             // as a leading space or "*R*", goes to the default case and is ignored.
             switch (dataKey) {
             case "#MICONOFF":
                 type = TYPE_MIC_ON_OFF;
                 break;
             case "#SPKONOFF":
                 type = TYPE_SPEAKER_ON_OFF;
                 break;
             case "#CAMONOFF":
                 type = TYPE_CAMERA_ON_OFF;
                 break;
             case "#IMGOTHER":
                 type = TYPE_OTHER_RES_ON_OFF;
                 break;
             case "#IMGHIGH":
                 type = TYPE_HIGHEST_RES_ON_OFF;
                 break;
             case "#MICVOL":
                 type = TYPE_MIC_VOLUME;
                 break;
             case "#MICDEV":
                 type = TYPE_MIC_DEVICE;
                 break;
             case "#SPKVOL":
                 type = TYPE_SPEAKER_VOLUME;
                 break;
             case "#SPKDEV":
                 type = TYPE_SPEAKER_DEVICE;
                 break;
             case "#CAMDEV":
                 type = TYPE_CAMERA_DEVICE;
                 break;
             case "#RESO":
                 type = TYPE_RESOLUTION;
                 break;
             case "#FPS":
                 type = TYPE_FPS;
                 break;
             case "#LIGHT":
                 type = TYPE_LED_ON_OFF;
                 break;
             case "#IMGNUM":
                 type = TYPE_IMG_NUM;
                 break;
             case "#ZOOM":
                 type = TYPE_ZOOM_SIZE;
                 break;
             case "#WHITEBALANCE":
                 type = TYPE_WHITE_BALANCE;
                 break;
             case "#EXPOSURE":
                 type = TYPE_EXPOSURE;
                 break;
             default:
                 type = -1;
                 break;
             }
             // Each case accepts the value only if it passes that type's check. A rejected value
             // is dropped without any error and appears only in the log line.
             switch (type) {
             case TYPE_MIC_ON_OFF: // マイクon/off状態
                 // String.matches tests the whole string, so only "0" or "1" passes. "01" and "1 "
                 // are rejected.
                 if (value.matches("[0-1]")) {
                     resultMap.put(dataKey, value);
                 }
                 break;
             case TYPE_SPEAKER_ON_OFF: // スピーカON/OFF状態
                 if (value.matches("[0-1]")) {
                     resultMap.put(dataKey, value);
                 }
                 break;
             case TYPE_CAMERA_ON_OFF: // カメラON/OFF状態
                 if (value.matches("[0-1]")) {
                     resultMap.put(dataKey, value);
                 }
                 break;
             case TYPE_OTHER_RES_ON_OFF:
                 if (value.matches("[0-1]")) {
                     resultMap.put(dataKey, value);
                 }
                 break;
             case TYPE_HIGHEST_RES_ON_OFF:
                 if (value.matches("[0-1]")) {
                     resultMap.put(dataKey, value);
                 }
                 break;
             // Volume keys are recognised but never stored, so a volume change request never
             // reaches the result.
             case TYPE_MIC_VOLUME: // マイクボリューム(%)
                 break;
             case TYPE_SPEAKER_VOLUME: // スピーカボリューム(%)
                 break;
             case TYPE_LED_ON_OFF: // カメラのライトのON/OFFと明るさ
                 if (value.matches("[0-1]")) {
                     resultMap.put(dataKey, value);
                 }
                 break;
             case TYPE_IMG_NUM: // 画像分割数(1-19)
                 // "20", "0" and "05" fail this pattern, while "1" through "19" pass.
                 if (value.matches("[1-9]|1[0-9]")) {
                     resultMap.put(dataKey, value);
                 }
                 break;
             case TYPE_ZOOM_SIZE: // ズームサイズ(1-3)
                 if (value.matches("[1-3]")) {
                     resultMap.put(dataKey, value);
                 }
                 break;
             // The mic device key is recognised but never stored.
             case TYPE_MIC_DEVICE: // マイクデバイス
                 break;
             case TYPE_CAMERA_DEVICE: // カメラデバイス(found-in-list)
                 // The value must equal a list entry exactly, with the same case and spacing.
                 if (cameraDeviceList.contains(value)) {
                     resultMap.put(dataKey, value);
                 }
                 break;
             case TYPE_SPEAKER_DEVICE: // スピーカデバイス(found-in-list)
                 if (speakerDeviceList.contains(value)) {
                     resultMap.put(dataKey, value);
                 }
                 break;
             case TYPE_RESOLUTION: // 解像度(found-in-list)
                 // Without a resolution list, every resolution request is rejected.
                 if (resolutionList == null) {
                     break;
                 }
                 code = -1;
                 Iterator<Point> resIt = resolutionList.iterator();
                 while (resIt.hasNext()) {
                     Point resolution = resIt.next();
                     // Here the expected form has no spaces around "*". Point(1280, 720) accepts
                     // "1280*720" but not "1280 * 720".
                     if (value.equals(resolution.x + "*" + resolution.y)) {
                         code = 0;
                         break;
                     }
                 }
                 if (code == 0) {
                     resultMap.put(dataKey, value);
                 }
                 break;
             case TYPE_FPS: // FPS(found-in-list)
                 code = -1;
                 Iterator<Integer> fpsIt = fpsList.iterator();
                 while (fpsIt.hasNext()) {
                     Integer fps = fpsIt.next();
                     // Values are compared as decimal strings, so "30" matches 30 while "030" and
                     // "30.0" do not.
                     if (String.valueOf(fps.intValue()).equals(value)) {
                         code = 0;
                         break;
                     }
                 }
                 if (code == 0) {
                     resultMap.put(dataKey, value);
                 }
                 break;
             case TYPE_WHITE_BALANCE: // ホワイトバランス(found-in-list)
                 code = -1;
                 // Only the map's values are compared. Its integer keys play no part in accepting
                 // a request.
                 Iterator<Map.Entry<Integer, String>> whiteBalanceIt = whitebalanceMap.entrySet().iterator();
                 while (whiteBalanceIt.hasNext()) {
                     Map.Entry<Integer, String> mapEntry = whiteBalanceIt.next();
                     if (value.equals(mapEntry.getValue())) {
                         code = 0;
                         break;
                     }
                 }
                 if (code == 0) {
                     resultMap.put(dataKey, value);
                 }
                 break;
             case TYPE_EXPOSURE: // 露出(found-in-list)
                 // The value must be an exact element of Define.EXPOSURE_LIST.
                 if (Arrays.asList(Define.EXPOSURE_LIST).contains(value)) {
                     resultMap.put(dataKey, value);
                 }
                 break;
             default:
                 break;
             }
         }

         //INFOログ出力
         if (changeLogString.length() > 0 ) {
             // Removes the comma that follows the last key=value pair before the line is written
             // to the log.
             changeLogString.setLength(changeLogString.length() - 1);
             LogFileManager.writeLogFile(2, String.format(AppModule.getStrings(R.string.log_remote_set_req_change_info),
                     changeLogString), false);

         }
         // The result may be empty but is never null, because the map is created before parsing
         // starts.
         return resultMap;
    }

    /**
     * リモート設定拒否設定
     *
     * @return リモート設定拒否フラグ
     */
    boolean isRemoteSettingDeny() {
        return m_isRemoteSettingDeny;
    }

    /**
     * @param isRemoteSettingDeny リモート設定を拒否設定するフラグ
     */
    void setRemoteSettingDeny(final boolean isRemoteSettingDeny) {
        m_isRemoteSettingDeny = isRemoteSettingDeny;
    }

    /**
     * 変更文字列列をRemoteSettingクラスで保持する
     * @param successMap 変更内容格納マップ
     */
    void setSuccessMap(final Map<String, String> successMap) {
        // Stores the caller's map itself; getSuccessMap returns this same reference.
        m_successMap = successMap;
    }

    /**
     * 変更文字列を取得する
     * @return 変更内容格納マップ
     */
    Map<String, String> getSuccessMap() {
        return m_successMap;
    }

    /**
     * リモート設定要求元MLSIDを設定
     * @param sender リモート設定要求元
     */
    void setSender(final String sender) {
        m_sender = sender;
    }

    /**
     * リモート設定要求元MLSIDを取得
     * @return sender リモート設定要求元
     */
    String getSender() {
        return m_sender;
    }

    /**
     * リモート設定応答後の処理を行うInterface
     */
    interface RemoteSettingListener {
        /**
         * Receives the sender that scenarioRemoteSetting got with message 10043.
         */
        void checkRemoteSettingInfo(final String message, final int scenarioId, final String sender);

        /**
         * This is the listener method called for message ID 10041.
         */
        void getRemoteSettingInfo(final String message, final int scenarioId);

        void respondToRemoteSettingUpdate();

        void showRemoteSettingAlertDialog(final Map<String, String> changes, final String sender);

        void updateRemoteSettingInfo(final Map<String, String> infoMap, final String sender);
    }
}
