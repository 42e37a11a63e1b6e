package com.velvatia.studios.ndial;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds one NewContactsModelClass per contact from ContactsContract.Data rows.
 */
public class TestContactFetcher {

    /**
     * Each Data row carries one piece of one contact: a name, a phone or a photo. Rows are merged
     * by CONTACT_ID. A null cursor yields an empty list.
     */
    public ArrayList<NewContactsModelClass> getAllContacts(ContentResolver contentResolver) {
        // Creating the ArrayList to store contacts
        ArrayList<NewContactsModelClass> contactsList = new ArrayList<>();

        // Query contacts from ContactsContract.Data
        // Fetching only name, phone numbers, photo URI and favorite status, no need for other fields
        Cursor cursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data.CONTACT_ID, // ID of the contact
                        ContactsContract.Data.MIMETYPE, // Type of data (name, phone, etc.)
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, // First name
                        ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, // Middle name
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, // Last name
                        ContactsContract.CommonDataKinds.Phone.NUMBER, // Phone number
                        ContactsContract.Data.PHOTO_URI, // Photo URI
                        ContactsContract.CommonDataKinds.Phone.STARRED // Favorite status
                },
                ContactsContract.Data.MIMETYPE + " IN (?, ?, ?)",
                new String[]{
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                },
                null // No need for explicit sort order here
        );

        // Checking if the cursor is not null to avoid null pointer exception
        if (cursor != null) {
            // Using a map to group data by contact ID, each contact ID corresponds to a NewContactsModelClass object
            Map<String, NewContactsModelClass> contactMap = new HashMap<>();
            // Iterating through the cursor to get all the data
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID));
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));

                // Getting or creating a NewContactsModelClass object for the current contact ID
                NewContactsModelClass conInfo = contactMap.get(contactId);
                // Created the first time this contact ID is seen; later rows update the same
                // object.
                if (conInfo == null) {
                    conInfo = new NewContactsModelClass();
                    conInfo.setContactId(contactId);
                    conInfo.setContactFirstName(""); // Kept when no name row follows, so the first-name sorts still work
                    contactMap.put(contactId, conInfo);
                }

                // Handling each type of MIME for contacts data
                switch (mimeType) {
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        String firstName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)); // First name
                        String middleName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)); // Middle name
                        String lastName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)); // Last name

                        // A missing given name becomes "", so the sorts on the first name still work.
                        String fullFirstName = firstName != null ? firstName : "";
                        // The middle name is appended to the first name, e.g. "Ann" and "Marie"
                        // give "Ann Marie".
                        if (middleName != null && !middleName.isEmpty()) {
                            fullFirstName += " " + middleName;
                        }

                        conInfo.setContactFirstName(fullFirstName);
                        conInfo.setContactLastName(lastName);
                        break;

                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Only the first two phone rows are kept, in cursor order, which is
                        // unsorted; a third number is dropped.
                        if (conInfo.getContactPhoneNumber() == null || conInfo.getContactPhoneNumber().isEmpty()) {
                            conInfo.setContactPhoneNumber(phoneNumber);
                        } else if (conInfo.getSecondContactNumber() == null || conInfo.getSecondContactNumber().isEmpty()) {
                            conInfo.setSecondContactNumber(phoneNumber);
                        }
                        break;

                    case ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
                        String photoUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.PHOTO_URI)); // Photo URI
                        conInfo.setContactProfileUri(photoUri);
                        break;
                }

                // Handle favorite status
                int isFavoriteIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED);
                // Read on every row whatever its MIME type, so the last row seen for a contact
                // sets the flag.
                if (isFavoriteIndex != -1) {
                    int isFavorite = cursor.getInt(isFavoriteIndex); // 1 for true, 0 for false
                    conInfo.setIsContactFavorite(isFavorite > 0 ? "true" : "false");
                } else {
                    // Column missing: treat the contact as not favorite
                    conInfo.setIsContactFavorite("false");
                }
            }

            // Add all contacts to the list
            contactsList.addAll(contactMap.values());
            // Closing the cursor to avoid memory leaks
            cursor.close();
        }
        // Order follows HashMap iteration order, not any contact field.
        return contactsList;
    }
}
