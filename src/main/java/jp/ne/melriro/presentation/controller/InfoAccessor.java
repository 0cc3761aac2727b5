/*
 * Gives controllers access to the shared info entities and camera state. setShareInfo is its only
 * setter. BaseFragmentController stores one in m_infoAccessor through setInfoAccessor.
 */
package jp.ne.melriro.presentation.controller;

import jp.ne.melriro.data.entities.APShareInfo;
import jp.ne.melriro.data.entities.APShareRecInfo;
import jp.ne.melriro.data.entities.CallInfo;
import jp.ne.melriro.data.entities.LoginInfo;
import jp.ne.melriro.data.entities.RoomInfo;
import jp.ne.melriro.data.entities.SettingInfo;
import jp.ne.melriro.data.entities.ShareInfo;
import jp.ne.melriro.data.entities.UserInfo;

/**
 * Info情報のアクセスインターフェース
 */
public interface InfoAccessor {
    APShareInfo getAPShareInfo();

    APShareRecInfo getAPShareRecInfo();

    CallInfo getCallInfo();

    LoginInfo getLoginInfo();

    RoomInfo getRoomInfo();

    ShareInfo getShareInfo();

    void setShareInfo(ShareInfo shareInfo);

    UserInfo getUserInfo();

    SettingInfo getSettingInfo();

    String getCameraId();

    String [] getCameraIdList();

    int getCameraFacing(String cameraId);

    boolean isCameraOpen();

    int getCameraMode();
}
