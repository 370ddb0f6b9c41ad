// Stand-in for the AsymmetricGridView library's grid (the served AAR needs support-v4 and its own
// resources): a ListView whose rows AsymmetricGridViewAdapter builds from spanned items, two
// columns wide.
package com.felipecsl.asymmetricgridview.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AsymmetricGridView extends ListView {
    private final int numColumns = 2;

    public AsymmetricGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setDividerHeight(0);
    }

    public int getNumColumns() {
        return numColumns;
    }

    /** Width of one column in pixels. */
    public int getColumnWidth() {
        int width = getWidth() > 0 ? getWidth() : getMeasuredWidth();
        return Math.max(width - getPaddingLeft() - getPaddingRight(), 0) / numColumns;
    }
}
