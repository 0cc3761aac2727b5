/*
 * Holds the constants the head-mounted display code shares: broadcast action names and extra keys,
 * the bit masks that split an incoming voice command value into control and operation codes, the
 * control error codes, and the operation command IDs in HMDVoiceCommand. HMDReceiver matches
 * broadcasts against the action strings, then uses the masks and error codes to decide where each
 * command goes.
 */
package jp.ne.melriro.mobile;

public final class HMDDefine {

	//HMDアプリ情報
	public static final String HMD_MODEL_NAME = "FHMD001";

	//VoiceCommand用定義
	public static final int VOICE_COMMAND_FILTER = 0x8C00;

	/**
	 * Broadcast action that HMDReceiver handles as a voice command indication; its command value
	 * is read from the extra named by VOICE_COMMAND.
	 */
	public static final String VOICE_ACTION_INDICATION = "com.fujitsu.wearable.actionoperate.INDICATION";
	public static final String VOICE_ACTION_REQUEST ="com.fujitsu.wearable.actionoperate.REQUEST";
	/**
	 * Extra key whose value HMDReceiver reads as a short, not an int.
	 */
	public static final String VOICE_COMMAND ="Command";
	public static final String VOICE_PACKAGE_NAME = "PackageName";

	public static final short VOICE_START_VOICE_ONLY = 0x0801;
	public static final short VOICE_END = 0x0811;

	/**
	 * Together with VOICE_COMMAND_FILTER these decide the route in HMDReceiver: when value &
	 * VOICE_COMMAND_FILTER is zero the value is masked to its low ten bits as an operation,
	 * otherwise to fifteen bits as a control code; for example 0x2801 & 0x8C00 = 0x0800, so it
	 * takes the control path and stays 0x2801.
	 */
	public static final int VOICE_COMMAND_FILTER_CONTROL = 0x00007FFF;
	public static final int VOICE_COMMAND_FILTER_OPERATION = 0x000003FF;

	/**
	 * Control codes HMDReceiver answers with a long toast and a log entry; no other control code
	 * has any effect.
	 */
	public static final int VOICE_CONTROL_START_ERROR = 0x2801;
	public static final int VOICE_CONTROL_END_ERROR = 0x2811;

	//Dominant eye Service
	public static final String CHANGE_DOMINANT_EYE =
			"com.fujitsu.wearable.hmd.dominanteyesetting.CHANGE_DOMINANT_EYE";
	/**
	 * Extra key for the dominant eye broadcast, read as an int that defaults to 0 when absent.
	 */
	public static final String CHANGE_EYE = "eyeSetting";
	public static final int HMD_EYE_MODE_NUMBER_LEFT = 1;

	//Voice Command
	public static class HMDVoiceCommand{

		/**
		 * All values here are at most 0x11E and share no bit with VOICE_COMMAND_FILTER, so they
		 * pass the operation mask unchanged and reach receiveHMDVoiceCommand as listed.
		 */
		public static final int OK = 0x0000002B;
		public static final int CANCEL = 0x0000002C;
		public static final int ZOOM_IN = 0x00000010;
		public static final int ZOOM_OUT = 0x00000012;
		public static final int CLOSE = 0x0000000E;
		public static final int MIC_ON = 0x00000110;
		public static final int MIC_OFF = 0x00000111;
		public static final int SPEAKER_ON = 0x00000112;
		public static final int SPEAKER_OFF = 0x00000113;
		public static final int YES = 0x00000001;
		public static final int NO = 0x00000002;
		public static final int MAIN = 0x00000100;
		public static final int DOC_SHARE = 0x00000101;
		public static final int APP_SHARE = 0x00000104;
		public static final int TEXT_BOX = 0x00000102;
		public static final int MESSAGE = 0x00000103;
		public static final int QUESTION = 0x00000105;
		public static final int SETTINGS = 0x00000106;
		public static final int LIST = 0x00000107;
		public static final int VIDEO = 0x00000108;
		public static final int AUDIO = 0x00000109;
		public static final int CONNECTION = 0x0000010A;
		public static final int ROOM_INFO = 0x0000010B;
		public static final int SYSTEM_INFO = 0x0000010C;
		public static final int MEMBER_LIST = 0x0000010D;
		public static final int SPEAKER_LIST = 0x0000010E;
		public static final int WAITING_LIST = 0x0000010F;
		public static final int NEXT_PAGE = 0x00000116;
		public static final int BEFORE_PAGE = 0x00000115;
		public static final int EXIT = 0x00000114;
		public static final int BEFORE_FILE = 0x00000117;
		public static final int NEXT_FILE = 0x00000118;
		public static final int MANY_MTG_REQ_START = 0x00000119;
		public static final int MANY_MTG_REQ_STOP = 0x0000011A;
		public static final int VOLUME_UP = 0x0000011B;
		public static final int VOLUME_DOWN = 0x0000011C;
		public static final int SELFVIEW_SCALE_UP = 0x0000011D;
		public static final int SELFVIEW_SCALE_DOWN = 0x0000011E;
	}

}
