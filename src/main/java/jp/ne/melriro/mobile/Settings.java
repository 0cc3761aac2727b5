/*
 * Builds and maintains a tabbed settings screen for a call: a ViewPager adapter creates six pages
 * on demand, and each page is put together in code from section, cell, switch, info-button and
 * text helpers. Views that later need updating are kept in fields, found by their string tags, and
 * refreshed by the many onChange callbacks, which post their work to the main looper. Taps on info
 * buttons open single-choice dialogs whose results are stored in preferences or passed to
 * m_maInterface and written to the log; switch and radio changes take the same route. Programmatic
 * updates detach the switch and radio listeners first so they do not come back as user actions.
 * Each open dialog is kept in a field so it can be dismissed when its data goes stale or the view
 * is destroyed.
 */
package jp.ne.melriro.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ne.melriro.data.repository.LogFileManager;
import jp.ne.melriro.presentation.fragment.BaseFragment;

/**
 * The fragment is its own listener for info-button clicks, switch toggles and the audio-output
 * radio group, so each handler tells its sources apart by the view's tag.
 */
public class Settings extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener
{
    public static final String TAG = Settings.class.getSimpleName();

    /**
     * Tab ids stored in SettingPagerAdapter. A page's position is looked up from its id, so the
     * ids need not match positions, but they must stay distinct.
     */
    private final static int ID_VIDEO = 0;
    private final static int ID_CAMERA = 1;
    private final static int ID_AUDIO = 2;
    private final static int ID_CONNECTION = 3;
    private final static int ID_ROOM_INFO = 4;
    private final static int ID_SYSTEM_INFO = 5;

    /**
     * Names accepted by changeSettingsTab; selectTabID maps each one to the matching tab id, and
     * any other name gives -1.
     */
    static final String SET_TAB_VIDEO = "tab_video";
    static final String SET_TAB_CAMERA = "tab_camera";
    static final String SET_TAB_AUDIO = "tab_audio";
    static final String SET_TAB_CONNECTION = "tab_connection";
    static final String SET_TAB_ROOM_INFO = "tab_room_info";
    static final String SET_TAB_SYSTEM_INFO = "tab_system_info";

    /**
     * Tag of the title TextView in every titled cell; changeCellItems(String, String) uses it to
     * rewrite the title of the USB camera cell.
     */
    private static final String TAG_CELL_TITLE_TEXT = "cell_title_text";

    /**
     * View tags given to the switches, info buttons and radio group. findViewWithTag lookups and
     * the onClick and onCheckedChanged dispatch compare against these exact strings, so each tag
     * must stay unique within its cell.
     */
    public static final String TAG_EXPOSURE = "exposure";
    public static final String TAG_WHITEBALANCE = "whiteBalance";
    private static final String TAG_REMOTE = "remote";
    private static final String TAG_CONNECT_METHOD = "con";
    private static final String TAG_SAMPLE_SUPPORT = "sampleRateSupportDetail";
    private static final String TAG_VIDEO_COUNT = "cnt";
    public static final String TAG_USB_CAMERA_DEVICE = "usb_cam_device";
    private static final String TAG_DISP_HQ_VIDEO = "disp_hqvideo";
    public static final String TAG_LIGHT = "light";
    private static final String TAG_LOCAL = "local";
    public static final String TAG_CAMERA_TYPE = "cam_type";
    private static final String TAG_VIDEO_SIZE = "video_size";
    private static final String TAG_FRAME_RATE = "frame_rate";
    private static final String TAG_MIC = "mic";
    private static final String TAG_SPEAKER = "speaker";
    private static final String TAG_AUDIO_OUTPUT = "audio_output";

    /**
     * Cell containers filled in by the create*Component methods. Each stays null until its page is
     * built, and some are built only in certain rooms or camera modes, which is why most updates
     * check for null first. When the pager rebuilds a page, the field is reassigned to the new
     * view.
     */
    private LinearLayout m_lCellUSBCameraDevice = null;
    private LinearLayout m_lCellCamType = null;
    private LinearLayout m_lCellWhiteBalance = null;
    private LinearLayout m_lCellExposure = null;
    private LinearLayout m_lCellLight = null;
    private LinearLayout m_lCellLocal = null;
    private LinearLayout m_lCellVideoSize = null;
    private LinearLayout m_lCellFrameRate = null;
    private LinearLayout m_lCellRemote = null;
    private LinearLayout m_lCellDispHQV = null;
    private LinearLayout m_lCellVideoCount = null;
    private LinearLayout m_lSectSupportAudio = null;
    private LinearLayout m_lCellMic = null;
    private LinearLayout m_lCellSpeaker = null;

    /**
     * Value views inside cells that the dialogs and changeDisplayValue write to directly.
     */
    private TextView m_tvDispVideoCnt = null;
    private RadioGroup m_rgAudioOutPut = null;
    private TextView m_tvPortAndHost = null;
    private TextView m_tvMethodBtn = null;
    private TextView m_tvMethodMsg = null;

    /**
     * One field per dialog kind so deleteDialog can close exactly the stale one; m_dialog is
     * shared by the connection-method and sampling-rate dialogs.
     */
    private AlertDialog m_dialog = null;
    private AlertDialog m_videoSizeDialog = null;
    private AlertDialog m_frameRateDialog = null;
    private AlertDialog m_videoCntDialog = null;
    private AlertDialog m_cameraListDialog = null;
    private AlertDialog m_whiteBalanceDialog = null;
    private AlertDialog m_exposureDialog = null;

    private SettingPagerAdapter m_adapter = null;
    private TextView m_tvDispVideoSize = null;
    private TextView m_tvDispFrameRate = null;
    private TextView m_tvDispCameraDevice = null;
    private TextView m_tvDispWhiteBalance = null;
    private TextView m_tvDispExposure = null;

    /**
     * Loaded from the bundle keys isFailedToGetMic and isFailedToGetSpeaker and combined with the
     * stored preference to set the first state of the mic and speaker switches.
     */
    private boolean m_isMicInit = false;
    private boolean m_isSpeakerInit = false;

    /**
     * Chooses which audio-output radio button is checked when the audio page is built;
     * onChangeAudioOutputType keeps it up to date.
     */
    private boolean m_useExtSpeaker = true;

    /**
     * Kept so changeSettingsTab can switch pages after the view is created.
     */
    private ViewPager m_viewpager = null;

    /**
     * Used both as the view ids of the two audio-output radio buttons and as the output type
     * values passed to onChangeAudioOutputType, so findViewById(type) finds the matching button.
     */
    static final int ID_AUDIO_OUTSIDE = 0;
    static final int ID_AUDIO_INSIDE = 1;

    //================================================================================
    // Fragment are used
    //================================================================================
    public void setBundleData(
            int connectedMethod,
            boolean useExtSpeaker,
            boolean isBluetooth,
            boolean isMicInit,
            boolean isSpeakerInit)
    {
        // Writes into the existing arguments bundle when there is one, so setArguments is called
        // only for a fresh bundle and later calls just update the same object. Example: a second
        // call with connectedMethod 3 replaces the stored value with no new setArguments call.
        boolean contains = false;
        Bundle bundle = new Bundle();
        if (getArguments() != null)
        {
            bundle = getArguments();
            contains = true;
        }
        bundle.putInt("connectedMethod", connectedMethod);
        bundle.putBoolean("useExtSpeaker", useExtSpeaker);
        bundle.putBoolean("isBluetoothMode", isBluetooth);
        bundle.putBoolean("isFailedToGetMic", isMicInit);
        bundle.putBoolean("isFailedToGetSpeaker", isSpeakerInit);

        if (!contains) setArguments(bundle);
    }

    @Override
    protected void loadBundleData(Bundle bundle)
    {
        // Bundle getters return 0 or false for missing keys, so a bundle without these keys sets
        // m_useExtSpeaker to false even though the field starts as true.
        m_connectedMethod = bundle.getInt("connectedMethod");
        m_useExtSpeaker = bundle.getBoolean("useExtSpeaker");
        m_isBluetoothMode = bundle.getBoolean("isBluetoothMode");
        m_isMicInit = bundle.getBoolean("isFailedToGetMic");
        m_isSpeakerInit = bundle.getBoolean("isFailedToGetSpeaker");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // Restore arguments
        if (savedInstanceState != null)
        {
            // Saved state is read first, so values restored after recreation win over those placed
            // by setBundleData.
            loadBundleData(savedInstanceState);
        } else if (getArguments() != null)
        {
            loadBundleData(getArguments());
        }

        // The inflated layout supplies the title bar, the ViewPager and the TabLayout that are
        // wired up below.
        View v = inflater.inflate(R.layout.fragment_base_multi_page, container, false);

        //=====Title Bar Setting=======================================================================
        LinearLayout lTitleBar = v.findViewById(R.id.titleBar);

        if (!AppModule.isTablet())
        {
            // On phones the title bar height is forced to the title_bar_height dimension; tablets
            // keep the height from the layout.
            lTitleBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPixel(R.dimen.title_bar_height)));
        }

        // Back Button > displayed only on smartphones
        ImageButton ibBack = new ImageButton(m_context);
        // Back button, caption and close button share the title bar by weights 1, 8 and 1, so the
        // caption takes eight tenths of the width.
        ibBack.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        ibBack.setImageResource(R.drawable.back);
        ibBack.setScaleType(ImageButton.ScaleType.CENTER_INSIDE);
        ibBack.setBackgroundColor(Color.TRANSPARENT);
        ibBack.setPadding(
                getPixel(R.dimen.padding_s),
                getPixel(R.dimen.padding_s),
                getPixel(R.dimen.padding_s),
                getPixel(R.dimen.padding_s));
        // Both buttons only ask m_maInterface to hide the popup; with no interface set, a tap does
        // nothing.
        ibBack.setOnClickListener(view -> {
            if(m_maInterface != null)
                m_maInterface.hidePopupWindow(true);
        });
        lTitleBar.addView(ibBack);

        // Caption
        TextView tvCaption = new TextView(m_context);
        tvCaption.setText(getString(R.string.menu_btn_setting));
        tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(R.dimen.font_size_S));
        tvCaption.setTextColor(getColorCode(R.color.white));
        tvCaption.setGravity(Gravity.CENTER);
        tvCaption.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 8));

        lTitleBar.addView(tvCaption);

        //Closebutton
        ImageButton ibClose = new ImageButton(m_context);
        ibClose.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.FILL_PARENT, 1));
        ibClose.setImageResource(R.drawable.close);
        ibClose.setScaleType(ImageButton.ScaleType.CENTER_INSIDE);
        ibClose.setBackgroundColor(Color.TRANSPARENT);
        ibClose.setPadding(
                getPixel(R.dimen.padding_s),
                getPixel(R.dimen.padding_s),
                getPixel(R.dimen.padding_s),
                getPixel(R.dimen.padding_s));
        ibClose.setOnClickListener(view -> {
            if(m_maInterface != null)
                m_maInterface.hidePopupWindow(true);
        });
        lTitleBar.addView(ibClose);

        // tablet : close button only / smartphone : back button only
        if (AppModule.isTablet())
        {
            // INVISIBLE rather than GONE keeps the hidden button's weight, so the caption stays
            // centred between two equal slots. On tablets the title bar also consumes every touch
            // it receives.
            ibBack.setVisibility(View.INVISIBLE);
            lTitleBar.setOnTouchListener((view, event) -> true);
        } else
        {
            ibClose.setVisibility(View.INVISIBLE);
        }

        // Section-------------------------------------------------------------------------------------
        // Video
        m_adapter = new SettingPagerAdapter(m_context);
        // The order of these add calls sets the tab order. getTabTitle and createComponent
        // switch on the id, not the position.
        m_adapter.add(ID_VIDEO);

        // Camera
        m_adapter.add(ID_CAMERA);

        // Audio
        m_adapter.add(ID_AUDIO);

        // Connection
        m_adapter.add(ID_CONNECTION);

        // Room Info
        m_adapter.add(ID_ROOM_INFO);

        // System Info
        m_adapter.add(ID_SYSTEM_INFO);

        // multiple pages
        m_viewpager = v.findViewById(R.id.viewPager);
        // Pages are created lazily by the adapter, so the create*Component methods run when a page
        // is first needed, not here.
        m_viewpager.setAdapter(m_adapter);

        // tab
        TabLayout tabLayout = v.findViewById(R.id.tabLayout);
        // setupWithViewPager fills the tabs from getPageTitle; the extra page listener keeps the
        // tab indicator in step with swipes.
        tabLayout.setupWithViewPager(m_viewpager);
        m_viewpager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The proxy host and port come from system properties, so they are read again every time
        // the fragment resumes; settingProxy does nothing until the connection page has created
        // its text view.
        settingProxy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Dialogs are dismissed together with the view so none outlives the views their callbacks
        // write to.
        deleteAllDialogs();
    }

    //================================================================================
    // Receiver from other Class
    //================================================================================
    protected void changeSettingsTab(String tabTAG)
    {
        // An unknown tab name gives -1 and a tab not added to the adapter gives position -1;
        // either way the current page stays. Example: SET_TAB_AUDIO maps to ID_AUDIO, found at
        // position 2 with the add order used in onCreateView.
        int id = selectTabID(tabTAG);
        if (id != -1)
        {
            int position = m_adapter.getIndex(id);
            if (position != -1) m_viewpager.setCurrentItem(position);
        }
    }

    protected void updateConnectionMethod()
    {
        // Reloads the connected method from the ConnectType preference, so afterwards the stored
        // and connected types match and resetConnectionMethodView hides the mismatch message. The
        // preference must hold a number for parseInt.
        m_connectedMethod = Integer.parseInt(prefReader("Pref", "ConnectType"));
        resetConnectionMethodView();
    }

    protected void onConnectUsbDevice(String name)
    {
        // Posted to the main looper so the view change runs on the UI thread whatever thread the
        // caller is on; the same pattern is used by the other callbacks below.
        new Handler(Looper.getMainLooper()).post(() -> changeCellItems(TAG_USB_CAMERA_DEVICE, name));
    }

    protected void onDisconnectUsbDevice()
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The video size and frame rate lists belong to the device that has gone, so any
            // dialog built from them is closed before the cell title changes to the not-found
            // text.
            deleteDialog(TAG_VIDEO_SIZE);
            deleteDialog(TAG_FRAME_RATE);
            changeCellItems(TAG_USB_CAMERA_DEVICE, getString(R.string.setting_camera_not_found));
        });
    }

    protected void onChangeMicState(boolean isMicInit)
    {
        // Only stored; the value is read when the audio page is next built.
        m_isMicInit = isMicInit;
    }

    protected void onChangeSpeakerState(boolean isSpeakerInit)
    {
        m_isSpeakerInit = isSpeakerInit;
    }

    @Override
    public void onDisconnect()
    {
        // Closes every open dialog when the call disconnects.
        deleteAllDialogs();
    }

    @Override
    public void onChangeSpeechRight()
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            // With speech right, the light switch is enabled only when torch mode is supported and
            // the camera is open, and it is reset to off; the camera-type button shows only in
            // camera mode 0 with at least two camera ids; the other camera buttons follow whether
            // the camera is open. Without it, all of these are hidden or disabled.
            if (s_infoAccessor.getUserInfo().hasSpeechRight())
            {
                // getActivity returns null once the fragment is detached, which can happen before
                // the posted work runs, so the cast is guarded.
                if (getActivity() != null)
                    changeCellItems(
                            TAG_LIGHT,
                            ((MainActivity) getActivity()).isSupportTorchMode()
                                    && s_infoAccessor.isCameraOpen(),
                            false,
                            true);

                if (s_infoAccessor.getCameraMode() == 0)
                    changeCellItems(TAG_CAMERA_TYPE, s_infoAccessor.getCameraIdList().length >= 2, true);
                changeCellItems(TAG_VIDEO_SIZE, s_infoAccessor.isCameraOpen(), true);
                changeCellItems(TAG_FRAME_RATE, s_infoAccessor.isCameraOpen(), true);
                changeCellItems(TAG_WHITEBALANCE, s_infoAccessor.isCameraOpen(), true);
                changeCellItems(TAG_EXPOSURE, s_infoAccessor.isCameraOpen(), true);
            } else
            {
                if (s_infoAccessor.getCameraMode() == 0)
                    changeCellItems(TAG_CAMERA_TYPE, false, true);
                changeCellItems(TAG_LIGHT, false, false, true);
                changeCellItems(TAG_VIDEO_SIZE, false, true);
                changeCellItems(TAG_FRAME_RATE, false, true);
                changeCellItems(TAG_WHITEBALANCE, false, true);
                changeCellItems(TAG_EXPOSURE, false, true);
            }
        });
    }

    @Override
    public void onChangeSelfViewOn(boolean isSelfViewOn)
    {
        // Enable stays true and the switch only mirrors the new state; changeCellItems detaches
        // the listener, so this does not notify m_maInterface again.
        new Handler(Looper.getMainLooper()).post(() ->
                changeCellItems(TAG_LOCAL, true, isSelfViewOn, true));
    }

    @Override
    public void onChangeCameraType()
    {
        // The camera-type button is shown unless the user is a seminar participant without speech
        // right.
        new Handler(Looper.getMainLooper()).post(() ->
                changeCellItems(TAG_CAMERA_TYPE, !isParticipantInSeminarMode(), true));
    }

    @Override
    public void onChangeLightOn(boolean isLightOn)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Seminar participants keep the light switch as onChangeSpeechRight or page creation
            // left it.
            if (!isParticipantInSeminarMode())
                changeCellItems(TAG_LIGHT, true, isLightOn, true);
        });
    }

    @Override
    public void onChangeVideoSize()
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The size list may have changed, so an open size dialog is closed instead of being
            // left with old entries.
            deleteDialog(TAG_VIDEO_SIZE);
            changeCellItems(TAG_VIDEO_SIZE, !isParticipantInSeminarMode(), true);
        });
    }

    @Override
    public void onChangeFrameRate()
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            // As with video size, the stale frame-rate dialog is closed before the button and its
            // value are refreshed.
            deleteDialog(TAG_FRAME_RATE);
            changeCellItems(TAG_FRAME_RATE, !isParticipantInSeminarMode(), true);
        });
    }

    @Override
    public void onChangeWhiteBalance()
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The whole update is skipped for seminar participants, so any open white balance
            // dialog stays in place for them.
            if (!isParticipantInSeminarMode())
            {
                deleteDialog(TAG_WHITEBALANCE);
                changeCellItems(TAG_WHITEBALANCE, !isParticipantInSeminarMode(), true);
            }
        });
    }

    @Override
    public void onChangeExposure()
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isParticipantInSeminarMode())
            {
                deleteDialog(TAG_EXPOSURE);
                changeCellItems(TAG_EXPOSURE, !isParticipantInSeminarMode(), true);
            }
        });
    }

    @Override
    public void onChangeRemoteViewOn(boolean isRemoteViewOn)
    {
        new Handler(Looper.getMainLooper()).post(() ->
                changeCellItems(TAG_REMOTE, true, isRemoteViewOn, true));
    }

    @Override
    public void onChangeHQVideoOn(boolean isHQVideoOn)
    {
        new Handler(Looper.getMainLooper()).post(() ->
                changeCellItems(TAG_DISP_HQ_VIDEO, true, isHQVideoOn, true));
    }

    @Override
    public void onChangeMaxVideoCnt(int maxCnt)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            // m_maxVideoCnt is updated before the dialog is closed; the button is refreshed only
            // in room category 0 because the count cell is built only there.
            m_maxVideoCnt = maxCnt;

            deleteDialog(TAG_VIDEO_COUNT);
            if (s_infoAccessor != null)
            {
                if (s_infoAccessor.getRoomInfo().getCategory() == 0)
                    changeCellItems(TAG_VIDEO_COUNT, true, true);
            }
        });
    }

    @Override
    public void onChangeMicOn(boolean isMicOn)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (s_infoAccessor != null)
            {
                // The mic cell exists only when the room category is not 2, matching the check in
                // createAudioComponent.
                int roomCategory = s_infoAccessor.getRoomInfo().getCategory();
                if (roomCategory != 2)
                    changeCellItems(TAG_MIC, true, isMicOn, true);
            }
        });
    }

    @Override
    public void onChangeSpeakerOn(boolean isSpeakerOn)
    {
        new Handler(Looper.getMainLooper()).post(() ->
                changeCellItems(TAG_SPEAKER, true, isSpeakerOn, true));
    }

    @Override
    public void onChangeBluetoothMode(boolean isBluetoothMode)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            // No section, no message: the audio page is not built yet, or the room has no
            // sampling-rate setting.
            if (m_lSectSupportAudio == null)
                return;
            // makeDispMsg sets the view id to the string resource id, so the message is found by
            // that id and added only once; later calls just switch it between VISIBLE and GONE.
            if (m_lSectSupportAudio.findViewById(R.string.setting_bluetooth_msg) == null)
            {
                m_lSectSupportAudio.addView(makeDispMsg(R.string.setting_bluetooth_msg));
            }
            m_lSectSupportAudio.findViewById(R.string.setting_bluetooth_msg).setVisibility(isBluetoothMode ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public void onChangeAudioOutputType(int type)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The type doubles as the radio button id, so changeCellItems(type) checks the
            // matching button without firing onCheckedChanged.
            m_useExtSpeaker = (type == ID_AUDIO_OUTSIDE);
            changeCellItems(type);
        });
    }

    /**
     * onChangeCameraOpen function
     */
    @Override
    public void onChangeCameraOpen()
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (s_infoAccessor != null)
            {
                // Size and rate dialogs are closed only when the camera has closed; with the
                // camera open they stay showing.
                if (!s_infoAccessor.isCameraOpen())
                {
                    deleteDialog(TAG_VIDEO_SIZE);
                    deleteDialog(TAG_FRAME_RATE);
                }

                // Example: camera mode 0, one camera id, camera open and not a seminar
                // participant: the camera-type button is hidden (fewer than two ids) while size,
                // rate, white balance and exposure buttons are shown. With a null or empty id list
                // the camera-type button is left as it is.
                boolean isCameraOpen = s_infoAccessor.isCameraOpen() && !isParticipantInSeminarMode();
                if (s_infoAccessor.getCameraMode() == 0 && s_infoAccessor.getCameraIdList() != null && s_infoAccessor.getCameraIdList().length >= 1)
                    changeCellItems(TAG_CAMERA_TYPE, !isParticipantInSeminarMode() && s_infoAccessor.getCameraIdList().length >= 2, true);

                changeCellItems(TAG_VIDEO_SIZE, isCameraOpen, true);
                changeCellItems(TAG_FRAME_RATE, isCameraOpen, true);
                changeCellItems(TAG_WHITEBALANCE, isCameraOpen, true);
                changeCellItems(TAG_EXPOSURE, isCameraOpen, true);
            }
        });
    }

    @Override
    public void onChangeCellItems(String key, String value)
    {
        // These public overloads only post to the main looper; the private changeCellItems
        // versions below do the work.
        new Handler(Looper.getMainLooper()).post(() -> changeCellItems(key, value));
    }

    @Override
    public void onChangeCellItems(String key, boolean enable, boolean value, boolean isClickable)
    {
        new Handler(Looper.getMainLooper()).post(() -> changeCellItems(key, enable, value, isClickable));
    }

    @Override
    public void onChangeCellItems(String key, boolean value, boolean isClickable)
    {
        new Handler(Looper.getMainLooper()).post(() -> changeCellItems(key, value, isClickable));
    }

    @Override
    public void onChangeCellItems(int id)
    {
        new Handler(Looper.getMainLooper()).post(() -> changeCellItems(id));
    }

    @Override
    public void onChangeCellClickable(String key, boolean enable)
    {
        // Not posted here because changeCellClickable posts its own work to the main looper.
        changeCellClickable(key, enable);
    }

    private int selectTabID(String tabTAG)
    {
        // Returns -1 for any name not in the switch, which changeSettingsTab treats as no change.
        int id = 0;

        switch (tabTAG)
        {
            case SET_TAB_VIDEO:
                id = ID_VIDEO;
                break;
            case SET_TAB_CAMERA:
                id = ID_CAMERA;
                break;
            case SET_TAB_AUDIO:
                id = ID_AUDIO;
                break;
            case SET_TAB_CONNECTION:
                id = ID_CONNECTION;
                break;
            case SET_TAB_ROOM_INFO:
                id = ID_ROOM_INFO;
                break;
            case SET_TAB_SYSTEM_INFO:
                id = ID_SYSTEM_INFO;
                break;
            default:
                id = -1;
                break;
        }
        return id;
    }

    private boolean isParticipantInSeminarMode()
    {
        // True only when the room category is 1 and the user is neither the main user nor holding
        // speech right; a null accessor counts as not a participant. Many camera cells are hidden
        // or disabled while this holds.
        return s_infoAccessor != null && s_infoAccessor.getRoomInfo().getCategory() == 1 &&
                !s_infoAccessor.getUserInfo().isMainUser() && !s_infoAccessor.getUserInfo().hasSpeechRight();
    }

    private void showVideoCntDialog()
    {
        // The pref stores a 1-based count while the dialog uses a 0-based index. checkedIndex starts at 2
        // so that, with no pref, "2" (index 1) is preselected. Example: pref "5" checks index 4,
        // and picking index 4 writes "5" back.
        CharSequence[] items = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10","11", "12", "13", "14", "15", "16", "17", "18", "19"};
        int checkedIndex = 2;
        String dispVideoCntPref = prefReader("Pref", "dispVideoCnt");
        if (dispVideoCntPref != null)
            checkedIndex = Integer.parseInt(dispVideoCntPref);
        checkedIndex -= 1;

        // Title : set numbers of remote video
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.setting_title_number_of_remote_view);
        dialog.setSingleChoiceItems(items,
                checkedIndex,
                (dialogInterface, which) -> {
                    // The choice is applied only while the fragment is visible; the dialog is
                    // dismissed either way.
                    if (isVisible())
                    {
                        int videoCount = which + 1;
                        prefWriter("Pref", "dispVideoCnt", Integer.toString(videoCount));
                        // The count is always saved, but the change is sent to m_maInterface only
                        // when the call is not on hold.
                        if (s_infoAccessor!=null && !s_infoAccessor.getCallInfo().isHold())
                        {
                            if(m_maInterface != null)
                                m_maInterface.settingNotify(3102);
                        }

                        m_tvDispVideoCnt.setText(Integer.toString(videoCount)); // number of remote video

                        LogFileManager.writeLogFile(
                                2,
                                getString(R.string.log_setting_change_num_of_remote,  Integer.toString(videoCount)),
                                false);
                    }
                    dialogInterface.dismiss();

                }
        );
        dialog.setNegativeButton(R.string.btn_cancel, null);
        // Kept in m_videoCntDialog so onChangeMaxVideoCnt can close it when the maximum changes.
        m_videoCntDialog = dialog.create();
        m_videoCntDialog.show();
    }

    // Connection Method : Alert Dialog
    private void showConnectMethodDialog()
    {
        String[] items =
                {
                        getString(R.string.direct_connect_auto_detect),
                        getString(R.string.direct_connect_tunneling),
                        getString(R.string.connect_proxy)
                };

        // Get current connection method
        int defaultValue;
        // The preference stores 0, 1 or 3 while the list has three rows, so 3 is moved down to row
        // 2. Example: ConnectType "3" preselects Proxy in row 2, and "1" preselects Tunneling in
        // row 1.
        int prefType = Integer.parseInt(prefReader("Pref", "ConnectType"));

        if (prefType == 3)
        {
            defaultValue = prefType - 1;
        } else
        {
            defaultValue = prefType;
        }

        // Title : Connection Method
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.setting_title_connection);
        dialog.setSingleChoiceItems(items, defaultValue, (dialogInterface, which) -> {
            if (isVisible())
            {
                // Rows are written back as 0, 1 and 3, so row 2 stores 3, the same value the
                // preselection above maps down.
                switch (which)
                {
                    case 0:
                        // Automatic Detection
                        prefWriter("Pref", "ConnectType", Integer.toString(0));

                        LogFileManager.writeLogFile(
                                2,
                                getString(R.string.log_setting_change_connect_type, getString(R.string.log_value_direct)),
                                false);
                        break;

                    case 1:
                        // Tunneling
                        prefWriter("Pref", "ConnectType", Integer.toString(1));

                        LogFileManager.writeLogFile(
                                2,
                                getString(R.string.log_setting_change_connect_type, getString(R.string.log_value_tunneling)),
                                false);
                        break;

                    case 2:
                        // Proxy
                        prefWriter("Pref", "ConnectType", Integer.toString(3));

                        // The proxy shown and logged is read from the standard http.proxyHost and
                        // http.proxyPort system properties; an empty host is logged as an empty
                        // string and an empty port as 0.
                        String host = System.getProperty("http.proxyHost");
                        String port = System.getProperty("http.proxyPort");

                        LogFileManager.writeLogFile(
                                2,
                                getString(R.string.log_setting_change_connect_type,
                                        getString(R.string.log_value_proxy,
                                                TextUtils.isEmpty(host) ? "" : host,
                                                Integer.parseInt(TextUtils.isEmpty(port) ? "0" : port))),
                                false);
                        break;
                }

                // Refreshes the label, proxy text and mismatch message for the newly stored type
                // before dismissing.
                resetConnectionMethodView();
                dialogInterface.dismiss();
            }
        });

        dialog.setNegativeButton(R.string.btn_cancel, (dialogInterface, which) -> {
            /* do nothing */
        });

        // Shares m_dialog with the sampling-rate dialog, so the fallback branch of deleteDialog
        // closes whichever is open.
        m_dialog = dialog.create();
        m_dialog.show();
    }

    // Video Size : Alert Dialog
    private void showVideoSizeDialog()
    {
        // dialog won't open if the activity is null.
        MainActivity mainActivity = (MainActivity) getActivity();
        // getActivity is null once the fragment is detached, so no dialog is built then.
        if(mainActivity == null) return;

        // m_videoSize : all possible video size of the camera you choose
        final List<Point> videoSize = mainActivity.getVideoSizeList();
        // A null size list is logged and no dialog is shown.
        if(videoSize == null) {
            Logger.e(TAG, "showVideoSizeDialog : videoSize null");
            return;
        }

        String[] items = new String[videoSize.size()];
        int defaultValue = 0; // first entry unless the current size is found
        // Each size becomes width, x, height with no spaces, e.g. Point(1280, 720) becomes
        // "1280x720"; the row matching the activity's current width and height is preselected, and
        // if several match the last one wins.
        for (int i = 0 ; i< videoSize.size(); i++) {
            Point size = videoSize.get(i);

            // xxx x yyy format (eg. 640 x 480)
            items[i] = size.x + "x" +  size.y;
            if (size.x == mainActivity.getVideoSizeWidth()
                    && size.y == mainActivity.getVideoSizeHeight())
            {
                defaultValue = i;
            }
        }

        // Title : Video Size
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.setting_title_video_size);
        dialog.setSingleChoiceItems(items, defaultValue, (dialogInterface, which) -> {
            if (isVisible())
            {
                // The chosen Point's width and height are passed on; the display text is set from
                // the same row even when no interface is set.
                if(m_maInterface != null)
                    m_maInterface.onChangeVideoSizes(
                            videoSize.get(which).x,
                            videoSize.get(which).y);

                m_tvDispVideoSize.setText(items[which]); // display current video size

                LogFileManager.writeLogFile(
                        2,
                        getString(R.string.log_setting_change_video_size, items[which]),
                        false);
            }
            dialogInterface.dismiss();
        });

        dialog.setNegativeButton(R.string.btn_cancel, null);

        m_videoSizeDialog = dialog.create();
        m_videoSizeDialog.show();
    }

    // Frame Rate : Alert Dialog
    private void showFrameRateDialog()
    {
        // dialog won't open if the activity is null.
        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null) return;

        // convert integer list to strings
        List<String> frameRateTexts = new ArrayList<>();
        // Frame rates are compared as text, so the current rate is formatted with Integer.toString
        // before matching. Example: list [15, 24, 30] with current 24 preselects row 1; current 60
        // leaves the fallback row 2.
        List<Integer> frameRateList = mainActivity.getFrameRateList();
        for (int frameRate : frameRateList) {
            frameRateTexts.add(Integer.toString(frameRate));
        }

        String items[] = new String[frameRateTexts.size()];

        int defaultValue = 2; // used when the current fps is not in the list
        for (int i = 0 ; i< frameRateTexts.size(); i++) {
            items[i] = frameRateTexts.get(i);
            if (items[i].equals(Integer.toString(mainActivity.getFrameRate())))
            {
                defaultValue = i; // default value = current fps
            }
        }

        // Title : Frame Rate
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.setting_title_frame_rate);
        dialog.setSingleChoiceItems(items, defaultValue, (dialogInterface, which) -> {
            if (isVisible())
            {
                // The label gets "fps" appended, e.g. "30fps", the same form changeDisplayValue
                // uses; the rate is sent and logged only when an interface is set.
                m_tvDispFrameRate.setText(items[which] + "fps"); // Display current Frame Rate
                if (m_maInterface != null)
                {
                    m_maInterface.onChangeFrameRate(Integer.parseInt(items[which]));
                    LogFileManager.writeLogFile(
                            2,
                            getString(R.string.log_setting_change_frame_rate, items[which]),
                            false);
                }
            }
            dialogInterface.dismiss();
        });

        dialog.setNegativeButton(R.string.btn_cancel, null);

        m_frameRateDialog = dialog.create();
        m_frameRateDialog.show();
    }

    // Sampling Rate : Info Dialog
    private void showSampleRateSupportStateDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.setting_dialog_title_sampling_rate);
        dialog.setMessage(R.string.setting_dialog_msg_sampling_rate);
        dialog.setNegativeButton(R.string.btn_close, null);

        m_dialog = dialog.create();
        m_dialog.show();
    }

    // Camera Source Selection : Alert Dialog
    private void showCameraDeviceListDialog()
    {
        // dialog won't open if the activity is null.
        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null) return;

        // Rows are the activity's device names; the first row equal to the current device name is
        // preselected, else row 0.
        String[] items = mainActivity.getCameraDeviceList().toArray(new String[0]);

        int defaultValue = 0;

        for(int i = 0; i<mainActivity.getCameraDeviceList().size(); i++)
        {
            if(mainActivity.getCameraDeviceList().get(i).equals(mainActivity.getCameraDeviceName()))
            {
                defaultValue = i;
                break;
            }
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.camera);

        dialog.setSingleChoiceItems(items, defaultValue, (dialogInterface, which) -> {
            if (isVisible() && m_maInterface != null)
            {
                // Row 0 sends camera type 1 and row 1 sends 0; later rows send their own index,
                // e.g. row 2 sends 2. The label is then read back from the activity's current
                // device name and the row index is logged.
                if (which == 0)
                    m_maInterface.onChangeCameraType(1);
                else if (which == 1)
                    m_maInterface.onChangeCameraType(0);
                else
                    m_maInterface.onChangeCameraType(which);

                m_tvDispCameraDevice.setText(mainActivity.getCameraDeviceName());
                LogFileManager.writeLogFile(
                        2,
                        getString(R.string.log_setting_change_camera, which),
                        false);
            }
            dialogInterface.dismiss();
        });
        dialog.setNegativeButton(R.string.btn_cancel, null);
        m_cameraListDialog = dialog.create();
        m_cameraListDialog.show();
    }

    // WhiteBalance : Alert Dialog
    private void showWhiteBalanceDialog() {
        // dialog won't open if the activity is null.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return;

        List<String> list = new ArrayList<>();
        // Each white balance mode is turned into its label through the mode map for the current
        // camera id, so the rows follow the order of getWhiteBalanceList.
        for (int mode : mainActivity.getWhiteBalanceList()) {
            list.add( s_infoAccessor.getSettingInfo().getWhiteBalanceModeMap(mainActivity.getCamId()).get(mode) );
        }

        String[] items = list.toArray(new String[0]);
        // Preselects the first row whose mode equals the current mode, or row 0 if none does.
        int defaultValue = 0;
        for (int i = 0; i < mainActivity.getWhiteBalanceList().size(); i++) {
            if (mainActivity.getWhiteBalanceList().get(i) == mainActivity.getWhiteBalance()) {
                defaultValue = i;
                break;
            }
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.func_select_whitebalance);
        dialog.setSingleChoiceItems(items, defaultValue, (dialogInterface, which) -> {
            if (isVisible())
            {
                // The chosen row's mode is looked up again in the same map to get the label that
                // is shown and logged.
                String name = s_infoAccessor.getSettingInfo()
                        .getWhiteBalanceModeMap(mainActivity.getCamId())
                        .get(mainActivity.getWhiteBalanceList().get(which));
                if(m_maInterface != null)
                    m_maInterface.onChangeWhiteBalance(mainActivity.getWhiteBalanceList().get(which));
                m_tvDispWhiteBalance.setText(name);

                LogFileManager.writeLogFile(
                        2,
                        getString(R.string.log_setting_change_whitebalance, name),
                        false);
            }
            dialogInterface.dismiss();
        });

        dialog.setNegativeButton(R.string.btn_cancel, null);
        m_whiteBalanceDialog = dialog.create();
        m_whiteBalanceDialog.show();
    }

    // Exposure : Alert Dialog
    private void showExposureDialog() {
        // dialog won't open if the activity is null.
        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null) return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.setting_cell_title_exposure);
        // Rows come straight from Define.EXPOSURE_LIST and the activity's exposure value is the
        // preselected row, so that value must be a valid index into the array.
        dialog.setSingleChoiceItems( Define.EXPOSURE_LIST, mainActivity.getExposure(), (dialogInterface, which) -> {
            if (isVisible())
            {
                if (m_maInterface != null)
                    m_maInterface.onChangeExposure(which);

                // The label is read back from the activity's current exposure, while the log entry
                // uses the chosen row.
                m_tvDispExposure.setText(Define.EXPOSURE_LIST[mainActivity.getExposure()]);

                LogFileManager.writeLogFile(
                        2,
                        getString(R.string.log_setting_change_exposure, Define.EXPOSURE_LIST[which]),
                        false);
            }
            dialogInterface.dismiss();
        });

        dialog.setNegativeButton(R.string.btn_cancel, null);
        m_exposureDialog = dialog.create();
        m_exposureDialog.show();
    }

    /**
     * @param key : dialog TAG values. We should destroy the dialog when we need to re-show up.
     *
     * Destroy each dialog if needed
     */
    private void deleteDialog(String key)
    {
        // Each known key closes and clears its own dialog field; nulling lets later null checks
        // skip it. Any other key, such as TAG_CONNECT_METHOD or TAG_SAMPLE_SUPPORT, falls through
        // to the shared m_dialog.
        if (TAG_CAMERA_TYPE.equals(key)) {
            if(m_cameraListDialog != null) {
                m_cameraListDialog.dismiss();
                m_cameraListDialog = null;
            }
        } else if (TAG_VIDEO_SIZE.equals(key)) {
            if(m_videoSizeDialog != null) {
                m_videoSizeDialog.dismiss();
                m_videoSizeDialog = null;
            }
        } else if (TAG_FRAME_RATE.equals(key)) {
            if(m_frameRateDialog != null) {
                m_frameRateDialog.dismiss();
                m_frameRateDialog = null;
            }
        } else if (TAG_VIDEO_COUNT.equals(key)) {
            if(m_videoCntDialog != null) {
                m_videoCntDialog.dismiss();
                m_videoCntDialog = null;
            }
        } else if (TAG_WHITEBALANCE.equals(key)) {
            if(m_whiteBalanceDialog != null) {
                m_whiteBalanceDialog.dismiss();
                m_whiteBalanceDialog = null;
            }
        } else if (TAG_EXPOSURE.equals(key)) {
            if(m_exposureDialog != null) {
                m_exposureDialog.dismiss();
                m_exposureDialog = null;
            }
        } else {
            if (m_dialog != null) {
                m_dialog.dismiss();
                m_dialog = null;}
        }
    }

    /**
     * destroy all dialogs
     */
    private void deleteAllDialogs()
    {
        // The same dismiss-and-null step for all seven dialog fields; repeated calls do nothing
        // more, since each field is null after the first pass.
        if(m_videoSizeDialog != null) {
            m_videoSizeDialog.dismiss();
            m_videoSizeDialog = null;
        }

        if(m_frameRateDialog != null) {
            m_frameRateDialog.dismiss();
            m_frameRateDialog = null;
        }

        if(m_videoCntDialog != null) {
            m_videoCntDialog.dismiss();
            m_videoCntDialog = null;
        }

        if(m_cameraListDialog != null) {
            m_cameraListDialog.dismiss();
            m_cameraListDialog = null;
        }

        if(m_whiteBalanceDialog != null) {
            m_whiteBalanceDialog.dismiss();
            m_whiteBalanceDialog = null;
        }

        if(m_exposureDialog != null) {
            m_exposureDialog.dismiss();
            m_exposureDialog = null;
        }

        if(m_dialog != null) {
            m_dialog.dismiss();
            m_dialog = null;
        }
    }

    // Connection Method : Reset
    private void resetConnectionMethodView()
    {

        // Does nothing until the connection page has created both views, which happens only when
        // tunneling is supported.
        if(m_tvMethodBtn != null && m_tvPortAndHost != null) {

            String prefConnectType = prefReader("Pref", "ConnectType");
            // A missing preference is treated as 0, automatic detection.
            int connectType = 0;
            if (prefConnectType != null)
            {
                connectType = Integer.parseInt(prefConnectType);
            }

            // Values 1 and 2 both show tunneling; only 3 shows the proxy host and port, refreshed
            // first through settingProxy. Any other value leaves the previous label in place.
            switch (connectType)
            {
                case 0:
                    m_tvMethodBtn.setText(R.string.direct_connect_auto_detect);
                    m_tvPortAndHost.setVisibility(View.GONE);
                    break;

                case 1:
                case 2:
                    m_tvMethodBtn.setText(R.string.direct_connect_tunneling);
                    m_tvPortAndHost.setVisibility(View.GONE);
                    break;

                case 3:
                    m_tvMethodBtn.setText(R.string.connect_proxy);
                    settingProxy();
                    m_tvPortAndHost.setVisibility(View.VISIBLE);
                    break;
            }

            // The message appears when the stored type differs from the connected method. Example:
            // connected with 0 and stored 3 gives the Proxy label, visible host and port, and a
            // visible message.
            if (connectType == m_connectedMethod)
            {
                m_tvMethodMsg.setVisibility(View.GONE);
            }
            else
            {
                m_tvMethodMsg.setVisibility(View.VISIBLE);
            }
        }
    }

    // Connection Method : Set Proxy
    private void settingProxy() {
        // The proxy text view exists only after the connection page is built with tunneling
        // support.
        if (m_tvPortAndHost == null) return;

        String port = System.getProperty("http.proxyPort");
        String host = System.getProperty("http.proxyHost");

        // If either property is empty, both are blanked, so the text then shows an empty host and
        // an empty port.
        if (TextUtils.isEmpty(port) || TextUtils.isEmpty(host))
        {
            port = "";
            host = "";
        }
        // The result is two lines, the host label with the host and the port label with the port,
        // each joined by " : ".
        m_tvPortAndHost.setText(getString(R.string.connect_method_host) + " : " + host +" \n" +
                                getString(R.string.connect_method_port) + " : " + port);
    }

    private String getSupportedSampleRateString() {
        // Labels are in the same index order in which Define.AUDIO_SAMPLING_RATE is tested below.
        // Example: if only indices 0 and 2 pass, the text is "8, 16KHz".
        String sRate[] = {"8", "11", "16", "22", "32"};
        StringBuffer sb = null;
        // The buffer is created on the first supported rate, and ", " is added only before the
        // second and later labels.
        for (int i = 0; i <= 4; i++)
            if (isSamplingRateSupported(i)) {
                if (sb == null) {
                    sb = new StringBuffer();
                    sb.append(sRate[i]);
                } else {
                    sb.append(", ");
                    sb.append(sRate[i]);
                }
            }
        sb.append("KHz");
        return sb.toString();
    }

    private boolean isAllSampleRateSupported() {
        // Stops at the first unsupported index from 0 to 4; the audio page shows the info button
        // only when this returns false.
        for (int i = 0; i <= 4; i++)
            if (!isSamplingRateSupported(i))
                return false;
        return true;
    }

    /**
     * Tests one rate by index into Define.AUDIO_SAMPLING_RATE, so index must be a valid index
     * there. A rate counts as supported only if both mono 16-bit recording and mono 16-bit
     * playback accept it. getMinBufferSize returns a negative error code for unsupported
     * parameters, so any non-positive result means not supported.
     */
    private boolean isSamplingRateSupported(int index) {
        int samplingRate = Define.AUDIO_SAMPLING_RATE[index];
        int minBufferRecord = AudioRecord.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        int minBufferPlay = AudioTrack.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        return (minBufferRecord > 0 && minBufferPlay > 0);
    }

    //================================================================================
    // Functions
    //================================================================================
    /**
     * change display of value
     * @param key : values to change
     */
    private void changeDisplayValue(String key) {
        // The video count is shown straight from the dispVideoCnt preference; the other keys need
        // the activity and go through an index switch, where a key not listed keeps id -1 and
        // changes nothing.
        if (TAG_VIDEO_COUNT.equals(key)) {
            m_tvDispVideoCnt.setText(prefReader("Pref", "dispVideoCnt"));
        }
        else {
            MainActivity mainActivity = (MainActivity) getActivity();
            if(mainActivity == null) return;
            int id = -1;

            switch (key)
            {
                case TAG_CAMERA_TYPE:
                    id = 0;
                    break;

                case TAG_VIDEO_SIZE:
                    id = 1;
                    break;

                case TAG_FRAME_RATE:
                    id = 2;
                    break;

                case TAG_WHITEBALANCE:
                    id = 3;
                    break;

                case TAG_EXPOSURE:
                    id = 4;
                    break;
            }

            switch (id)
            {
                case 0:
                    m_tvDispCameraDevice.setText(mainActivity.getCameraDeviceName());
                    break;

                case 1:
                    m_tvDispVideoSize.setText(mainActivity.getVideoSize("x"));
                    break;

                case 2:
                    m_tvDispFrameRate .setText(mainActivity.getFrameRate() + "fps");
                    break;

                case 3:
                    // White balance shows the auto label unless camera mode is 0, the camera is
                    // open and the current mode is in the activity's list; then it shows that
                    // mode's label from the camera's mode map.
                    String value = AppModule.getStrings(R.string.setting_whitebalance_auto);
                    if (s_infoAccessor.getCameraMode() == 0
                            && s_infoAccessor.isCameraOpen())
                    {
                        for (int i = 0; i < mainActivity.getWhiteBalanceList().size(); i++) {
                            if (mainActivity.getWhiteBalanceList().get(i) == mainActivity.getWhiteBalance()) {
                                value = s_infoAccessor.getSettingInfo()
                                        .getWhiteBalanceModeMap(mainActivity.getCamId())
                                        .get(mainActivity.getWhiteBalance());
                                break;
                            }
                        }
                    }
                    m_tvDispWhiteBalance.setText(value);
                    break;

                case 4:
                    // Exposure falls back to entry 4 of Define.EXPOSURE_LIST when camera mode is
                    // not 0 or the camera is closed.
                    if(s_infoAccessor.getCameraMode() == 0
                            && s_infoAccessor.isCameraOpen())
                    {
                        m_tvDispExposure.setText(Define.EXPOSURE_LIST[mainActivity.getExposure()]);
                    }
                    else{
                        m_tvDispExposure.setText(Define.EXPOSURE_LIST[4]);
                    }
                    break;
            }
        }
    }

    /**
     * change cell items : USB device
     * @param key : values to change
     * @param value : values to change to
     */
    private void changeCellItems(String key, String value)
    {
        // Only the USB camera key is handled; the text goes to the cell's title view found by
        // TAG_CELL_TITLE_TEXT.
        if (TAG_USB_CAMERA_DEVICE.equals(key)) {
            ((TextView) m_lCellUSBCameraDevice.findViewWithTag(TAG_CELL_TITLE_TEXT)).setText(value);
        }
    }

    /**
     * change cell items : switch btn
     * @param key : values to change
     * @param enable : values to change to
     * @param value : values to change to
     * @param isClickable : values to change to
     */
    private void changeCellItems(String key, boolean enable, boolean value, boolean isClickable)
    {
        // Finds the switch by key inside its own cell; a key outside these six, or a cell not
        // built, leaves sw null and nothing changes.
        SwitchCompat sw = null;

        if(TAG_LIGHT.equals(key)) {
            sw = m_lCellLight.findViewWithTag(key);
        }
        else if(TAG_LOCAL.equals(key)) {
            sw = m_lCellLocal.findViewWithTag(key);
        }
        else if(TAG_REMOTE.equals(key)) {
            sw = m_lCellRemote.findViewWithTag(key);
        }
        else if(TAG_DISP_HQ_VIDEO.equals(key)) {
            // This cell is built only in some rooms.
            if (m_lCellDispHQV != null) {
                sw = m_lCellDispHQV.findViewWithTag(key);
            }
        }
        else if(TAG_MIC.equals(key)) {
            // The audio page may not be built yet.
            if (m_lCellMic != null) {
                sw = m_lCellMic.findViewWithTag(key);
            }
        }
        else if(TAG_SPEAKER.equals(key)) {
            if (m_lCellSpeaker != null) {
                sw = m_lCellSpeaker.findViewWithTag(key);
            }
        }
        if(sw != null) {
            // The listener is removed before setChecked and restored after, so a programmatic
            // change does not reach onCheckedChanged and send a notify back to m_maInterface.
            sw.setOnCheckedChangeListener(null);
            sw.setClickable(isClickable);
            sw.setEnabled(enable);
            sw.setChecked(value);
            sw.setOnCheckedChangeListener(this);
        }
    }

    /**
     * change cell items : ImageButton
     * @param key : values to change
     * @param isVisible : values to change to
     * @param isClickable : values to change to
     */
    private void changeCellItems(String key, boolean isVisible, boolean isClickable)
    {
        ImageButton ib = null;
        int id=-1;

        // The key is first mapped to a case number, then the button is looked up in its cell; an
        // unknown key keeps id -1 and changes nothing.
        switch (key)
        {
            case TAG_CAMERA_TYPE:
                id = 0;
                break;

            case TAG_VIDEO_SIZE:
                id = 1;
                break;

            case TAG_FRAME_RATE:
                id = 2;
                break;

            case TAG_VIDEO_COUNT:
                id = 3;
                break;

            case TAG_WHITEBALANCE:
                id = 4;
                break;

            case TAG_EXPOSURE:
                id = 5;
                break;
        }

        switch (id)
        {
            case 0:
                if (m_lCellCamType != null)
                    ib = m_lCellCamType.findViewWithTag(key);
                // A camera-type update closes the camera, size, rate, white balance and exposure
                // dialogs, since their lists depend on the selected camera.
                deleteDialog(TAG_CAMERA_TYPE);
                deleteDialog(TAG_VIDEO_SIZE);
                deleteDialog(TAG_FRAME_RATE);
                deleteDialog(TAG_WHITEBALANCE);
                deleteDialog(TAG_EXPOSURE);
                break;

            case 1:
                if(m_lCellVideoSize != null) {
                    ib = m_lCellVideoSize.findViewWithTag(key);
                }
                break;

            case 2:
                if(m_lCellFrameRate != null) {
                    ib = m_lCellFrameRate.findViewWithTag(key);
                }
                break;

            case 3:
                ib = m_lCellVideoCount.findViewWithTag(key);
                break;

            case 4:
                if (m_lCellWhiteBalance!= null) {
                    ib = m_lCellWhiteBalance.findViewWithTag(key);
                }
                break;

            case 5:
                if(m_lCellExposure != null) {
                    ib = m_lCellExposure.findViewWithTag(key);
                }
                break;
        }

        // Hidden buttons are set GONE, not INVISIBLE, and the value text is refreshed either way
        // through changeDisplayValue, so the display view for the key must already exist when this
        // runs.
        if(ib != null) {
            ib.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            ib.setClickable(isClickable);
            changeDisplayValue(key);
        }
    }

    /**
     * change cell items : RadioGroup
     * @param id : values to change
     */
    private void changeCellItems(int id)
    {
        if(m_rgAudioOutPut != null) {
            // The radio buttons carry the ids ID_AUDIO_OUTSIDE and ID_AUDIO_INSIDE, so the id
            // picks the button; the group listener is detached so the toggle does not call
            // onChangeAudioOutput.
            RadioButton rb = m_rgAudioOutPut.findViewById(id);

            m_rgAudioOutPut.setOnCheckedChangeListener(null);
            rb.toggle();
            m_rgAudioOutPut.setOnCheckedChangeListener(this);
        }
    }

    /**
     * change isEnable of Cell
     * @param key : values to change
     * @param isClickable : values to change to
     */
    private void changeCellClickable(String key, boolean isClickable)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            // "cameraDeviceSettings" sets the size and rate buttons and "audioDeviceSettings" both
            // radio buttons; other keys, or cells not yet built, do nothing.
            if ("cameraDeviceSettings".equals(key)
                    && m_lCellVideoSize != null
                    && m_lCellFrameRate != null)
            {
                m_lCellVideoSize.findViewWithTag(TAG_VIDEO_SIZE).setClickable(isClickable);
                m_lCellFrameRate.findViewWithTag(TAG_FRAME_RATE).setClickable(isClickable);

            } else if ("audioDeviceSettings".equals(key)
                    && m_rgAudioOutPut != null)
            {
                m_rgAudioOutPut.findViewById(ID_AUDIO_OUTSIDE).setClickable(isClickable);
                m_rgAudioOutPut.findViewById(ID_AUDIO_INSIDE).setClickable(isClickable);
            }
        });
    }
    //================================================================================
    // Listeners
    //================================================================================
    @Override
    public void onClick(View v)
    {
        // block repeated taps until the view is re-enabled below
        v.setClickable(false);

        // Number of remote video
        if (v.getTag().equals(TAG_VIDEO_COUNT))
        {
            // Dispatch is by the tag given to the info button; a tag matching none of these still
            // goes through the 300 ms lockout.
            showVideoCntDialog();
        }
        // Connection Method
        else if (v.getTag().equals(TAG_CONNECT_METHOD))
        {
            showConnectMethodDialog();
        }
        // Sampling Rate Support Information
        else if (v.getTag().equals(TAG_SAMPLE_SUPPORT))
        {
            showSampleRateSupportStateDialog();
        }
//=====Camera Settings=============================================================================
        // 1. video size
        else if (v.getTag().equals(TAG_VIDEO_SIZE))
        {
            showVideoSizeDialog();
        }
        // 2. frame rate
        else if (v.getTag().equals(TAG_FRAME_RATE))
        {
            showFrameRateDialog();
        }
        // 3. camera device settings
        else if (v.getTag().equals(TAG_CAMERA_TYPE))
        {
            showCameraDeviceListDialog();
        }
        // 4. whiteBalance
        else if (v.getTag().equals(TAG_WHITEBALANCE))
        {
            showWhiteBalanceDialog();
        }
        // 5. exposure
        else if (v.getTag().equals(TAG_EXPOSURE))
        {
            showExposureDialog();
        }
//=================================================================================================

        // Re-enable the view after 300ms
        new Handler(Looper.getMainLooper()).postDelayed(() -> v.setClickable(true), 300);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Without an interface the change is neither logged nor sent, though the switch keeps its
        // new state.
        if (m_maInterface == null) return;

        // Local
        if (buttonView.getTag().equals(TAG_LOCAL))
        {
            LogFileManager.writeLogFile(
                    2,
                    getString(R.string.log_setting_local_tapped, getString(isChecked ? R.string.log_value_on : R.string.log_value_off)),
                    false);

            // Each switch logs on or off and sends its own notify code; only the light sends
            // different codes for on and off.
            m_maInterface.settingNotify(3001);
        }
        // Remote
        else if (buttonView.getTag().equals(TAG_REMOTE))
        {
            LogFileManager.writeLogFile(
                    2,
                    getString(R.string.log_setting_remote_tapped, getString(isChecked ? R.string.log_value_on : R.string.log_value_off)),
                    false);

            m_maInterface.settingNotify(3100);
        }
        // HQ Video
        else if (buttonView.getTag().equals(TAG_DISP_HQ_VIDEO))
        {
            LogFileManager.writeLogFile(
                    2,
                    getString(R.string.log_setting_high_quality_tapped, getString(isChecked ? R.string.log_value_on : R.string.log_value_off)),
                    false);

            // High quality is also stored as "true" or "false" under highQualityVideo before the
            // notify.
            prefWriter("Pref", "highQualityVideo", Boolean.toString(isChecked));
            m_maInterface.settingNotify(3101);
        }
        // Light : true=ON / false=OFF
        else if (buttonView.getTag().equals(TAG_LIGHT))
        {
            LogFileManager.writeLogFile(
                    2,
                    getString(R.string.log_setting_light_tapped, getString(isChecked ? R.string.log_value_on : R.string.log_value_off)),
                    false);

            m_maInterface.settingNotify(isChecked ? 3003 : 3004);
        }
        // Mic : true=ON / false=OFF
        else if (buttonView.getTag().equals(TAG_MIC))
        {
            LogFileManager.writeLogFile(
                    2,
                    getString(R.string.log_setting_mic_tapped, getString(isChecked ? R.string.log_value_on : R.string.log_value_off)),
                    false);

            m_maInterface.settingNotify(3200);
        }
        // Speaker : true=ON / false=OFF
        else if (buttonView.getTag().equals(TAG_SPEAKER))
        {
            LogFileManager.writeLogFile(
                    2,
                    getString(R.string.log_setting_speaker_tapped, getString(isChecked ? R.string.log_value_on : R.string.log_value_off)),
                    false);

            m_maInterface.settingNotify(3201);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
//=====Audio Settings===============================================================================
        if (group.getTag() == TAG_AUDIO_OUTPUT)
        {
            if (checkedId == ID_AUDIO_OUTSIDE)
            {
                // Both radio buttons are made unclickable before the output change is sent; within
                // this class only onChangeCellClickable makes them clickable again.
                changeCellClickable("audioDeviceSettings", false);

                m_maInterface.onChangeAudioOutput(true);

                LogFileManager.writeLogFile(
                        2,
                        getString(R.string.log_setting_audio_output_tapped, getString(R.string.log_value_speaker)),
                        false);
            } else if (checkedId == ID_AUDIO_INSIDE)
            {
                changeCellClickable("audioDeviceSettings", false);

                m_maInterface.onChangeAudioOutput(false);

                LogFileManager.writeLogFile(
                        2,
                        getString(R.string.log_setting_audio_output_tapped, getString(R.string.log_value_receiver)),
                        false);
            }
        }
//=================================================================================================
    }
    //================================================================================
    // Create Component
    //================================================================================

    // Pages of the settings tabs
    private class SettingPagerAdapter extends PagerAdapter {
        /**
         * The pager adapter keeps tab ids in tab order; a position is only an index into this
         * list, and each page's content comes from createComponent.
         */
        private Context context;

        private ArrayList<Integer> list;
        /**
         * Id of the page last made primary, -1 until ViewPager sets one.
         */
        private int currentTabId;

        private SettingPagerAdapter(Context context) {
            this.context = context;
            list = new ArrayList<>();
            currentTabId = -1;
        }

        void add(Integer item) {
            list.add(item);
        }

        int getCurrentTabId() { return currentTabId; }

        /**
         * Linear search; the Integer element is unboxed for ==, so ids compare by value. Returns
         * -1 when the id was never added.
         */
        public int getIndex(int key) {
            int result = -1;

            for (int i = 0; i < getCount(); i++) {
                if (list.get(i) == key) {
                    result = i;
                    break;
                }
            }
            return result;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            return getTabTitle(list.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // A page is built fresh on each instantiation; when ViewPager drops and recreates a
            // page, its create*Component method runs again and the cell fields point to the new
            // views.
            LinearLayout layout = createComponent(context, list.get(position));
            collection.addView(layout);

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the view returned by instantiateItem, so it is removed directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls this for the page in view, so currentTabId follows swipes and
            // setCurrentItem.
            currentTabId = list.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the view itself, so identity is the test.
            return view == object;
        }
    }
    /**
     * Any id not listed gets an empty tab title.
     */
    private String getTabTitle(int tabId) {
        switch (tabId) {
            case ID_VIDEO:
                return getString(R.string.setting_tab_video);

            case ID_CAMERA:
                return getString(R.string.setting_tab_cameraInfo);

            case ID_AUDIO:
                return getString(R.string.setting_tab_audio);

            case ID_CONNECTION:
                return getString(R.string.setting_tab_connection);

            case ID_ROOM_INFO:
                return getString(R.string.setting_tab_roomInfo);

            case ID_SYSTEM_INFO:
                return getString(R.string.setting_tab_systemInfo);

            default:
                return "";
        }
    }
    private LinearLayout createComponent(Context ctx, int type) {
        // Each page inflates item_multiple_page; sections go into its contents view and the base
        // view is returned to the pager. An unknown type gives an empty page.
        View vLayout = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_multiple_page, null);
        LinearLayout lContainer = vLayout.findViewById(R.id.base);
        LinearLayout lContents = lContainer.findViewById(R.id.contents);

        switch (type) {
            case ID_VIDEO:
                createVideoComponent(lContents);
                break;

            case ID_CAMERA:
                createCameraComponent(lContents);
                break;

            case ID_AUDIO:
                createAudioComponent(lContents);
                break;

            case ID_CONNECTION:
                createConnectionComponent(lContents);
                break;

            case ID_ROOM_INFO:
                createRoomInfoComponent(lContents);
                break;

            case ID_SYSTEM_INFO:
                createSystemInfoComponent(lContents);
                break;

            default:
                break;
        }

        return lContainer;
    }
    private void createVideoComponent(LinearLayout lContents) {

        MainActivity mainActivity = (MainActivity) getActivity();
        // With no activity or no accessor the page is returned empty.
        if(mainActivity == null || s_infoAccessor == null) {
            return; //dialog fragment can be dismissed while running thread
        }

        // Unused cell, never added to the layout
        LinearLayout lLocMax = makeBaseCell(true, "","");
        makeSwitchBtn("",true,lLocMax);

//=====Local - SwitchBtn===========================================================================
        LinearLayout lLocal = makeSection(getString(R.string.setting_sect_title_local_view));
        lContents.addView(lLocal);

        m_lCellLocal = makeBaseCell(true, getString(R.string.setting_cell_title_local_view), TAG_CELL_TITLE_TEXT);
        lLocal.addView(m_lCellLocal);

        // On hold the switch states come from the camera and video preferences; otherwise from the
        // current setting info.
        if(s_infoAccessor.getCallInfo().isHold()) {
            makeSwitchBtn(TAG_LOCAL, Boolean.parseBoolean(prefReader("Pref", "camera")), m_lCellLocal);

        }
        else {
            makeSwitchBtn(TAG_LOCAL, s_infoAccessor.getSettingInfo().isSelfViewOn(), m_lCellLocal);
        }

//=====Remote - SwitchBtn==========================================================================
        LinearLayout vRemote = makeSection(getString(R.string.setting_sect_title_remote_view));
        lContents.addView(vRemote);

        m_lCellRemote = makeBaseCell(true, getString(R.string.setting_cell_title_remote_view), TAG_CELL_TITLE_TEXT);
        vRemote.addView(m_lCellRemote);

        if(s_infoAccessor.getCallInfo().isHold()) {
            // HOLD > on/off
            makeSwitchBtn(TAG_REMOTE, Boolean.parseBoolean(prefReader("Pref",  "video")), m_lCellRemote);
        } else {
            // On call > view
            makeSwitchBtn(TAG_REMOTE, s_infoAccessor.getSettingInfo().isRemoteViewOn(), m_lCellRemote);
        }

        // The high quality switch appears only when high resolution is available, so
        // m_lCellDispHQV can stay null.
        if (s_infoAccessor.getShareInfo().isAvailableHighResolution())
        {
            m_lCellDispHQV = makeBaseCell(true, getString(R.string.setting_title_high_quality), TAG_CELL_TITLE_TEXT);
            vRemote.addView(m_lCellDispHQV);
            makeSwitchBtn(TAG_DISP_HQ_VIDEO, mainActivity.isHQVideoOn(), m_lCellDispHQV);
        }
//=====Remote - Dialog Popup=======================================================================
        if (s_infoAccessor.getRoomInfo().getCategory() == 0) {
            // The remote video count cell exists only in room category 0; its value view is filled
            // from the preference before the info button is added.
            m_lCellVideoCount = makeBaseCell(true, getString(R.string.setting_title_number_of_remote_view), TAG_CELL_TITLE_TEXT);
            vRemote.addView(m_lCellVideoCount);

            // display : numbers of remote video
            m_tvDispVideoCnt = makeDispInfo();
            changeDisplayValue(TAG_VIDEO_COUNT);
            m_lCellVideoCount.addView(m_tvDispVideoCnt);
            m_lCellVideoCount.addView(makeInfoBtn(TAG_VIDEO_COUNT, this));
        }
    }
    private void createCameraComponent(LinearLayout lContents) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null || s_infoAccessor == null) {
            return; //dialog fragment can be dismissed while running thread
        }

//=====Camera Device settings==============================================================
        LinearLayout vCamera = makeSection(getString(R.string.setting_title_camera_device));
        lContents.addView(vCamera);
        // Camera mode 10 gets a plain cell showing the device name, whose title onConnectUsbDevice
        // and onDisconnectUsbDevice later rewrite.
        if (s_infoAccessor.getCameraMode() == 10) {
            m_lCellUSBCameraDevice = makeBaseCell(false, "", TAG_CELL_TITLE_TEXT);
            TextView tvTitle = makeBasicText(R.dimen.font_size_SS);
            tvTitle.setText(mainActivity.getCameraDeviceName());
            tvTitle.setTag(TAG_CELL_TITLE_TEXT);
            m_lCellUSBCameraDevice.addView(tvTitle);
            vCamera.addView(m_lCellUSBCameraDevice);
        }
        // In camera mode 0 the camera-type cell is built; its display text is set before
        // changeCellItems below, which refreshes it through changeDisplayValue.
        if (s_infoAccessor.getCameraMode() == 0) {
            m_lCellCamType = makeBaseCell(true, getString(R.string.camera), TAG_CELL_TITLE_TEXT);
            vCamera.addView(m_lCellCamType);

            // display : camera source
            m_tvDispCameraDevice = makeDispInfo();
            m_lCellCamType.addView(m_tvDispCameraDevice);
            m_tvDispCameraDevice.setText(mainActivity.getCameraDeviceName());

            // Info button : Camera Source Selection
            m_lCellCamType.addView(makeInfoBtn(TAG_CAMERA_TYPE, this));

            // If there is only one camera source device, you can not use this function.
            if (isParticipantInSeminarMode() || s_infoAccessor.getCameraIdList() == null ||
                    s_infoAccessor.getCameraIdList().length <= 1)
                changeCellItems(TAG_CAMERA_TYPE, false, true);
        }

//=====Video Size===================================================================================
        if (s_infoAccessor.getShareInfo().isAvailableHighResolution())
        {
            // Video size and frame rate cells exist only when high resolution is available; both
            // buttons are hidden when the camera is closed or the user is a seminar participant,
            // and the current values are filled in either way.
            m_lCellVideoSize = makeBaseCell(true, getString(R.string.setting_title_video_size), TAG_CELL_TITLE_TEXT);
            vCamera.addView(m_lCellVideoSize);

            m_tvDispVideoSize = makeDispInfo();
            m_lCellVideoSize.addView(m_tvDispVideoSize);
            m_lCellVideoSize.addView(makeInfoBtn(TAG_VIDEO_SIZE, this));
//=====Frame Rate===================================================================================
            m_lCellFrameRate = makeBaseCell(true, getString(R.string.setting_title_frame_rate), TAG_CELL_TITLE_TEXT);
            vCamera.addView(m_lCellFrameRate);

            m_tvDispFrameRate = makeDispInfo();
            m_lCellFrameRate.addView(m_tvDispFrameRate);
            m_lCellFrameRate.addView(makeInfoBtn(TAG_FRAME_RATE, this));

            if (!s_infoAccessor.isCameraOpen() || isParticipantInSeminarMode())
            {
                changeCellItems(TAG_VIDEO_SIZE, false, true);
                changeCellItems(TAG_FRAME_RATE, false, true);
            }
            changeDisplayValue(TAG_VIDEO_SIZE);
            changeDisplayValue(TAG_FRAME_RATE);

            vCamera.addView(makeDispMsg(R.string.setting_warning_msg));

            // An extra limit message follows when the share info's default max flag is set.
            if (s_infoAccessor.getShareInfo().isSettingDefMaxFlag()) {
                vCamera.addView(makeDispMsg(R.string.setting_limit_msg));
            }
        }

//=====Light On/Off=================================================================================
        m_lCellLight = makeBaseCell(true, getString(R.string.setting_cell_title_Light), TAG_CELL_TITLE_TEXT);
        vCamera.addView(m_lCellLight);

        makeSwitchBtn(TAG_LIGHT, mainActivity.isLightOn(), m_lCellLight);

        // The light switch is disabled when torch mode is unsupported or the camera is closed;
        // seminar participants get it forced off and disabled below.
        if (!mainActivity.isSupportTorchMode() || !s_infoAccessor.isCameraOpen())
        {
            // torch not supported or camera closed
            SwitchCompat sw = m_lCellLight.findViewWithTag(TAG_LIGHT);
            sw.setEnabled(false);
        }

        if (isParticipantInSeminarMode())
        {
            changeCellItems(TAG_LIGHT, false, false, true);
        }
//=====WhiteBalance=================================================================================
        m_lCellWhiteBalance = makeBaseCell(true, getString(R.string.func_select_whitebalance), TAG_CELL_TITLE_TEXT);
        vCamera.addView(m_lCellWhiteBalance);

        m_tvDispWhiteBalance = makeDispInfo();
        m_lCellWhiteBalance.addView(m_tvDispWhiteBalance);
        m_lCellWhiteBalance.addView(makeInfoBtn(TAG_WHITEBALANCE, this));

//=====Exposure=====================================================================================
        m_lCellExposure = makeBaseCell(true, getString(R.string.setting_cell_title_exposure), TAG_CELL_TITLE_TEXT);
        vCamera.addView(m_lCellExposure);

        m_tvDispExposure = makeDispInfo();
        m_lCellExposure.addView(m_tvDispExposure);
        m_lCellExposure.addView(makeInfoBtn(TAG_EXPOSURE, this));
        // White balance and exposure show live values only in camera mode 0 with the camera open
        // and no seminar restriction, and white balance is hidden when the activity lists no
        // modes. Otherwise both buttons are hidden and changeCellItems writes the fallback labels.
        if (s_infoAccessor.isCameraOpen()
                && s_infoAccessor.getCameraMode() == 0
                && !isParticipantInSeminarMode())
        {
            if(mainActivity.getWhiteBalanceList() == null||
                    mainActivity.getWhiteBalanceList().size() == 0)
                changeCellItems(TAG_WHITEBALANCE, false, true);

            changeDisplayValue(TAG_WHITEBALANCE);
            changeDisplayValue(TAG_EXPOSURE);
        }
        else{
            changeCellItems(TAG_WHITEBALANCE, false, true);
            changeCellItems(TAG_EXPOSURE, false, true);
        }
    }
    private void createAudioComponent(LinearLayout lContents)
    {
        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null || s_infoAccessor == null) {
            return; //dialog fragment can be dismissed while running thread
        }

//=====Audio Settings===============================================================================
        LinearLayout vAudio = makeSection(getString(R.string.setting_title_audio_settings));
        lContents.addView(vAudio);

//=====Mic On/Off==================================================================================
        if (s_infoAccessor.getRoomInfo().getCategory() != 2)
        {
            // The mic cell is built only when the room category is not 2.
            m_lCellMic = makeBaseCell(true, getString(R.string.setting_title_mic), TAG_CELL_TITLE_TEXT);
            vAudio.addView(m_lCellMic);

            // The switch starts on only if the bundle flag and the mic preference are both true; &
            // evaluates both sides, so the preference is always read.
            makeSwitchBtn(TAG_MIC, m_isMicInit & Boolean.parseBoolean(prefReader("Pref",  "mic")), m_lCellMic);
        }
//=====Speaker On/Off===============================================================================
        m_lCellSpeaker = makeBaseCell(true, getString(R.string.setting_title_speaker), TAG_CELL_TITLE_TEXT);
        vAudio.addView(m_lCellSpeaker);

        makeSwitchBtn(TAG_SPEAKER, m_isSpeakerInit & Boolean.parseBoolean(prefReader("Pref",  "speaker")), m_lCellSpeaker);

//=====AudioOutput Device * only on devices with a proximity sensor=================================
        SensorManager sm = (SensorManager) mainActivity.getSystemService(Context.SENSOR_SERVICE);

        // The audio output choice is built only when the device reports at least one proximity
        // sensor.
        if(sm.getSensorList(Sensor.TYPE_PROXIMITY).size() > 0)
        {
            // Section Title : Audio Output
            LinearLayout vAudioOutPut = makeSection(getString(R.string.setting_title_audio_output));
            lContents.addView(vAudioOutPut);

            // Audio Output Container
            LinearLayout vAudioOutPutCell = makeAudioOutputCell();
            vAudioOutPut.addView(vAudioOutPutCell);

            // Radio Group
            m_rgAudioOutPut = makeRadioGroup(TAG_AUDIO_OUTPUT);
            vAudioOutPutCell.addView(m_rgAudioOutPut);

            // Speaker On/Off
            m_rgAudioOutPut.addView(makeRadioButton(getString(R.string.setting_title_speaker), ID_AUDIO_OUTSIDE));

            // Audio Output Container : Reciver On/Off
            LinearLayout vReceiverContainer = makeAudioOutputCell();
            // An empty audio-output cell sits inside the group between the two radio buttons and
            // spaces them apart.
            m_rgAudioOutPut.addView(vReceiverContainer);

            // Reciver On/Off Button
            m_rgAudioOutPut.addView(makeRadioButton(getString(R.string.setting_title_receiver), ID_AUDIO_INSIDE));

            // ON/OFF check
            if (m_useExtSpeaker)
                changeCellItems(ID_AUDIO_OUTSIDE);
            else
                changeCellItems(ID_AUDIO_INSIDE);

            // Hint String
            vAudioOutPut.addView(makeDispMsg(R.string.setting_audio_output_msg));
        }

//=====Supported Sampling Rate=====================================================================
        // Section 1. sampling rate support
        if (s_infoAccessor.getShareInfo().isSupportedSamplingRate()) {
            // The section is kept in m_lSectSupportAudio so onChangeBluetoothMode can add or
            // toggle its message later.
            m_lSectSupportAudio = makeSection(getString(R.string.setting_title_support_sampling_rate));
            lContents.addView(m_lSectSupportAudio);

            LinearLayout cell1 = makeBaseCell(false, getString(R.string.setting_title_support_sampling_rate), TAG_CELL_TITLE_TEXT);
            m_lSectSupportAudio.addView(cell1);

            // Cell 1.1 Display Support Rate ( ex. 8, 16KHz)
            TextView tvSupport = makeBasicText(R.dimen.font_size_S);
            tvSupport.setText(getSupportedSampleRateString());
            cell1.addView(tvSupport);

            if (!isAllSampleRateSupported()) {
                cell1.addView(makeInfoBtn(TAG_SAMPLE_SUPPORT, this));
            }
            // Alert message for sampling rate
            TextView tvDispMsg = null;
            // The room's sampling rate value is used as an index into the supported-rate test. An
            // unsupported room rate shows its warning, and only otherwise is the Bluetooth message
            // added here, so at most one of the two is added at build time.
            if (!isSamplingRateSupported(s_infoAccessor.getRoomInfo().getSamplingRate())) {
                tvDispMsg = makeDispMsg(R.string.setting_sampling_rate_msg);
            } else if (m_isBluetoothMode) {
                tvDispMsg = makeDispMsg(R.string.setting_bluetooth_msg);
            }
            if (tvDispMsg != null)
                m_lSectSupportAudio.addView(tvDispMsg);
        }
//=================================================================================================
    }

    private void createConnectionComponent(LinearLayout lContents)
    {

        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null || s_infoAccessor == null) {
            return; //dialog fragment can be dismissed while running thread
        }

        LinearLayout vConnection = makeSection(getString(R.string.setting_title_connection));
        lContents.addView(vConnection);

        LinearLayout cell = makeBaseCell(false, getString(R.string.setting_title_connection), TAG_CELL_TITLE_TEXT);
        vConnection.addView(cell);

        // Default Method ( ex. automatic detection. tunneling. proxy)
        m_tvMethodBtn = makeBasicText(R.dimen.font_size_S);
        cell.addView(m_tvMethodBtn);

        // Without tunneling support only the automatic detection label is shown, and
        // m_tvPortAndHost and m_tvMethodMsg stay null, so resetConnectionMethodView and
        // settingProxy return early.
        if (s_infoAccessor.getShareInfo().isSupportedTunneling() )
        {
            // Proxy
            m_tvPortAndHost = new TextView(m_context);
            m_tvPortAndHost.setTextColor(getColorCode(R.color.grey700));
            m_tvPortAndHost.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(R.dimen.font_size_SS));
            m_tvPortAndHost.setPadding(
                    getPixel(R.dimen.padding_m),
                    getPixel(R.dimen.padding_s),
                    getPixel(R.dimen.padding_m),
                    getPixel(R.dimen.padding_s));

            vConnection.addView(m_tvPortAndHost);
            m_tvPortAndHost.setVisibility(View.GONE);

            //Connection type change button
            cell.addView(makeInfoBtn(TAG_CONNECT_METHOD, this));

            // HINT LOG
            m_tvMethodMsg = makeDispMsg(R.string.setting_method_msg);
            // The message view is created before resetConnectionMethodView runs, since that method
            // sets its visibility.
            vConnection.addView(m_tvMethodMsg);

            // setting method message
            resetConnectionMethodView();
        }
        else
        {
            m_tvMethodBtn.setText(R.string.direct_connect_auto_detect);
        }
    }
    private void createRoomInfoComponent(LinearLayout lContents)
    {
        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null || s_infoAccessor == null) {
            return; //dialog fragment can be dismissed while running thread
        }

        // A non-empty room info map replaces the default page; entries are shown in insertion
        // order, each key as a section title and its value as a cell title.
        LinkedHashMap<String, String> addInfo = (LinkedHashMap)s_infoAccessor.getShareInfo().getRoomInfo();
        if(addInfo.isEmpty()) // Room Name
        {
            LinearLayout vRoom = makeSection(getString(R.string.setting_title_room_name));
            lContents.addView(vRoom);

            LinearLayout cell1 = makeBaseCell(false, getString(R.string.setting_title_room_name), TAG_CELL_TITLE_TEXT);
            vRoom.addView(cell1);

            TextView tvRoomName = makeBasicText(R.dimen.font_size_S);
            tvRoomName.setText(s_infoAccessor == null ? "" : s_infoAccessor.getRoomInfo().getName());
            cell1.addView(tvRoomName);
            //=====Sampling Rate============================================================================
            if (s_infoAccessor.getShareInfo().isSupportedSamplingRate()) {
                LinearLayout vSamp = makeSection(getString(R.string.setting_title_room_sampling_rate));
                lContents.addView(vSamp);
                LinearLayout cell2 = makeBaseCell(false, getString(R.string.setting_title_room_sampling_rate), TAG_CELL_TITLE_TEXT);
                vSamp.addView(cell2);
                TextView tvSamplingRate = makeBasicText(R.dimen.font_size_S);
                int samplingRate = s_infoAccessor.getRoomInfo().getSamplingRate();

                // Values 1 to 4 show 11, 16, 22 and 32 KHz; 0 and any other value show 8KHz.
                switch (samplingRate) {
                    case 1:
                        tvSamplingRate.setText("11KHz");
                        break;
                    case 2:
                        tvSamplingRate.setText("16KHz");
                        break;
                    case 3:
                        tvSamplingRate.setText("22KHz");
                        break;
                    case 4:
                        tvSamplingRate.setText("32KHz");
                        break;

                    default: /* 8KHz */
                        tvSamplingRate.setText("8KHz");
                        break;
                }
                cell2.addView(tvSamplingRate);
            }
        }
        else{
            for (Map.Entry<String, String> entry : addInfo.entrySet()) {
                LinearLayout vSup = makeSection(entry.getKey());
                lContents.addView(vSup);
                LinearLayout cell = makeBaseCell(true, entry.getValue(), TAG_CELL_TITLE_TEXT);
                vSup.addView(cell);
            }
        }
    }
    private void createSystemInfoComponent(LinearLayout lContents)
    {
        // Title : App Version
        if (m_context == null) {
            return; // dialog fragment can be dismissed while running thread
        }

        LinearLayout lApp = makeSection(getString(R.string.setting_title_version));
        lContents.addView(lApp);

        // Application version
        LinearLayout cell1 = makeBaseCell(false, getString(R.string.setting_title_version), TAG_CELL_TITLE_TEXT);
        lApp.addView(cell1);

        String versionName = "";
        try {
            // On failure the exception message is logged and the version cell shows an empty
            // string.
            versionName = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (Exception e) {
            Logger.d(TAG, e.getMessage());
        }

        TextView tvApp = makeBasicText(R.dimen.font_size_S);
        tvApp.setText(versionName);
        cell1.addView(tvApp);

        // Title : Device Info
        LinearLayout vDevice = makeSection(getString(R.string.setting_title_device_info));
        lContents.addView(vDevice);

        LinearLayout cell2 = makeBaseCell(false, "", TAG_CELL_TITLE_TEXT);
        TextView tvDevice = makeBasicText(R.dimen.font_size_SS);
        // Shown as manufacturer, model and the Android release in square brackets.
        tvDevice.setText(Build.MANUFACTURER+" "+Build.MODEL+" [ Android "+Build.VERSION.RELEASE+" ]");
        cell2.addView(tvDevice);
        vDevice.addView(cell2);
    }

    //================================================================================
    // Preset Layout
    //================================================================================

    // Section : vertical container with a title
    private LinearLayout makeSection(String title) {
        // Each section is a vertical container with its title first and extra bottom padding;
        // cells are added after the title.
        LinearLayout vSection = new LinearLayout(m_context);
        vSection.setOrientation(LinearLayout.VERTICAL);
        vSection.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        vSection.setPadding(0, 0, 0, getPixel(R.dimen.padding_xl));
        vSection.addView(makeSectionTitle(title));

        return vSection;
    }

    private TextView makeSectionTitle(String title) {
        TextView tv = new TextView(m_context);
        tv.setText(title);
        tv.setTextColor(getColorCode(R.color.grey500));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(R.dimen.font_size_SS));

        return tv;
    }

    // Cell
    private LinearLayout makeBaseCell(boolean hasTitle, String title, String tag) {
        LinearLayout lCell = new LinearLayout(m_context);
        lCell.setBackgroundColor(Color.WHITE);
        lCell.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params;
        // Landscape sizes cells from MainActivity.s_height and portrait from s_width, divided by
        // 12 on tablets and 8 on phones. Example: a phone in portrait with s_width 1080 gets 135
        // pixel cells.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(AppModule.isTablet())
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.s_height/12);
            else
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.s_height/8);
        } else {
            if(AppModule.isTablet())
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.s_width/12);
            else
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.s_width/8);
        }

        // The 1 pixel top margin leaves a gap between stacked cells.
        params.setMargins(0, 1, 0, 0);
        lCell.setLayoutParams(params);
        lCell.setPadding(getPixel(R.dimen.padding_m), 0, 0, 0);

        // Untitled cells come back empty for the caller to fill; titled ones get a single-line,
        // ellipsized title with weight 1 that takes the free width and pushes later children to
        // the right edge.
        if (!hasTitle) {
            return lCell;
        } else {
            TextView tvBasicText = new TextView(m_context);
            tvBasicText.setText(title);
            tvBasicText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(R.dimen.font_size_S));
            tvBasicText.setTextColor(getColorCode(R.color.basic_text));

            tvBasicText.setMaxLines(1);
            tvBasicText.setEllipsize(TextUtils.TruncateAt.END);

            tvBasicText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            tvBasicText.setBackgroundColor(Color.WHITE);
            tvBasicText.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.FILL_PARENT, 1));
            tvBasicText.setTag(tag);

            lCell.addView(tvBasicText);
            return lCell;
        }
    }

    // Audio
    private LinearLayout makeAudioOutputCell() {
        LinearLayout lCell = new LinearLayout(m_context);
        lCell.setBackgroundColor(Color.WHITE);
        lCell.setOrientation(LinearLayout.VERTICAL);
        lCell.setPadding(0, getPixel(R.dimen.padding_s), 0, getPixel(R.dimen.padding_s));
        return lCell;
    }

    // Group
    private RadioGroup makeRadioGroup(String tag) {
        RadioGroup rg = new RadioGroup(m_context);
        rg.setTag(tag);
        // The fragment listens from creation; changeCellItems(int) detaches it around programmatic
        // toggles.
        rg.setOnCheckedChangeListener(this);
        return rg;
    }

    private RadioButton makeRadioButton(String title, int id) {
        RadioButton rb = new RadioButton(m_context);
        rb.setTextColor(getColorCode(R.color.basic_text));
        rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(R.dimen.font_size_S));
        rb.setText(title);
        // The id set here is what changeCellItems(int), changeCellClickable and the radio
        // onCheckedChanged match against.
        rb.setId(id);
        return rb;
    }

    // Switch button
    private void makeSwitchBtn(String tag, boolean isOn, LinearLayout cell) {
        // Wraps the base switch with this fragment as listener, widens it on tablets to
        // s_width/15, then appends it to the end of the cell.
        SwitchCompat sw = super.makeSwitchBtn(tag, isOn, this);

        if(AppModule.isTablet())
            sw.setMinWidth(MainActivity.s_width/15);

        sw.setPadding(getPixel(R.dimen.padding_m),
                0,
                getPixel(R.dimen.padding_s),
                0);

        cell.addView(sw);
    }

    // Parts : basic text
    private TextView makeBasicText(int fontSizeResId)
    {
        TextView tvBasicText = new TextView(m_context);
        tvBasicText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(fontSizeResId));
        tvBasicText.setTextColor(getColorCode(R.color.basic_text));

        tvBasicText.setMaxLines(1);
        tvBasicText.setEllipsize(TextUtils.TruncateAt.END);

        tvBasicText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        tvBasicText.setClickable(false);
        tvBasicText.setBackgroundColor(Color.WHITE);
        tvBasicText.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.FILL_PARENT, 1));

        return tvBasicText;
    }

    // Dispaly Message
    private TextView makeDispMsg(int msgId)
    {
        TextView tvDispMsg = new TextView(m_context);
        tvDispMsg.setId(msgId); // for audio Page
        // Example: the Bluetooth message view gets R.string.setting_bluetooth_msg as its id, which
        // is what onChangeBluetoothMode searches for.
        tvDispMsg.setText(msgId);
        tvDispMsg.setTextColor(getColorCode(R.color.grey600));
        tvDispMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(R.dimen.font_size_SS));

        return tvDispMsg;
    }

    // Dispaly information (videoCount, videoSize, frameRate, exposure, whiteBalance)
    private TextView makeDispInfo()
    {
        TextView tvDisp = new TextView(m_context);
        tvDisp.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(R.dimen.font_size_S));
        tvDisp.setPadding(
                getPixel(R.dimen.padding_s),
                0,
                getPixel(R.dimen.padding_s),
                0);
        tvDisp.setTextColor(getColorCode(R.color.basic_text));

        // Right-aligned with wrap-content width, so it sits between the weighted title and the
        // info button added after it.
        tvDisp.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        tvDisp.setBackgroundColor(Color.WHITE);
        tvDisp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
        tvDisp.setClickable(false); // to call click of cell

        return tvDisp;
    }
}
