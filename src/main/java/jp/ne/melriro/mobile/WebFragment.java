package jp.ne.melriro.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.ne.melriro.Interfaces.JSLoginInterface;
import jp.ne.melriro.core.LiveOn;
import jp.ne.melriro.domain.utils.IntentUtils;
import jp.ne.melriro.domain.utils.LiveOnUtils;
import jp.ne.melriro.presentation.fragment.BaseFragment;

public class WebFragment extends BaseFragment implements
        JSLoginInterface.LoginInterfaceListener,
        View.OnTouchListener {

    public static final String TAG = WebFragment.class.getSimpleName();
    private WebView m_webView = null;
    private String m_myUrl = null;
    private String m_accessUrl = null;
    private Handler m_preAccessHandler = null;
    /**
     * Filled by preAccess's worker thread, then read and cleared on the main thread by
     * checkKeywordAndLoad.
     */
    private byte[] m_data = null;
    /**
     * Set by onPause so that onResume hides the progress bar only after a real pause.
     */
    private boolean m_onPause = false;
    /**
     * Set on ACTION_DOWN when the touch starts within the leftmost twentieth of the view, and read
     * on ACTION_MOVE to detect an edge swipe.
     */
    private boolean m_swipeFromLeftEdge = false;
    /**
     * While true, webconfm links reload m_myUrl instead of being passed to the activity.
     */
    private boolean m_isAppInTheBg = false;
    /**
     * A framerate value captured from an earlier navigation URL, appended once to the next
     * webconfm link and then cleared; a close.php link also clears it.
     */
    private String m_frameRateParam = null;

    /**
     * Writes into the existing arguments bundle in place when there is one, so setArguments is
     * called only for a newly created bundle.
     */
    public void setBundleData(String url, String access) {
        Bundle bundle;
        boolean fromSetArguments = false;

        if (getArguments() != null) {
            bundle = getArguments();
            fromSetArguments = true;
        } else {
            bundle = new Bundle();
        }

        bundle.putString("url", url);
        bundle.putString("access", access);

        if (!fromSetArguments) {
            setArguments(bundle);
        }
    }

    @Override
    protected void loadBundleData(Bundle data) {
        // A missing key leaves the field null; a null m_myUrl is later resolved from preferences
        // in onCreate.
        m_myUrl = data.getString("url");
        m_accessUrl = data.getString("access");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over arguments.
        if (savedInstanceState != null) {
            loadBundleData(savedInstanceState);
        } else if (getArguments() != null) {
            loadBundleData(getArguments());
        }

        // On Android Q and later, each draw excludes a full-width strip 100dp tall at the top of
        // the view from system gestures; at density 2.75 the strip is (int)(100 * 2.75) = 275 px.
        m_webView = new WebView(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (LiveOn.isSupportSdk(Build.VERSION_CODES.Q)) {
                    float density = getResources().getDisplayMetrics().density;
                    int edge = (int) (100 * density);
                    List<Rect> initialExclusionRects = new ArrayList<>();
                    initialExclusionRects.add(new Rect(0, 0, getRight(), edge));
                    setSystemGestureExclusionRects(initialExclusionRects);
                }
            }
        };
        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Exposes JSLoginInterface to page scripts as "AndroidObject"; its callbacks arrive at
        // onEnteringRoom and onConnectionConfig.
        m_webView.addJavascriptInterface(new JSLoginInterface(this), "AndroidObject");
        m_webView.setWebChromeClient(new MyWebChromeClient());
        m_webView.setWebViewClient(new MyWebViewClient());
        m_webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        m_webView.clearCache(true);
        m_webView.setOnTouchListener(this);
        if (LiveOn.isSupportSdk(Build.VERSION_CODES.O)) {
            m_webView.getSettings().setSafeBrowsingEnabled(false);
        }

        // set modeless view
        LinearLayout modelessView = makeModelessView();
        // The overlay consumes every touch on itself, so touches on the progress overlay do not
        // reach the page underneath.
        modelessView.setOnTouchListener((v, e) -> true);
        m_webView.addView(modelessView);

        // set progress
        ProgressBar progBar = makeProgressBar();
        modelessView.addView(progBar);

        // "true" maps to index 0 and "false" maps to index 2; any other value is parsed as an int,
        // so a non-numeric value throws NumberFormatException. For example, "1" selects
        // url_set_entry_url.
        if (m_myUrl == null) {
            String urlMode = prefReader("URL", "UseService");
            int urlIndex = 0;

            if (Objects.equals("true", urlMode) || Objects.equals("false", urlMode))
                urlIndex = Boolean.parseBoolean(urlMode) ? 0 : 2;
            else
                urlIndex = Integer.parseInt(urlMode);

            switch (urlIndex) {
                case 0:
                    m_myUrl = AppModule.getStrings(R.string.default_url);
                    break;
                case 1:
                    m_myUrl = AppModule.getStrings(R.string.url_set_entry_url);
                    break;
                // Any index other than 0 or 1 falls into case 2. That case reads a key name from
                // UrlIndex, then reads the URL stored under that key.
                default:
                case 2:
                    String entryUrl = prefReader("URL", "UrlIndex");
                    m_myUrl = prefReader("URL", entryUrl);
            }
        }

        // preAccess処理のハンドラー生成
        m_preAccessHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_base, container, false);

        LinearLayout linear = v.findViewById(R.id.frag_base_linear);
        // The same WebView, created once in onCreate, is added here each time a view is built;
        // onDestroyView detaches it again.
        linear.addView(m_webView);
        m_webView.requestFocus();

        // Runs on every view creation, so recreating the view fetches and loads the URL again.
        preAccess();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (m_onPause) {
            hideProgressBar(m_webView);
            m_onPause = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        m_onPause = true;

        if (m_maInterface != null) {
            m_maInterface.hideKeyBoard(m_webView);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaching lets the next onCreateView add the same WebView; addView throws
        // IllegalStateException for a child that still has a parent.
        ViewGroup vg = (ViewGroup) m_webView.getParent();
        vg.removeView(m_webView);
    }

    /**
     * Replaces the target URLs and runs the fetch again. The call is ignored until onCreate has
     * created the WebView.
     */
    void loadWebView(String url, String access) {
        if (m_webView == null)
            return;

        m_myUrl = url;
        m_accessUrl = access;

        preAccess();
    }

    void onChangeAppInTheBg(boolean isInBg) {
        m_isAppInTheBg = isInBg;
    }

    // preAccess処理
    private void preAccess() {
        // The progress bar is shown only while resumed, but the posted block always hides it.
        if (isResumed())
            showProgressBar(m_webView);

        HttpClient client = new HttpClient();
        Thread preAccessThread = new Thread(() -> {
            // A null result sends checkKeywordAndLoad to the server-connection error.
            m_data = client.getByteArray(m_myUrl);

            m_preAccessHandler.post(() -> {
                // Skipped if the fragment is no longer attached. checkKeywordAndLoad runs before
                // the redirect update, so it loads the URL as it was before the redirect. The
                // redirected URL is kept for later loads and passed to the activity.
                if (isAdded())
                    checkKeywordAndLoad();

                if (client.getRedirectUrl() != null) {
                    m_myUrl = client.getRedirectUrl().toString();

                    if (m_maInterface != null)
                        m_maInterface.setUrl(client.getRedirectUrl().toString());
                }

                hideProgressBar(m_webView);
            });
        });

        preAccessThread.start();
    }

    /**
     * Decides from the prefetched body whether to load m_myUrl. A body such as "error:timeout"
     * shows the login-connection error with "(timeout)", the text after the first colon. A body
     * containing the fixed marker string shows web_msg3. Any other body loads m_myUrl. The body is
     * decoded with the platform default charset.
     */
    private void checkKeywordAndLoad() {
        if ( m_data != null ) {
            String html = new String(m_data);

            if( html.startsWith("error:") ) {
                String errMsg = html.substring(html.indexOf(":")+1);
                showDialog(getString(R.string.web_err_failed_connect_login)+"\n("+errMsg+")");
                m_webView.loadUrl("about:blank");
            } else if (html.contains("LIVEONVISUALCOMMUNICATIONSYSTEMCOPYRIGHT2004JAPANMEDIASYSTEMSCORP")) {
                showDialog(getString(R.string.web_msg3));
                m_webView.loadUrl("about:blank");
            } else {
                m_webView.loadUrl(m_myUrl);
            }

            // Cleared so that a later check cannot reuse a stale body.
            m_data = null;

        } else {
            showDialog(getString(R.string.web_err_failed_connect_web_server));
            m_webView.loadUrl("about:blank");
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK, which dismisses it and calls
     * switchScreen(101).
     */
    private void showDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            dialog.dismiss();
            if (m_maInterface != null)
                m_maInterface.switchScreen(101);
        });
        builder.create().show();
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Multi-touch events are consumed, so pinch gestures never reach the WebView.
        if (e.getPointerCount() > 1)
            return true;

        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Uses integer division. For a view 1080 px wide, a touch counts as an edge touch only
            // if x is below 54.
            m_swipeFromLeftEdge = e.getX() < v.getWidth()/20;
            return false;
        }

        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // For a view 1080 px wide, the swipe fires once x passes 216. The move is then
            // consumed.
            if (m_swipeFromLeftEdge  && e.getX() > (v.getWidth()/5)) {
                if (m_maInterface != null)
                    m_maInterface.switchScreen(101);
                return true;
            }

            return false;
        }
        return false;
    }


    // JSログイン処理リスナ
    @Override
    public void onEnteringRoom(String sessionId,
                               int clientId,
                               String userId,
                               String loginId,
                               String nickName,
                               int loginType,
                               int roomLevelId,
                               String roomInformation,
                               int roomId,
                               String roomName,
                               int roomKind,
                               String enterMsg) {
        // Passes the current portal URL together with the room data from the page.
        if (m_maInterface != null)
            m_maInterface.enteringRoom(
                    m_myUrl,
                    sessionId,
                    clientId,
                    userId,
                    loginId,
                    nickName,
                    loginType,
                    roomLevelId,
                    roomInformation,
                    roomId,
                    roomName,
                    roomKind,
                    enterMsg);
    }

    @Override
    public void onConnectionConfig() {
        if (m_maInterface != null) {
            m_maInterface.switchScreen(101);
            // The URLs are cleared only when an interface is present to switch screens.
            m_myUrl = null;
            m_accessUrl = null;
        }
    }

    private void setAuthKeyAndToken(WebView webView, String inputUrl) {
        String authKey = "";
        String authToken = "";

        if (inputUrl.matches(".*authkey=.*") && inputUrl.matches(".*authtoken=.*")) {
            try {
                authKey = inputUrl.substring(inputUrl.indexOf("authkey=") + "authkey".length() + 1, inputUrl.indexOf("authtoken") - 1);
                authToken = inputUrl.substring(inputUrl.indexOf("authtoken=") + "authtoken".length() + 1);
            } catch (Exception err) {
                // ignore
            }
        }

        // The values are saved only when both are non-empty, but the page's success callback is
        // called in every case.
        if (!TextUtils.isEmpty(authKey) && !TextUtils.isEmpty(authToken))
            LiveOnUtils.encryptAndSave(authKey, authToken);

        webView.loadUrl("javascript:setAuthKeyAndTokenSuccess();");
    }

    /**
     * Returns the values exactly as stored; the caller decrypts them only after the existence and
     * portal checks.
     */
    private HashMap<String, String> getAuthKeyAndToken() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("authkey", prefReader("Pref", "authkey"));
        hashMap.put("authtoken", prefReader("Pref", "authtoken"));
        return hashMap;
    }

    private boolean isAuthKeyAndTokenExist(HashMap<String, String> hashMap) {
        String authKey = hashMap.get("authkey");
        String token = hashMap.get("authtoken");

        // Empty strings count as present; only null counts as absent.
        return authKey != null && token != null;
    }

    private boolean isPortalPage(String pageUrl) {
        if (pageUrl == null || m_myUrl == null)
            return false;

        Uri page = Uri.parse(pageUrl);
        Uri portal = Uri.parse(m_myUrl);
        return Objects.equals(page.getScheme(), portal.getScheme()) && Objects.equals(page.getAuthority(), portal.getAuthority());
    }

    private void retrieveAuthKeyAndTokenFromKeychain(WebView webView, HashMap<String, String> hashMap) {
        // Builds a javascript: URL that passes both values to the page as single-quoted string
        // arguments.
        String url = "javascript:retrieveAuthKeyAndTokenFromKeychain('" + hashMap.get("authkey") + "','" + hashMap.get("authtoken") + "');";
        webView.loadUrl(url);
    }

    private void authKeyAndTokenDoesNotExist(WebView webView) {
        webView.loadUrl("javascript:authKeyAndTokenDoesNotExist();");
    }

    /**
     * Clears the stored key and token together with the secretKey and vector entries by writing
     * null for each.
     */
    private void deleteAuthKeyAndToken() {
        prefWriter("Pref", "authkey", null);
        prefWriter("Pref", "authtoken", null);
        prefWriter("Pref", "secretKey", null);
        prefWriter("Pref", "vector", null);
    }


    public class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Routes the request-based overload through the string overload, so both callback
            // forms share one decision path.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning true in this branch keeps the WebView from navigating to the custom scheme
            // itself.
            if (url.startsWith("webconfm")) {
                if (m_isAppInTheBg) {
                    view.loadUrl(m_myUrl);

                } else {
                    if (!TextUtils.isEmpty(m_frameRateParam)) {
                        url = url + "&framerate=" + m_frameRateParam;
                        m_frameRateParam = null;
                    }

                    // Assumes the host activity is MainActivity. The flag is set before
                    // processIntent so the activity can tell that this link came from the in-app
                    // WebView.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    ((MainActivity)getActivity()).m_isSchemeUsedInAppWebView = true;
                    ((MainActivity)getActivity()).processIntent(intent, true);
                }

                return true;

            } else if (url.endsWith("close.php")) {
                // Closing drops any remembered frame rate and returns to the portal.
                m_frameRateParam = null;
                view.loadUrl(m_myUrl);
                return true;

            } else if (url.startsWith("sawatte0001")) {
                // Builds an implicit intent carrying only the URI. If no activity handles it, the
                // link is dropped silently, and the WebView still does not navigate.
                Intent intent = new Intent();
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                 try {
                     startActivity(intent);
                 } catch (ActivityNotFoundException ex) {
                     // ignore error
                 }

                return true;
            } else if (url.startsWith("js://setAuthKeyAndToken")) {
                view.stopLoading();
                setAuthKeyAndToken(view, url);
                return true;

            } else if (url.startsWith("js://getAuthKeyAndToken")) {
                view.stopLoading();

                HashMap<String, String> hashMap = getAuthKeyAndToken();

                // Only a page of the portal itself is handed the stored key and token.
                if (isAuthKeyAndTokenExist(hashMap) && isPortalPage(view.getUrl())) {
                    hashMap = LiveOnUtils.decrypt(hashMap);
                    retrieveAuthKeyAndTokenFromKeychain(view, hashMap);
                } else {
                    authKeyAndTokenDoesNotExist(view);
                }

                return true;

            } else if (url.startsWith("js://deleteAuthKeyAndToken")) {
                view.stopLoading();
                deleteAuthKeyAndToken();
                return true;
            }

            // A frame rate is captured only while none is remembered. It is kept only if it equals
            // the decimal string of a value in Define.FRAME_RATE_IN_PC, so "030" would not match
            // 30. Navigation continues in every case.
            if (TextUtils.isEmpty(m_frameRateParam)) {
                Map<String, String> uriParams = IntentUtils.parseUriParameters(Uri.parse(url));
                if (uriParams == null) {
                    return false;

                } else if (!TextUtils.isEmpty(uriParams.get("framerate"))) {
                    for (int frameRate : Define.FRAME_RATE_IN_PC) {
                        if (String.valueOf(frameRate).equals(uriParams.get("framerate"))) {
                            m_frameRateParam = uriParams.get("framerate");
                            return false;
                        }
                    }
                }
            }

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Also catches close.php when it reaches page start: the load is stopped and replaced
            // by m_myUrl, and the method returns before the progress bar is shown.
            if (url.endsWith("close.php")) {
                view.stopLoading();
                view.loadUrl(m_myUrl);
                return;
            }
            super.onPageStarted(view, url, favicon);
            if (isResumed())
                showProgressBar(m_webView);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (isResumed())
                hideProgressBar(m_webView);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The dialog cannot be dismissed by back or an outside touch, so the handler always
            // receives either proceed or cancel.
            AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
            AlertDialog dialog;

            builder.setTitle(R.string.web_ssl_err_title);
            builder.setIcon(R.drawable.warning_icon);
            builder.setMessage(getString(R.string.web_ssl_err_msg1)+"\n"+getString(R.string.web_ssl_err_msg2));
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_continue, (dialogInterface, which) -> handler.proceed());

            builder.setNegativeButton(R.string.btn_cancel, (dialogInterface, which) -> {
                handler.cancel();
                if (m_maInterface != null)
                    m_maInterface.switchScreen(101);
            });

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures are forwarded; failures of subresources such as images or
            // scripts are ignored.
            if (request.isForMainFrame()) {
                onReceivedError(
                        view,
                        error.getErrorCode(), error.getDescription().toString(),
                        request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Switches screens first, then shows a dialog whose OK button only closes it.
            if (m_maInterface != null)
                m_maInterface.switchScreen(101);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getString(R.string.web_server_connection_error));
            builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> { });
            builder.create().show();
        }
    }

    /**
     * Adds no overrides, so WebChromeClient's default behaviour applies.
     */
    public class MyWebChromeClient extends WebChromeClient {
    }

}
