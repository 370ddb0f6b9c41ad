// Stand-in for the SIP stack's core listener (minified, name as called). The app overrides none of
// its callbacks, so it has none here.
package d.a.a;

public interface i_2 {
}
