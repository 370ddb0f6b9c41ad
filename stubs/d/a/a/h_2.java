// Stand-in for the SIP stack's factory (minified SIP library, names as called; no such artifact is
// served). Builds the stand-in core, addresses and auth entries.
package d.a.a;

import android.content.Context;

public class h_2 {
    private static final h_2 instance = new h_2();

    /** The factory instance. */
    public static h_2 d() {
        return instance;
    }

    /** Debug logging on/off with a log tag. */
    public void e(boolean enabled, String tag) {
    }

    /** A new core reporting to listener. */
    public f_2 c(i_2 listener, Context context) {
        return new f_2(listener, context);
    }

    /** Parses a SIP address; null when it is not one. */
    public a_2 a(String address) {
        return a_2.parse(address);
    }

    /** An auth entry: username, userid, password, ha1, realm, domain (any may be null). */
    public e_2 b(String username, String userid, String password, String ha1, String realm, String domain) {
        return new e_2(username, userid, password, ha1, realm, domain);
    }
}
