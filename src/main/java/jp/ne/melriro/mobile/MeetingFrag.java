package jp.ne.melriro.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import jp.ne.melriro.presentation.controller.ActivityController;

/**
 * The meeting screen (103): a surface showing the self view and the speakers' views where
 * SurfaceManyModel lays them out, the built-in camera's TextureView beneath it, and the strip of
 * participants (ImageScrollView, driven through ImageManyModel). Every method runs on the main
 * thread.
 */
public class MeetingFrag extends Fragment implements MainScreenModel.ModelInterface,
        ImageScrollView.ImageScrollListener {

    private MainActivity m_activity;
    private SurfaceManyModel m_model;
    private int m_selfViewSize = MainScreenModel.SELF_VIEW_SIZE_NORMAL;
    private ImageManyModel m_stripModel;
    private SurfaceView m_surface;
    private Bitmap m_cameraOff;

    /** Self view as last reported; null rects while it is not shown. */
    Rect m_selfBase;
    private Rect m_selfBitmap;
    private Bitmap m_selfImage;

    /** Remote views by index as last reported, and the pictures by user id. */
    Rect[] m_remoteBase;
    private Rect[] m_remoteBitmap;
    String[] m_remoteUserId;
    private String[] m_remoteUserName;
    private boolean[] m_remoteDrawFrame;
    private final Map<String, Bitmap> m_remoteImages = new HashMap<>();
    private int m_selectIndex = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        m_activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActivityController controller = m_activity.getController();
        int orientation = getResources().getConfiguration().orientation;
        int maxRemoteViewCnt = MainActivity.getRemoteViewCnt();

        m_cameraOff = makePicture(getResources().getColor(R.color.grey700, null));
        Bitmap noImage = makePicture(getResources().getColor(R.color.view_background, null));
        m_remoteBase = new Rect[maxRemoteViewCnt];
        m_remoteBitmap = new Rect[maxRemoteViewCnt];
        m_remoteUserId = new String[maxRemoteViewCnt];
        m_remoteUserName = new String[maxRemoteViewCnt];
        m_remoteDrawFrame = new boolean[maxRemoteViewCnt];

        LinearLayout base = new LinearLayout(m_activity);
        base.setOrientation(LinearLayout.VERTICAL);
        base.setBackgroundColor(Color.BLACK);

        // The camera's TextureView must be on screen for its surface to become available; the
        // surface view covers it.
        FrameLayout surfaceArea = new FrameLayout(m_activity);
        surfaceArea.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextureView cameraView = m_activity.getCameraView().getView();
        if (cameraView.getParent() != null) {
            ((ViewGroup) cameraView.getParent()).removeView(cameraView);
        }
        surfaceArea.addView(cameraView, new FrameLayout.LayoutParams(1, 1));
        m_surface = new SurfaceView(m_activity);
        surfaceArea.addView(m_surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        base.addView(surfaceArea);

        ImageScrollView strip = new ImageScrollView(m_activity, orientation, true,
                controller.getUserInfo().getUserName());
        int longSide = Math.max(MainActivity.s_width, MainActivity.s_height);
        strip.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, longSide * 21 / 160));
        base.addView(strip);

        m_model = new SurfaceManyModel(this, MainActivity.s_width, MainActivity.s_height, maxRemoteViewCnt, 0,
                m_cameraOff, noImage, controller);
        m_stripModel = new ImageManyModel(strip, this);

        // A screen made again (after the shared-screen viewer) shows the meeting as it stands.
        for (MainActivity.ClientInfo client : m_activity.m_clientList) {
            m_stripModel.addRemoteViewImage(client.m_userId, client.m_userName);
        }
        m_model.onChangeManySpeakerNum(m_activity.getSpeakerNum());
        changeSpeechRight(controller.getUserInfo().hasSpeechRightMany(), controller.isCameraOpen());
        return base;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        m_stripModel.mainScreenOnDestroy();
        m_surface = null;
    }

    // ------------------------------------------------------
    // Called by MainActivity.
    // ------------------------------------------------------

    /**
     * Own video: the picture of the latest frame, or the camera-off picture.
     */
    void setSelfImage(Bitmap image) {
        m_model.setSelfViewImage(image);
        m_stripModel.updateSelfViewImage(image);
    }

    void setCameraOff() {
        setSelfImage(m_cameraOff);
    }

    void addClient(String userId, String userName) {
        m_stripModel.addRemoteViewImage(userId, userName);
    }

    /**
     * A participant left: the speaker's view is removed (the views after it move up) and the tile.
     */
    void removeClient(String userId) {
        int index = findRemoteView(userId);
        if (index > -1) {
            m_model.deleteRemoteView(index);
        }
        m_stripModel.deleteRemoteView(userId);
        m_remoteImages.remove(userId);
        invalidate();
    }

    /**
     * A participant's picture goes to the speaker view showing the participant, or else to the
     * first empty speaker view, and to the participant's tile.
     */
    void setRemoteImage(String userId, String userName, Bitmap image) {
        int index = findRemoteView(userId);
        if (index < 0) {
            index = findRemoteView("");
        }
        if (index > -1) {
            m_remoteImages.put(userId, image);
            m_model.setRemoteViewImage(image, userId, userName, index);
        }
        m_stripModel.updateRemoteViewImage(userId, image);
    }

    void changeSpeakerNum(int speakerNum) {
        m_model.onChangeManySpeakerNum(speakerNum);
    }

    /**
     * Makes the self view one size larger (step 1) or smaller (step -1), within the model's sizes.
     */
    void changeSelfViewSize(int step, boolean cameraOpen) {
        m_selfViewSize = Math.max(MainScreenModel.SELF_VIEW_SIZE_SMALL,
                Math.min(MainScreenModel.SELF_VIEW_SIZE_LARGE, m_selfViewSize + step));
        m_model.setSelfViewSizeAndImage(m_activity.getController().getUserInfo().hasSpeechRightMany(), cameraOpen,
                m_selfViewSize);
        invalidate();
    }

    /**
     * Oneself got or lost the speech right, which decides where the self view shows.
     * @param cameraOpen false shows the camera-off picture in the self view, true the no-image
     *                   picture until a frame comes.
     */
    void changeSpeechRight(boolean hasSpeech, boolean cameraOpen) {
        m_model.onChangeSpeechRightMany(hasSpeech, cameraOpen);
        m_stripModel.changeSpeechRightMany(hasSpeech);
        invalidate();
    }

    /**
     * Draws an NV21 frame into the picture, scaled to the picture's size (nearest pixel), turned
     * by rotateMode (1: 90, 2: 270 degrees clockwise), then flipped by flipMode (1: left-right,
     * 2: upside down, 3: both).
     */
    static void drawFrame(byte[] nv21, int width, int height, Bitmap picture, int rotateMode, int flipMode) {
        int outWidth = picture.getWidth();
        int outHeight = picture.getHeight();
        int turnedWidth = (rotateMode == 0) ? width : height;
        int turnedHeight = (rotateMode == 0) ? height : width;
        int[] pixels = new int[outWidth * outHeight];
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                int tx = x * turnedWidth / outWidth;
                int ty = y * turnedHeight / outHeight;
                if (flipMode == 1 || flipMode == 3) {
                    tx = turnedWidth - 1 - tx;
                }
                if (flipMode == 2 || flipMode == 3) {
                    ty = turnedHeight - 1 - ty;
                }
                int sx = (rotateMode == 1) ? ty : (rotateMode == 2) ? width - 1 - ty : tx;
                int sy = (rotateMode == 1) ? height - 1 - tx : (rotateMode == 2) ? tx : ty;
                int luma = Math.max((nv21[sy * width + sx] & 0xff) - 16, 0) * 1192;
                int uv = width * height + (sy >> 1) * width + (sx & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = Math.min(Math.max(luma + 1634 * v, 0), 262143);
                int g = Math.min(Math.max(luma - 833 * v - 400 * u, 0), 262143);
                int b = Math.min(Math.max(luma + 2066 * u, 0), 262143);
                pixels[y * outWidth + x] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | (b >> 10);
            }
        }
        picture.setPixels(pixels, 0, outWidth, 0, 0, outWidth, outHeight);
    }

    // ------------------------------------------------------
    // MainScreenModel.ModelInterface.
    // ------------------------------------------------------

    @Override
    public void cancelSelectRemoteView() {
        m_selectIndex = -1;
        invalidate();
    }

    @Override
    public void moveSelfView(Rect baseRect, Rect bitmapRect) {
        m_selfBase = baseRect;
        m_selfBitmap = bitmapRect;
        invalidate();
    }

    @Override
    public void updateSelfViewImage(Bitmap image) {
        m_selfImage = image;
        invalidate();
    }

    @Override
    public void updateRemoteViewImage(Bitmap image, String userId, String name, int index) {
        invalidate();
    }

    @Override
    public void selectRemoteView(int index, boolean selected) {
        m_selectIndex = selected ? index : -1;
        invalidate();
    }

    @Override
    public void updateSelfViewFrame(Rect baseRect, Rect bitmapRect, String userName) {
        moveSelfView(baseRect, bitmapRect);
    }

    /**
     * A participant whose picture moves onto the surface, or off it, shows only the name in the
     * strip, or the picture again.
     */
    @Override
    public void updateRemoteViewFrame(Rect baseRect, Rect bitmapRect, String userId, String userName, int index,
                                      boolean drawFrame) {
        String oldUserId = m_remoteUserId[index];
        m_remoteBase[index] = baseRect;
        m_remoteBitmap[index] = bitmapRect;
        m_remoteUserId[index] = (baseRect == null) ? null : userId;
        m_remoteUserName[index] = userName;
        m_remoteDrawFrame[index] = drawFrame;
        if (oldUserId != null && !oldUserId.equals(userId)) {
            m_stripModel.changeManySpeaker(oldUserId, findRemoteView(oldUserId) > -1);
        }
        if (m_remoteUserId[index] != null && !m_remoteUserId[index].isEmpty()) {
            m_stripModel.changeManySpeaker(userId, true);
        }
        invalidate();
    }

    // ------------------------------------------------------
    // ImageScrollView.ImageScrollListener.
    // ------------------------------------------------------

    @Override
    public void onScrollChanged(int scrollX) {
    }

    @Override
    public void onChangeScrollViewSize(int width, int height) {
    }

    @Override
    public void onChangeRemoteViewVisibility(int remoteNum, boolean isReception) {
    }

    /**
     * A long press on a participant's tile opens the message editor for the participant.
     */
    @Override
    public void onLongPress(int viewNum) {
        String userId = m_stripModel.getUserId(viewNum);
        if (userId != null) {
            m_activity.openMessageEditor(userId, m_stripModel.getUserName(viewNum));
        }
    }

    @Override
    public void onTouchUp(int num) {
    }

    @Override
    public void onConfigurationChanged(int screenType) {
    }

    // ------------------------------------------------------
    // Private.
    // ------------------------------------------------------

    /**
     * @return the index of the speaker view showing the user ("" for an empty view), or -1.
     */
    private int findRemoteView(String userId) {
        for (int i = 0; i < m_remoteUserId.length; i++) {
            if (userId.equals(m_remoteUserId[i])) {
                return i;
            }
        }
        return -1;
    }

    private void invalidate() {
        if (m_surface != null) {
            m_surface.invalidate();
        }
    }

    /**
     * A 4:3 picture of one colour, for the camera-off and no-image pictures.
     */
    private static Bitmap makePicture(int color) {
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        return picture;
    }

    /**
     * Draws the views where the model put them, the self view on top, and passes touches to the
     * model.
     */
    private class SurfaceView extends View {
        private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GestureDetector m_detector;
        private boolean m_isCreated = false;

        SurfaceView(Context context) {
            super(context);
            m_paint.setTextSize(getResources().getDimension(R.dimen.font_size_SS));
            m_detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    m_model.onDown((int) e.getX(), (int) e.getY());
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    m_model.onScroll(e1, e2, distanceX, distanceY);
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    boolean isSelfTap = m_selfBase != null && m_selfBase.contains((int) e.getX(), (int) e.getY());
                    m_model.onDoubleTap((int) e.getX(), (int) e.getY(), isSelfTap, m_selfImage != null, !isSelfTap);
                    return true;
                }
            });
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            int orientation = getResources().getConfiguration().orientation;
            if (!m_isCreated) {
                m_isCreated = true;
                m_model.onSurfaceCreated(w, h, orientation);
            }
            m_model.onSurfaceChanged(w, h, orientation, false, false, 0);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return m_detector.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // An expanded remote view covers the others, so it is drawn after them.
            int expanded = m_model.m_expandIndex;
            for (int i = 0; i < m_remoteBase.length; i++) {
                if (i != expanded) {
                    drawRemoteView(canvas, i);
                }
            }
            if (expanded > -1 && expanded < m_remoteBase.length) {
                drawRemoteView(canvas, expanded);
            }
            if (m_selfBase != null) {
                drawView(canvas, m_selfBase, m_selfBitmap, m_selfImage, null, true, false);
            }
        }

        private void drawRemoteView(Canvas canvas, int index) {
            if (m_remoteBase[index] != null) {
                drawView(canvas, m_remoteBase[index], m_remoteBitmap[index],
                        m_remoteImages.get(m_remoteUserId[index]), m_remoteUserName[index],
                        m_remoteDrawFrame[index], index == m_selectIndex);
            }
        }

        private void drawView(Canvas canvas, Rect base, Rect bitmapRect, Bitmap image, String name,
                              boolean drawFrame, boolean selected) {
            m_paint.setStyle(Paint.Style.FILL);
            m_paint.setColor(getResources().getColor(R.color.view_background, null));
            canvas.drawRect(base, m_paint);
            if (image != null && bitmapRect != null) {
                canvas.drawBitmap(image, null, bitmapRect, null);
            }
            if (name != null && !name.isEmpty()) {
                m_paint.setColor(Color.WHITE);
                canvas.drawText(name, base.left + m_paint.getTextSize() / 2, base.bottom - m_paint.getTextSize() / 2, m_paint);
            }
            if (drawFrame) {
                m_paint.setStyle(Paint.Style.STROKE);
                m_paint.setStrokeWidth(2 * getResources().getDisplayMetrics().scaledDensity);
                m_paint.setColor(getResources().getColor(selected ? R.color.view_frame_select : R.color.view_frame, null));
                canvas.drawRect(base, m_paint);
            }
        }
    }
}
