/*
 * Controls the network error screen. A single-finger touch sequence goes to the model: ACTION_DOWN
 * records where the touch started, and each ACTION_MOVE asks whether it is a swipe from the left
 * edge, which switches to screen 101. The retry button switches to screen 102 only while the
 * activity reports a network connection. Both paths need m_acInterface to be set.
 */
package jp.ne.melriro.presentation.controller;

import android.view.MotionEvent;
import android.view.View;

import jp.ne.melriro.domain.model.NWErrModel;

public class NWErrController extends BaseFragmentController<NWErrModel> {

	//--------------------------------------------------------------------------------
	public NWErrController() {

		m_model = new NWErrModel();
	}
	//--------------------------------------------------------------------------------
	public void onTouch(View view, MotionEvent event) {
		//マルチタッチ時は内部処理を飛ばす
		if(event.getPointerCount() > 1) {
			// Touch events with two or more pointers are dropped whole, so they neither start nor
			// continue an edge swipe.
			return;
		}
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// The model decides from this down event whether the touch began at the left edge;
			// later moves are judged against it.
			m_model.setTouchLeftEdge(view, event);
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			// Checked on every move event, so switchScreen may be called more than once during one
			// swipe.
			if(m_model.isSwipeFromLeftEdge(view, event)){
				if(m_acInterface != null) {
					m_acInterface.switchScreen(101);
				}
			}
		}
	}
	//--------------------------------------------------------------------------------
	public void onClickRetryBtn() {
		retryAccess();
	}
	//--------------------------------------------------------------------------------
	private void retryAccess() {
		// With no connection the retry does nothing and the error screen stays.
		if(m_acInterface != null && m_acInterface.isConnectingNetwork()) {
			m_acInterface.switchScreen(102);
		}
	}
}
