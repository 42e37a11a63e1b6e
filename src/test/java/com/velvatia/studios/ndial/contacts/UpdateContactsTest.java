/*
 * Robolectric tests for the UpdateContacts edit screen. A contact is written through ContactAdder
 * or NDialStart, looked up with ContactsKit.find, and passed in under the "contactsData" extra.
 * The screen's ten edit fields are read through shown and, after saving, compared with what
 * ContactFetcher reads back by contact id. setUp runs ContactsKit.fresh before each test. The
 * tests cover loading and writing every field, deleting after the Contacts list was built and
 * destroyed, and how the call button picks between a direct call and the DualSimDialog by SIM
 * count and settings.
 */
package com.velvatia.studios.ndial.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvatia.studios.ndial.ContactAdder;
import com.velvatia.studios.ndial.ContactFetcher;
import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.customdialogs.ContactsAdditionalFields;
import com.velvatia.studios.ndial.customdialogs.DualSimDialog;
import com.velvatia.studios.ndial.modelclasses.AddContactsModelClass;
import com.velvatia.studios.ndial.stubs.NDialStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateContactsTest {
    /**
     * Field ids in the fixed order that shown returns and that the typed list follows: first name,
     * last name, mobile, second mobile, email, occupation, note, birthday, address, relationship.
     */
    private static final int[] FIELDS = {R.id.updateContactsPersonFirstNameEditText, R.id.updateContactsPersonLastNameEditText,
            R.id.updateContactsPersonMobileEditText, R.id.updateContactsPersonAdditionalMobileEditText,
            R.id.updateContactsPersonEmailEditText, R.id.updateContactsPersonOccupationEditText,
            R.id.updateContactsPersonNoteEditText, R.id.updateContactsPersonBirthdayEditText,
            R.id.updateContactsPersonAddressEditText, R.id.updateContactsPersonRelationshipEditText};

    @Before
    public void setUp() {
        ContactsKit.fresh();
    }

    /** A PNG written where the crop screen would leave one. */
    public static File png(int width, int height) throws IOException {
        // System.nanoTime in the name keeps files from repeated calls apart in the cache
        // directory. The image is a blank ARGB_8888 bitmap of the given size, written as PNG.
        File file = new File(NDialStart.application().getCacheDir(), "picked_" + System.nanoTime() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static List<String> shown(UpdateContacts edit) {
        String[] texts = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            EditText field = edit.findViewById(FIELDS[i]);
            // Hidden fields are reported as "-", so one list records both which optional fields
            // are visible and what they contain.
            texts[i] = field.getVisibility() == View.VISIBLE ? field.getText().toString() : "-";
        }
        return Arrays.asList(texts);
    }

    @Test
    public void editShowsTheFetchedFieldsAndWritesEachOneBack() throws IOException {
        // The fields left null here are the ones expected as "-" below: second mobile, birthday
        // and relationship. The favourite flag starts as "false".
        new ContactAdder(NDialStart.application()).addContact(new AddContactsModelClass("", "Asha", "Rao", "+15550100", null,
                png(40, 40).getPath(), "asha@example.org", "false", "Acme", "Tea", null, "1 Road", null));
        UpdateContacts edit = ContactsKit.open(UpdateContacts.class, new Intent().putExtra("contactsData", ContactsKit.find("Asha")));
        assertEquals(List.of("Asha", "Rao", "+15550100", "-", "asha@example.org", "Acme", "Tea", "-", "1 Road", "-"), shown(edit));
        TextView photoButton = edit.findViewById(R.id.updateContactsUploadPhotoButton);
        // With a stored photo the button offers deletion, so clicking it later removes the photo.
        // That is why the saved profile image URI is expected to be null.
        assertEquals("Delete Photo", photoButton.getText().toString());

        edit.findViewById(R.id.updateContactsAddFieldButton).performClick();
        // The additional-fields fragment appears after a fragment transaction, so the test waits
        // up to 2000 ms for its tag before reading its view.
        NDialStart.idleUntil(() -> edit.getSupportFragmentManager().findFragmentByTag("ContactsAdditionalFields") != null, 2000);
        View rows = ((ContactsAdditionalFields) edit.getSupportFragmentManager().findFragmentByTag("ContactsAdditionalFields")).requireView();
        rows.findViewById(R.id.contactsFieldAdditionalMobileTextView).performClick();
        rows.findViewById(R.id.contactsFieldBirthdayTextView).performClick();
        rows.findViewById(R.id.contactsFieldRelationshipTextView).performClick();
        // The work row is clicked while occupation is already visible, and this hides it. That is
        // why typed holds "-" in the occupation slot and the saved occupation comes back null.
        rows.findViewById(R.id.contactsFieldWorkTextView).performClick();
        // The contact's own number re-formatted is no duplicate.
        List<String> typed = List.of("Ann", "Roe", "+1 555-0100", "+15550201", "ann@example.org", "-", "Coffee", "1991-02-03", "2 Street", "Friend");
        // Entries of "-" are skipped, so those fields stay hidden and are never typed into.
        for (int i = 0; i < FIELDS.length; i++) {
            if (!typed.get(i).equals("-")) {
                ((EditText) edit.findViewById(FIELDS[i])).setText(typed.get(i));
            }
        }
        assertEquals(typed, shown(edit));
        // Flips the favourite flag from the stored "false", which is checked later as "true"
        // through getIsContactFavorite.
        edit.findViewById(R.id.updateContactsFavoriteContactOrNotButton).performClick();
        photoButton.performClick();
        // Update is clicked only once contactsArrayList is non-null, waiting up to 5000 ms.
        NDialStart.idleUntil(() -> edit.contactsArrayList != null, 5000);
        edit.findViewById(R.id.updateContactsUpdateButton).performClick();

        // The screen finishes after saving, and the contact is found again by its new first name
        // "Ann".
        assertTrue(edit.isFinishing());
        NewContactsModelClass saved = ContactsKit.find("Ann");
        String id = saved.getContactId();
        ContactFetcher fetcher = new ContactFetcher(edit);
        // The number comes back exactly as typed, "+1 555-0100", with no normalisation. The image
        // URI is null because the photo was deleted.
        assertEquals(Arrays.asList("Roe", "+1 555-0100", "+15550201", "true", null), Arrays.asList(saved.getContactLastName(),
                saved.getContactPhoneNumber(), saved.getSecondContactNumber(), saved.getIsContactFavorite(), fetcher.getContactProfileImageUri(id)));
        assertEquals(Arrays.asList("ann@example.org", null, "Coffee", "1991-02-03", "2 Street", "Friend"), Arrays.asList(fetcher.getContactEmail(id),
                fetcher.getContactOccupation(id), fetcher.getContactNote(id), fetcher.getContactBirthday(id),
                fetcher.getContactAddress(id), fetcher.getContactRelationship(id)));
    }

    @Test
    public void deleteAfterTheContactListWasClosedRemovesTheContact() {
        NDialStart.addContact("Asha", "Rao", "+15550100");
        // The Contacts screen goes through setup and destroy before the editor opens, so the
        // delete must work with the list screen already gone.
        Robolectric.buildActivity(Contacts.class, new Intent(NDialStart.application(), Contacts.class)).setup().destroy();
        UpdateContacts edit = ContactsKit.open(UpdateContacts.class, new Intent().putExtra("contactsData", ContactsKit.find("Asha")));
        edit.findViewById(R.id.updateContactsDeleteButton).performClick();
        // Confirms the deletion in the alert. Afterwards ContactsKit.find returns null for "Asha".
        ShadowDialog.getLatestDialog().findViewById(R.id.contactDeletingAlertYesButton).performClick();
        assertNull(ContactsKit.find("Asha"));
    }

    @Test
    public void callButtonWithOneSimPlacesOneCallWhateverTheSimSettingAndWithTwoAsksWithoutOne() {
        // The number is stored with spaces and parentheses, and it is expected to be dialed
        // unchanged.
        NDialStart.addContact("Asha", "Rao", "+1 (555) 0100");
        ShadowTelecomManager telecom = ContactsKit.sims(1);
        UpdateContacts edit = ContactsKit.open(UpdateContacts.class, new Intent().putExtra("contactsData", ContactsKit.find("Asha")));

        // Each pass leaves exactly one SIM key set to "true". With a single SIM every press places
        // a call, giving three calls and no dialog.
        for (String key : new String[]{"setSimOneDefault", "setSimTwoDefault", "setSimAlwaysAsk"}) {
            ContactsKit.settings().edit().remove("setSimOneDefault").remove("setSimTwoDefault")
                    .remove("setSimAlwaysAsk").putString(key, "true").apply();
            edit.findViewById(R.id.updateContactsCallButton).performClick();
        }
        assertEquals(3, telecom.getAllOutgoingCalls().size());
        assertEquals("+1 (555) 0100", telecom.getLastOutgoingCall().address.getSchemeSpecificPart());
        assertNull(ShadowDialog.getLatestDialog());

        // With two SIMs and every setting cleared, the same button opens a DualSimDialog instead
        // of calling.
        ContactsKit.sims(2);
        ContactsKit.settings().edit().clear().apply();
        edit.findViewById(R.id.updateContactsCallButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DualSimDialog);
    }
}
