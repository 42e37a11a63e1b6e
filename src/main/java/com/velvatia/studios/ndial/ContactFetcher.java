/*
 * Reads single fields of an existing contact with one Data-table query per call, filtered by
 * contact id and MIME type. Every public getter hands getDataValue the MIME type and the column
 * that holds that kind's value, so adding a field means adding one more one-line getter. Nothing
 * is cached, so each call queries the provider again.
 */
package com.velvatia.studios.ndial;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

/**
 * Reads the extra details of one contact from ContactsContract.Data. Each getter returns the
 * value of the contact's first row of that kind, or null when it has none.
 */
public class ContactFetcher {
    private final Context context;

    public ContactFetcher(Context context) {
        this.context = context;
    }

    /**
     * The photo as a content URI string that openInputStream can read.
     */
    public String getContactProfileImageUri(String contactId) {
        return getDataValue(contactId, CommonDataKinds.Photo.CONTENT_ITEM_TYPE, ContactsContract.Data.PHOTO_URI);
    }

    public String getContactEmail(String contactId) {
        return getDataValue(contactId, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS);
    }

    public String getContactOccupation(String contactId) {
        return getDataValue(contactId, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.COMPANY);
    }

    public String getContactBirthday(String contactId) {
        return getDataValue(contactId, CommonDataKinds.Event.CONTENT_ITEM_TYPE, CommonDataKinds.Event.START_DATE);
    }

    public String getContactAddress(String contactId) {
        return getDataValue(contactId, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
    }

    public String getContactRelationship(String contactId) {
        return getDataValue(contactId, CommonDataKinds.Relation.CONTENT_ITEM_TYPE, CommonDataKinds.Relation.NAME);
    }

    public String getContactNote(String contactId) {
        return getDataValue(contactId, CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.Note.NOTE);
    }

    /**
     * The contact id and MIME type are bound as selection arguments. With no sort order the
     * provider decides which matching row comes first, so a contact with two email rows may return
     * either one.
     */
    private String getDataValue(String contactId, String mimeType, String column) {
        String value = null;
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{column},
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactId, mimeType}, null);
        // A null cursor leaves the result null, and the cursor is closed after at most one value
        // is read.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Index 0 is the only projected column, and a row whose column is NULL also yields
                // null.
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value;
    }
}
