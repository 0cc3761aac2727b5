/*
 * Stand-in for the conference engine and its server, which are not rebuilt here: it keeps, in order,
 * what the app sends to the meeting.
 */
package jp.ne.melriro.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the conference engine and its server, which are not rebuilt here. MainActivity
 * hands it everything the app sends to the meeting; it keeps each item, in order, so that a run
 * can read what was sent. What the server sends reaches the app through MainActivity's methods.
 */
public class Conference {

    /**
     * One item the app sent: its kind (the name of the MainActivity call) and its values.
     */
    public static final class Sent {
        public final String kind;
        public final List<Object> args;

        Sent(String kind, Object[] args) {
            this.kind = kind;
            this.args = Arrays.asList(args);
        }
    }

    // The functions this client has, as the server asks for them.
    private static final List<String> SUPPORT_FUNCS = Arrays.asList("ASSharerMobile");

    private final List<Sent> m_sent = new ArrayList<>();

    public synchronized void send(String kind, Object... args) {
        m_sent.add(new Sent(kind, args));
    }

    public synchronized List<Sent> getSent() {
        return new ArrayList<>(m_sent);
    }

    public boolean isMeSupportFunc(String func) {
        return SUPPORT_FUNCS.contains(func);
    }
}
