// Stand-in for the SIP stack's auth info entry (minified; the app never names this type).
package d.a.a;

public class e_2 {
    final String username, userid, password, ha1, realm, domain;

    e_2(String username, String userid, String password, String ha1, String realm, String domain) {
        this.username = username;
        this.userid = userid;
        this.password = password;
        this.ha1 = ha1;
        this.realm = realm;
        this.domain = domain;
    }
}
