// Stand-in for the SIP stack's call parameters (minified, names as called).
package d.a.a;

public class d_2 {
    boolean lowBandwidth;
    boolean video;

    /** Low-bandwidth mode. */
    public void d(boolean enabled) {
        lowBandwidth = enabled;
    }

    /** Video on/off. */
    public void c(boolean enabled) {
        video = enabled;
    }
}
