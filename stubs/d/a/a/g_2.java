// Stand-in for the SIP stack's core exception (minified, name as called).
package d.a.a;

public class g_2 extends RuntimeException {
    public g_2(String message) {
        super(message);
    }
}
