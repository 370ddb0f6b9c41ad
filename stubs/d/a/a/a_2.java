// Stand-in for the SIP stack's address (minified, names as called): sip:user@host[:port][;transport=x].
package d.a.a;

public class a_2 {
    String displayName;
    String user;
    String host;
    int port;
    a_3 transport = a_3.b;

    /** Transports. */
    public static class a_3 {
        public static final a_3 b = new a_3("udp");
        public static final a_3 c = new a_3("tls");
        final String name;

        a_3(String name) {
            this.name = name;
        }
    }

    static a_2 parse(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.startsWith("sip:")) s = s.substring(4);
        else if (s.startsWith("sips:")) s = s.substring(5);
        int semi = s.indexOf(';');
        if (semi >= 0) s = s.substring(0, semi);
        if (s.length() == 0) return null;
        a_2 address = new a_2();
        int at = s.indexOf('@');
        if (at >= 0) {
            address.user = s.substring(0, at);
            s = s.substring(at + 1);
        }
        int colon = s.lastIndexOf(':');
        if (colon >= 0) {
            try {
                address.port = Integer.parseInt(s.substring(colon + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            s = s.substring(0, colon);
        }
        if (s.length() == 0) return null;
        address.host = s;
        return address;
    }

    /** The address as a URI string. */
    public String a() {
        StringBuilder sb = new StringBuilder("sip:");
        if (user != null) sb.append(user).append('@');
        sb.append(host);
        if (port > 0) sb.append(':').append(port);
        if (transport != a_3.b) sb.append(";transport=").append(transport.name);
        return sb.toString();
    }

    /** Display name. */
    public void b(String name) {
        displayName = name;
    }

    /** Transport. */
    public void i(a_3 transport) {
        this.transport = transport;
    }

    /** Port. */
    public void h(int port) {
        this.port = port;
    }
}
