// Stand-in for the SIP stack's call handle (minified, name as called).
package d.a.a;

public class c_2 {
    final a_2 remote;

    c_2(a_2 remote) {
        this.remote = remote;
    }
}
