/*
 * Robolectric tests that drive the add-contact and edit-contact screens through their views and
 * then read back what was stored. They cover the required-field errors, the extra-field dialog,
 * refusing a number that is already saved, and the share text. Each test opens a screen with
 * ContactsKit.open and a prepared intent, clicks and types into it, then checks the results
 * through ContactsKit.find, ContactFetcher or the latest toast. setUp calls ContactsKit.fresh()
 * before every test.
 */
package com.velvatia.studios.ndial.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.velvatia.studios.ndial.ContactFetcher;
import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.customdialogs.ContactsAdditionalFields;
import com.velvatia.studios.ndial.stubs.NDialStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddContactsTest {
    /**
     * ROWS, FIELDS and VALUES are parallel arrays. Clicking ROWS[i] in the extra-field dialog
     * should reveal FIELDS[i], which is then filled with VALUES[i]. Index 0 is the second mobile
     * number, read back through the saved model. Indices 1 to 6 are read back through
     * ContactFetcher, which is why the final check uses subList(1, 7).
     */
    private static final int[] ROWS = {R.id.contactsFieldAdditionalMobileTextView, R.id.contactsFieldEmailTextView,
            R.id.contactsFieldWorkTextView, R.id.contactsFieldNoteTextView, R.id.contactsFieldBirthdayTextView,
            R.id.contactsFieldAddressTextView, R.id.contactsFieldRelationshipTextView};
    private static final int[] FIELDS = {R.id.addContactsPersonAdditionalMobileEditText, R.id.addContactsPersonEmailEditText,
            R.id.addContactsPersonOccupationEditText, R.id.addContactsPersonNoteEditText, R.id.addContactsPersonBirthdayEditText,
            R.id.addContactsPersonAddressEditText, R.id.addContactsPersonRelationshipEditText};
    private static final String[] VALUES = {"+15550151", "asha@example.org", "Acme", "Tea", "1990-01-02", "1 Road", "Sister"};

    @Before
    public void setUp() {
        ContactsKit.fresh();
    }

    /**
     * The generic findViewById result is inferred as EditText, so an id of another view type fails
     * with a ClassCastException here.
     */
    private static EditText field(Activity screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void addRequiresNameAndMobileAndSavesEveryFieldGiven() {
        // The number passed as contactNumberByIntent is expected to prefill the mobile field, as
        // the check two lines down asserts.
        AddContacts add = ContactsKit.open(AddContacts.class, new Intent().putExtra("contactNumberByIntent", "+15550150"));
        EditText first = field(add, R.id.addContactsPersonFirstNameEditText);
        EditText mobile = field(add, R.id.addContactsPersonMobileEditText);
        View save = add.findViewById(R.id.addContactsSaveButton);
        assertEquals("+15550150", mobile.getText().toString());
        // Saving with an empty first name must set an error on the name field.
        save.performClick();
        assertEquals("Enter name!", first.getError().toString());
        first.setText("Asha");
        // A mobile number of a single space must count as missing, giving the mobile error rather
        // than a save.
        mobile.setText(" ");
        save.performClick();
        assertEquals("Enter mobile number!", mobile.getError().toString());

        add.findViewById(R.id.addContactsAddFieldButton).performClick();
        // The dialog fragment is not attached synchronously, so this waits up to 2000 ms until its
        // tag can be found before reading its view.
        NDialStart.idleUntil(() -> add.getSupportFragmentManager().findFragmentByTag("ContactsAdditionalFields") != null, 2000);
        View rows = ((ContactsAdditionalFields) add.getSupportFragmentManager().findFragmentByTag("ContactsAdditionalFields")).requireView();
        for (int i = 0; i < ROWS.length; i++) {
            rows.findViewById(ROWS[i]).performClick();
            assertEquals(View.VISIBLE, add.findViewById(FIELDS[i]).getVisibility());
            field(add, FIELDS[i]).setText(VALUES[i]);
        }
        // A second click on the same row hides its field again, so the third click restores it and
        // its text is entered again.
        rows.findViewById(R.id.contactsFieldWorkTextView).performClick();
        assertEquals(View.GONE, add.findViewById(R.id.addContactsPersonOccupationEditText).getVisibility());
        rows.findViewById(R.id.contactsFieldWorkTextView).performClick();
        field(add, R.id.addContactsPersonOccupationEditText).setText("Acme");
        field(add, R.id.addContactsPersonLastNameEditText).setText("Rao");
        add.findViewById(R.id.addContactsFavoriteContactOrNotButton).performClick();
        // Restores a valid mobile number, replacing the blank one used to trigger the error above.
        mobile.setText("+15550150");
        save.performClick();

        // A successful save finishes the activity. The favourite click above is read back as the
        // string "true".
        assertTrue(add.isFinishing());
        NewContactsModelClass saved = ContactsKit.find("Asha");
        assertEquals(List.of("Rao", "+15550150", "+15550151", "true"), List.of(saved.getContactLastName(),
                saved.getContactPhoneNumber(), saved.getSecondContactNumber(), saved.getIsContactFavorite()));
        ContactFetcher fetcher = new ContactFetcher(add);
        String id = saved.getContactId();
        assertEquals(List.of(VALUES).subList(1, 7), List.of(fetcher.getContactEmail(id), fetcher.getContactOccupation(id),
                fetcher.getContactNote(id), fetcher.getContactBirthday(id), fetcher.getContactAddress(id),
                fetcher.getContactRelationship(id)));
    }

    @Test
    public void aSavedNumberIsRefusedWhateverItsFormat() {
        NDialStart.addContact("Asha", "Rao", "+15550100");
        NDialStart.addContact("Ben", "Cole", "+15550111");
        // "+1 (555) 010-0" and the stored "+15550100" differ only in spaces and punctuation, and
        // the test expects them to be treated as the same number.
        AddContacts add = ContactsKit.open(AddContacts.class, new Intent().putExtra("contactNumberByIntent", "+1 (555) 010-0"));
        // The duplicate check needs the screen's loaded contact list, so this waits up to 5000 ms
        // for contactsArrayList to be set before saving.
        NDialStart.idleUntil(() -> add.contactsArrayList != null, 5000);
        field(add, R.id.addContactsPersonFirstNameEditText).setText("Ann");
        add.findViewById(R.id.addContactsSaveButton).performClick();
        assertEquals("Contact already exists!", ShadowToast.getTextOfLatestToast());
        // After a refused save the screen stays open.
        assertFalse(add.isFinishing());

        // Ben's number is changed to another form of Asha's number. The update must be refused,
        // and Ben's stored number must stay "+15550111".
        UpdateContacts edit = ContactsKit.open(UpdateContacts.class, new Intent().putExtra("contactsData", ContactsKit.find("Ben")));
        NDialStart.idleUntil(() -> edit.contactsArrayList != null, 5000);
        field(edit, R.id.updateContactsPersonMobileEditText).setText("+1 555-0100");
        // Clears the toast from the add screen so the next assertion reads only the toast from
        // this click.
        ShadowToast.reset();
        edit.findViewById(R.id.updateContactsUpdateButton).performClick();
        assertEquals("Contact already exists!", ShadowToast.getTextOfLatestToast());
        assertEquals("+15550111", ContactsKit.find("Ben").getContactPhoneNumber());
    }

    @Test
    public void shareSendsNameAndNumberFromAddAndEdit() {
        AddContacts add = ContactsKit.open(AddContacts.class, new Intent().putExtra("contactNumberByIntent", "+15550150"));
        field(add, R.id.addContactsPersonFirstNameEditText).setText("Asha");
        field(add, R.id.addContactsPersonLastNameEditText).setText("Rao");
        assertEquals("Contact Name: Asha Rao\nContact Number: +15550150", sharedText(add, R.id.addContactsShareContactButton));
        // Ben is added after the add screen is open, so only the edit screen below reads him.
        NDialStart.addContact("Ben", "Cole", "+15550111");
        UpdateContacts edit = ContactsKit.open(UpdateContacts.class, new Intent().putExtra("contactsData", ContactsKit.find("Ben")));
        assertEquals("Contact Name: Ben Cole\nContact Number: +15550111", sharedText(edit, R.id.updateContactsShareContactButton));
    }

    /**
     * Clicks a share button and returns the shared text. The started intent carries the
     * ACTION_SEND intent in EXTRA_INTENT, as Intent.createChooser does. The expected text has the
     * form "Contact Name: first last\nContact Number: number".
     */
    private static String sharedText(Activity screen, int shareButton) {
        screen.findViewById(shareButton).performClick();
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
