/*
 * Robolectric tests for the call history screen, CallLogs: each test seeds call-log rows or
 * contacts through NDialStart, starts the screen with open(), and checks what it shows, starts or
 * dials. The rendered rows, the adapter's duration strings, the intents the screen starts, the
 * outgoing calls recorded on the telecom shadow, the dialogs and the toasts are all asserted. The
 * tests share the "NDialSettingsPage" preferences; settings() clears them on every edit, so each
 * commit leaves only the keys written in that chain. The "directAccessForRecents" extra from
 * direct() is what keeps the screen from forwarding to a chosen start page, as
 * startPageOpensTheOneChosenScreenOnly shows.
 */
package com.velvatia.studios.ndial.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.CallLog;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.adapters.CallLogsAdapter;
import com.velvatia.studios.ndial.customdialogs.DualSimDialog;
import com.velvatia.studios.ndial.modelclasses.CallLogsModelClass;
import com.velvatia.studios.ndial.stubs.NDialStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class CallLogsTest {
    private final Application app = NDialStart.application();

    @Before
    public void setUp() {
        // Runs before every test, so each one starts with the providers registered and the app
        // holding the dialer role.
        NDialStart.registerProviders();
        NDialStart.holdDialerRole();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    /** Noon of the day that is daysAgo days before today, in the default time zone. */
    static long noon(int daysAgo) {
        // Calendar.add with a negative amount moves back across month and year ends. For example,
        // noon(1) is yesterday at 12:00. Seconds and milliseconds keep the current clock's values,
        // so a timestamp of noon(0) - 60_000 shows as 11:59.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        return day.getTimeInMillis();
    }

    private SharedPreferences.Editor settings() {
        // clear() on the editor makes every chain start from empty preferences, and a bare
        // settings().commit() removes every stored key.
        return app.getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE).edit().clear();
    }

    private Activity open(Intent intent) {
        // Rewrites the intent's target to CallLogs, so callers only supply extras.
        return NDialStart.start(intent.setClass(app, CallLogs.class));
    }

    private Intent direct() {
        // The screen reads this string extra; an intent carrying it is not redirected to a start
        // page.
        return new Intent().putExtra("directAccessForRecents", "true");
    }

    private static View row(Activity screen, int position, int id) {
        // position is a child index among laid-out views, so it matches an adapter position only
        // while the list is unscrolled and every row is laid out.
        RecyclerView list = screen.findViewById(R.id.callLogsRecyclerView);
        return list.getChildAt(position).findViewById(id);
    }

    @Test
    public void callHistoryListsOneRowPerNumberUnderDayHeadersAndOpensDetails() {
        // Two calls with the same number collapse into one row that shows the later call, the
        // incoming one at noon, not the outgoing one a minute earlier.
        NDialStart.addCall("+15550100", "Asha Rao", CallLog.Calls.INCOMING_TYPE, noon(0), 95);
        NDialStart.addCall("+15550100", "Asha Rao", CallLog.Calls.OUTGOING_TYPE, noon(0) - 60_000, 5);
        NDialStart.addCall("+15550111", null, CallLog.Calls.MISSED_TYPE, noon(1), 0);
        NDialStart.addCall("+15550199", null, CallLog.Calls.OUTGOING_TYPE, noon(3), 3725);
        NDialStart.addCall("+15550188", null, CallLog.Calls.REJECTED_TYPE, noon(3) - 60_000, 0);

        Activity screen = open(new Intent());
        List<String> rows = NDialStart.shownCallRows(screen);
        // Calls older than yesterday are headed by their date in dd/MM/yyyy form, built here the
        // same way so the expected text follows the default locale.
        String older = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(noon(3));
        // Each row reads header, call button, name or number, type and time, and details button.
        // The day header appears only on the first row of each day, so the rejected call, on the
        // same day as the row above it, has none.
        assertEquals(Arrays.asList("Today | Call | Asha Rao | Incoming Call, 12:00 PM | Details",
                "Yesterday | Call | +15550111 | Missed Call, 12:00 PM | Details",
                older + " | Call | +15550199 | Outgoing Call, 12:00 PM | Details",
                "Call | +15550188 | Rejected, 11:59 AM | Details"), rows);
        // The adapter's own list is read to check the formatted durations that the rows do not
        // show.
        List<CallLogsModelClass> shown = ((CallLogsAdapter) ((RecyclerView) screen.findViewById(R.id.callLogsRecyclerView))
                .getAdapter()).callLogsArrayList;
        // The durations trace as 95 s to 1 minute 35 seconds, 0 s (the missed call) to "00
        // seconds", and 3725 s to 1 hour, 2 minutes and 5 seconds. Zero units are dropped from the
        // front, and the remaining units are zero-padded to two digits.
        assertEquals("01 minutes 35 seconds", shown.get(0).getCallDuration());
        assertEquals("00 seconds", shown.get(1).getCallDuration());
        assertEquals("01 hours 02 minutes 05 seconds", shown.get(2).getCallDuration());

        // The details button passes the display name and the whole row model as the parcelable
        // "callLogsData".
        row(screen, 0, R.id.callLogsOpenCallDetailsScreenButton).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(CallLogsDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("Asha Rao", details.getStringExtra("ContactName"));
        assertEquals("+15550100", ((CallLogsModelClass) details.getParcelableExtra("callLogsData")).getContactNumber());

        // The bottom bar buttons and the screens they must open, paired by index.
        int[] bar = {R.id.callLogsContactButton, R.id.callLogsFavoriteButton, R.id.callLogsDialPadButton};
        Class<?>[] opened = {Contacts.class, FavoriteContacts.class, Dialpad.class};
        for (int i = 0; i < bar.length; i++) {
            screen.findViewById(bar[i]).performClick();
            assertEquals(opened[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void callButtonPlacesOneCallThroughTheOnlySim() {
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        PhoneAccountHandle sim = new PhoneAccountHandle(new ComponentName("com.android.phone", "Sim"), "sim1");
        // One enabled account with the call-provider capability and a ready SIM make up a single
        // usable SIM.
        telecom.registerPhoneAccount(PhoneAccount.builder(sim, "SIM 1").setIsEnabled(true)
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        NDialStart.addCall("+15550100", "Asha Rao", CallLog.Calls.INCOMING_TYPE, noon(0), 95);
        Activity screen = open(direct());
        // The result is not used; the call is made so that the rows exist before row() looks them
        // up.
        NDialStart.shownCallRows(screen);

        // The first tap has no SIM setting stored at all.
        row(screen, 0, R.id.callLogsCallButton).performClick();
        // A SIM choice stored while two SIMs were in still gives one call through the SIM left.
        settings().putString("setSimOneDefault", "true").commit();
        row(screen, 0, R.id.callLogsCallButton).performClick();
        settings().putString("setSimTwoDefault", "true").commit();
        row(screen, 0, R.id.callLogsCallButton).performClick();
        // Three taps under three settings give exactly three calls, each to the row's number and
        // each through the one registered account.
        List<ShadowTelecomManager.OutgoingCallRecord> calls = shadowOf(telecom).getAllOutgoingCalls();
        assertEquals(3, calls.size());
        for (ShadowTelecomManager.OutgoingCallRecord call : calls) {
            assertEquals(Uri.fromParts("tel", "+15550100", null), call.address);
            assertEquals(sim, call.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        }
    }

    @Test
    public void callButtonAsksForTheSimOnlyWithSeveralSims() {
        ShadowTelecomManager telecom = ContactsKit.sims(1);
        NDialStart.addCall("+15550100", "Asha Rao", CallLog.Calls.INCOMING_TYPE, noon(0), 95);
        Activity screen = open(direct());
        NDialStart.shownCallRows(screen);
        // With a single SIM, "always ask" still dials at once and opens no dialog.
        settings().putString("setSimAlwaysAsk", "true").commit();
        row(screen, 0, R.id.callLogsCallButton).performClick();
        assertEquals(1, telecom.getAllOutgoingCalls().size());
        assertNull(ShadowDialog.getLatestDialog());

        // With two SIM accounts and the preferences emptied by the bare commit, no SIM choice is
        // stored, and the tap shows the SIM picker instead of dialling.
        ContactsKit.sims(2);
        settings().commit();
        row(screen, 0, R.id.callLogsCallButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DualSimDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchFiltersCallsAndShowsMatchingContacts() {
        NDialStart.addContact("Ben", "Cole", "+15550111");
        NDialStart.addContact("Asha", "Rao", "+15550100");
        NDialStart.addCall("+15550100", "Asha Rao", CallLog.Calls.INCOMING_TYPE, noon(0), 95);
        NDialStart.addCall("+15550111", "Ben Cole", CallLog.Calls.MISSED_TYPE, noon(1), 0);
        // An ActivityController is used instead of open() so the test can drive the screen back
        // through stop and restart.
        ActivityController<CallLogs> controller = Robolectric.buildActivity(CallLogs.class,
                direct().setClass(app, CallLogs.class)).setup();
        Activity screen = controller.get();
        NDialStart.shownCallRows(screen);
        RecyclerView calls = screen.findViewById(R.id.callLogsRecyclerView);
        RecyclerView contacts = screen.findViewById(R.id.callLogsContactsRecyclerView);
        EditText search = screen.findViewById(R.id.searchCallLogsEditText);

        screen.findViewById(R.id.callLogsSearchButton).performClick();
        assertEquals(View.VISIBLE, search.getVisibility());
        // "cole" matches only Ben Cole, so the call list drops to one row.
        search.setText("cole");
        assertEquals(1, calls.getAdapter().getItemCount());
        // Back from the details screen: the reload keeps the list filtered by the field.
        RecyclerView.Adapter<?> before = calls.getAdapter();
        controller.pause().stop().restart().start().resume();
        // The reload installs a new adapter, so the wait compares adapter identity rather than
        // item counts, which are unchanged by design.
        NDialStart.idleUntil(() -> calls.getAdapter() != before, 5000);
        assertEquals(1, calls.getAdapter().getItemCount());
        // A non-empty query also shows the card of matching contacts, here only Ben.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.callLogsContactsRecyclerCardView).getVisibility());
        assertEquals(1, contacts.getAdapter().getItemCount());
        // A digit query matches numbers: "0100" is found in Asha's +15550100.
        search.setText("0100");
        assertEquals(1, calls.getAdapter().getItemCount());
        assertEquals(1, contacts.getAdapter().getItemCount());
        // With no matching contact, the no-match hint is shown.
        search.setText("zz");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.contactsNoMatchCallLogsHintTextView).getVisibility());
        // Clearing the field restores both calls and both contacts.
        search.setText("");
        assertEquals(2, calls.getAdapter().getItemCount());
        assertEquals(2, contacts.getAdapter().getItemCount());
    }

    @Test
    public void startPageOpensTheOneChosenScreenOnly() {
        // Start-page keys and the screens they must open, paired by index.
        String[] keys = {"DefaultContacts", "DefaultFavorites", "DefaultDialpad"};
        Class<?>[] screens = {Contacts.class, FavoriteContacts.class, Dialpad.class};
        for (int i = 0; i < keys.length; i++) {
            // settings() clears first, so exactly one start-page key is set in each round.
            settings().putString(keys[i], "true").commit();
            Activity screen = open(new Intent());
            assertTrue(screen.isFinishing());
            // getNextStartedActivity removes the intent it returns, so the later assertNull checks
            // that the direct open started nothing more.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertFalse(open(direct()).isFinishing());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        // Two start pages set together, and none set at all, both leave CallLogs open with no
        // redirect.
        settings().putString(keys[1], "true").putString(keys[2], "true").commit();
        assertFalse(open(new Intent()).isFinishing());
        settings().commit();
        assertFalse(open(new Intent()).isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emptyCallLogSaysSo() {
        open(direct());
        // Waits up to 2000 ms for the toast, since the empty result is reported only after the
        // background load.
        NDialStart.idleUntil(() -> ShadowToast.getLatestToast() != null, 2000);
        assertEquals("No call logs found.", ShadowToast.getTextOfLatestToast());
    }
}
