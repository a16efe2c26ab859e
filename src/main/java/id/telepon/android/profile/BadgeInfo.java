/*
 * Describes one cell of an asymmetric badge grid: column span, row span and position are fixed at
 * construction, while title, description and image URL are set later through setters. The grid
 * library reads the spans through the AsymmetricItem methods. The Parcelable methods let a badge
 * travel in a Bundle or Intent, and CREATOR rebuilds it in the same field order that writeToParcel
 * uses.
 */
package id.telepon.android.profile;

import android.os.Parcel;
import android.os.Parcelable;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;

/**
 * One badge of a profile, as a cell of the badge grid: its spans, its position, and what it shows.
 */
public class BadgeInfo implements AsymmetricItem {

    private int columnSpan;
    private int rowSpan;
    private int position;
    private String title;
    private String description;
    private String imageUrl;

    public BadgeInfo(int columnSpan, int rowSpan, int position) {
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
        this.position = position;
    }

    /**
     * Reads in exactly the order writeToParcel writes. The three ints go through this(...), whose
     * arguments Java evaluates left to right, so the order is columnSpan, rowSpan, position, then
     * the three strings. Reordering either side scrambles every field after the change.
     */
    private BadgeInfo(Parcel in) {
        this(in.readInt(), in.readInt(), in.readInt());
        title = in.readString();
        description = in.readString();
        imageUrl = in.readString();
    }

    @Override
    public int getColumnSpan() {
        return columnSpan;
    }

    @Override
    public int getRowSpan() {
        return rowSpan;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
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
        // These strings are null when their setters were never called; Parcel's string methods
        // carry null through unchanged.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(imageUrl);
    }

    public static final Parcelable.Creator<BadgeInfo> CREATOR = new Parcelable.Creator<BadgeInfo>() {
        @Override
        public BadgeInfo createFromParcel(Parcel in) {
            return new BadgeInfo(in);
        }

        @Override
        public BadgeInfo[] newArray(int size) {
            return new BadgeInfo[size];
        }
    };
}
