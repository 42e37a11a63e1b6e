/*
 * Tests the per-number call details screen that is reached from the recents list. The tests cover
 * the header and the number's own calls, the contact photo, routing to edit or add, quick notes
 * kept per number, deleting that number's history, blocking, SMS and share. Each test seeds the
 * call log with NDialStart.addCall, opens CallLogs in recents mode and taps the first row's
 * details button. It then starts the intent that tap produced, once or more. setUp registers the
 * providers, holds the dialer role and grants the three Bluetooth permissions, and the class runs
 * with a 1000dp-tall screen qualifier.
 */
package com.velvatia.studios.ndial.contacts;

import static com.velvatia.studios.ndial.contacts.CallLogsTest.noon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.ContactAdder;
import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.database.BlacklistDatabase;
import com.velvatia.studios.ndial.database.QuickNotesDatabase;
import com.velvatia.studios.ndial.modelclasses.AddContactsModelClass;
import com.velvatia.studios.ndial.modelclasses.QuickNotesModelClass;
import com.velvatia.studios.ndial.stubs.NDialStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CallLogsDetailsTest {
    private final Application app = NDialStart.application();

    @Before
    public void setUp() {
        NDialStart.registerProviders();
        NDialStart.holdDialerRole();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    /** The intent that the details area of the newest call's row starts. */
    private Intent newestRowDetails() {
        // The "directAccessForRecents" extra set to "true" opens the call log in recents mode. Row
        // 0 of its list is the one whose details are opened.
        Activity recents = NDialStart.start(new Intent(app, CallLogs.class).putExtra("directAccessForRecents", "true"));
        NDialStart.shownCallRows(recents);
        RecyclerView list = recents.findViewById(R.id.callLogsRecyclerView);
        list.getChildAt(0).findViewById(R.id.callLogsOpenCallDetailsScreenButton).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the details screen and waits until its own calls are listed. */
    private static Activity open(Intent intent) {
        Activity details = NDialStart.start(intent);
        RecyclerView calls = details.findViewById(R.id.particularCallLogsRecyclerView);
        // Waits up to 5000 ms until every adapter item has a laid-out child, so getChildAt(i)
        // reaches each call listed.
        NDialStart.idleUntil(() -> calls.getAdapter() != null && calls.getChildCount() == calls.getAdapter().getItemCount(), 5000);
        return details;
    }

    private static String text(Activity screen, int id) {
        // Looks the id up in the window's decor view and reads it through the view-based overload.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private List<String> callNumbers() {
        List<String> numbers = new ArrayList<>();
        // Queries every call log row with no projection or filter and returns the NUMBER column in
        // provider order. try-with-resources closes the cursor.
        try (Cursor cursor = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)));
            }
        }
        return numbers;
    }

    @Test
    public void detailsListTheNumbersCallsWithTheMatchingContact() throws Exception {
        File photo = new File(app.getCacheDir(), "asha.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 3×3 PNG is written so that the width-3 check later can prove the profile image
            // came from this contact's photo.
            Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The contact is stored as "+1 202-555-0100" while the calls are logged as "2025550100".
        // The header still shows the contact's name and the number as logged.
        new ContactAdder(app).addContact(new AddContactsModelClass("", "Asha", "Rao", "+1 202-555-0100",
                null, photo.getPath(), null, "false", null, null, null, null, null));
        // Durations format as follows: 95 s becomes "01 minutes 35 seconds", 5 s becomes "05
        // seconds" and 0 becomes "00 seconds". Each type has its own label.
        NDialStart.addCall("2025550100", "Asha Rao", CallLog.Calls.INCOMING_TYPE, noon(0), 95);
        NDialStart.addCall("2025550100", "Asha Rao", CallLog.Calls.OUTGOING_TYPE, noon(3), 5);
        NDialStart.addCall("2025550100", "Asha Rao", CallLog.Calls.BLOCKED_TYPE, noon(4), 0);

        Activity details = open(newestRowDetails());
        assertEquals("Asha Rao", text(details, R.id.callLogsDetailsHeaderTextView));
        assertEquals("2025550100", text(details, R.id.callLogsDetailsPhoneNumberTextView));
        RecyclerView calls = details.findViewById(R.id.particularCallLogsRecyclerView);
        assertEquals(Arrays.asList("Incoming Call, 12:00 PM, 01 minutes 35 seconds", "Outgoing call, 12:00 PM, 05 seconds",
                "Blocked, 12:00 PM, 00 seconds"), Arrays.asList(text(calls.getChildAt(0), R.id.particularCallLogDetailsTextView),
                        text(calls.getChildAt(1), R.id.particularCallLogDetailsTextView),
                        text(calls.getChildAt(2), R.id.particularCallLogDetailsTextView)));
        ImageView profile = details.findViewById(R.id.callLogsDetailsProfileImageView);
        assertEquals(3, ((BitmapDrawable) profile.getDrawable()).getBitmap().getWidth());

        // For a number with a saved contact, the edit button opens UpdateContacts with that
        // contact as contactsData.
        details.findViewById(R.id.callLogsDetailsEditContactButton).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateContacts.class.getName(), edit.getComponent().getClassName());
        assertEquals("Asha", ((NewContactsModelClass) edit.getParcelableExtra("contactsData")).getContactFirstName());

        // For a number with no contact, the edit button opens AddContacts with the number passed
        // as contactNumberByIntent.
        NDialStart.addCall("+15550199", null, CallLog.Calls.MISSED_TYPE, noon(0) + 60_000, 0);
        open(newestRowDetails()).findViewById(R.id.callLogsDetailsEditContactButton).performClick();
        edit = shadowOf(app).getNextStartedActivity();
        assertEquals(AddContacts.class.getName(), edit.getComponent().getClassName());
        assertEquals("+15550199", edit.getStringExtra("contactNumberByIntent"));
    }

    @Test
    public void quickNoteIsKeptForTheNumber() {
        NDialStart.addCall("+12025550100", null, CallLog.Calls.INCOMING_TYPE, noon(0), 95);
        Intent intent = newestRowDetails();
        ((EditText) open(intent).findViewById(R.id.callLogsDetailsQuickNotesEditText)).setText("call back");
        assertEquals("call back", text(open(intent), R.id.callLogsDetailsQuickNotesEditText));
    }

    @Test
    public void noteStoredUnderAnotherFormOfTheNumberIsEdited() {
        // The note is stored under "+1 202-555-0100" while the call uses "+12025550100". The
        // screen must load that note and overwrite it, keeping a single database row.
        new QuickNotesDatabase(app).writeQuickNotesToDatabase(new QuickNotesModelClass("+1 202-555-0100", "old"));
        NDialStart.addCall("+12025550100", null, CallLog.Calls.INCOMING_TYPE, noon(0), 95);
        Intent intent = newestRowDetails();
        EditText note = open(intent).findViewById(R.id.callLogsDetailsQuickNotesEditText);
        assertEquals("old", note.getText().toString());
        note.setText("new");
        assertEquals("new", text(open(intent), R.id.callLogsDetailsQuickNotesEditText));
        assertEquals(1, new QuickNotesDatabase(app).getQuickNotesFromDatabase().size());
    }

    @Test
    public void deleteConfirmedRemovesOnlyThisNumbersCalls() {
        // Two of the three calls belong to the opened number. After the confirmed delete, only the
        // other number's call remains and the screen finishes.
        NDialStart.addCall("+15550111", null, CallLog.Calls.MISSED_TYPE, noon(2), 0);
        NDialStart.addCall("+12025550100", null, CallLog.Calls.INCOMING_TYPE, noon(1), 95);
        NDialStart.addCall("+12025550100", null, CallLog.Calls.OUTGOING_TYPE, noon(0), 5);
        Activity details = open(newestRowDetails());

        details.findViewById(R.id.callLogsDetailsDeleteHistoryButton).performClick();
        // Confirms through the yes button of the dialog that the delete button showed.
        ShadowDialog.getLatestDialog().findViewById(R.id.contactDeletingAlertYesButton).performClick();
        assertEquals(Arrays.asList("+15550111"), callNumbers());
        assertTrue(details.isFinishing());
    }

    @Test
    public void blockAndUnblockTheNumber() {
        NDialStart.addCall("+12025550100", "Asha Rao", CallLog.Calls.INCOMING_TYPE, noon(0), 95);
        Intent intent = newestRowDetails();
        Activity details = open(intent);
        TextView block = details.findViewById(R.id.callLogsDetailsBlockButton);
        // Blocking flips the label to "Unblock" and stores the number exactly as logged.
        block.performClick();
        assertEquals("Unblock", block.getText().toString());
        assertEquals("+12025550100", new BlacklistDatabase(app).getBlacklistedContacts().get(0).getContactNumber());

        // A newly opened screen reads the block state back from the database. Unblocking then
        // flips the label and empties the table.
        block = open(intent).findViewById(R.id.callLogsDetailsBlockButton);
        assertEquals("Unblock", block.getText().toString());
        block.performClick();
        assertEquals("Block", block.getText().toString());
        assertTrue(new BlacklistDatabase(app).getBlacklistedContacts().isEmpty());
    }

    @Test
    public void messageAndShareTheNumber() {
        NDialStart.addCall("+12025550100", "Asha Rao", CallLog.Calls.INCOMING_TYPE, noon(0), 95);
        Activity details = open(newestRowDetails());

        // The message button opens an ACTION_VIEW intent with an sms: URI for the number.
        details.findViewById(R.id.callLogDetailsSendTextButton).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+12025550100", sms.getDataString());

        details.findViewById(R.id.callLogsDetailsShareContactButton).performClick();
        // The share text uses the name and number stored in the call log entry.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Contact Name: Asha Rao\nContact Number: +12025550100", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
