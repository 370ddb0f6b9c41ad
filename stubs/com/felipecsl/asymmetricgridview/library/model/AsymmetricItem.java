// Stand-in for the AsymmetricGridView library's item interface (the served AAR needs support-v4
// and its own resources): an item's size in grid columns and rows.
package com.felipecsl.asymmetricgridview.library.model;

import android.os.Parcelable;

public interface AsymmetricItem extends Parcelable {
    int getColumnSpan();

    int getRowSpan();
}
