package jp.ne.melriro.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import jp.ne.melriro.presentation.controller.InfoAccessor;

/**
 * Draws a shared screen. The received picture is kept in a bitmap; the application rectangle of the
 * desktop is fitted to the view keeping its aspect, then zoomed by a pinch and panned by a drag.
 * The apShare* calls may come from any thread.
 */
public class APShareView extends View {

    /** Zoom range over the fitted size. Equal values (the default) disable the pinch. */
    public float m_minScale = 1.0f;
    public float m_maxScale = 1.0f;

    private final ScaleGestureDetector m_scaleDetector;
    private final GestureDetector m_gestureDetector;
    private final Matrix m_matrix = new Matrix();

    private Bitmap m_picture = null;
    /** Shown part of the desktop, in desktop coordinates. */
    private Rect m_appRect = null;
    /** Picture size / desktop size, times 256. */
    private int m_kx256 = 256;
    private int m_ky256 = 256;

    private float m_scale = 1.0f;
    private float m_panX = 0.0f;
    private float m_panY = 0.0f;

    public APShareView(Context context, APShareFragment fragment, InfoAccessor infoAccessor) {
        super(context);

        m_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        m_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                m_panX -= dx;
                m_panY -= dy;
                clampPan();
                invalidate();
                return true;
            }
        });
    }

    /**
     * Makes a blank picture of the desktop size. Returns false if it cannot be made.
     */
    public boolean apShareStart(short deskTopWidth, short deskTopHeight, Rect applicationRect) {
        try {
            Bitmap picture = Bitmap.createBitmap(deskTopWidth, deskTopHeight, Bitmap.Config.ARGB_8888);
            synchronized (this) {
                m_picture = picture;
                m_kx256 = 256;
                m_ky256 = 256;
                m_appRect = (applicationRect == null || applicationRect.isEmpty())
                        ? new Rect(0, 0, deskTopWidth, deskTopHeight) : new Rect(applicationRect);
            }
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            Logger.e("APShareView", "apShareStart(): " + e);
            return false;
        }
        postInvalidate();
        return true;
    }

    /**
     * Copies ARGB pixels, row by row, into the picture rectangle x0 <= x < x1, y0 <= y < y1.
     * A rectangle outside the picture or short of pixels is dropped.
     */
    public void apShareRect(short x0, short y0, short x1, short y1, int[] pixels, int attr) {
        int width = x1 - x0;
        int height = y1 - y0;
        synchronized (this) {
            if (m_picture == null || x0 < 0 || y0 < 0 || width <= 0 || height <= 0
                    || x1 > m_picture.getWidth() || y1 > m_picture.getHeight()
                    || pixels == null || pixels.length < width * height) {
                Logger.e("APShareView", "apShareRect(): dropped " + x0 + "," + y0 + "," + x1 + "," + y1);
                return;
            }
            m_picture.setPixels(pixels, 0, width, x0, y0, width, height);
        }
        postInvalidate();
    }

    /**
     * The picture becomes width x height, which is the desktop scaled by kx256/256 and ky256/256.
     */
    public void apShareResize(short width, short height, short kx256, short ky256) {
        if (kx256 <= 0 || ky256 <= 0) {
            return;
        }
        Bitmap picture;
        try {
            picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            Logger.e("APShareView", "apShareResize(): " + e);
            return;
        }
        synchronized (this) {
            if (m_picture == null) {
                picture.recycle();
                return;
            }
            m_picture.recycle();
            m_picture = picture;
            m_kx256 = kx256;
            m_ky256 = ky256;
        }
        postInvalidate();
    }

    /**
     * Frees the picture. Later calls are ignored.
     */
    public void destroy() {
        synchronized (this) {
            if (m_picture != null) {
                m_picture.recycle();
                m_picture = null;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        m_scaleDetector.onTouchEvent(event);
        m_gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clampPan();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this) {
            if (m_picture == null) {
                return;
            }
            float s = fitScale() * m_scale;
            float left = offsetX(s);
            float top = offsetY(s);
            // picture -> desktop -> application rectangle -> view
            m_matrix.setScale(256.0f / m_kx256, 256.0f / m_ky256);
            m_matrix.postTranslate(-m_appRect.left, -m_appRect.top);
            m_matrix.postScale(s, s);
            m_matrix.postTranslate(left, top);
            canvas.save();
            canvas.clipRect(left, top, left + m_appRect.width() * s, top + m_appRect.height() * s);
            canvas.drawBitmap(m_picture, m_matrix, null);
            canvas.restore();
        }
    }

    /** Zooms by factor keeping the focus point still. */
    private synchronized void zoom(float factor, float focusX, float focusY) {
        if (m_appRect == null) {
            return;
        }
        float scale = Math.max(m_minScale, Math.min(m_maxScale, m_scale * factor));
        float fit = fitScale();
        float left = focusX - (focusX - offsetX(fit * m_scale)) * scale / m_scale;
        float top = focusY - (focusY - offsetY(fit * m_scale)) * scale / m_scale;
        m_scale = scale;
        m_panX = left - (getWidth() - m_appRect.width() * fit * scale) / 2;
        m_panY = top - (getHeight() - m_appRect.height() * fit * scale) / 2;
        clampPan();
        invalidate();
    }

    /** Keeps a picture larger than the view covering it, and centres a smaller one. */
    private synchronized void clampPan() {
        if (m_appRect == null) {
            return;
        }
        float s = fitScale() * m_scale;
        float overX = Math.max(0, (m_appRect.width() * s - getWidth()) / 2);
        float overY = Math.max(0, (m_appRect.height() * s - getHeight()) / 2);
        m_panX = Math.max(-overX, Math.min(overX, m_panX));
        m_panY = Math.max(-overY, Math.min(overY, m_panY));
    }

    private float fitScale() {
        return Math.min((float) getWidth() / m_appRect.width(), (float) getHeight() / m_appRect.height());
    }

    private float offsetX(float s) {
        return (getWidth() - m_appRect.width() * s) / 2 + m_panX;
    }

    private float offsetY(float s) {
        return (getHeight() - m_appRect.height() * s) / 2 + m_panY;
    }
}
