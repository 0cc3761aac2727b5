/*
 * Lays out a conference surface made of one self view and an array of remote views. It sends every
 * rectangle change to m_modelInterface. Touch handlers drag the self view and double-tap a view to
 * expand or collapse it. m_expandIndex is shared by every method: -1 means nothing is expanded,
 * 1000 means the self view, and any other value is a remote slot. Moving and expanding the self
 * view, and sending its frame, happen only while getUserInfo().hasSpeechRightMany() is true.
 * Deleting a remote view shifts later slots down, and the expand and select indexes move with
 * their entries.
 */
package jp.ne.melriro.mobile;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import jp.ne.melriro.presentation.controller.InfoAccessor;

/**
 * Relies on the m_ fields of MainScreenModel for its state: the self, expand and remote views, the
 * view size, and the current indexes.
 */
public class SurfaceManyModel extends MainScreenModel {

	/**
	 * コンストラクタ。
	 * @param modelInterface 適用するインターフェース。
	 * @param width View幅。
	 * @param height View高さ。
	 * @param maxRemoteViewCnt 最大リモートView数。
	 * @param speakerRemoteCnt 現在のリモートView数。
	 * @param cameraOff カメラプライバシーモードの画像オブジェクト。
	 * @param noImage No Videoの画像オブジェクト。
	 * @param infoAccessor ユーザ情報サービス利用クラス
	 */
	public SurfaceManyModel(ModelInterface modelInterface, int width, int height, int maxRemoteViewCnt,
			int speakerRemoteCnt, Bitmap cameraOff, Bitmap noImage, InfoAccessor infoAccessor) {
		super(modelInterface, width, height, maxRemoteViewCnt, speakerRemoteCnt, cameraOff, noImage, infoAccessor);
	}

	/**
	 * サーフェス生成時のメソッド。
	 * @param width View幅。
	 * @param height View高さ。
	 * @param currentOrientation 現在の画面の向き。
	 */
	@Override
	void onSurfaceCreated(int width, int height, int currentOrientation) {
		// The self view size comes from MainActivity's static screen size rather than from the
		// width and height passed in: 1/5 wide by 3/20 tall, a 4:3 shape. For example, s_width
		// 1920 in landscape gives 384 x 288.
		int selfWidth;
		int selfHeight;
		if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
			selfWidth = MainActivity.s_width / 5;
			selfHeight = MainActivity.s_width * 3 / 20;
		}else{
			selfWidth = MainActivity.s_height / 5;
			selfHeight = MainActivity.s_height * 3 / 20;
		}
		// Only the first creation, when both stored sizes are zero, places the self view at the
		// bottom-left. Later creations keep its current position.
		if (m_viewWidth == 0 && m_viewHeight == 0) {
			m_selfView.setBaseRect(0, height - selfHeight, selfWidth, selfHeight);
			m_viewHeight = height;
			m_viewWidth = width;
		}
	}

	/**
	 * サーフェスサイズ変更時のメソッド。
	 * @param width View幅。
	 * @param height View高さ。
	 * @param currentOrientation 現在の画面の向き。
	 * @param isScenarioInside シナリオ内の場合はTrue。
	 * @param isUpdating バージョンアップ用のアップデート実行中の場合はTrue。
	 * @param autoHidePos 自動的に隠れる際に寄せる先。
	 */
	@Override
	void onSurfaceChanged(int width, int height, int currentOrientation, boolean isScenarioInside, boolean isUpdating, int autoHidePos){
		// The previous size is kept so resizeSelfView can reposition the self view relative to the
		// old surface.
		int oldWidth = m_viewWidth;
		int oldHeight = m_viewHeight;
		m_viewWidth = width;
		m_viewHeight = height;
		m_orientation = currentOrientation;
		// During an animation the new size and orientation are recorded, but the layout is left
		// unchanged.
		if (m_isAnimation) {
			return;
		}

		resizeSelfView(oldWidth, oldHeight, isScenarioInside, isUpdating, autoHidePos);
		updateSelfViewFrame();

		// Remote views are laid out again for the new size. An expanded view is then resized over
		// that new layout.
		setRemoteView();
		if (m_expandIndex > -1) {
			resizeExpandView();
		}

		// Any remote view selection is cancelled when the size changes.
		if (m_selectViewIndex > -1) {
			m_selectViewIndex = -1;
			m_modelInterface.cancelSelectRemoteView();
		}
	}

	/**
	 * 画面タッチ時のメソッド。画面におけるセルフViewの位置を設定する。
	 * @param tapX x座標。
	 * @param tapY y座標。
	 */
	@Override
	void onDown(int tapX, int tapY) {
		// 1000はセルフViewを示すインデックス
		if (m_expandIndex == 1000) {
			// While the self view is expanded, touches do not start a self view drag.
			return;
		}

		// Records the self view's top-left at touch time. onScroll uses this rectangle to decide
		// whether the drag began on the self view.
		if (m_selfView.getBaseRect().contains(tapX, tapY)) {
			m_tapSelfViewX = m_selfView.getBaseLeft();
			m_tapSelfViewY = m_selfView.getBaseTop();
		} else {
			// Moved out of reach, so a touch elsewhere does not drag from where an earlier touch was.
			m_tapSelfViewX = -m_selfView.getBaseWidth();
		}
	}

	/**
	 * セルフViewスクロール時のメソッド。
	 * x軸とy軸方向の差分をセルフViewの移動に反映する。
	 * @param downEvent 前のイベント情報。
	 * @param currentEvent 現在のイベント情報。
	 * @param distanceX x軸方向の移動距離。
	 * @param distanceY y軸方向の移動距離。
	 */
	@Override
	void onScroll(MotionEvent downEvent, MotionEvent currentEvent, float distanceX, float distanceY) {
		// 発言権がある場合のみ(会議でスピーカの場合)
		if (!m_infoAccessor.getUserInfo().hasSpeechRightMany()) {
			return;
		}
		if (m_expandIndex == 1000) {
			return;
		}

		// Only a drag that starts inside the rectangle recorded in onDown moves the self view.
		// After a miss, m_tapSelfViewX is minus the width, for example -384, so the x range
		// becomes (-384, 0), which no on-screen touch falls in.
		if (downEvent.getX() > m_tapSelfViewX &&
				downEvent.getX() < m_tapSelfViewX + m_selfView.getBaseWidth() &&
				downEvent.getY() > m_tapSelfViewY &&
				downEvent.getY() < m_tapSelfViewY + m_selfView.getBaseHeight()) {
			// Android reports scroll distance as previous position minus current position, so it
			// is subtracted. A finger moving 10 px right gives distanceX -10, which moves left by
			// +10.
			int left = m_selfView.getBaseLeft() - (int)distanceX;
			int top = m_selfView.getBaseTop() - (int)distanceY;
			m_selfView.setBaseRect(left, top, m_selfView.getBaseWidth(), m_selfView.getBaseHeight());
			// checkLimitSelfView runs before the rectangles are sent, so the interface receives
			// the rectangle as it stands after that check.
			checkLimitSelfView();
			m_modelInterface.moveSelfView(m_selfView.getBaseRect(), m_selfView.getBitmapRect());
		}
	}

	/**
	 * ダブルタップ時のメソッド。拡大ViewもしくはセルフViewの位置を設定する。
	 * @param tapX x座標。
	 * @param tapY y座標。
	 * @param isSelfTap セルフViewがタップされた場合にTrue。
	 * @param isSelfEnable セルフViewが表示中の場合にTrue。
	 * @param isOtherTap 他ユーザViewがタップされた場合にTrue。
	 */
	@Override
	void onDoubleTap(int tapX, int tapY, boolean isSelfTap, boolean isSelfEnable, boolean isOtherTap) {
		int tapViewNum = getTouchedViewNumber(tapX, tapY);

		// -1 means the tap hit no view, so there is nothing to expand.
		if (tapViewNum == -1) {
			return;
		}

		// 下記は「mExpandIndex > -1のときは別のViewをダブルタップしても、Expandされているユーザ以外は反応しない」の意味。
		// ダグルタップ動作
		if (m_expandIndex > -1 && tapViewNum != m_expandIndex) {
			 return;
		}

		// Double-tapping the expanded view again collapses it.
		if (m_expandIndex == tapViewNum) {
			cancelExpand();
			return;
		}

		// 自分の画像　かつ　発言権がある場合のみ(会議でスピーカの場合)
		if (tapViewNum == 1000) {
			// 発言権がある場合のみ(会議でスピーカの場合)
			if (!m_infoAccessor.getUserInfo().hasSpeechRightMany()) {
				return;
			}
			// The self view expands only when the caller reports both a tap on it and that it is
			// shown.
			if (isSelfTap && isSelfEnable) {
				setExpandView(tapViewNum);
			}
		} else if (m_remoteView[tapViewNum] != null && isOtherTap) {
			// A remote slot expands only if it holds a view and the caller reports a tap on
			// another user's view.
			setExpandView(tapViewNum);
		}
	}

	/**
	 * セルフView描画イメージ設定時のメソッド。
	 * サーフェスのキャッシュとモデルにイメージをセットする。
	 * @param image 設定したいイメージ。
	 */
	@Override
	void setSelfViewImage(Bitmap image) {
		// Float division keeps the fraction: 640x480 gives 1.333, where integer division would
		// give 1.
		float aspectRatio = image.getWidth() / (float)image.getHeight();
		// The layout is recomputed only when the ratio changes. The image itself is forwarded on
		// every call.
		if (aspectRatio != m_selfView.getBitmapAspect()) {
			m_selfView.setBitmapAspect(aspectRatio);
			setBitmapRect(m_selfView);
			// When the self view is expanded, the expand view takes the new ratio too, so it is
			// resized before the frame is sent.
			if(m_expandIndex == 1000){
				m_expandView.setBitmapAspect(aspectRatio);
				resizeExpandView();
			}
			updateSelfViewFrame();
		}
		m_modelInterface.updateSelfViewImage(image);
	}

	/**
	 * リモートView描画イメージ設定時のメソッド。
	 * サーフェスのキャッシュとモデルにイメージをセットする。
	 * @param image 設定したいイメージ。
	 * @param userid ユーザID。
	 * @param name ユーザ名の英字表記。
	 * @param index セットするView。
	 */
	@Override
	void setRemoteViewImage(Bitmap image, String userid, String name, int index) {
		// For an empty slot, the image is ignored and nothing is forwarded.
		if (m_remoteView[index] == null) {
			return;
		}
		m_remoteView[index].setUserId(userid);
		m_remoteView[index].setUserName(name);
		float aspectRatio = image.getWidth() / (float)image.getHeight();

		if (aspectRatio != m_remoteView[index].getBitmapAspect()) {
			m_remoteView[index].setBitmapAspect(aspectRatio);
			// When exactly one remote view is shown, it gets the maximum bitmap size instead of
			// the usual rectangle.
			if (m_remoteViewCnt == 1) {
				setMaxBitmapSize(m_remoteView[index]);
			} else {
				setBitmapRect(m_remoteView[index]);
			}
			updateRemoteViewFrame(index);

			if(index == m_expandIndex){
				m_expandView.setBitmapAspect(aspectRatio);
				resizeExpandView();
			}
		}
		m_modelInterface.updateRemoteViewImage(image, userid, name, index);
	}

	/**
	 * リモートViewの情報削除時のメソッド。
	 * 後ろのViewを前に詰める。
	 * @param deleteIndex 削除対象のView。
	 */
	@Override
	void deleteRemoteView(int deleteIndex) {
		// The expand and select states are cleared first so neither keeps pointing at the removed
		// slot.
		if (deleteIndex == m_expandIndex) {
			cancelExpand();
		}

		if (deleteIndex == m_selectViewIndex) {
			m_modelInterface.cancelSelectRemoteView();
			m_selectViewIndex = -1;
		}

		// Each later entry moves down one slot, and every visited slot's frame is sent. For
		// example, [A,B,C,null] with index 1 removed becomes [A,C,null,null].
		while (deleteIndex < m_remoteView.length - 1) {
			if (m_remoteView[deleteIndex + 1] != null) {
				m_remoteView[deleteIndex] = m_remoteView[deleteIndex + 1];
				// An expanded or selected entry follows its view to the new index.
				if (m_expandIndex == deleteIndex + 1) {
					setExpandView(deleteIndex);
				}
				if (m_selectViewIndex == deleteIndex + 1) {
					m_selectViewIndex = deleteIndex;
					m_modelInterface.selectRemoteView(deleteIndex, true);
				}
			} else {
				m_remoteView[deleteIndex] = null;
			}

			updateRemoteViewFrame(deleteIndex);
			deleteIndex++;
		}

		// If the last slot was full, it was copied one slot down by the loop, so it is cleared
		// here to remove the duplicate.
		if (m_remoteView[m_remoteView.length - 1] != null) {
			m_remoteView[m_remoteView.length - 1] = null;
			updateRemoteViewFrame(m_remoteView.length - 1);
		}
	}

	/**
	 * セルフViewの強制的な拡大時のメソッド。
	 * 会議でスピーカの場合のみ有効な操作である。
	 */
	@Override
	void expandSelfView(){
		// 自分の画像　かつ　発言権がある場合のみ(会議でスピーカの場合)
		if(m_infoAccessor.getUserInfo().hasSpeechRightMany()){
			// セルフViewの拡大
			if (m_expandIndex > -1) {
				// An existing expansion is cancelled before the self view is expanded.
				cancelExpand();
			}
			setExpandView(1000);
		}
	}

	/**
	 * セルフViewサイズ設定時のメソッド。
	 * カメラOffの画像やNoImage画像を表示する。
	 * @param hasSpeech 発言権があるか否か。
	 * @param useNoImage カメラOff時にNoImage画像を表示する場合はTrue。
	 * @param sizeNum サイズの定数。
	 */
	@Override
	void setSelfViewSizeAndImage(boolean hasSpeech, boolean useNoImage, int sizeNum) {
		// The base class sets up size and image first. The images below then override it only when
		// the user has the speech right.
		super.setSelfViewSizeAndImage(hasSpeech, useNoImage, sizeNum);

		if (m_infoAccessor.getUserInfo().hasSpeechRightMany()) {
			// With useNoImage false the camera-off image is shown. With it true and no speech, the
			// no-image picture is shown. Otherwise the base class's choice stays.
			if (!useNoImage) {
				setSelfViewImage(m_cameraOff);
			} else if (!hasSpeech) {
				setSelfViewImage(m_noImage);
			}
		}
	}

	/**
	 * 発言権変更時のメソッド。発言権の有無によりセルフView等の処理を実行する。
	 * @param hasSpeech 発言権があるか否か。
	 * @param useNoImage カメラOff時にNoImage画像を表示する場合はTrue。
	 */
	@Override
	void onChangeSpeechRightMany(boolean hasSpeech, boolean useNoImage) {
		if (hasSpeech) {
			if (useNoImage) {
				setSelfViewImage(m_noImage);
			} else {
				setSelfViewImage(m_cameraOff);
			}
			updateSelfViewFrame();
		} else {
			// Losing the speech right collapses an expanded self view before the frame is cleared.
			if (m_expandIndex == 1000) {
				cancelExpand();
			}

			// Null rectangles and an empty name clear the self view frame on screen.
			m_modelInterface.updateSelfViewFrame(null, null, "");
			// The self view goes back to the bottom-left at its current size, so it starts there
			// again later.
			m_selfView.setBaseRect(0, m_viewHeight - m_selfView.getBaseHeight(), m_selfView.getBaseWidth(), m_selfView.getBaseHeight());
			setBitmapRect(m_selfView);
		}
	}

	/**
	 * スピーカ数変更時のメソッド。自分以外のスピーカ数が変わった時にスピーカ数を変更する。
	 * @param speakerNum スピーカ数。
	 */
	@Override
	void onChangeManySpeakerNum(int speakerNum) {
		// The count is stored before the visible number is computed and the layout is rebuilt,
		// since both read it.
		m_speakerRemoteCnt = speakerNum;
		setDisplayRemoteViewNum();
		setRemoteView();
	}

	/**
	 * サーフェスViewにおけるスピーカ選択時のメソッド。
	 * @param selectIndex 選択されたView。
	 */
	@Override
	void onChangeSelectSpeakerInSurfaceView(int selectIndex) {
		m_selectViewIndex = selectIndex;
		m_modelInterface.selectRemoteView(m_selectViewIndex, true);
	}

	/**
	 * 切断時のメソッド。
	 */
	@Override
	void onDisconnect() {
		super.onDisconnect();
		// After the base disconnect handling, the remote speaker count is set to zero and the
		// layout is rebuilt.
		onChangeManySpeakerNum(0);
	}

	/*******************************************
	 *	ここから下はメンバメソッドの実装
	 *******************************************/

	/**
	 * セルフView枠更新メソッド。
	 */
	@Override
	protected void updateSelfViewFrame() {
		// Without the speech right no self view frame is sent, so whatever was shown before stays.
		if (m_infoAccessor.getUserInfo().hasSpeechRightMany()) {
			if (m_expandIndex == 1000) {
				m_modelInterface.updateSelfViewFrame(m_expandView.getBaseRect(), m_expandView.getBitmapRect(),
						m_expandView.getUserName());
			} else {
				m_modelInterface.updateSelfViewFrame(m_selfView.getBaseRect(), m_selfView.getBitmapRect(),
						m_selfView.getUserName());
			}
		}
	}

	/**
	 * リモートView枠更新メソッド。
	 * @param index 更新するViewのインデックス。
	 */
	@Override
	protected void updateRemoteViewFrame(int index) {
		// An expanded slot sends the expand view's rectangles and user in place of its own view's.
		if (m_expandIndex == index) {
			m_modelInterface.updateRemoteViewFrame(m_expandView.getBaseRect(), m_expandView.getBitmapRect(),
			m_expandView.getUserId(), m_expandView.getUserName(), index, m_expandView.getDrawFrame());
		} else if (m_remoteView[index] == null) {
			// An empty slot is sent with null rectangles, empty strings and no frame.
			m_modelInterface.updateRemoteViewFrame(null, null, "", "", index, false);
		} else {
			m_modelInterface.updateRemoteViewFrame(m_remoteView[index].getBaseRect(), m_remoteView[index].getBitmapRect(),
			m_remoteView[index].getUserId(), m_remoteView[index].getUserName(), index, m_remoteView[index].getDrawFrame());
		}
	}

	/**
	 * 表示するリモートView数を設定する。
	 */
	@Override
	protected void setDisplayRemoteViewNum() {
		// The shown count is the smaller of the maximum and the speaker count. For example, a
		// maximum of 4 with 6 speakers gives 4.
		if (m_maxRemoteViewCnt < m_speakerRemoteCnt) {
			m_remoteViewCnt = m_maxRemoteViewCnt;
		} else {
			m_remoteViewCnt = m_speakerRemoteCnt;
		}
	}

	/**
	 * リモートView設定メソッド。
	 */
	@Override
	protected void setRemoteView() {
		// Runs the base class's matrix, size and rectangle setup in that order. Surface changes
		// and speaker count changes both rebuild the remote layout through here.
		setRemoteViewMatrix();
		setRemoteViewSize();
		setRemoteViewRect();
	}
}
