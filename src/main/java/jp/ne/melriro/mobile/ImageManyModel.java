package jp.ne.melriro.mobile;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of the meeting screen's strip (ImageScrollView): keeps which participant each remote
 * number shows, drives the strip through ImageScrollInterface and passes the strip's events on
 * to the meeting screen. Remote numbers run 0..n-1 in the strip's order; 1000 is the self view.
 * The strip's listener is a member object: ImageManyModel cannot implement ImageScrollListener
 * itself, as ImageScrollView implements ImageScrollInterface (javac reports cyclic inheritance).
 */
public class ImageManyModel {
    private ImageScrollInterface m_scrollInterface;
    private ImageScrollView.ImageScrollListener m_listener;

    /** User ids and names by remote number. */
    private final List<String> m_remoteUserIds = new ArrayList<>();
    private final List<String> m_remoteUserNames = new ArrayList<>();

    /**
     * @param scrollView the strip; this model becomes its listener.
     * @param listener the meeting screen, told of the strip's events.
     */
    public ImageManyModel(ImageScrollView scrollView, ImageScrollView.ImageScrollListener listener) {
        m_scrollInterface = scrollView;
        m_listener = listener;
        scrollView.setImageScrollViewListener(m_scrollListener);
    }

    /**
     * Adds a tile at the end of the strip, sized as ImageScrollView sizes the self view.
     * @return the remote number of the tile.
     */
    public int addRemoteViewImage(String userId, String userName) {
        int remoteNum = m_remoteUserIds.size();
        m_remoteUserIds.add(userId);
        m_remoteUserNames.add(userName);
        // The strip's views are 7/50 of the longer screen side wide and 4:3, with an eighth of
        // the width as margin on each side.
        int longSide = Math.max(MainActivity.s_width, MainActivity.s_height);
        int viewWidth = longSide * 7 / 50;
        m_scrollInterface.addRemoteViewImage(remoteNum, userName, viewWidth, longSide * 21 / 200, viewWidth / 8);
        return remoteNum;
    }

    /**
     * Shows a picture in the participant's tile; ignored when the participant has none.
     */
    public void updateRemoteViewImage(String userId, Bitmap image) {
        int remoteNum = m_remoteUserIds.indexOf(userId);
        if (remoteNum > -1) {
            m_scrollInterface.updateRemoteViewImage(image, remoteNum);
        }
    }

    /**
     * Removes the participant's tile; the tiles after it move down one number.
     */
    public void deleteRemoteView(String userId) {
        int remoteNum = m_remoteUserIds.indexOf(userId);
        if (remoteNum < 0) {
            return;
        }
        m_remoteUserIds.remove(remoteNum);
        m_remoteUserNames.remove(remoteNum);
        m_scrollInterface.deleteRemoteView(remoteNum);
    }

    public void updateSelfViewImage(Bitmap image) {
        m_scrollInterface.updateSelfViewImage(image);
    }

    /**
     * A self view with the speech right shows only its name (its picture is on the surface) and
     * takes no long-press.
     */
    public void changeSpeechRightMany(boolean hasSpeech) {
        m_scrollInterface.changeSpeechRightMany(hasSpeech);
    }

    /**
     * A speaker's tile shows only the name, as the speaker's picture is on the surface.
     */
    public void changeManySpeaker(String userId, boolean isSpeaker) {
        int remoteNum = m_remoteUserIds.indexOf(userId);
        if (remoteNum > -1) {
            m_scrollInterface.changeManySpeaker(remoteNum, isSpeaker);
        }
    }

    /**
     * @return the user id shown by the remote number, or null (also for 1000, the self view).
     */
    public String getUserId(int remoteNum) {
        return (remoteNum >= 0 && remoteNum < m_remoteUserIds.size()) ? m_remoteUserIds.get(remoteNum) : null;
    }

    /**
     * @return the user name shown by the remote number, or null.
     */
    public String getUserName(int remoteNum) {
        return (remoteNum >= 0 && remoteNum < m_remoteUserNames.size()) ? m_remoteUserNames.get(remoteNum) : null;
    }

    public void mainScreenOnDestroy() {
        m_scrollInterface.mainScreenOnDestroy();
        m_remoteUserIds.clear();
        m_remoteUserNames.clear();
        m_scrollInterface = null;
        m_listener = null;
    }

    /**
     * Passes the strip's events on to the meeting screen.
     */
    private final ImageScrollView.ImageScrollListener m_scrollListener = new ImageScrollView.ImageScrollListener() {
        @Override
        public void onScrollChanged(int scrollX) {
            m_listener.onScrollChanged(scrollX);
        }

        @Override
        public void onChangeScrollViewSize(int width, int height) {
            m_listener.onChangeScrollViewSize(width, height);
        }

        @Override
        public void onChangeRemoteViewVisibility(int remoteNum, boolean isReception) {
            m_listener.onChangeRemoteViewVisibility(remoteNum, isReception);
        }

        @Override
        public void onLongPress(int viewNum) {
            m_listener.onLongPress(viewNum);
        }

        @Override
        public void onTouchUp(int num) {
            m_listener.onTouchUp(num);
        }

        /**
         * Sets the strip's portrait gap (the view height, as the strip starts with) and passes the
         * change on.
         */
        @Override
        public void onConfigurationChanged(int screenType) {
            m_scrollInterface.changeScrollViewLayout(screenType, Math.max(MainActivity.s_width, MainActivity.s_height) * 21 / 200);
            m_listener.onConfigurationChanged(screenType);
        }
    };

    /**
     * The strip as the model drives it. Every call may come from any thread.
     */
    public interface ImageScrollInterface {
        void updateSelfViewImage(Bitmap frameBitmap);

        void updateSelfViewFrame(int viewWidth, int viewHeight);

        void updateRemoteViewImage(Bitmap frameBitmap, int remoteNum);

        void addRemoteViewImage(int remoteNum, String remoteName, int viewWidth, int viewHeight, int marginSize);

        void deleteRemoteView(int remoteNum);

        void deleteAllRemoteView();

        void changeSpeechRightMany(boolean hasSpeech);

        void changeManySpeaker(int remoteNum, boolean isSpeaker);

        void changeScrollViewLayout(int screenType, int portraitPadding);

        void changeRemoteViewVisibility(int remoteNum, boolean isReception);

        void changeRemoteViewState(boolean duoLayout);

        void selectRemoteView(int remoteNum, boolean isSelected);

        void selectSelfView(boolean isSelected);

        void cancelSelectView();

        void mainScreenOnDestroy();
    }
}
