package jp.ne.melriro.mobile;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import jp.ne.melriro.presentation.controller.InfoAccessor;

/**
 * Layout model of the meeting screen's surface: the self view, the expand view and the remote
 * views, each with a base rect (its area) and a bitmap rect (the picture fitted into it). The
 * remote views are laid out in a grid of the surface for the count shown. Index 1000 stands for
 * the self view; m_expandIndex -1 means that nothing is expanded. Every rect change is reported
 * to the view through ModelInterface.
 */
public abstract class MainScreenModel {

    /** Self view size numbers for setSelfViewSizeAndImage. NORMAL is the size onSurfaceCreated gives. */
    static final int SELF_VIEW_SIZE_SMALL = 0;
    static final int SELF_VIEW_SIZE_NORMAL = 1;
    static final int SELF_VIEW_SIZE_LARGE = 2;

    /** Divisor of the longer screen side giving the self view width, per size number; the view is 4:3. */
    private static final int[] SELF_VIEW_DIVISOR = {8, 5, 3};

    protected int m_viewWidth;
    protected int m_viewHeight;
    protected int m_orientation;
    protected boolean m_isAnimation = false;

    /** Expanded view: -1 none, 1000 the self view, otherwise a remote view index. */
    protected int m_expandIndex = -1;
    /** Selected remote view index, -1 when none. */
    protected int m_selectViewIndex = -1;
    /** Self view origin at the last touch-down on it. */
    protected int m_tapSelfViewX;
    protected int m_tapSelfViewY;

    /** Remote views shown, their maximum, and the speakers other than oneself. */
    protected int m_remoteViewCnt;
    protected int m_maxRemoteViewCnt;
    protected int m_speakerRemoteCnt;

    protected Bitmap m_cameraOff;
    protected Bitmap m_noImage;
    protected ModelInterface m_modelInterface;
    protected InfoAccessor m_infoAccessor;

    protected ViewInfo m_selfView;
    protected ViewInfo m_expandView;
    /** Remote views by index; null where no view is shown. */
    protected ViewInfo[] m_remoteView;

    /** Longer side of the screen, the base of the self view size. */
    private int m_screenLongSide;
    /** Grid of the remote views. */
    private int m_columnCnt;
    private int m_rowCnt;
    private int m_remoteViewWidth;
    private int m_remoteViewHeight;

    /**
     * The surface size stays 0 until onSurfaceCreated stores it.
     * @param modelInterface the view told of every rect change.
     * @param width screen width.
     * @param height screen height.
     * @param maxRemoteViewCnt most remote views shown at once.
     * @param speakerRemoteCnt current count of speakers other than oneself.
     * @param cameraOff picture shown while the camera is off.
     * @param noImage picture shown when there is no video.
     * @param infoAccessor access to the user information.
     */
    public MainScreenModel(ModelInterface modelInterface, int width, int height, int maxRemoteViewCnt,
            int speakerRemoteCnt, Bitmap cameraOff, Bitmap noImage, InfoAccessor infoAccessor) {
        m_modelInterface = modelInterface;
        m_screenLongSide = Math.max(width, height);
        m_maxRemoteViewCnt = maxRemoteViewCnt;
        m_speakerRemoteCnt = speakerRemoteCnt;
        m_cameraOff = cameraOff;
        m_noImage = noImage;
        m_infoAccessor = infoAccessor;

        m_selfView = new ViewInfo(true);
        m_selfView.setUserId(infoAccessor.getUserInfo().getUserId());
        m_selfView.setUserName(infoAccessor.getUserInfo().getUserName());
        m_remoteView = new ViewInfo[maxRemoteViewCnt];
        setDisplayRemoteViewNum();
    }

    abstract void onSurfaceCreated(int width, int height, int currentOrientation);

    abstract void onSurfaceChanged(int width, int height, int currentOrientation, boolean isScenarioInside,
            boolean isUpdating, int autoHidePos);

    abstract void onDown(int tapX, int tapY);

    abstract void onScroll(MotionEvent downEvent, MotionEvent currentEvent, float distanceX, float distanceY);

    abstract void onDoubleTap(int tapX, int tapY, boolean isSelfTap, boolean isSelfEnable, boolean isOtherTap);

    abstract void setSelfViewImage(Bitmap image);

    abstract void setRemoteViewImage(Bitmap image, String userid, String name, int index);

    abstract void deleteRemoteView(int deleteIndex);

    abstract void expandSelfView();

    abstract void onChangeSpeechRightMany(boolean hasSpeech, boolean useNoImage);

    abstract void onChangeManySpeakerNum(int speakerNum);

    abstract void onChangeSelectSpeakerInSurfaceView(int selectIndex);

    protected abstract void updateSelfViewFrame();

    protected abstract void updateRemoteViewFrame(int index);

    protected abstract void setDisplayRemoteViewNum();

    protected abstract void setRemoteView();

    /**
     * Sets the self view size, keeping its bottom-left corner, and reports it.
     * @param hasSpeech whether the user has the speech right.
     * @param useNoImage true to show the no-image picture while the camera is off.
     * @param sizeNum SELF_VIEW_SIZE_SMALL, _NORMAL or _LARGE.
     */
    void setSelfViewSizeAndImage(boolean hasSpeech, boolean useNoImage, int sizeNum) {
        int width = m_screenLongSide / SELF_VIEW_DIVISOR[sizeNum];
        int height = m_screenLongSide * 3 / (4 * SELF_VIEW_DIVISOR[sizeNum]);
        int bottom = m_selfView.getBaseTop() + m_selfView.getBaseHeight();
        m_selfView.setBaseRect(m_selfView.getBaseLeft(), bottom - height, width, height);
        checkLimitSelfView();
        updateSelfViewFrame();
    }

    /**
     * Clears the expansion and the selection.
     */
    void onDisconnect() {
        if (m_expandIndex > -1) {
            cancelExpand();
        }
        if (m_selectViewIndex > -1) {
            m_selectViewIndex = -1;
            m_modelInterface.cancelSelectRemoteView();
        }
    }

    /**
     * Keeps the self view's relative place in the room it can move in when the surface size
     * changes (a view at an edge stays there), keeping its size.
     * @param oldWidth surface width before the change.
     * @param oldHeight surface height before the change.
     * @param isScenarioInside true inside a scenario (not used by this layout).
     * @param isUpdating true while a version update runs (not used by this layout).
     * @param autoHidePos side to move to when hidden automatically (not used by this layout).
     */
    protected void resizeSelfView(int oldWidth, int oldHeight, boolean isScenarioInside, boolean isUpdating,
            int autoHidePos) {
        int width = m_selfView.getBaseWidth();
        int height = m_selfView.getBaseHeight();
        int left = m_selfView.getBaseLeft();
        int top = m_selfView.getBaseTop();
        if (oldWidth > width) {
            left = left * (m_viewWidth - width) / (oldWidth - width);
        }
        if (oldHeight > height) {
            top = top * (m_viewHeight - height) / (oldHeight - height);
        }
        m_selfView.setBaseRect(left, top, width, height);
        checkLimitSelfView();
    }

    /**
     * Lays the expand view over the whole surface and reports the expanded view's frame.
     */
    protected void resizeExpandView() {
        m_expandView.setBaseRect(0, 0, m_viewWidth, m_viewHeight);
        setBitmapRect(m_expandView);
        if (m_expandIndex == 1000) {
            updateSelfViewFrame();
        } else {
            updateRemoteViewFrame(m_expandIndex);
        }
    }

    /**
     * Keeps the self view inside the surface and fits its picture again.
     */
    protected void checkLimitSelfView() {
        int left = Math.max(0, Math.min(m_selfView.getBaseLeft(), m_viewWidth - m_selfView.getBaseWidth()));
        int top = Math.max(0, Math.min(m_selfView.getBaseTop(), m_viewHeight - m_selfView.getBaseHeight()));
        m_selfView.setBaseRect(left, top, m_selfView.getBaseWidth(), m_selfView.getBaseHeight());
        setBitmapRect(m_selfView);
    }

    /**
     * Hit test. The self view lies over the remote views; an expanded view covers the surface.
     * @param x x coordinate.
     * @param y y coordinate.
     * @return 1000 for the self view, a remote view index, or -1 for none.
     */
    protected int getTouchedViewNumber(int x, int y) {
        if (m_expandIndex == 1000) {
            return m_expandView.getBaseRect().contains(x, y) ? 1000 : -1;
        }
        if (m_infoAccessor.getUserInfo().hasSpeechRightMany() && m_selfView.getBaseRect().contains(x, y)) {
            return 1000;
        }
        if (m_expandIndex > -1) {
            return m_expandView.getBaseRect().contains(x, y) ? m_expandIndex : -1;
        }
        for (int i = 0; i < m_remoteView.length; i++) {
            if (m_remoteView[i] != null && m_remoteView[i].getBaseRect().contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ends the expansion and reports the view back in its own place.
     */
    protected void cancelExpand() {
        int index = m_expandIndex;
        m_expandIndex = -1;
        m_expandView = null;
        if (index == 1000) {
            updateSelfViewFrame();
        } else if (index > -1) {
            updateRemoteViewFrame(index);
        }
    }

    /**
     * Expands a view over the whole surface.
     * @param index 1000 for the self view, otherwise a remote view index.
     */
    protected void setExpandView(int index) {
        ViewInfo source = (index == 1000) ? m_selfView : m_remoteView[index];
        m_expandIndex = index;
        m_expandView = new ViewInfo(false);
        m_expandView.setUserId(source.getUserId());
        m_expandView.setUserName(source.getUserName());
        m_expandView.setBitmapAspect(source.getBitmapAspect());
        resizeExpandView();
    }

    /**
     * Fits the picture, by its aspect ratio, centred into the base rect. An unknown aspect (0)
     * fills the base rect.
     * @param view the view record.
     */
    protected void setBitmapRect(ViewInfo view) {
        int width = view.getBaseWidth();
        int height = view.getBaseHeight();
        float aspect = view.getBitmapAspect();
        if (aspect > 0 && height > 0) {
            if (width > height * aspect) {
                width = (int) (height * aspect);
            } else {
                height = (int) (width / aspect);
            }
        }
        view.setBitmapRect(view.getBaseLeft() + (view.getBaseWidth() - width) / 2,
                view.getBaseTop() + (view.getBaseHeight() - height) / 2, width, height);
    }

    /**
     * Gives the view the whole surface and fits its picture into it.
     * @param view the view record.
     */
    protected void setMaxBitmapSize(ViewInfo view) {
        view.setBaseRect(0, 0, m_viewWidth, m_viewHeight);
        setBitmapRect(view);
    }

    /**
     * Sets the grid for the remote views shown: n x n or fewer, longer along the longer surface side.
     * For example 2 views are 2 x 1 in landscape, 5 views 3 x 2.
     */
    protected void setRemoteViewMatrix() {
        int longCnt = Math.max(1, (int) Math.ceil(Math.sqrt(m_remoteViewCnt)));
        int shortCnt = Math.max(1, (m_remoteViewCnt + longCnt - 1) / longCnt);
        if (m_viewWidth >= m_viewHeight) {
            m_columnCnt = longCnt;
            m_rowCnt = shortCnt;
        } else {
            m_columnCnt = shortCnt;
            m_rowCnt = longCnt;
        }
    }

    /**
     * Sets the size of a grid cell.
     */
    protected void setRemoteViewSize() {
        m_remoteViewWidth = m_viewWidth / m_columnCnt;
        m_remoteViewHeight = m_viewHeight / m_rowCnt;
    }

    /**
     * Places the remote views shown in the grid, row by row, creating the records they lack and
     * dropping those beyond the count, and reports each changed frame.
     */
    protected void setRemoteViewRect() {
        if (m_expandIndex >= m_remoteViewCnt && m_expandIndex != 1000) {
            cancelExpand();
        }
        for (int i = 0; i < m_remoteView.length; i++) {
            if (i < m_remoteViewCnt) {
                if (m_remoteView[i] == null) {
                    m_remoteView[i] = new ViewInfo(true);
                }
                m_remoteView[i].setBaseRect((i % m_columnCnt) * m_remoteViewWidth,
                        (i / m_columnCnt) * m_remoteViewHeight, m_remoteViewWidth, m_remoteViewHeight);
                if (m_remoteViewCnt == 1) {
                    setMaxBitmapSize(m_remoteView[i]);
                } else {
                    setBitmapRect(m_remoteView[i]);
                }
            } else if (m_remoteView[i] != null) {
                m_remoteView[i] = null;
            } else {
                continue;
            }
            updateRemoteViewFrame(i);
        }
    }

    /**
     * The view that draws the surface. Rects are in surface pixels; a null rect clears the frame.
     */
    public interface ModelInterface {
        void cancelSelectRemoteView();

        void moveSelfView(Rect baseRect, Rect bitmapRect);

        void updateSelfViewImage(Bitmap image);

        void updateRemoteViewImage(Bitmap image, String userId, String name, int index);

        void selectRemoteView(int index, boolean selected);

        void updateSelfViewFrame(Rect baseRect, Rect bitmapRect, String userName);

        void updateRemoteViewFrame(Rect baseRect, Rect bitmapRect, String userId, String userName, int index,
                boolean drawFrame);
    }

    /**
     * Record of one view: base rect, bitmap rect, picture aspect, user and whether a frame is drawn.
     * The rect getters return copies.
     */
    static class ViewInfo {
        private final Rect m_baseRect = new Rect();
        private final Rect m_bitmapRect = new Rect();
        private float m_bitmapAspect = 0;
        private String m_userId = "";
        private String m_userName = "";
        private final boolean m_drawFrame;

        ViewInfo(boolean drawFrame) {
            m_drawFrame = drawFrame;
        }

        void setBaseRect(int left, int top, int width, int height) {
            m_baseRect.set(left, top, left + width, top + height);
        }

        Rect getBaseRect() {
            return new Rect(m_baseRect);
        }

        int getBaseLeft() {
            return m_baseRect.left;
        }

        int getBaseTop() {
            return m_baseRect.top;
        }

        int getBaseWidth() {
            return m_baseRect.width();
        }

        int getBaseHeight() {
            return m_baseRect.height();
        }

        void setBitmapRect(int left, int top, int width, int height) {
            m_bitmapRect.set(left, top, left + width, top + height);
        }

        Rect getBitmapRect() {
            return new Rect(m_bitmapRect);
        }

        float getBitmapAspect() {
            return m_bitmapAspect;
        }

        void setBitmapAspect(float aspect) {
            m_bitmapAspect = aspect;
        }

        String getUserId() {
            return m_userId;
        }

        void setUserId(String userId) {
            m_userId = userId;
        }

        String getUserName() {
            return m_userName;
        }

        void setUserName(String userName) {
            m_userName = userName;
        }

        boolean getDrawFrame() {
            return m_drawFrame;
        }
    }
}
