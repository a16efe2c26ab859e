/*
 * getUserProfile queries the profile's data rows in the contacts provider and sorts each row by
 * MIME type into names, e-mail addresses or a photo URI. A failed or empty query yields an empty
 * profile instead of an exception.
 */
package id.telepon.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * What the device knows of its owner: the "Me" contact's names, e-mail addresses and photo.
 */
public class AccountUtils {

    /**
     * Filled only by getUserProfile. The getters hand out the live lists, and primaryEmail and
     * photo stay null when no matching row exists.
     */
    public static class UserProfile {
        private final List<String> names = new ArrayList<>();
        private final List<String> emails = new ArrayList<>();
        private String primaryEmail;
        private Uri photo;

        public List<String> possibleEmails() {
            return emails;
        }

        public List<String> possibleNames() {
            return names;
        }

        public String primaryEmail() {
            return primaryEmail;
        }

        public Uri possiblePhoto() {
            return photo;
        }
    }

    public static UserProfile getUserProfile(Context context) {
        UserProfile profile = new UserProfile();
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        // This column order fixes the cursor indices below: 0 is the MIME type, 1 the value and 2
        // the primary flag.
        String[] projection = {ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.Contacts.Data.DATA1,
                ContactsContract.Contacts.Data.IS_PRIMARY, ContactsContract.Contacts.Data.DATA15};
        Cursor cursor;
        try {
            cursor = resolver.query(uri, projection, null, null, null);
        } catch (SecurityException e) {
            return profile;
        }
        if (cursor == null) {
            return profile;
        }
        try {
            while (cursor.moveToNext()) {
                String mime = cursor.getString(0);
                String value = cursor.getString(1);
                if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime) && value != null) {
                    profile.emails.add(value);
                    // The first address is kept until a row flagged primary replaces it. For
                    // example, rows a, b (primary), c give b, and with no flag at all a wins.
                    if (cursor.getInt(2) > 0 || profile.primaryEmail == null) {
                        profile.primaryEmail = value;
                    }
                } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime) && value != null) {
                    profile.names.add(value);
                } else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mime)) {
                    // A photo row only shows that a photo exists; the URI points at the profile's
                    // display photo, not at the row's own data.
                    profile.photo = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                            ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
                }
            }
        } finally {
            cursor.close();
        }
        return profile;
    }
}
