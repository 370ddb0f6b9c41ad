// Stand-in for the SIP stack's core listener (minified, name as called). The callbacks the app
// overrides carry plain names of the stand-in's own.
package d.a.a;

public interface i_2 {
    /** Registration of the default account succeeded (true) or ended (false). */
    void registrationChanged(boolean registered);

    /** A call's state changed. */
    void callStateChanged(c_2 call, c_2.State state);
}
