/*
 * Holds one nearby profile. All fields are public and mutable, and toString shows only the id and
 * the display name.
 */
package id.telepon.android.nearby;

/**
 * A profile broadcast to people nearby. The field names are the JSON wire format.
 */
public class NearbyPerson {

    public String teleponId;
    public String phoneNumber;
    public String displayName;
    public String description;
    public String imageUrl;

    /**
     * The arguments follow the field order and none is checked, so any of them may be null.
     */
    public NearbyPerson(String teleponId, String phoneNumber, String displayName, String description, String imageUrl) {
        this.teleponId = teleponId;
        this.phoneNumber = phoneNumber;
        this.displayName = displayName;
        this.description = description;
        this.imageUrl = imageUrl;
    }

    @Override
    public String toString() {
        return "NearbyPerson[" + teleponId + ", " + displayName + "]";
    }
}
