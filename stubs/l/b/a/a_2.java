// Stand-in for the SIP library's Android version helper (minified, name as called).
package l.b.a;

import android.os.Build;

public class a_2 {
    /** True when the device runs API level apiLevel or later. */
    public static boolean a(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
