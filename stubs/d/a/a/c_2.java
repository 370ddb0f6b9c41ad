// Stand-in for the SIP stack's call handle (minified, name as called).
package d.a.a;

public class c_2 {
    final a_2 remote;

    /** The states a call reports to the listener (plain names of the stand-in's own). */
    public enum State { RINGING, CONNECTED, ENDED, ERROR }

    c_2(a_2 remote) {
        this.remote = remote;
    }
}
