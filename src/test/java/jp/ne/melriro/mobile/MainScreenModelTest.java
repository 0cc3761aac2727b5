/*
 * Builds a SurfaceManyModel directly with a recording view callback and checks the rectangles it
 * reports for the self view and up to three remote views. The model gets its surface size and
 * orientation in setUp, before any speakers or gestures. Each test then sets speakers, drags or
 * double taps, and compares the last rectangle reported for each view with expected values. The
 * callback keeps only the newest base rectangle and user id per index, so a null slot means none
 * was reported or the last one was null.
 */
package jp.ne.melriro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The meeting surface's layout rules (MainScreenModel through SurfaceManyModel) on an 800 x 600
 * surface, with the speech right.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenModelTest {
    /**
     * The whole surface, which is also the rectangle an expanded view takes.
     */
    private static final Rect SURFACE = new Rect(0, 0, 800, 600);

    /**
     * One slot per remote index; asking for five speakers still fills only these three.
     */
    private final Rect[] m_remote = new Rect[3];
    private final String[] m_remoteUser = new String[3];
    /**
     * The self view's last reported rectangle; both move and frame updates write it.
     */
    private Rect m_self;
    private SurfaceManyModel m_model;

    /**
     * Only the two frame callbacks and the self move are recorded; the others do nothing.
     */
    private final MainScreenModel.ModelInterface m_view = new MainScreenModel.ModelInterface() {
        @Override
        public void cancelSelectRemoteView() {
        }

        @Override
        public void moveSelfView(Rect baseRect, Rect bitmapRect) {
            m_self = baseRect;
        }

        @Override
        public void updateSelfViewImage(Bitmap image) {
        }

        @Override
        public void updateRemoteViewImage(Bitmap image, String userId, String name, int index) {
        }

        @Override
        public void selectRemoteView(int index, boolean selected) {
        }

        @Override
        public void updateSelfViewFrame(Rect baseRect, Rect bitmapRect, String userName) {
            m_self = baseRect;
        }

        @Override
        public void updateRemoteViewFrame(Rect baseRect, Rect bitmapRect, String userId, String userName, int index,
                                          boolean drawFrame) {
            m_remote[index] = baseRect;
            m_remoteUser[index] = userId;
        }
    };

    @Before
    public void setUp() {
        // The started activity supplies the controller the model uses, and speech right is set on
        // it before the model is built.
        MainActivity activity = AppTestSupport.start();
        activity.getController().getUserInfo().setSpeechRight(true);
        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        m_model = new SurfaceManyModel(m_view, 800, 600, 3, 0, picture, picture, activity.getController());
        // Created and then changed at the same 800 x 600 landscape size, so the layout fills
        // SURFACE before any gesture.
        m_model.onSurfaceCreated(800, 600, Configuration.ORIENTATION_LANDSCAPE);
        m_model.onSurfaceChanged(800, 600, Configuration.ORIENTATION_LANDSCAPE, false, false, 0);
        m_model.setSelfViewImage(picture);
    }

    /**
     * Sets the speaker count first, then gives each index a 16 by 9 picture, passing the user id
     * as the name too.
     */
    private void speakers(String... userIds) {
        m_model.onChangeManySpeakerNum(userIds.length);
        Bitmap picture = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < userIds.length; i++) {
            m_model.setRemoteViewImage(picture, userIds[i], userIds[i], i);
        }
    }

    @Test
    public void draggedSelfViewStaysInsideTheSurface() {
        Rect start = new Rect(m_self);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, start.centerX(), start.centerY(), 0);
        MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 2000, -500, 0);
        m_model.onDown(start.centerX(), start.centerY());
        // In Android's scroll callback a negative distanceX means a move right and a positive
        // distanceY a move up. These values push the view far past the top-right corner, and it
        // ends clamped there with its width unchanged.
        m_model.onScroll(down, move, -5000, 5000);

        assertEquals(start.width(), m_self.width());
        assertEquals(800, m_self.right);
        assertEquals(0, m_self.top);

        // A drag that starts outside the self view leaves it where it is.
        Rect moved = new Rect(m_self);
        MotionEvent elsewhere = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 590, 0);
        // (10, 590) is near the bottom-left corner, outside the self view that now sits top right.
        m_model.onDown(10, 590);
        m_model.onScroll(elsewhere, move, 300, 0);
        assertEquals(moved, m_self);
    }

    @Test
    public void doubleTapExpandsAViewAndAgainCancels() {
        speakers("a", "b");
        Rect cell = new Rect(m_remote[1]);
        // cell.top + 1 taps just inside the top edge of view 1.
        m_model.onDoubleTap(cell.centerX(), cell.top + 1, false, true, true);
        assertEquals(SURFACE, m_remote[1]);

        // While one view is expanded the self view does not expand.
        m_model.onDoubleTap(m_self.centerX(), m_self.centerY(), true, true, false);
        assertTrue(m_self.width() < 800);

        // The same double tap while view 1 is expanded gives it back its earlier rectangle.
        m_model.onDoubleTap(cell.centerX(), cell.top + 1, false, true, true);
        assertEquals(cell, m_remote[1]);

        // With nothing expanded, the self view's double tap now makes it fill the surface.
        m_model.onDoubleTap(m_self.centerX(), m_self.centerY(), true, true, false);
        assertEquals(SURFACE, m_self);
    }

    @Test
    public void deletingAViewMovesTheLaterOnesUp() {
        speakers("a", "b", "c");
        // Expands view 2, "c", before the delete.
        m_model.onDoubleTap(m_remote[2].centerX(), m_remote[2].centerY(), false, true, true);

        // Deleting index 0 moves b and c down one index each and reports slot 2 with a null
        // rectangle.
        m_model.deleteRemoteView(0);

        assertEquals("b", m_remoteUser[0]);
        assertEquals("c", m_remoteUser[1]);
        assertNull(m_remote[2]);
        // The expanded view moved with its participant.
        assertEquals(SURFACE, m_remote[1]);
    }

    @Test
    public void shownViewsAreCappedAtTheMaximum() {
        m_model.onChangeManySpeakerNum(5);
        for (int i = 0; i < 3; i++) {
            assertNotNull(m_remote[i]);
        }
        // 3 views in landscape: 2 columns, 2 rows.
        assertEquals(new Rect(0, 0, 400, 300), m_remote[0]);
        // In the 2 x 2 grid each view is 400 by 300; view 0 is top left and view 2 is the left
        // cell of the second row.
        assertEquals(new Rect(0, 300, 400, 600), m_remote[2]);

        // A single speaker takes the whole surface, and slots 1 and 2 are reported empty.
        m_model.onChangeManySpeakerNum(1);
        assertEquals(SURFACE, m_remote[0]);
        assertNull(m_remote[1]);
        assertNull(m_remote[2]);
    }
}
