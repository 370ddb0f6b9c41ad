// Stand-in for the SIP stack's account (proxy config; minified, names as called).
package d.a.a;

public class j_2 {
    String identity;
    String proxy;
    String route;
    String realm;
    boolean publish;
    int expires;
    boolean register;

    /** Identity address. */
    public String e() {
        return identity;
    }

    /** Sets the identity address. */
    public void f(String identity) {
        this.identity = identity;
    }

    /** Sets the proxy address. */
    public void b(String proxy) {
        this.proxy = proxy;
    }

    /** The proxy address. */
    public String a() {
        return proxy;
    }

    /** Sets the route. */
    public void i(String route) {
        this.route = route;
    }

    /** Sets the realm. */
    public void g(String realm) {
        this.realm = realm;
    }

    /** Presence publishing on/off. */
    public void c(boolean enabled) {
        publish = enabled;
    }

    /** Registration expiry in seconds. */
    public void h(int seconds) {
        expires = seconds;
    }

    /** Registration on/off. */
    public void d(boolean enabled) {
        register = enabled;
    }
}
