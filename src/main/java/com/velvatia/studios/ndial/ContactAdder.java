/*
 * Creates a new contact by building one batch of ContentProviderOperation objects and applying it
 * through the content resolver. addContact queues the raw contact insert first. It then appends
 * Data rows through dataRow, addPhone and addValue, and each of those rows points back to that
 * first operation, so the raw contact must stay at index 0 of the list. A field that is null or
 * empty adds no row, except the name, and the photo is stored as the bytes of a file read from a
 * path. Errors while reading the photo or applying the batch are only logged, so the caller is
 * never told of a failure.
 */
package com.velvatia.studios.ndial;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.util.Log;

import com.velvatia.studios.ndial.modelclasses.AddContactsModelClass;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Inserts one new contact in a single batch: a raw contact, then a Data row for each field that
 * holds a value. The insert is done when addContact returns.
 */
public class ContactAdder {
    /**
     * Used only to reach the content resolver when the batch is applied.
     */
    private final Context context;

    public ContactAdder(Context context) {
        this.context = context;
    }

    public void addContact(AddContactsModelClass contact) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Starred becomes 1 only when the favorite string equals "true" exactly, so "True" or null
        // give 0. A null account type and name leave the raw contact tied to no account.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.STARRED, "true".equals(contact.getContactIsFavoriteOrNot()) ? 1 : 0)
                .build());

        // The name row is queued with no emptiness check, so a contact with both names empty still
        // gets a structured name row.
        operations.add(dataRow(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, contact.getContactFirstName())
                .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, contact.getContactLastName())
                .build());
        // Each number is checked on its own, so an empty first number and a filled second one
        // still give a single phone row.
        addPhone(operations, contact.getContactPhoneNumber());
        addPhone(operations, contact.getSecondContactNumber());
        addValue(operations, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS, contact.getContactEmailAddress());
        addValue(operations, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.COMPANY, contact.getContactOccupation());
        addValue(operations, CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.Note.NOTE, contact.getContactNote());
        // The birthday text goes into START_DATE exactly as given, with no format check, and TYPE
        // marks the event as a birthday.
        if (!TextUtils.isEmpty(contact.getContactBirthday())) {
            operations.add(dataRow(CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Event.START_DATE, contact.getContactBirthday())
                    .withValue(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY)
                    .build());
        }
        addValue(operations, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, contact.getContactAddress());
        addValue(operations, CommonDataKinds.Relation.CONTENT_ITEM_TYPE, CommonDataKinds.Relation.NAME, contact.getContactRelationship());

        // The photo is the absolute path of the PNG the crop screen wrote; its bytes are stored.
        if (contact.getContactProfileImage() != null) {
            try {
                // readAllBytes loads the whole file into memory. A missing or unreadable file
                // drops only the photo row, and the rest of the contact is still inserted.
                byte[] photo = Files.readAllBytes(Paths.get(contact.getContactProfileImage()));
                operations.add(dataRow(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Photo.PHOTO, photo)
                        .build());
            } catch (IOException e) {
                Log.d("ContactAdder", "Could not read the profile image", e);
            }
        }

        // Any exception from the provider is logged and not rethrown, so addContact returns
        // normally whether or not the contact was written.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (Exception e) {
            Log.d("ContactAdder", "Could not add the contact", e);
        }
    }

    /**
     * Starts a Data insert for the given MIME type that is linked to the raw contact. Callers add
     * the value columns and call build themselves.
     */
    private static ContentProviderOperation.Builder dataRow(String mimeType) {
        // Back reference 0 is the raw contact inserted first in the batch.
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    /**
     * A null or empty number adds nothing, so the batch holds zero, one or two phone rows.
     */
    private static void addPhone(ArrayList<ContentProviderOperation> operations, String number) {
        if (!TextUtils.isEmpty(number)) {
            operations.add(dataRow(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Phone.NUMBER, number)
                    .withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }
    }

    /**
     * Shared path for fields that fill one column: a null or empty value adds no row, and anything
     * else adds one Data row with the value in the given column.
     */
    private static void addValue(ArrayList<ContentProviderOperation> operations, String mimeType, String column, String value) {
        if (!TextUtils.isEmpty(value)) {
            operations.add(dataRow(mimeType).withValue(column, value).build());
        }
    }
}
