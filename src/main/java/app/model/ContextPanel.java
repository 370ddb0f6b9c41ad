/*
 * A panel with no behaviour beyond the BasePanel it extends.
 */
package app.model;

import android.content.Context;

public class ContextPanel extends com.leaf.common.view.BasePanel {

  public ContextPanel(Context context) {
    super(context);
  }
}
