/*
 * Holds the connection settings: which server is selected (0 default URL, 1 entry URL, 2 an
 * intranet URL the user types) and a history of up to five intranet URLs. Both are kept in
 * preferences under "URL". loadPrefInfo reads them, setUrlListAdapter fills the fragment's list
 * adapter, and saveUrl and deleteUrl keep the list, the adapter and the numbered preference keys
 * in step. checkKeyword fetches the chosen server on a background thread and reports the result on
 * the main thread.
 */
package jp.ne.melriro.domain.model;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.mobile.HttpClient;
import jp.ne.melriro.mobile.R;
import jp.ne.melriro.presentation.fragment.ConnectionSetFrag;

public class ConnectionSetModel extends BaseFragmentModel {

    private static final String TAG = ConnectionSetModel.class.getSimpleName();

    private String m_inputUrl;
    /**
     * 0 means the default URL, 1 the entry URL and 2 the intranet URL in m_inputUrl.
     */
    private int m_selectService;
    private ConnectionSetFrag.UrlListAdapter m_ula;
    private ArrayList<String> m_urlList;

    public interface KeywordCheckCallBack {
        void onSuccess(boolean checkResult);

        void onError(String message);
    }

    public ConnectionSetModel() {
        m_inputUrl = "";
        m_selectService = 0;
        m_ula = null;
        m_urlList = new ArrayList<>();
    }

    public void loadPrefInfo() {
        String sSelectService = AppModule.prefReader("URL", "UseService");
        if (sSelectService == null) {
            m_selectService = 0;
        } else {
            // A value stored as a boolean maps "true" to 0 and "false" to 2.
            if ("true".equals(sSelectService) || "false".equals(sSelectService)) {
                m_selectService = Boolean.parseBoolean(sSelectService) ? 0 : 2;
            } else {
                m_selectService = Integer.parseInt(sSelectService);
            }
        }

        // URLs are stored under the keys "0", "1" and so on; reading stops at the first missing
        // key.
        int index = 0;
        String urlFromPref = AppModule.prefReader("URL", String.valueOf(index));
        while (urlFromPref != null) {
            m_urlList.add(AppModule.prefReader("URL", String.valueOf(index)));
            urlFromPref = AppModule.prefReader("URL", String.valueOf(++index));
        }

        if (isSelectIntra()) {
            // UrlIndex stores the position of the selected URL, and it is restored only when the
            // intranet is selected.
            if (m_urlList.size() != 0 && AppModule.prefReader("URL", "UrlIndex") != null) {
                m_inputUrl = m_urlList.get(Integer.parseInt(AppModule.prefReader("URL", "UrlIndex")));
            }
        }
    }

    public void setSelectService(int type) {
        m_selectService = type;
    }

    public int getSelectService() {
        return m_selectService;
    }

    public boolean isSelectIntra() {
        return m_selectService == 2;
    }

    public void setInputUrl(String url) {
        if (isSelectIntra()) {
            m_inputUrl = url;
        }
    }

    public String getServerUrl() {
        if (m_selectService == 0) {
            return AppModule.getStrings(R.string.default_url);
        } else if (m_selectService == 1) {
            return AppModule.getStrings(R.string.url_set_entry_url);
        }
        return m_inputUrl;
    }

    public boolean isEmptyUrl() {
        return TextUtils.isEmpty(m_inputUrl);
    }

    public boolean isInputUrl() {
        addHttpProtocol();
        return m_inputUrl.matches("(https?://[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+)");
    }

    public void saveUrl() {
        // A typed URL that equals one of the built-in URLs is saved as that built-in service
        // instead.
        if (isSelectIntra() && AppModule.getStrings(R.string.default_url).equals(m_inputUrl)) {
            m_selectService = 0;
        } else if (isSelectIntra() && AppModule.getStrings(R.string.url_set_entry_url).equals(m_inputUrl)) {
            m_selectService = 1;
        }
        AppModule.prefWriter("URL", "UseService", String.valueOf(m_selectService));
        // For a built-in service the history is only trimmed to five entries and not otherwise
        // changed.
        if (m_selectService == 0 || m_selectService == 1) {
            while (5 < m_urlList.size()) {
                deleteUrl(m_urlList.size() - 1);
            }
            return;
        }
        // An existing entry is removed first, so re-saving it moves it to the front without a
        // duplicate.
        if (m_urlList.contains(m_inputUrl)) {
            deleteUrl(m_urlList.indexOf(m_inputUrl));
        }
        // Trims to four entries so that adding one leaves at most five.
        while (5 <= m_urlList.size()) {
            deleteUrl(m_urlList.size() - 1);
        }
        m_urlList.add(0, m_inputUrl);
        AppModule.prefWriter("URL", "UrlIndex", "0");
        for (int i = 0; i < m_urlList.size(); i++) {
            AppModule.prefWriter("URL", String.valueOf(i), m_urlList.get(i));
        }
    }

    /**
     * Needs setUrlListAdapter to have run. Each key from idx takes the next key's value, so the
     * last one becomes null. For example, with 3 URLs, deleting index 1 gives key1 the value of
     * key2, key2 the value of key3 (null) and key3 null. UrlIndex is then cleared if it pointed at
     * the deleted entry, or decremented if it was after it, so 2 becomes 1.
     */
    public void deleteUrl(int idx) {
        m_ula.remove(m_urlList.get(idx));
        m_ula.notifyDataSetChanged();
        for (int i = idx; i <= m_urlList.size(); i++) {
            AppModule.prefWriter("URL", String.valueOf(i), AppModule.prefReader("URL", String.valueOf(i + 1)));
        }
        m_urlList.remove(idx);
        if (AppModule.prefReader("URL", "UrlIndex") == null) {
            return;
        }
        int selectedIndex = Integer.parseInt(AppModule.prefReader("URL", "UrlIndex"));
        if (idx == selectedIndex) {
            AppModule.prefWriter("URL", "UrlIndex", null);
        } else if (idx < selectedIndex) {
            AppModule.prefWriter("URL", "UrlIndex", String.valueOf(selectedIndex - 1));
        }
    }

    public void setUrlListAdapter(ConnectionSetFrag.UrlListAdapter ula) {
        m_ula = ula;
        // The adapter gets only the URLs already loaded, so this should follow loadPrefInfo.
        m_ula.addAll(m_urlList);
    }

    public ConnectionSetFrag.UrlListAdapter getUrlListAdapter() {
        return m_ula;
    }

    public void checkKeyword(final KeywordCheckCallBack callBack) {
        final HttpClient hcClient = new HttpClient();
        new Thread(() -> {
            String strUrl = m_inputUrl;
            if (m_selectService == 0) {
                strUrl = AppModule.getStrings(R.string.default_url);
            } else if (m_selectService == 1) {
                strUrl = AppModule.getStrings(R.string.url_set_entry_url);
            }
            // A null response is reported as a connection error.
            final byte[] bResponse = hcClient.getByteArray(strUrl);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (bResponse == null) {
                    callBack.onError(AppModule.getStrings(R.string.web_server_connection_error));
                } else {
                    String sRes = new String(bResponse);
                    if (sRes.startsWith("error:")) {
                        // For example, "error:denied" passes "denied" to the login error message.
                        String sErrMsg = sRes.substring(sRes.indexOf(":") + 1);
                        callBack.onError(AppModule.getStrings(R.string.web_err_failed_connect_login) + "\n(" + sErrMsg + ")");
                    } else {
                        // A body containing this marker is treated as a failed login; any other
                        // body is a success.
                        if (!sRes.contains("LIVEONVISUALCOMMUNICATIONSYSTEMCOPYRIGHT2004JAPANMEDIASYSTEMSCORP")) {
                            // checkResult is false when the page contains the rotatable-display
                            // marker, and true otherwise.
                            callBack.onSuccess(!sRes.contains("MODE_SMARTPHONE_DISPLAY_ROTATABLE"));
                        } else {
                            callBack.onError(AppModule.getStrings(R.string.web_err_failed_connect_login));
                        }
                    }
                }
            });
        }).start();
    }

    /**
     * After this the list and adapter references are null, so setUrlListAdapter and loadPrefInfo
     * cannot be used on this instance again.
     */
    public void reset() {
        m_urlList.clear();
        m_ula.clear();
        m_inputUrl = null;
        m_urlList = null;
        m_ula = null;
    }

    private void addHttpProtocol() {
        // 全角空白・半角空白削除
        m_inputUrl = Pattern.compile("　").matcher(m_inputUrl).replaceAll("");
        m_inputUrl = m_inputUrl.replaceAll(" ", "");
        if (!m_inputUrl.startsWith("http://") && !m_inputUrl.startsWith("https://")) {
            m_inputUrl = "http://" + m_inputUrl;
        }
    }
}
