/*
 * Builds a vCard from profile fields with ez-vcard and writes it to dstVcard. A photo is added
 * only when usePhoto is set and the cached JPEG exists, and a non-empty id adds an extended
 * property and a profile URL. Any exception is caught and printed, so callers get no failure
 * signal and must check the file themselves.
 */
package id.telepon.android.util;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.ImageType;
import ezvcard.property.Email;
import ezvcard.property.Photo;

import java.io.File;

public abstract class VCardHelper {
    private static final String TAG = VCardHelper.class.getSimpleName();

    public static void generateVcard(String id, String fullName, String org, String email, String number, File cachedProfilePicture, File dstVcard, boolean usePhoto) {
        try {
            VCard myVcard = new VCard();
            myVcard.setProductId("Telepon");
            myVcard.setFormattedName(fullName);
            myVcard.addEmail(new Email(email));
            myVcard.addTitle(org);

            // add the cached profile picture to the VCard
            if (usePhoto) {
                Log.d(TAG, "Adding photo to VCard");
                // A missing picture only logs a warning; the card is still written without a
                // photo.
                if (cachedProfilePicture.exists()) {
                    myVcard.addPhoto(new Photo(cachedProfilePicture, ImageType.JPEG));
                } else {
                    Log.w(TAG, "Cached profile picture not found!");
                }
            }

            myVcard.addTelephoneNumber(number);

            // A null or empty id skips both the extended property and the URL.
            if (id != null && !id.isEmpty()) {
                myVcard.setExtendedProperty("telepon-id", id);
                myVcard.addUrl("http://profiles.example/p/" + id);
            }

            //write VCard to file
            Ezvcard.write(myVcard).go(dstVcard);
            // Makes the written file readable by all users, not only its owner.
            dstVcard.setReadable(true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
