package jp.ne.melriro.data.devices;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ne.melriro.data.entities.AudioInfo;
import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.mobile.Define;
import jp.ne.melriro.presentation.controller.ActivityControllerInterface;

/**
 * 音声の入出力を管理するクラス.
 * Mic capture (AudioRecord) and playback (AudioTrack) as 16-bit PCM mono at the room's sampling
 * rate; output route, volume, focus, headset and phone-call handling through AudioManager.
 */
public class AudioOperator {

    /** Length of one mic frame handed to the controller, in ms. */
    private static final int FRAME_MS = 20;
    /** getMicInitStatus value when the mic could not be set up. */
    private static final int MIC_INIT_FAILED = 1;

    private static final AudioAttributes VOICE_ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

    private ActivityControllerInterface m_controller;
    private AudioManager m_audioManager;
    private AudioInfo m_audioInfo = new AudioInfo();
    private AudioFocusRequest m_focusRequest;
    private AudioDeviceCallback m_deviceCallback;
    private AudioRecord m_audioRecord = null;
    private AudioTrack m_audioTrack = null;
    private Thread m_recordThread = null;
    private volatile boolean m_isRecording = false;
    private volatile boolean m_isMicOn = true;
    private volatile boolean m_isSpeakerOn = true;
    /** Set while a phone call holds the mic and the track. */
    private volatile boolean m_isPausedByCall = false;
    /** Set once the call went off hook (answered or dialled), until the call ends. */
    private boolean m_isOffHook = false;
    /** The output the user chose: loudspeaker (true) or receiver. A headset overrides it. */
    private boolean m_isOutSpeaker = true;
    private boolean m_isBtConnected;
    /** Set from startUpAudio until destroyAudio. */
    private boolean m_isStarted = false;
    private int m_micInitStatus = 0;

    public AudioOperator(ActivityControllerInterface controller) {
        m_controller = controller;
        m_audioManager = (AudioManager) AppModule.getContext().getSystemService(Context.AUDIO_SERVICE);
        m_focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(VOICE_ATTRIBUTES)
                .setOnAudioFocusChangeListener(focusChange -> m_controller.onChangedFocusState(focusChange))
                .build();
        m_deviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                onDevicesChanged();
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                onDevicesChanged();
            }
        };
        m_isBtConnected = isBtConnected();
    }

    /**
     * Builds the recorder and the track for the room's sampling rate, dropping any earlier pair.
     * A recorder that fails is reported through onAudioInitError and getMicInitStatus.
     */
    public void createAudio() {
        releaseAudio();
        int samplingRate = getSamplingRateHz();
        int frameSize = getFrameSize(samplingRate);

        m_micInitStatus = 0;
        int minRecordSize = AudioRecord.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (0 < minRecordSize) {
            try {
                m_audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, samplingRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minRecordSize, frameSize * 4));
            } catch (IllegalArgumentException e) {
                m_audioRecord = null;
            }
        }
        if ((null == m_audioRecord) || (AudioRecord.STATE_INITIALIZED != m_audioRecord.getState())) {
            if (null != m_audioRecord) {
                m_audioRecord.release();
                m_audioRecord = null;
            }
            m_micInitStatus = MIC_INIT_FAILED;
            m_controller.onAudioInitError("The microphone could not be initialised (" + samplingRate + " Hz).");
        }

        int minTrackSize = AudioTrack.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (0 < minTrackSize) {
            try {
                m_audioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(VOICE_ATTRIBUTES)
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(samplingRate)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .build())
                        .setBufferSizeInBytes(Math.max(minTrackSize, frameSize * 10))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
            } catch (UnsupportedOperationException | IllegalArgumentException e) {
                m_audioTrack = null;
            }
        }
        if (null == m_audioTrack) {
            m_controller.onAudioInitError("The speaker could not be initialised (" + samplingRate + " Hz).");
        }
    }

    /**
     * Takes audio focus and the communication mode, sets the output route and starts the mic and
     * the track (unless a phone call holds them).
     */
    public void startUpAudio() {
        if (!m_isStarted) {
            m_audioManager.registerAudioDeviceCallback(m_deviceCallback, null);
            m_isStarted = true;
        }
        takeAudio();
        if (!m_isPausedByCall) {
            startRecording();
            startTrack();
        }
    }

    /**
     * Clears what a previous login left: the call pause, the mic status and the output choice.
     */
    public void initAudioForLogin() {
        m_isPausedByCall = false;
        m_isOffHook = false;
        m_micInitStatus = 0;
        m_isOutSpeaker = true;
    }

    /**
     * Builds and starts the audio again. True when both the mic and the track are working.
     */
    public boolean restartAudio() {
        createAudio();
        startUpAudio();
        return (0 == m_micInitStatus) && (null != m_audioTrack);
    }

    /**
     * Stops and frees the recorder and the track.
     */
    public void releaseAudio() {
        stopRecording();
        if (null != m_audioRecord) {
            m_audioRecord.release();
            m_audioRecord = null;
        }
        if (null != m_audioTrack) {
            m_audioTrack.pause();
            m_audioTrack.flush();
            m_audioTrack.release();
            m_audioTrack = null;
        }
    }

    /**
     * Frees the audio and gives back focus, mode and route.
     */
    public void destroyAudio() {
        releaseAudio();
        if (m_isStarted) {
            m_audioManager.unregisterAudioDeviceCallback(m_deviceCallback);
            m_audioManager.abandonAudioFocusRequest(m_focusRequest);
            m_audioManager.setSpeakerphoneOn(false);
            m_audioManager.setMode(AudioManager.MODE_NORMAL);
            m_isStarted = false;
        }
    }

    /**
     * The connection was lost: the mic stops sending and the track stops playing until
     * startUpAudio or restartAudio.
     */
    public void disconnectAudio() {
        stopRecording();
        pauseTrack();
    }

    public void destroy() {
        destroyAudio();
    }

    /**
     * Plays received 16-bit PCM mono; dropped while the speaker is off or the track is not playing.
     * It never blocks: what does not fit in the track's buffer is dropped.
     */
    public void playAudio(byte[] data) {
        AudioTrack track = m_audioTrack;
        if (!m_isSpeakerOn || (null == track) || (null == data) || (AudioTrack.PLAYSTATE_PLAYING != track.getPlayState())) {
            return;
        }
        track.write(data, 0, data.length, AudioTrack.WRITE_NON_BLOCKING);
    }

    /**
     * Loudspeaker (true) or receiver. With a headset connected the audio stays on the headset.
     * True when the route changed.
     */
    public boolean changeAudioOutput(boolean isOutSpeaker) {
        m_isOutSpeaker = isOutSpeaker;
        boolean before = m_audioManager.isSpeakerphoneOn();
        applyRoute();
        return before != m_audioManager.isSpeakerphoneOn();
    }

    public void setMicOn(boolean enable) {
        m_isMicOn = enable;
    }

    public boolean isMicOn() {
        return m_isMicOn;
    }

    public void setSpeakerOn(boolean enable) {
        m_isSpeakerOn = enable;
    }

    public boolean isSpeakerOn() {
        return m_isSpeakerOn;
    }

    public void setVolumeUp() {
        m_audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    public void setVolumeDown() {
        m_audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    public boolean isBtConnected() {
        return hasOutput(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_HEADSET);
    }

    public boolean isWiredHeadsetOn() {
        return hasOutput(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET);
    }

    /**
     * True when the device can both record and play 16-bit mono at the room's sampling rate.
     */
    public boolean isSupportAudioResource() {
        int samplingRate = getSamplingRateHz();
        return (0 < AudioRecord.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT))
                && (0 < AudioTrack.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
    }

    /**
     * 0 when the mic is ready, MIC_INIT_FAILED when createAudio could not set it up.
     */
    public int getMicInitStatus() {
        return m_micInitStatus;
    }

    public AudioInfo getAudioInfo() {
        return m_audioInfo;
    }

    public List<String> getInputAudioDeviceList() {
        return getDeviceNames(m_audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS), false);
    }

    /**
     * The mic in use: a headset's when one is connected, otherwise the built-in one.
     */
    public String getInputAudioDeviceName() {
        return getRoutedDeviceName(m_audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS),
                AudioDeviceInfo.TYPE_BUILTIN_MIC);
    }

    /**
     * With isConnect only the connected (not built-in) outputs.
     */
    public List<String> getOutputAudioDeviceList(boolean isConnect) {
        return getDeviceNames(m_audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS), isConnect);
    }

    /**
     * The output in use: a headset when one is connected, otherwise the loudspeaker or the
     * receiver.
     */
    public String getOutputAudioDeviceName() {
        return getRoutedDeviceName(m_audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS),
                m_audioManager.isSpeakerphoneOn() ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    }

    /**
     * TelephonyManager.CALL_STATE_*: ringing or off hook stops the mic and the track; back to
     * idle they start again and the controller is told whether the call had gone off hook.
     */
    public void onChangedPhoneState(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                    m_isOffHook = true;
                }
                if (!m_isPausedByCall) {
                    m_isPausedByCall = true;
                    stopRecording();
                    pauseTrack();
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (m_isPausedByCall) {
                    m_isPausedByCall = false;
                    // The call took the focus and the mode, so both are taken back.
                    if (m_isStarted) {
                        takeAudio();
                        startRecording();
                        startTrack();
                    }
                    boolean isOffHook = m_isOffHook;
                    m_isOffHook = false;
                    m_controller.onRestartFromCall(isOffHook);
                }
                break;
        }
    }

    /**
     * Define.AUDIO_SAMPLING_RATE entry for the room's rate index; the first (8 kHz) when the room
     * does not set the rate or the index is unknown.
     */
    private int getSamplingRateHz() {
        int index = m_controller.getSamplingRate();
        if (!m_controller.isSupportedSamplingRate() || (0 > index) || (Define.AUDIO_SAMPLING_RATE.length <= index)) {
            index = 0;
        }
        return Define.AUDIO_SAMPLING_RATE[index];
    }

    /** Bytes of one FRAME_MS frame of 16-bit mono. */
    private static int getFrameSize(int samplingRate) {
        return samplingRate * FRAME_MS / 1000 * 2;
    }

    private void takeAudio() {
        m_audioManager.requestAudioFocus(m_focusRequest);
        m_audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        applyRoute();
    }

    private void applyRoute() {
        m_audioManager.setSpeakerphoneOn(m_isOutSpeaker && !isBtConnected() && !isWiredHeadsetOn());
    }

    /**
     * A headset came or went: Bluetooth changes and route changes are passed to the controller.
     */
    private void onDevicesChanged() {
        boolean isBtConnected = isBtConnected();
        if (isBtConnected != m_isBtConnected) {
            m_isBtConnected = isBtConnected;
            m_controller.onBluetoothStateChange(isBtConnected);
        }

        if (m_isStarted) {
            boolean before = m_audioManager.isSpeakerphoneOn();
            applyRoute();
            boolean after = m_audioManager.isSpeakerphoneOn();
            if (before != after) {
                m_controller.onAudioOutputChange(after);
            }
        }
    }

    private void startRecording() {
        final AudioRecord record = m_audioRecord;
        if ((null == record) || m_isRecording) {
            return;
        }

        record.startRecording();
        if (AudioRecord.RECORDSTATE_RECORDING != record.getRecordingState()) {
            return;
        }

        m_isRecording = true;
        final int frameSize = getFrameSize(record.getSampleRate());
        m_recordThread = new Thread(() -> recordLoop(record, frameSize), "AudioRecord");
        m_recordThread.start();
    }

    private void stopRecording() {
        if (!m_isRecording) {
            return;
        }

        m_isRecording = false;
        m_audioRecord.stop();
        try {
            m_recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        m_recordThread = null;
    }

    /**
     * Reads FRAME_MS frames and hands them to the controller while the mic is on. A read that
     * returns early (no real device behind it) is held back to the frame's time, so frames never
     * come faster than real time.
     */
    private void recordLoop(AudioRecord record, int frameSize) {
        byte[] buffer = new byte[frameSize];
        long startTime = System.nanoTime();
        long frameCount = 0;

        while (m_isRecording) {
            int size = record.read(buffer, 0, frameSize);
            if (0 > size) {
                break;
            }
            if ((0 < size) && m_isMicOn && m_isRecording) {
                m_controller.onAudioInput(Arrays.copyOf(buffer, size));
            }

            frameCount++;
            long aheadMs = (startTime + frameCount * FRAME_MS * 1000000L - System.nanoTime()) / 1000000L;
            if (0 < aheadMs) {
                try {
                    Thread.sleep(aheadMs);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private void startTrack() {
        if ((null != m_audioTrack) && (AudioTrack.PLAYSTATE_PLAYING != m_audioTrack.getPlayState())) {
            m_audioTrack.play();
        }
    }

    private void pauseTrack() {
        if ((null != m_audioTrack) && (AudioTrack.PLAYSTATE_PLAYING == m_audioTrack.getPlayState())) {
            m_audioTrack.pause();
            m_audioTrack.flush();
        }
    }

    private boolean hasOutput(int... types) {
        for (AudioDeviceInfo device : m_audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            for (int type : types) {
                if (type == device.getType()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Names without repeats, in the order AudioManager lists the devices.
     */
    private static List<String> getDeviceNames(AudioDeviceInfo[] devices, boolean isConnectedOnly) {
        List<String> names = new ArrayList<>();
        for (AudioDeviceInfo device : devices) {
            if (isConnectedOnly && isBuiltIn(device.getType())) {
                continue;
            }
            String name = getDeviceName(device);
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * The first connected (not built-in) device, else the first of builtInType, else that
     * type's name.
     */
    private static String getRoutedDeviceName(AudioDeviceInfo[] devices, int builtInType) {
        for (AudioDeviceInfo device : devices) {
            if (!isBuiltIn(device.getType())) {
                return getDeviceName(device);
            }
        }
        for (AudioDeviceInfo device : devices) {
            if (builtInType == device.getType()) {
                return getDeviceName(device);
            }
        }
        return getTypeName(builtInType);
    }

    /**
     * Built-in devices by type name (their product name is the phone's), others with their
     * product name added.
     */
    private static String getDeviceName(AudioDeviceInfo device) {
        String typeName = getTypeName(device.getType());
        CharSequence productName = device.getProductName();
        if (isBuiltIn(device.getType()) || TextUtils.isEmpty(productName)) {
            return typeName;
        }
        return typeName + " (" + productName + ")";
    }

    private static boolean isBuiltIn(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return true;
            default:
                return false;
        }
    }

    private static String getTypeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "Built-in mic";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "Speaker";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "Receiver";
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "Telephony";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "Wired headset";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "Wired headphones";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "Bluetooth";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "Bluetooth A2DP";
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return "Bluetooth LE";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB";
            default:
                return "Other (" + type + ")";
        }
    }
}
