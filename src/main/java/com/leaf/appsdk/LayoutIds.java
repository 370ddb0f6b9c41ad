package com.leaf.appsdk;

/** Names the code reads for R.layout resources. */
public final class LayoutIds {
    public static final int nfc_check_in = R.layout.nfc_check_in;
    public static final int picklist2 = R.layout.picklist2;
    public static final int picklist_row2 = R.layout.picklist_row2;
}
