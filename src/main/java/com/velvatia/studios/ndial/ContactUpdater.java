/*
 * Edits an existing contact's Data rows in place, one field per public method, each keyed by the
 * contact id. Most fields go through setValue, which deletes the rows on empty input and otherwise
 * calls updateOrInsert. updateOrInsert updates every row of that contact and MIME type, and falls
 * back to insertRow only when no row matched. insertRow must attach the new row to a raw contact,
 * so it looks one up first. Phone numbers are matched to the stored rows by row id order, so each
 * of the two numbers edits its own row. The favorite flag is written on the Contacts table rather
 * than on a Data row.
 */
package com.velvatia.studios.ndial;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the edited fields of an existing contact back to ContactsContract. A field with a value
 * updates the contact's row of that kind, or inserts one when it has none; an empty field removes
 * the row.
 */
public class ContactUpdater {
    /**
     * Matches every Data row of the contact with the given MIME type, so an update or delete
     * through it touches all such rows, not just one.
     */
    private static final String CONTACT_AND_TYPE = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
    /**
     * Used only by the two photo methods, which take no resolver argument.
     */
    private final Context context;

    public ContactUpdater(Context context) {
        this.context = context;
    }

    /**
     * Names never go through setValue, so null or empty names never delete the row. The values,
     * nulls included, are written or inserted as given.
     */
    public void updateContactName(ContentResolver resolver, String contactId, String firstName, String lastName) {
        ContentValues values = new ContentValues();
        values.put(CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
        values.put(CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
        updateOrInsert(resolver, contactId, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, values);
    }

    /**
     * The first phone row takes the mobile number and the second the additional one, in the order
     * the rows were stored.
     */
    public void updateContactPhoneNumbers(ContentResolver resolver, String contactId, String mobile, String additionalMobile) {
        List<String> phoneRowIds = new ArrayList<>();
        // Sorting by _ID gives the same row order on every call, so each number is matched to the
        // same row each time.
        Cursor cursor = resolver.query(Data.CONTENT_URI, new String[]{Data._ID}, CONTACT_AND_TYPE,
                new String[]{contactId, CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, Data._ID);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                phoneRowIds.add(cursor.getString(0));
            }
            cursor.close();
        }
        // Example: stored rows 7 and 9, mobile empty and additional "555" deletes row 7 and writes
        // "555" into row 9. With only one stored row, the second call gets null and inserts a new
        // row.
        setPhoneNumber(resolver, contactId, phoneRowIds.size() > 0 ? phoneRowIds.get(0) : null, mobile);
        // Phone rows past the second are never read or changed.
        setPhoneNumber(resolver, contactId, phoneRowIds.size() > 1 ? phoneRowIds.get(1) : null, additionalMobile);
    }

    public void updateOrInsertEmail(ContentResolver resolver, String contactId, String email) {
        setValue(resolver, contactId, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS, email);
    }

    public void updateOrInsertWork(ContentResolver resolver, String contactId, String work) {
        setValue(resolver, contactId, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.COMPANY, work);
    }

    public void updateOrInsertNote(ContentResolver resolver, String contactId, String note) {
        setValue(resolver, contactId, CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.Note.NOTE, note);
    }

    public void updateOrInsertBirthday(ContentResolver resolver, String contactId, String birthday) {
        // Null or empty input removes the contact's event rows. Otherwise TYPE is written along
        // with the date, so an inserted row is marked as a birthday.
        if (TextUtils.isEmpty(birthday)) {
            deleteRows(resolver, contactId, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(CommonDataKinds.Event.START_DATE, birthday);
        values.put(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY);
        updateOrInsert(resolver, contactId, CommonDataKinds.Event.CONTENT_ITEM_TYPE, values);
    }

    public void updateOrInsertAddress(ContentResolver resolver, String contactId, String address) {
        setValue(resolver, contactId, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address);
    }

    public void updateOrInsertRelationship(ContentResolver resolver, String contactId, String relationship) {
        setValue(resolver, contactId, CommonDataKinds.Relation.CONTENT_ITEM_TYPE, CommonDataKinds.Relation.NAME, relationship);
    }

    public void updateFavoriteStatus(ContentResolver resolver, String contactId, boolean isFavorite) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.STARRED, isFavorite ? 1 : 0);
        // This write targets the Contacts table by _ID, not Data, so it inserts nothing when no
        // contact has that id.
        resolver.update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + " = ?", new String[]{contactId});
    }

    /**
     * Stores the bytes of the image file at once, since the caller deletes the file later. A null
     * path leaves the photo as it is.
     */
    public void updateProfileImage(String contactId, String imagePath) {
        if (imagePath == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            // The bytes are read before any provider call, so a read failure leaves the stored
            // photo unchanged.
            values.put(CommonDataKinds.Photo.PHOTO, Files.readAllBytes(Paths.get(imagePath)));
            updateOrInsert(context.getContentResolver(), contactId, CommonDataKinds.Photo.CONTENT_ITEM_TYPE, values);
        } catch (IOException e) {
            Log.d("ContactUpdater", "Could not read the profile image", e);
        }
    }

    public void removeTheProfilePicture(String contactId) {
        deleteRows(context.getContentResolver(), contactId, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
    }

    /**
     * A null rowId means the contact has no row at that position. An empty number then does
     * nothing, and a non-empty one inserts a new mobile row. When a row exists, only its number
     * changes and its TYPE is kept.
     */
    private void setPhoneNumber(ContentResolver resolver, String contactId, String rowId, String number) {
        if (TextUtils.isEmpty(number)) {
            if (rowId != null) {
                resolver.delete(Data.CONTENT_URI, Data._ID + " = ?", new String[]{rowId});
            }
            return;
        }
        ContentValues values = new ContentValues();
        values.put(CommonDataKinds.Phone.NUMBER, number);
        if (rowId != null) {
            resolver.update(Data.CONTENT_URI, values, Data._ID + " = ?", new String[]{rowId});
        } else {
            values.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE);
            insertRow(resolver, contactId, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, values);
        }
    }

    /**
     * Shared by the fields that fill one column: empty or null deletes every row of the kind, and
     * any other value is written through updateOrInsert.
     */
    private void setValue(ContentResolver resolver, String contactId, String mimeType, String column, String value) {
        if (TextUtils.isEmpty(value)) {
            deleteRows(resolver, contactId, mimeType);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        updateOrInsert(resolver, contactId, mimeType, values);
    }

    private void updateOrInsert(ContentResolver resolver, String contactId, String mimeType, ContentValues values) {
        // update returns how many rows matched. Only zero, meaning the contact has no row of this
        // kind, leads to an insert, so a repeated call updates the existing row instead of adding
        // another.
        if (resolver.update(Data.CONTENT_URI, values, CONTACT_AND_TYPE, new String[]{contactId, mimeType}) == 0) {
            insertRow(resolver, contactId, mimeType, values);
        }
    }

    /**
     * Adds RAW_CONTACT_ID and MIMETYPE to the caller's ContentValues before the insert, so the
     * passed object is changed.
     */
    private void insertRow(ContentResolver resolver, String contactId, String mimeType, ContentValues values) {
        // A new Data row belongs to a raw contact, so the contact's first raw contact is looked up.
        Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{contactId}, null);
        // A null cursor, or a contact with no raw contact, inserts nothing and reports nothing.
        if (cursor == null) {
            return;
        }
        // No sort order is given, so when the contact joins several raw contacts the provider
        // decides which one comes first.
        if (cursor.moveToFirst()) {
            values.put(Data.RAW_CONTACT_ID, cursor.getLong(0));
            values.put(Data.MIMETYPE, mimeType);
            resolver.insert(Data.CONTENT_URI, values);
        }
        cursor.close();
    }

    /**
     * Removes every row of the kind for the contact. Finding no matching row is not an error.
     */
    private void deleteRows(ContentResolver resolver, String contactId, String mimeType) {
        resolver.delete(Data.CONTENT_URI, CONTACT_AND_TYPE, new String[]{contactId, mimeType});
    }
}
