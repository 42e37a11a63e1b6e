package com.velvatia.studios.ndial;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Deletes a contact with all of its raw contacts and data rows.
 */
public class DeleteAContact {

    public static void deleteContact(Context context, String contactId) {
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
        context.getContentResolver().delete(contactUri, null, null);
    }
}
