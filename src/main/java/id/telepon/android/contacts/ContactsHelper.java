/*
 * Looks a phone number up in the device's contacts through the platform's phone-lookup filter and
 * returns a CallerIDResult that always carries the queried number. Callers read isFound to decide
 * whether to fall back to another source.
 */
package id.telepon.android.contacts;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import id.telepon.android.CallerIDResult;

/**
 * Finds a phone number among the device's contacts.
 */
@Singleton
public class ContactsHelper {

    @Inject Application application;

    /**
     * Returns the contact's name and photo; isFound is false when no contact has the number.
     */
    public CallerIDResult getContact(String number) {
        CallerIDResult result = new CallerIDResult();
        result.setPhoneNumber(number);
        // The number is URI-encoded before it goes on the filter path, so characters such as '+'
        // or '#' stay part of the path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = application.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
        // A null cursor leaves isFound unset, so the caller sees the same result as for an unknown
        // number.
        if (c == null) {
            return result;
        }
        try {
            // Only the first matching row is used, so when several contacts share the number, one
            // of them wins. Indexes 0 and 1 follow the projection order above.
            if (c.moveToFirst()) {
                result.setFound(true);
                result.setName(c.getString(0));
                result.setPicture(c.getString(1));
            }
        } finally {
            c.close();
        }
        return result;
    }
}
