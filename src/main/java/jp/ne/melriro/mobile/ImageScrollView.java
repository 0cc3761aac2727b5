/*
 * Builds a horizontal strip of video tiles: a fixed self tile on the left, a thin white divider,
 * then a horizontally scrolling row of remote tiles. Scroll, size, touch and long-press events go
 * to a registered ImageScrollListener. Tiles are MainImageView instances found again by tag: the
 * self tile carries the integer 1000, remote tiles carry their remote number, and containers carry
 * string tags. Every interface method that changes views posts its work to a main-looper Handler,
 * so callers on other threads are served in call order. m_selectViewNum holds the selected tile,
 * blocks scrolling while set, and tells cancelSelectView which frame to restore.
 */
package jp.ne.melriro.mobile;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import jp.ne.melriro.core.LiveOn;

public class ImageScrollView extends LinearLayout implements ImageManyModel.ImageScrollInterface {
    private Context m_context;
    private Handler m_mainHandler;
    /**
     * Null until setImageScrollViewListener is called; most callbacks check for null before use.
     */
    private ImageScrollListener m_listener = null;

    /**
     * -1 means nothing is selected, 1000 means the self tile, and any other value is a remote
     * number.
     */
    private int m_selectViewNum = -1;

    public static final int VIEW_ID = 1;

    /**
     * String tags never equal the Integer tags used on tiles, so container and tile lookups cannot
     * collide.
     */
    public static final String TAG_SELF_VIEW_AREA = "selfViewArea";
    public static final String TAG_REMOTE_VIEW_AREA = "remoteViewArea";

    public static final String TAG_SCROLL_VIEW = "scrollView";

    public ImageScrollView(Context context, int screenType, boolean duoLayout, String selfViewName) {
        super(context);
        m_context = context;
        m_mainHandler = new Handler(Looper.getMainLooper());

        setOrientation(LinearLayout.HORIZONTAL);
        if (LiveOn.isSupportSdk(Build.VERSION_CODES.M)) {
            setBackgroundColor(this.getResources().getColor(R.color.scroll_background, null));
        } else {
            setBackgroundColor(this.getResources().getColor(R.color.scroll_background));
        }
        setId(ImageScrollView.VIEW_ID);

        int viewWidth;
        int viewHeight;
        // Tile size scales from s_width in landscape and s_height otherwise, at a 4:3 ratio with
        // integer truncation; for example 2000 gives 280 by 210.
        if (screenType == Configuration.ORIENTATION_LANDSCAPE) {
            viewWidth = MainActivity.s_width * 7 / 50;
            viewHeight = MainActivity.s_width * 21 / 200;
        } else {
            viewWidth = MainActivity.s_height * 7 / 50;
            viewHeight = MainActivity.s_height * 21 / 200;
        }

        // The self area is a quarter wider than the tile, e.g. 280 + 70 = 350, leaving room around
        // the centred tile.
        int selfAreaWidth = viewWidth + (viewWidth / 4);
        LinearLayout selfViewArea = new LinearLayout(m_context);
        selfViewArea.setLayoutParams(new LayoutParams(selfAreaWidth, LayoutParams.MATCH_PARENT));
        selfViewArea.setGravity(Gravity.CENTER);
        selfViewArea.setTag(TAG_SELF_VIEW_AREA);
        addView(selfViewArea);

        // Every later lookup of the self tile uses this same literal 1000, so it must stay
        // distinct from remote numbers.
        int selfNum = 1000;
        MainImageView selfViewFrame = new MainImageView(m_context, selfViewName);
        selfViewFrame.setLayoutParams(new LayoutParams(viewWidth, viewHeight));
        selfViewFrame.setTag(selfNum);
        selfViewArea.addView(selfViewFrame);

        LinearLayout dividingLine = new LinearLayout(context);
        dividingLine.setBackgroundColor(Color.WHITE);
        // The divider is one scaledDensity unit wide truncated to int, e.g. 2.75 gives 2 px.
        dividingLine.setLayoutParams(new LayoutParams((int) this.getResources().getDisplayMetrics().scaledDensity, LayoutParams.MATCH_PARENT));
        addView(dividingLine);

        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context) {

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                // Scrolling is disabled while a view is selected
                if (m_selectViewNum < 0) {
                    // Only passing the event to super scrolls the row, so a selection freezes
                    // scrolling; returning true still consumes every event.
                    super.onTouchEvent(e);
                }
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    if (m_listener != null) {
                        // The fixed argument 1 matches what the tile touch listeners report.
                        m_listener.onTouchUp(1);
                    }
                }
                return true;
            }

            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                if (m_listener != null) {
                    m_listener.onScrollChanged(l);
                }
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                // Size is reported only when the layout bounds actually change, not on every
                // layout pass.
                if (changed) {
                    if (m_listener != null) {
                        m_listener.onChangeScrollViewSize(this.getWidth(), this.getHeight());
                    }
                }
            }
        };

        horizontalScrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        horizontalScrollView.setTag(TAG_SCROLL_VIEW);
        // INVISIBLE rather than GONE keeps the scroll area's space in the layout while hidden.
        if (!duoLayout) {
            horizontalScrollView.setVisibility(INVISIBLE);
        }
        addView(horizontalScrollView);

        LinearLayout remoteViewsWrapper = new LinearLayout(context);
        remoteViewsWrapper.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (screenType == Configuration.ORIENTATION_PORTRAIT) {
            // Right padding equal to the tile height; setScrollViewLayout later replaces it with a
            // caller-supplied value.
            remoteViewsWrapper.setPadding(0, 0, viewHeight, 0);
        }
        remoteViewsWrapper.setOrientation(HORIZONTAL);
        remoteViewsWrapper.setGravity(Gravity.CENTER_VERTICAL);
        remoteViewsWrapper.setTag(TAG_REMOTE_VIEW_AREA);
        // The wrapper is the one direct child a HorizontalScrollView accepts; remote tiles go
        // inside it.
        horizontalScrollView.addView(remoteViewsWrapper);
    }

    /**
     * In duo layout the self tile drops long-press handling; otherwise long press reports 1000 and
     * touch-up reports 1. Both listeners return false so the view's own handling still runs.
     */
    private void setSelfViewLayout(boolean duoLayout) {
        m_mainHandler.post(() -> {
            LinearLayout selfViewContainer = this.findViewWithTag(TAG_SELF_VIEW_AREA);
            MainImageView selfViewFrame = selfViewContainer.findViewWithTag(1000);
            setViewLayout(selfViewFrame, duoLayout);
            if (duoLayout) {
                selfViewFrame.setOnLongClickListener(null);
            } else {
                selfViewFrame.setOnLongClickListener(v -> {
                    m_listener.onLongPress(1000);
                    return false;
                });
                selfViewFrame.setOnTouchListener((v, e) -> {
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        if (m_listener != null) {
                            m_listener.onTouchUp(1);
                        }
                    }
                    return false;
                });
            }
        });
    }

    /**
     * The new tile is appended at the end of the row; its long-press reads the tag at press time,
     * so it reports the number as renumbered by later removals.
     */
    private void addRemoteView(int remoteNum, String remoteName, int viewWidth, int viewHeight, int marginSize) {
        m_mainHandler.post(() -> {
            MainImageView remoteView = new MainImageView(m_context, remoteName);
            LayoutParams params = new LayoutParams(viewWidth, viewHeight);
            params.setMargins(marginSize, 0, marginSize, 0);
            remoteView.setLayoutParams(params);
            remoteView.setTag(remoteNum);
            remoteView.setOnLongClickListener(v -> {
                m_listener.onLongPress((int) v.getTag());
                return false;
            });
            remoteView.setOnTouchListener((v, e) -> {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    if (m_listener != null) {
                        m_listener.onTouchUp(1);
                    }
                }
                return false;
            });

            LinearLayout remoteViewsWrapper = this.findViewWithTag(TAG_REMOTE_VIEW_AREA);
            remoteViewsWrapper.addView(remoteView);
        });
    }

    /**
     * After removal, tiles with larger tags shift down by one so numbers stay consecutive. With
     * tags 0 to 3, removing 1 leaves three children, so i runs 2 to 3 and tags 2 and 3 become 1
     * and 2.
     */
    private void removeRemoteView(int remoteNum) {
        m_mainHandler.post(() -> {
            LinearLayout remoteViewsWrapper = this.findViewWithTag(TAG_REMOTE_VIEW_AREA);
            MainImageView targetView = remoteViewsWrapper.findViewWithTag(remoteNum);
            remoteViewsWrapper.removeView(targetView);

            // Shift the tags of the following views down by one
            for (int i = remoteNum + 1; i <= remoteViewsWrapper.getChildCount(); i++) {
                MainImageView remote = remoteViewsWrapper.findViewWithTag(i);
                remote.setTag(i - 1);
            }
        });
    }

    private void removeAllRemoteView() {
        m_mainHandler.post(() -> {
            LinearLayout remoteViewsWrapper = this.findViewWithTag(TAG_REMOTE_VIEW_AREA);
            remoteViewsWrapper.removeAllViews();
        });
    }

    private void setRemoteViewLayout(boolean duoLayout, int remoteNum) {
        m_mainHandler.post(() -> {
            LinearLayout remoteViewsWrapper = this.findViewWithTag(TAG_REMOTE_VIEW_AREA);
            MainImageView view = remoteViewsWrapper.findViewWithTag(remoteNum);
            setViewLayout(view, duoLayout);
        });
    }

    /**
     * Portrait applies the given right padding; any other orientation clears it.
     */
    private void setScrollViewLayout(int screenType, int portraitPadding) {
        m_mainHandler.post(() -> {
            LinearLayout remoteViewsWrapper = this.findViewWithTag(TAG_REMOTE_VIEW_AREA);
            if (screenType == Configuration.ORIENTATION_PORTRAIT) {
                remoteViewsWrapper.setPadding(0, 0, portraitPadding, 0);
            } else {
                remoteViewsWrapper.setPadding(0, 0, 0, 0);
            }
        });
    }

    /**
     * Hides or shows the whole scrolling row at once, not individual tiles.
     */
    private void setAllRemoteViewVisibility(boolean duoLayout) {
        m_mainHandler.post(() -> {
            HorizontalScrollView view = this.findViewWithTag(TAG_SCROLL_VIEW);
            view.setVisibility(duoLayout ? View.VISIBLE : View.INVISIBLE);
        });
    }

    /**
     * Runs on the calling thread; each caller invokes it inside a posted runnable. Duo layout
     * hides the image and frame, leaving a gray name on a white shadow.
     */
    private void setViewLayout(MainImageView view, boolean duoLayout) {
        if (duoLayout) {
            view.setBitmapVisibility(false);
            view.setFrameVisibility(false);
            view.setNameColor(Color.GRAY, Color.WHITE);
        } else {
            view.setBitmapVisibility(true);
            view.setFrameVisibility(true);
            view.setNameColor(Color.WHITE, Color.BLACK);
        }
    }

    /**
     * Resource lookups run on the caller's thread and only the view change is posted. With
     * scaledDensity 3.0, a selected frame is 9 px (18 on a tablet) and an unselected one 6 px.
     */
    private void setSelectViewFrame(int selectNum, boolean isSelected) {
        int frameScale = 1;
        int frameSize;
        int selectColor;
        if (isSelected) {
            frameSize = (int) (3.0F * this.getResources().getDisplayMetrics().scaledDensity);
            if (AppModule.isTablet()) {
                frameScale = 2;
            }
            frameSize = frameSize * frameScale;
            if (LiveOn.isSupportSdk(Build.VERSION_CODES.M)) {
                selectColor = this.getResources().getColor(R.color.view_frame_select, null);
            } else {
                selectColor = this.getResources().getColor(R.color.view_frame_select);
            }
        } else {
            frameSize = (int) (2.0F * this.getResources().getDisplayMetrics().scaledDensity);
            if (LiveOn.isSupportSdk(Build.VERSION_CODES.M)) {
                selectColor = this.getResources().getColor(R.color.view_frame, null);
            } else {
                selectColor = this.getResources().getColor(R.color.view_frame);
            }
        }

        // Copied into an effectively final local so the lambda can capture it.
        int fixedFrameSize = frameSize;
        m_mainHandler.post(() -> {
            LinearLayout viewsWrapper;
            // Tag 1000 sends the lookup to the self container; any other number searches the
            // remote row.
            if (selectNum == 1000) {
                viewsWrapper = this.findViewWithTag(TAG_SELF_VIEW_AREA);
            } else {
                viewsWrapper = this.findViewWithTag(TAG_REMOTE_VIEW_AREA);
            }
            MainImageView targetView = viewsWrapper.findViewWithTag(selectNum);
            targetView.setFrameParam(fixedFrameSize, selectColor);
        });
    }

    @Override
    public void updateSelfViewImage(Bitmap frameBitmap) {
        m_mainHandler.post(() -> {
            LinearLayout viewsWrapper = this.findViewWithTag(TAG_SELF_VIEW_AREA);
            MainImageView view = viewsWrapper.findViewWithTag(1000);
            // drawBitmap ignores a null bitmap, leaving the previous image shown.
            view.drawBitmap(frameBitmap);
        });
    }

    @Override
    public void updateSelfViewFrame(int viewWidth, int viewHeight) {
        m_mainHandler.post(() -> {
            LinearLayout viewsWrapper = this.findViewWithTag(TAG_SELF_VIEW_AREA);
            MainImageView selfViewFrame = viewsWrapper.findViewWithTag(1000);
            selfViewFrame.setLayoutParams(new LayoutParams(viewWidth, viewHeight));
        });
    }

    @Override
    public void updateRemoteViewImage(Bitmap frameBitmap, int remoteNum) {
        m_mainHandler.post(() -> {
            LinearLayout remoteViewsWrapper = this.findViewWithTag(TAG_REMOTE_VIEW_AREA);
            MainImageView remote = remoteViewsWrapper.findViewWithTag(remoteNum);
            remote.drawBitmap(frameBitmap);
        });
    }

    @Override
    public void addRemoteViewImage(int remoteNum, String remoteName, int viewWidth, int viewHeight, int marginSize) {
        addRemoteView(remoteNum, remoteName, viewWidth, viewHeight, marginSize);
    }

    @Override
    public void deleteRemoteView(int remoteNum) {
        removeRemoteView(remoteNum);
    }

    @Override
    public void deleteAllRemoteView() {
        removeAllRemoteView();
    }

    @Override
    public void changeSpeechRightMany(boolean hasSpeech) {
        setSelfViewLayout(hasSpeech);
    }

    @Override
    public void changeManySpeaker(int remoteNum, boolean isSpeaker) {
        setRemoteViewLayout(isSpeaker, remoteNum);
    }

    @Override
    public void changeScrollViewLayout(int screenType, int portraitPadding) {
        setScrollViewLayout(screenType, portraitPadding);
    }

    /**
     * Changes no views here; the remote tile's visibility is left to the listener.
     */
    @Override
    public void changeRemoteViewVisibility(int remoteNum, boolean isReception) {
        if (m_listener != null) {
            m_listener.onChangeRemoteViewVisibility(remoteNum, isReception);
        }
    }

    @Override
    public void changeRemoteViewState(boolean duoLayout) {
        setAllRemoteViewVisibility(duoLayout);
    }

    @Override
    public void selectRemoteView(int remoteNum, boolean isSelected) {
        setSelectViewFrame(remoteNum, isSelected);
        // Stored so onTouchEvent stops scrolling and cancelSelectView knows which frame to
        // restore.
        m_selectViewNum = isSelected ? remoteNum : -1;
    }

    @Override
    public void selectSelfView(boolean isSelected) {
        setSelectViewFrame(1000, isSelected);
        m_selectViewNum = isSelected ? 1000 : -1;
    }

    @Override
    public void cancelSelectView() {
        // -1: nothing is selected, so no frame is to be reset.
        if (m_selectViewNum != -1) {
            setSelectViewFrame(m_selectViewNum, false);
        }
        m_selectViewNum = -1;
    }

    /**
     * Clears the handler, so the posting methods need it and must not be called after this.
     */
    @Override
    public void mainScreenOnDestroy() {
        m_context = null;
        m_listener = null;
        m_mainHandler = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (m_listener != null) {
            // Only the new orientation value is forwarded.
            m_listener.onConfigurationChanged(newConfig.orientation);
        }
    }

    public void setImageScrollViewListener(ImageScrollListener listener) {
        m_listener = listener;
    }

    /**
     * Callbacks raised from this view; onTouchUp is always given 1 here.
     */
    public interface ImageScrollListener {
        void onScrollChanged(int scrollX);
        void onChangeScrollViewSize(int width, int height);
        void onChangeRemoteViewVisibility(int remoteNum, boolean isReception);
        void onLongPress(int viewNum);
        void onTouchUp(int num);
        void onConfigurationChanged(int screenType);
    }

}
