// Stand-in for a minified support-library BroadcastReceiver base (name as called); its subclass
// uses nothing beyond BroadcastReceiver.
package c.o.a;

import android.content.BroadcastReceiver;

public abstract class a_2 extends BroadcastReceiver {
}
