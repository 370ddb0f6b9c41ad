/*
 * Describes one cell of a wall post's photo grid: its size in columns and rows, which the
 * asymmetric grid library reads through getColumnSpan and getRowSpan, plus its position, photo URL
 * and count of extra photos. It is Parcelable: writeToParcel and readFromParcel handle the fields
 * in the same order, and CREATOR rebuilds an item through the Parcel constructor.
 */
package app.chat.adapter;

import android.os.Parcel;
import android.os.Parcelable;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;

/**
 * Grid cell for one photo of a wall post, with its size in columns and rows.
 */
public class WallPhotoItem implements AsymmetricItem {
    public int columnSpan;
    public int rowSpan;
    public int position;
    public String photoUrl;
    public int extraCount;

    /**
     * Defaults to a 1x1 cell at position 0 with an empty URL and no extra count.
     */
    public WallPhotoItem() {
        this(
                1,
                1,
                0,
                "",
                0
        );
    }
    public WallPhotoItem(int columnSpan, int rowSpan, int position, String url, int extraCount) {
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
        this.position = position;
        this.photoUrl = url;
        this.extraCount = extraCount;
    }

    public WallPhotoItem(Parcel in) {
        readFromParcel(in);
    }

    public String getPhotoUrl() { return photoUrl; }

    @Override public int getColumnSpan() {
        return columnSpan;
    }

    @Override public int getRowSpan() {
        return rowSpan;
    }

    /**
     * The read order must match writeToParcel exactly (columnSpan, rowSpan, position, extraCount,
     * photoUrl); changing one side alone shifts values into the wrong fields. The method is final
     * because the constructor calls it.
     */
    public final void readFromParcel(Parcel in) {
        columnSpan = in.readInt();
        rowSpan = in.readInt();
        position = in.readInt();
        extraCount = in.readInt();
        photoUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(columnSpan);
        dest.writeInt(rowSpan);
        dest.writeInt(position);
        dest.writeInt(extraCount);
        dest.writeString(photoUrl);
    }

    @Override
    public String toString() {
        // Prints the position and then rows by columns, so position 2 with rowSpan 1 and
        // columnSpan 2 gives "2: 1x2".
        return String.format("%s: %sx%s", position, rowSpan, columnSpan);
    }

    public static final Parcelable.Creator<WallPhotoItem> CREATOR =
            new Parcelable.Creator<WallPhotoItem>() {
                public WallPhotoItem createFromParcel(Parcel in) {
                    return new WallPhotoItem(in);
                }

                public WallPhotoItem[] newArray(int size) {
                    return new WallPhotoItem[size];
                }
            };
}
