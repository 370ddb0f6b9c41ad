// Stand-in for the SIP stack's configuration store (minified; the app never names this type).
package d.a.a;

import java.util.HashMap;

public class b_2 {
    final HashMap<String, Integer> values = new HashMap<String, Integer>();

    /** Sets an integer setting in a section. */
    public void a(String section, String key, int value) {
        values.put(section + "/" + key, value);
    }
}
