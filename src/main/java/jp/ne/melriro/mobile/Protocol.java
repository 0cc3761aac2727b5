/*
 * Holds constants shared across the app: a charset name, intent extra keys and their values,
 * script bridge URLs and cipher parameters. Nothing here has behaviour; callers compare or pass
 * these values.
 */
package jp.ne.melriro.mobile;

/** Collaboの通信プロトコル */
public final class Protocol{

	public static final String DEFAULT_URL_ENCODE = "UTF-8";

	/** イントントパラメータの定義 */
	public class CollaboApp {
		/**
		 * Intent extra key that selects the launch mode, with the two int values below.
		 */
		public static final String INTENT_LAUNCH_MODE  = "intent_launch_mode";
		public static final int INTENT_LAUNCH_MODE_RETURN = 0;
		public static final int INTENT_LAUNCH_MODE_COLLABO = 1;

		/**
		 * Key for the mode extra; the INTENT_MODE_ values that follow are its possible string
		 * values.
		 */
		public static final String INTENT_KEY_MODE               = "mode";
		public static final String INTENT_MODE_ENTER             = "enter";
		public static final String INTENT_MODE_LEAVE             = "leave";
		public static final String INTENT_MODE_SETTING           = "setting";
		public static final String INTENT_MODE_SCHEDULE          = "schedule";
		public static final String INTENT_MODE_START             = "start";
		public static final String INTENT_MODE_LOGIN             = "login";
		public static final String INTENT_MODE_SHUTDOWN          = "shutdown";
		/**
		 * Short keys for extras that carry IDs, credentials, a name, device and video settings,
		 * and callback URLs.
		 */
		public static final String INTENT_KEY_RID                  = "r";
		public static final String INTENT_KEY_TID                  = "t";
		public static final String INTENT_KEY_ID                  = "id";
		public static final String INTENT_KEY_PASS                 = "pw";
		public static final String INTENT_KEY_NAME                  = "nm";
		public static final String INTENT_KEY_MIC       = "mic";
		public static final String INTENT_KEY_SPEAKER  = "speaker";
		public static final String INTENT_KEY_CAMERA_INIT = "caminit";
		public static final String INTENT_KEY_SCHEME = "scheme";
		public static final String INTENT_KEY_CAMERA_TYPE = "camtype";
		public static final String INTENT_KEY_RES          = "res";
		public static final String INTENT_KEY_FRAME_RATE  = "framerate";
		public static final String INTENT_KEY_URL          = "url";
		public static final String INTENT_KEY_ERROR_URL         = "errorUrl";
		public static final String INTENT_KEY_COMPLETE_URL = "completeUrl";

		/**
		 * Result strings: one normal outcome and three error kinds.
		 */
		public static final String INTENT_RES_NORMAL       = "normal";
		public static final String INTENT_RES_ERROR_PARAM  = "error_param";
		public static final String INTENT_RES_ERROR_ENTER  = "error_enter";
		public static final String INTENT_RES_ERROR_OTHER  = "error_other";

		/* js中継受信 */
		public static final String JS_GET_AUTH_KEY_AND_TOKEN="js://getAuthKeyAndToken";
		public static final String JS_SET_AUTH_KEY_AND_TOKEN="js://setAuthKeyAndToken";
		public static final String JS_DELETE_AUTH_KEY_AND_TOKEN="js://deleteAuthKeyAndToken";
		/* JS送信 */
		public static final String JS_AUTH_KEY_AND_TOKEN_DOES_NOT_EXIST="javascript:authKeyAndTokenDoesNotExist();";
		/**
		 * javascript: URLs that call the named script functions, reporting a missing key and token
		 * or a successful save.
		 */
		public static final String JS_SET_AUTH_KEY_AND_TOKEN_SUCCESS="javascript:setAuthKeyAndTokenSuccess();";

		public static final String DOMAIN = "mieru-tsuyaku.jp";

		/**
		 * Cipher transformation naming AES in CBC mode with PKCS5 padding, followed by the key
		 * algorithm, the SecureRandom algorithm name and a key length of 128.
		 */
		public static final String ALGORITHM_PARAM = "AES / CBC / PKCS5Padding";
		public static final String ALGORITHM = "AES";
		public static final String RANDOM_ALGORITHM = "SHA1PRNG";
		public static final int KEY_LENGTH = 128;
	}
}
