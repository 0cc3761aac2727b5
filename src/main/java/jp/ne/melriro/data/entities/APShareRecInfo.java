/*
 * Holds the description of one incoming app screen share: the sender's desktop size, the shared
 * application's rectangle, a portrait flag, a rectangle display mode and a first-show flag. The
 * size is checked once in the constructor. The mode starts at -1 and first-show at true, and
 * callers move them on through the setters as display proceeds. isWiFi reads the network type from
 * AppModule on each call and stores nothing.
 */
package jp.ne.melriro.data.entities;

import android.graphics.Rect;

import jp.ne.melriro.mobile.AppModule;

/**
 * 受信中のアプリ画面共有の情報を保持するインスタンス.
 */
public class APShareRecInfo {
    private static final String TAG = APShareRecInfo.class.getSimpleName();

    /** 受信できるデスクトップの最大サイズ */
    private static final int MAX_DESKTOP_WIDTH = 3840;
    private static final int MAX_DESKTOP_HEIGHT = 2160;

    /** 共有元のデスクトップサイズ */
    private short m_deskTopWidth;
    private short m_deskTopHeight;

    /** 共有するアプリケーションの矩形 */
    private Rect m_applicationRect;

    /** 共有元が縦向きか */
    private boolean m_isPortrait;

    /** 矩形表示モード (-1 = 未設定, 0 = キーフレーム, 2 = キーフレーム＋拡大縮小, 3 = 2へ移行) */
    private int m_showRectMode;

    /** 初回表示か */
    private boolean m_isFirstShow;

    /**
     * コンストラクタ.
     * @throws IllegalArgumentException デスクトップが 3840 x 2160 を超える場合
     */
    public APShareRecInfo(short displayWidth, short displayHeight, Rect captureRect, boolean isPortrait) {
        // Only the upper bound is checked, so zero or negative sizes pass; for example 3840 x 2160
        // is accepted while 3841 x 1080 throws.
        if (displayWidth > MAX_DESKTOP_WIDTH || displayHeight > MAX_DESKTOP_HEIGHT) {
            throw new IllegalArgumentException("desktop too large: " + displayWidth + " x " + displayHeight);
        }
        this.m_deskTopWidth = displayWidth;
        this.m_deskTopHeight = displayHeight;
        // The Rect is kept by reference, so later changes the caller makes to it show through
        // getApplicationRect.
        this.m_applicationRect = captureRect;
        this.m_isPortrait = isPortrait;
        this.m_showRectMode = -1;
        this.m_isFirstShow = true;
    }

    /*
     * デスクトップ・アプリケーション矩形
     */

    public short getDeskTopWidth() {
        return m_deskTopWidth;
    }

    public short getDeskTopHeight() {
        return m_deskTopHeight;
    }

    public Rect getApplicationRect() {
        return m_applicationRect;
    }

    /*
     * 矩形表示モード
     */

    public int getShowRectMode() {
        return m_showRectMode;
    }

    public void setShowRectMode(int mode) {
        m_showRectMode = mode;
    }

    /*
     * 初回表示フラグ
     */

    public boolean isFirstShow() {
        return m_isFirstShow;
    }

    public void setFirstShow(boolean isFirstShow) {
        m_isFirstShow = isFirstShow;
    }

    /**
     * Wi-Fi 接続中か (矩形表示モードの自動選択に使う).
     */
    public boolean isWiFi() {
        return AppModule.isWifiNetwork();
    }

    /**
     * 保持する変数の値を全クリアする.
     */
    public void destroy() {
        // Only the rectangle is dropped; getApplicationRect returns null afterwards while the
        // sizes, mode and flags keep their values.
        m_applicationRect = null;
    }
}
