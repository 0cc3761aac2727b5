package jp.ne.melriro.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * In-memory cookie jar shared by every HttpClient, keeping cookies per host (cookie domain) for
 * the life of the process.
 */
public class CookieStore implements CookieJar {
    private static final CookieStore s_instance = new CookieStore();

    /** cookie domain (the host for host-only cookies) -> cookies */
    private final Map<String, List<Cookie>> m_cookies = new HashMap<>();

    private CookieStore() {}

    public static CookieStore getInstance() {
        return s_instance;
    }

    /**
     * A cookie replaces the stored one of the same name, domain and path.
     */
    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            List<Cookie> list = m_cookies.computeIfAbsent(cookie.domain(), domain -> new ArrayList<>());
            list.removeIf(c -> c.name().equals(cookie.name()) && c.path().equals(cookie.path()));
            list.add(cookie);
        }
    }

    /**
     * Expired cookies are dropped; the rest that match the url are returned.
     */
    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        long now = System.currentTimeMillis();
        List<Cookie> result = new ArrayList<>();
        for (List<Cookie> list : m_cookies.values()) {
            Iterator<Cookie> it = list.iterator();
            while (it.hasNext()) {
                Cookie c = it.next();
                if (c.expiresAt() < now) {
                    it.remove();
                } else if (c.matches(url)) {
                    result.add(c);
                }
            }
        }
        return result;
    }
}
