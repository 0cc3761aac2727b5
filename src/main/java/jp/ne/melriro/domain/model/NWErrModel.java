/*
 * Detects a swipe that starts at a view's left edge: setTouchLeftEdge records whether the touch
 * began in the leftmost twentieth of the width, and isSwipeFromLeftEdge is true once such a touch
 * passes one fifth of it.
 */
package jp.ne.melriro.domain.model;

import android.view.MotionEvent;
import android.view.View;

public class NWErrModel extends BaseFragmentModel {

    private boolean m_swipeFromLeftEdge;

    public NWErrModel() {
        m_swipeFromLeftEdge = false;
    }

    public void setTouchLeftEdge(View view, MotionEvent event) {
        m_swipeFromLeftEdge = event.getX() < (view.getWidth() / 20);
    }

    public boolean isSwipeFromLeftEdge(View view, MotionEvent event) {
        return m_swipeFromLeftEdge && event.getX() > (view.getWidth() / 5);
    }
}
