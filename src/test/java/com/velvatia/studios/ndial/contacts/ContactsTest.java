/*
 * Robolectric tests for the contact list screen, Contacts: each test seeds contacts through
 * ContactsKit.add (the app's ContactAdder) or NDialStart.addContact, sometimes adds calls or
 * blacklist entries, and opens the screen with ContactsKit.open. shownNames turns the laid-out
 * rows into "header|name" strings with a trailing "*" for favourites, so that order, grouping,
 * name format and filtering can be compared as plain lists. Other tests tap rows and check the
 * dialog shown, the activity started, or the calls recorded on the telecom shadow under each SIM
 * setting in the "NDialSettingsPage" preferences. setUp calls ContactsKit.fresh so that no screen
 * instance from an earlier test is reused.
 */
package com.velvatia.studios.ndial.contacts;

import static com.velvatia.studios.ndial.contacts.ContactsKit.rows;
import static com.velvatia.studios.ndial.contacts.ContactsKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.customdialogs.DualNumbersDialog;
import com.velvatia.studios.ndial.customdialogs.DualSimDialog;
import com.velvatia.studios.ndial.database.BlacklistDatabase;
import com.velvatia.studios.ndial.modelclasses.BlacklistModelClass;
import com.velvatia.studios.ndial.stubs.NDialStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Before
    public void setUp() {
        ContactsKit.fresh();
    }

    /**
     * ContactsKit.text gives "" for a hidden view, so rows without a letter header start with "|".
     * For example, a favourite Asha Rao at the top of her letter group gives "A|Asha Rao*".
     */
    private static List<String> shownNames(Contacts contacts) {
        List<String> names = new ArrayList<>();
        for (View row : rows(contacts.findViewById(R.id.contactsRecyclerView))) {
            names.add(text(row, R.id.contactsHeaderTextView) + "|" + text(row, R.id.contactsNameTextView).trim()
                    + (row.findViewById(R.id.contactsFavoriteOrNormalButton).getVisibility() == View.VISIBLE ? "*" : ""));
        }
        return names;
    }

    @Test
    public void listIsSortedHeadedStarredWithoutBlockedAndOpensContacts() {
        // Contacts are seeded out of order and with mixed case; Carl is added and then
        // blacklisted.
        ContactsKit.add("ben", "Cole", "+15550111", "+15550112", false);
        ContactsKit.add("Asha", "Rao", "+15550100", null, true);
        ContactsKit.add("Bea", null, "+15550122", null, false);
        NDialStart.addContact("Carl", "Dunn", "+15550133");
        new BlacklistDatabase(NDialStart.application()).addToBlacklist(new BlacklistModelClass("b1", "Carl Dunn", "+15550133"));

        Contacts contacts = ContactsKit.open(Contacts.class, new Intent());
        // Blocked Carl is left out, favourite Asha is starred, and "ben" sorts after "Bea" in the
        // same B group, so his row has no header of its own.
        assertEquals(List.of("A|Asha Rao*", "B|Bea", "|ben Cole"), shownNames(contacts));

        RecyclerView list = contacts.findViewById(R.id.contactsRecyclerView);
        // ben Cole was saved with two numbers, so a tap on his name asks which number to call
        // instead of dialling.
        list.getChildAt(2).findViewById(R.id.contactsNameTextView).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DualNumbersDialog);

        // The details button opens UpdateContacts with the row's contact as the "contactsData"
        // extra.
        list.getChildAt(0).findViewById(R.id.contactsOpenContactsDetailsButton).performClick();
        Intent opened = shadowOf(contacts).getNextStartedActivity();
        assertEquals(UpdateContacts.class.getName(), opened.getComponent().getClassName());
        NewContactsModelClass data = opened.getParcelableExtra("contactsData");
        assertEquals("+15550100", data.getContactPhoneNumber());

        // Recents after the call-log permission is granted still opens CallLogs past a start page.
        shadowOf(NDialStart.application()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        contacts.findViewById(R.id.contactsRecentsButton).performClick();
        // The permission result is delivered by hand with a grant, as if the user had accepted the
        // request the Recents tap made.
        ShadowActivity.PermissionsRequest request = shadowOf(contacts).getLastRequestedPermission();
        contacts.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("true", shadowOf(contacts).getNextStartedActivity().getStringExtra("directAccessForRecents"));
    }

    @Test
    public void namesShowFirstLastOrLastFirst() {
        NDialStart.addContact("Asha", "Rao", "+15550100");
        // Zed has a last name and no first name.
        NDialStart.addContact(null, "Zed", "+15550199");
        // Saved as another app may: a phone row and no name row.
        ContentResolver resolver = NDialStart.application().getContentResolver();
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues())));
        phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+15550122");
        resolver.insert(ContactsContract.Data.CONTENT_URI, phone);

        // The expected order is Zed, then the nameless raw contact (empty header and name), then
        // Asha under A.
        assertEquals(List.of("|Zed", "|", "A|Asha Rao"), shownNames(ContactsKit.open(Contacts.class, new Intent())));
        // With "LastToFirst" stored, the next opened screen shows the last name first; only Asha's
        // row changes.
        ContactsKit.settings().edit().putString("LastToFirst", "true").apply();
        assertEquals(List.of("|Zed", "|", "A|Rao Asha"), shownNames(ContactsKit.open(Contacts.class, new Intent())));
    }

    @Test
    public void searchFiltersByNameOrEitherNumberAndShowsTheirRecentCalls() {
        // Asha's second number, +15550177, lets the search be checked against either number.
        ContactsKit.add("Asha", "Rao", "+15550100", "+15550177", false);
        NDialStart.addContact("Ben", "Cole", "+15550111");
        long now = System.currentTimeMillis();
        NDialStart.addCall("+15550100", "Asha Rao", CallLog.Calls.OUTGOING_TYPE, now - 60_000, 5);
        NDialStart.addCall("+15550111", "Ben Cole", CallLog.Calls.INCOMING_TYPE, now - 120_000, 5);
        Contacts contacts = ContactsKit.open(Contacts.class, new Intent());
        // The result is not used; the call waits until the list is bound before the search button
        // is pressed.
        shownNames(contacts);

        contacts.findViewById(R.id.searchContactsButton).performClick();
        EditText search = contacts.findViewById(R.id.contactsSearchEditText);
        RecyclerView calls = contacts.findViewById(R.id.contactsCallLogsRecyclerView);
        // A name query with a space, "ben c", matches Ben Cole, and the recent-calls card then
        // lists his one call.
        search.setText("ben c");
        assertEquals(List.of("B|Ben Cole"), shownNames(contacts));
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.contactsCallLogsRecyclerCardView).getVisibility());
        assertEquals(1, calls.getAdapter().getItemCount());
        // "0177" matches Asha only through her second number, and her call was made to the first
        // number, so no recent call is listed.
        search.setText("0177");
        assertEquals(List.of("A|Asha Rao"), shownNames(contacts));
        assertEquals(0, calls.getAdapter().getItemCount());
        search.setText("0100");
        assertEquals(1, calls.getAdapter().getItemCount());
    }

    @Test
    public void deletedContactLeavesTheListAndRecentCallsStaySingle() {
        NDialStart.addContact("Asha", "Rao", "+15550100");
        NDialStart.addContact("Ben", "Cole", "+15550111");
        NDialStart.addCall("+15550111", "Ben Cole", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 5);
        Contacts contacts = ContactsKit.open(Contacts.class, new Intent());
        // Row 0 is Asha, the first contact in sort order; the intent her details button started is
        // replayed to open UpdateContacts.
        rows(contacts.findViewById(R.id.contactsRecyclerView)).get(0).findViewById(R.id.contactsOpenContactsDetailsButton).performClick();
        UpdateContacts update = ContactsKit.open(UpdateContacts.class, shadowOf(contacts).getNextStartedActivity());

        update.findViewById(R.id.updateContactsDeleteButton).performClick();
        // Deleting takes a confirmation in a dialog before anything is removed.
        ShadowDialog.getLatestDialog().findViewById(R.id.contactDeletingAlertYesButton).performClick();
        // The list refreshes in the background, so the test waits for its count to drop to one
        // before checking the provider and the rows.
        NDialStart.idleUntil(() -> ((RecyclerView) contacts.findViewById(R.id.contactsRecyclerView)).getAdapter().getItemCount() == 1, 5000);

        assertNull(ContactsKit.find("Asha"));
        assertTrue(update.isFinishing());
        assertEquals(List.of("B|Ben Cole"), shownNames(contacts));
        contacts.findViewById(R.id.searchContactsButton).performClick();
        ((EditText) contacts.findViewById(R.id.contactsSearchEditText)).setText("Ben");
        // After the reload Ben's single call is still listed once, not repeated.
        assertEquals(1, ((RecyclerView) contacts.findViewById(R.id.contactsCallLogsRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void tappingANameWithOneSimPlacesOneCallWhateverTheSimSetting() {
        NDialStart.addContact("Asha", "Rao", "+15550100");
        // Ben's second number differs from the first only by spacing; the assertion below expects
        // no number dialog and his first number dialled.
        ContactsKit.add("Ben", "Cole", "+15550111", "+1 555 0111", false);
        ShadowTelecomManager telecom = ContactsKit.sims(1);
        Contacts contacts = ContactsKit.open(Contacts.class, new Intent());

        for (View row : rows(contacts.findViewById(R.id.contactsRecyclerView))) {
            // Chosen on the settings page while the list is open.
            for (String key : new String[]{"setSimOneDefault", "setSimTwoDefault", "setSimAlwaysAsk"}) {
                ContactsKit.settings().edit().remove("setSimOneDefault").remove("setSimTwoDefault")
                        .remove("setSimAlwaysAsk").putString(key, "true").apply();
                row.findViewById(R.id.contactsNameTextView).performClick();
            }
        }
        List<String> placed = new ArrayList<>();
        for (ShadowTelecomManager.OutgoingCallRecord call : telecom.getAllOutgoingCalls()) {
            placed.add(call.address.getSchemeSpecificPart());
        }
        // Rows come in sort order, Asha then Ben, and each of the three settings gives one call
        // per row, six in all, all through the single SIM.
        assertEquals(List.of("+15550100", "+15550100", "+15550100", "+15550111", "+15550111", "+15550111"), placed);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tappingANameWithTwoSimsAndNoSimSettingOffersTheSimChoice() {
        NDialStart.addContact("Asha", "Rao", "+15550100");
        NDialStart.addContact("Cy", null, null);
        ShadowTelecomManager telecom = ContactsKit.sims(2);
        Contacts contacts = ContactsKit.open(Contacts.class, new Intent());
        List<View> shown = rows(contacts.findViewById(R.id.contactsRecyclerView));

        // A SIM setting is stored for the numberless contact's tap, so that no call results even
        // with a default SIM chosen.
        ContactsKit.settings().edit().putString("setSimOneDefault", "true").commit();
        shown.get(1).findViewById(R.id.contactsNameTextView).performClick(); // no number: nothing to dial
        // The cleared preferences leave no SIM choice, and with two SIMs the tap on Asha opens the
        // SIM picker and dials nothing.
        ContactsKit.settings().edit().clear().commit();
        shown.get(0).findViewById(R.id.contactsNameTextView).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DualSimDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(telecom.getAllOutgoingCalls().isEmpty());
    }
}
