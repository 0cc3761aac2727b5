/*
 * Base for the app's fragments. It forwards each lifecycle callback to an optional controller of
 * type C before calling the Fragment superclass. It keeps the host activity as a
 * MainActivityInterface. It offers helpers that build shared views (title bar, scroll area,
 * modeless overlay, progress row, buttons, divider) and read or write string SharedPreferences.
 * The overlay from makeModelessView is found again by its tag in showProgressBar and
 * hideProgressBar. The empty on* methods are hooks that subclasses override to react to
 * signalling, camera, BLE, cell and call-hold changes.
 */
package jp.ne.melriro.presentation.fragment;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import jp.ne.melriro.Interfaces.MainActivityInterface;
import jp.ne.melriro.core.LiveOn;
import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.mobile.R;
import jp.ne.melriro.presentation.controller.ActivityControllerInterface;
import jp.ne.melriro.presentation.controller.BaseFragmentController;
import jp.ne.melriro.presentation.controller.InfoAccessor;

public abstract class BaseFragment<C extends BaseFragmentController> extends Fragment {
	private static final String TAG = BaseFragment.class.getSimpleName();

	/**
	 * Marks the overlay built by makeModelessView; showProgressBar and hideProgressBar look it up
	 * by this value.
	 */
	protected static final String TAG_MODELESS = "modeless";

	/**
	 * Static, so one accessor is shared by every fragment instance and replaced for all of them by
	 * setInfoAccessor.
	 */
	protected static InfoAccessor s_infoAccessor = null;

	/**
	 * May stay null; every lifecycle forward checks it, and onDestroy clears it after the
	 * controller's own onDestroy.
	 */
	protected C m_controller = null;

	protected MainActivityInterface m_maInterface = null;
	protected Context				m_context = null;

	protected int		m_connectedMethod = 0;		// 接続中の回線種別
	protected boolean	m_isBluetoothMode = false;
	protected int		m_speakerRemoteCnt = 0;
    protected int 		m_maxVideoCnt	   = 0;		// 送受信最大数
	protected int		m_orientation = 0;
	//--------------------------------------------------------------------------------
	//  生存周期イベント
	//--------------------------------------------------------------------------------
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // make sure that we attached to activity with implementing of MainActivityListener.
        if (context instanceof MainActivityInterface) {
            m_maInterface = (MainActivityInterface) context;
			m_context = context;
        }
        else {
            // A host that does not implement MainActivityInterface fails at attach time instead of
            // at the first callback.
            throw new ClassCastException("MainActivityListener is not implemented.");
        }
    }
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        // make sure that we attached to activity with implementing of MainActivityListener.
        if (activity instanceof MainActivityInterface) {
            m_maInterface = (MainActivityInterface) activity;
			// A context already stored by onAttach(Context) is kept; only a missing one is filled
			// from the activity.
			if (m_context == null) {
				m_context = activity.getBaseContext();
			}
        }
        else {
            throw new ClassCastException("MainActivityListener is not implemented.");
        }
    }
	public void onDetach() {
		super.onDetach();

		// Only the activity interface is cleared; m_context stays, so the preference helpers still
		// have a context after detach.
		m_maInterface = null;
	}
	public void onCreate(Bundle savedInstanceState) {
		if (m_controller != null) {
			// The controller runs before Fragment.onCreate, and the same controller-then-super
			// order holds for every forwarded callback below.
			m_controller.onCreate(savedInstanceState);
		}
		super.onCreate(savedInstanceState);
	}
	//--------------------------------------------------------------------------------
	public void setActivityControllerInterface(ActivityControllerInterface acInterface) {
	}
	/**
	 * Empty hook for subclasses that read arguments or saved state.
	 */
	protected void loadBundleData(Bundle bundle) {
	}
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (m_controller != null) {
			m_controller.onViewCreated(view, savedInstanceState);
		}
		super.onViewCreated(view, savedInstanceState);
	}
	//--------------------------------------------------------------------------------
	public void onStart() {
		if (m_controller != null) {
			m_controller.onStart();
		}
		super.onStart();
	}
	public void onResume() {
		if (m_controller != null) {
			m_controller.onResume();
		}
		super.onResume();
	}
	public void onPause() {
		if (m_controller != null) {
			m_controller.onPause();
		}
		super.onPause();
	}
	public void onSaveInstanceState(Bundle outState) {
		// 再生成時に復元する情報をここで保存する
		if (m_controller != null) {
			// The controller returns the bundle that reaches the superclass, so it can add its own
			// entries to outState.
			super.onSaveInstanceState(m_controller.onSaveInstanceState(outState));
		}
		else {
			super.onSaveInstanceState(outState);
		}
	}
	public void onStop() {
		if (m_controller != null) {
			m_controller.onStop();
		}
		super.onStop();
	}
	public void onDestroyView() {
		if (m_controller != null) {
			m_controller.onDestroyView();
		}
		super.onDestroyView();
	}
	public void onDestroy() {
		if (m_controller != null) {
			m_controller.onDestroy();
			// Cleared after the controller's onDestroy, so any later callback skips the
			// controller.
			m_controller = null;
		}
		super.onDestroy();
	}
	//--------------------------------------------------------------------------------
	// シングルトンへのアクセス
	//--------------------------------------------------------------------------------
	public static void setInfoAccessor(InfoAccessor infoAccessor) {
		s_infoAccessor = infoAccessor;
	}
	//--------------------------------------------------------------------------------
	//　共通処理
	//--------------------------------------------------------------------------------
	protected int getPixel(int id) {
		// getDimensionPixelSize rounds the dimension to a whole pixel count, which suits layout
		// params and padding.
		return getResources().getDimensionPixelSize(id);
	}
	protected float getPixelFloat(int id) {
		if (getResources() == null) {
			// Returns 0 instead of throwing when resources are unavailable.
			return 0;
		}
		return getResources().getDimension(id);
	}

	// カラーコードの取得
	// API23でgetColorの定義に変化があったため
	protected int getColorCode(int id) {
		int colorCode = 0;
		// From API 23 the two-argument getColor is used with no theme; older versions use the
		// one-argument call.
		if (LiveOn.isSupportSdk(Build.VERSION_CODES.M)) {
			colorCode = getResources().getColor(id, null);
		} else {
			colorCode = getResources().getColor(id);
		}
		return colorCode;
	}
	protected void prefWriter(String prefName, String key, String value) {
		if (m_context == null) {
			return;
		}
		SharedPreferences pref = m_context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		// A null value removes the key, so a later prefReader call for it returns null.
		if (value != null) {
			prefEditor.putString(key, value);
		} else {
			prefEditor.remove(key);
		}
		// commit writes synchronously and blocks the calling thread until the preferences are
		// stored.
		prefEditor.commit();
	}
	protected String prefReader(String prefName, String key) {
		if (m_context == null) {
			return null;
		}
		SharedPreferences pref = m_context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		// Returns null when there is no context or the key is absent.
		return pref.getString(key, null);
	}
	protected int getViewOrientation(View view) {
		int	orientation = 0;
		// Only a strictly wider view counts as landscape, so a square or not-yet-measured 0x0 view
		// reports portrait.
		if (view.getWidth() > view.getHeight()) {
			// 横長
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		else {
			// 縦長
			orientation = Configuration.ORIENTATION_PORTRAIT;
		}
		return orientation;
	}
	protected LinearLayout makeModelessView() {
		LinearLayout base = new LinearLayout(m_context);
		base.setTag(TAG_MODELESS);
		base.setBackgroundColor(Color.TRANSPARENT);
		base.setLayoutParams(new LinearLayout.LayoutParams(
				MATCH_PARENT,
				MATCH_PARENT));
		base.setGravity(Gravity.CENTER);
		// Created hidden; it only appears through showProgressBar.
		base.setVisibility(View.GONE);

		return base;
	}
	protected LinearLayout makeBaseProgressView() {
		LinearLayout base = new LinearLayout(m_context);
		base.setBackgroundColor(Color.WHITE);
		base.setOrientation(LinearLayout.HORIZONTAL);
		// Content sits left and vertically centred, with the larger padding_xl inset on the left
		// and padding_s on the other sides.
		base.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// getPixel needs the fragment's resources, so these builders must run while the fragment
		// is attached.
		base.setPadding(getPixel(R.dimen.padding_xl), getPixel(R.dimen.padding_s), getPixel(R.dimen.padding_s), getPixel(R.dimen.padding_s));
		base.setVisibility(View.GONE);

		return base;
	}
	protected ProgressBar makeProgressBar() {
		ProgressBar progress = new ProgressBar(m_context);
		progress.setFocusable(false);
		// Indeterminate, so it spins without any progress value.
		progress.setIndeterminate(true);
		progress.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

		return progress;
	}
	protected void showProgressBar(View parent) {
		if (parent == null) {
			return;
		}
		// findViewWithTag searches parent and its descendants and returns the first match, so only
		// one modeless overlay per tree is toggled.
		LinearLayout modeless = parent.findViewWithTag(TAG_MODELESS);
		if (modeless != null) {
			modeless.setVisibility(View.VISIBLE);
		}
	}
	protected void hideProgressBar(View parent) {
		if (parent == null) {
			return;
		}
		LinearLayout modeless = parent.findViewWithTag(TAG_MODELESS);
		if (modeless != null) {
			// GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
			modeless.setVisibility(View.GONE);
		}
	}
	protected TextView makeProgressBarMsg(String msg) {
		TextView message = new TextView(m_context);
		message.setText(msg);
		message.setClickable(false);
		message.setBackgroundColor(Color.TRANSPARENT);
		message.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		// The left padding separates the message from a spinner placed before it in the same row.
		message.setPadding(getPixel(R.dimen.padding_xl), 0, 0, 0);
		return  message;
	}
	protected ImageButton makeInfoBtn(String tag, View.OnClickListener lis) {
		ImageButton	info = new ImageButton(m_context);
		info.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
		info.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		info.setBackgroundColor(Color.TRANSPARENT);
		info.setImageResource(R.drawable.info);
		info.setOnClickListener(lis);
		// tag is kept only as the view tag, for the listener to read back.
		info.setTag(tag);

		return  info;
	}
	protected SwitchCompat makeSwitchBtn(String tag, boolean isOn, CompoundButton.OnCheckedChangeListener lis) {
		SwitchCompat	button = new SwitchCompat(m_context);
		button.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
		// The initial state is set before the listener is attached, so building the switch does
		// not call lis.
		button.setChecked(isOn);
		button.setOnCheckedChangeListener(lis);
		// As with the info button, tag travels as the tag.
		button.setTag(tag);

		return  button;
	}
	protected LinearLayout makePartition() {
		LinearLayout	partition = new LinearLayout(m_context);
		// A full-width line one pixel high in grey400, used as a divider between cells.
		partition.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 1));
		partition.setBackgroundColor(getColorCode(R.color.grey400));

		return partition;
	}
	/**
	 * Title bar of the log, detail and connection screens: title_bar_height in the title bar colour,
	 * with the centred white title as its first child. With isTouchBlock it swallows the touches on
	 * its empty parts on tablets.
	 */
	protected FrameLayout makeBaseTitleBar(int textId, boolean isTouchBlock) {
		FrameLayout titleBar = new FrameLayout(m_context);
		titleBar.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, getPixel(R.dimen.title_bar_height)));
		titleBar.setBackgroundColor(getColorCode(R.color.title_bar));
		if (isTouchBlock && AppModule.isTablet()) {
			// Returning true consumes every touch that reaches the bar, so views behind it do not
			// receive it.
			titleBar.setOnTouchListener((v, event) -> true);
		}

		TextView title = new TextView(m_context);
		title.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		title.setGravity(Gravity.CENTER);
		// textId is a string resource id, resolved by setText(int).
		title.setText(textId);
		// The size is given in raw pixels because getPixelFloat already converted the dimension,
		// so it is not scaled again.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(R.dimen.font_size_S));
		title.setTextColor(Color.WHITE);
		titleBar.addView(title);

		return titleBar;
	}
	/**
	 * Scroll view filling the rest of parent; returns the padded vertical layout it scrolls, for the
	 * screen's cells.
	 */
	protected LinearLayout makeScrollContents(ViewGroup parent) {
		ScrollView scroll = new ScrollView(m_context);
		scroll.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		// The scroll view is added to parent here, so parent should be a LinearLayout for the
		// LinearLayout params to apply.
		parent.addView(scroll);

		LinearLayout main = new LinearLayout(m_context);
		// FrameLayout params because ScrollView lays its child out as a FrameLayout; WRAP_CONTENT
		// height lets the content grow past the screen and scroll.
		main.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		main.setPadding(getPixel(R.dimen.padding_l), getPixel(R.dimen.padding_l), getPixel(R.dimen.padding_l), getPixel(R.dimen.padding_l));
		main.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(main);

		return main;
	}
	/**
	 * Back button of a title bar, laid out with params; lis gets its clicks with tag.
	 */
	protected ImageButton makeBackBtn(String tag, ViewGroup.LayoutParams params, View.OnClickListener lis) {
		ImageButton backbtn = new ImageButton(m_context);
		backbtn.setImageResource(R.drawable.back);
		backbtn.setTag(tag);
		backbtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		backbtn.setBackgroundColor(Color.TRANSPARENT);
		backbtn.setLayoutParams(params);
		// Small horizontal padding and larger vertical padding shrink the icon, which
		// CENTER_INSIDE keeps inside the bounds.
		backbtn.setPadding(getPixel(R.dimen.padding_ss), getPixel(R.dimen.padding_m), getPixel(R.dimen.padding_ss), getPixel(R.dimen.padding_m));
		backbtn.setOnClickListener(lis);

		return backbtn;
	}

	//--------------------------------------------------------------------------------
	// シグナリング関連
	//--------------------------------------------------------------------------------
	public void onChangeOwner(boolean isOwnerChanged) {
		// Override
	}
	/**
	 * Like every signalling, camera and BLE hook here, the base does nothing; a fragment reacts
	 * only to the events it overrides.
	 */
	public void onDisconnect() {
		// Override
	}
	public void onChangeSpeakerOn(boolean isSpeakerOn) {
		// Override
	}
	public void onChangeMicOn(boolean isMicOn) {
		// Override
	}
	public void onChangeRemoteViewOn(boolean isRemoteViewOn) {
		// Override
	}
	public void onChangeSpeakerVideoCnt(int speakerVideoCnt) {
		// Override
	}
	public void onChangeSpeechRight() {
		//override
	}
	public void onChangeSpeechRightMany() {
		// Override
	}
	public void onChangeMaxVideoCnt(int maxVideoCnt) {
		// Override
	}
	public void onChangeSelfViewOn(boolean isSelfViewOn) {
		// Override
	}
	public void onChangeLightOn(boolean isLightOn) {
		// Override
	}
	public void onChangeHQVideoOn(boolean isHQVideoOn) {
		// Override
	}
	//--------------------------------------------------------------------------------
	// カメラ制御関連
	//--------------------------------------------------------------------------------
	public void onChangeVideoSize() {
		// Override
	}
	public void onChangeFrameRate() {
		// Override
	}
	public void onChangeWhiteBalance() {
		// Override
	}
	public void onChangeExposure() {
		// Override
	}
	//--------------------------------------------------------------------------------
	// BLE関連
	//--------------------------------------------------------------------------------
	public void onChangeCameraType() {
		// Override
	}
	public void onChangeCameraOpen() {
		// Override
	}
	public void onChangeAudioOutputType(int audioOutputType) {
		// Override
	}
	public void onChangeBluetoothMode(boolean isBluetoothMode) {
		// Override
	}
	/**
	 * The cell hooks below let a controller update one settings cell by id or type key, with a
	 * text value or switch, visibility and enabled flags.
	 */
	public void onChangeReserveState() { }
	public void onChangeCellItems(int cellId){ }
	public void onChangeCellItems(String type, String val){ }
	public void onChangeCellItems(String type, boolean isVisible, boolean isEnabled){ }
	public void onChangeCellItems(String type, boolean isOn, boolean isVisible, boolean isEnabled){ }
	public void onChangeCellClickable(String type, boolean isEnabled){ }
	//--------------------------------------------------------------------------------
	// その他
	//--------------------------------------------------------------------------------
	public void onCallHold() {
		// Override
	}
	/**
	 * Paired with onCallHold; both are empty unless a subclass overrides them.
	 */
	public void onCallHoldRelease() {
		// Override
	}

}
