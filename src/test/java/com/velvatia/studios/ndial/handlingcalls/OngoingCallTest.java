/*
 * Covers the in-call screen through a Telecom helper that tracks calls, their states and the
 * service's audio route, and records each call request as a string. Most tests reach the screen
 * through telecom.ongoingCall and then press buttons and type through click and type, which idle
 * the helper after each step so state changes land before anything is asserted. The areas tested
 * are speaker and mute carried over from the outgoing screen, route choices with a headset, the
 * tone keypad and the calculator. The rest cover quick notes saved at hang-up, texting the caller,
 * adding, answering, rejecting and merging second calls, the conference list, ending calls, and a
 * contact without a name.
 */
package com.velvatia.studios.ndial.handlingcalls;

import static com.velvatia.studios.ndial.stubs.Telecom.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.CallLogs;
import com.velvatia.studios.ndial.contacts.CallLogsDetails;
import com.velvatia.studios.ndial.database.QuickNotesDatabase;
import com.velvatia.studios.ndial.modelclasses.CallLogsModelClass;
import com.velvatia.studios.ndial.modelclasses.QuickNotesModelClass;
import com.velvatia.studios.ndial.stubs.NDialStart;
import com.velvatia.studios.ndial.stubs.Telecom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OngoingCallTest {

    private final Telecom telecom = new Telecom();
    /**
     * A selected button carries the app theme colour as an SRC_ATOP filter; an unselected one has
     * no filter, as the hold checks show.
     */
    private final PorterDuffColorFilter selected = new PorterDuffColorFilter(
            NDialStart.application().getColor(R.color.app_theme_color), PorterDuff.Mode.SRC_ATOP);

    /**
     * Idles after the click, so the call state and the screen have settled before the caller
     * asserts.
     */
    private static void click(android.app.Activity screen, int id) {
        screen.findViewById(id).performClick();
        Telecom.idle();
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
        Telecom.idle();
    }

    /**
     * A RecyclerView makes rows only once measured and laid out; a 1000x3000 layout is tall enough
     * to hold every row these tests expect.
     */
    private static List<View> rows(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Calls are indexed in the service's list order, so index 0 is the first call added.
     */
    private Call call(int index) {
        return telecom.service.getCalls().get(index);
    }

    private int route() {
        return telecom.service.getCallAudioState().getRoute();
    }

    @Test
    public void speakerAndMuteCarryOverAndTheButtonsActOnTheCall() {
        NDialStart.addContact("Asha", "Rao", "+15550100");
        Call call = telecom.add("+15550100", Call.STATE_DIALING);
        OutGoingCall outgoing = Telecom.open(OutGoingCall.class).get();
        // Waits up to 3 s for the caller name, so the contact lookup has finished before buttons
        // are pressed.
        NDialStart.idleUntil(() -> shown(outgoing, R.id.outGoingCallerNameTextView).length() > 0, 3000);
        click(outgoing, R.id.outGoingCallSpeakerButton);
        click(outgoing, R.id.outGoingCallMuteButton);
        // Speaker and mute are turned on while dialing; once the call is active, the ongoing
        // screen must start with both selected and get speakerEnabled "true".
        telecom.setState(call, Call.STATE_ACTIVE);

        OngoingCall screen = Telecom.open(OngoingCall.class).get();
        NDialStart.idleUntil(() -> shown(screen, R.id.ongoingCallerNameTextView).length() > 0, 3000);
        assertEquals("true", screen.getIntent().getStringExtra("speakerEnabled"));
        assertEquals("Asha Rao", shown(screen, R.id.ongoingCallerNameTextView));
        assertEquals(selected, ((ImageButton) screen.findViewById(R.id.ongoingCallSpeakerButton)).getColorFilter());
        assertEquals(selected, ((ImageButton) screen.findViewById(R.id.ongoingCallMuteCallButton)).getColorFilter());

        // Pressing both again turns them off: the route goes back to the earpiece and mute clears.
        click(screen, R.id.ongoingCallSpeakerButton);
        click(screen, R.id.ongoingCallMuteCallButton);
        assertEquals(CallAudioState.ROUTE_EARPIECE, route());
        assertFalse(telecom.service.getCallAudioState().isMuted());
        // Hold switches the call between holding and active and the button between selected and
        // unselected.
        click(screen, R.id.ongoingCallHoldCallButton);
        assertEquals(Call.STATE_HOLDING, call.getState());
        assertEquals(selected, ((ImageButton) screen.findViewById(R.id.ongoingCallHoldCallButton)).getColorFilter());
        click(screen, R.id.ongoingCallHoldCallButton);
        assertEquals(Call.STATE_ACTIVE, call.getState());
        assertNull(((ImageButton) screen.findViewById(R.id.ongoingCallHoldCallButton)).getColorFilter());
    }

    @Test
    public void withAHeadsetTheSpeakerButtonOffersTheRoutes() {
        Telecom.connectHeadset("Pods");
        OngoingCall screen = telecom.ongoingCall("+15550100").get();
        // With a headset connected, the call starts on the Bluetooth route.
        assertEquals(CallAudioState.ROUTE_BLUETOOTH, route());

        // Robolectric drops the headset proxy once the outgoing screen closes it; a device serves it again.
        Telecom.connectHeadset("Pods");
        // With a headset, the speaker button opens a list of routes instead of switching the
        // route: row 0 is the headset's name and row 2 is Earpiece.
        click(screen, R.id.ongoingCallSpeakerButton);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ongoingCallsBluetoothView).getVisibility());
        List<View> routes = rows(screen.findViewById(R.id.ongoingCallsBluetoothRecyclerView));
        assertEquals("Pods", ((TextView) routes.get(0).findViewById(R.id.audioTypeTextView)).getText().toString());
        assertEquals("Earpiece", ((TextView) routes.get(2).findViewById(R.id.audioTypeTextView)).getText().toString());
        // Picking a row sets that route and hides the list.
        routes.get(2).findViewById(R.id.callAudioTypeButton).performClick();
        Telecom.idle();
        assertEquals(CallAudioState.ROUTE_EARPIECE, route());
        assertEquals(View.GONE, screen.findViewById(R.id.ongoingCallsBluetoothView).getVisibility());
    }

    @Test
    public void keypadSendsTones() {
        OngoingCall screen = telecom.ongoingCall("+15550100").get();
        click(screen, R.id.ongoingCallDialPadButton);
        click(screen, R.id.ongoingCallDialpadNumberFiveButton);
        click(screen, R.id.ongoingCallDialpadHashButton);
        assertEquals("5#", shown(screen, R.id.ongoingCallDialpadTextView));
        // Each key adds its character to the shown text and plays a tone on call 1; containsAll
        // allows other requests to be recorded as well.
        assertTrue(telecom.requests.containsAll(List.of("playDtmfTone 1 5", "playDtmfTone 1 #")));
    }

    @Test
    public void calculatorShowsResultsAndNothingForUnreadableInput() {
        OngoingCall screen = telecom.ongoingCall("+15550100").get();
        click(screen, R.id.ongoingCallCalcButton);
        for (int key : new int[]{R.id.ongoingCallCalcNumberOneButton, R.id.ongoingCallCalcDivideButton, R.id.ongoingCallCalcNumberThreeButton}) {
            click(screen, key);
        }
        // The result shows while typing, to four decimals: 1/3 is 0.3333.
        assertEquals("0.3333", shown(screen, R.id.ongoingCallCalcOutputTextView));
        for (int key : new int[]{R.id.ongoingCallCalcAdditionButton, R.id.ongoingCallCalcMultiplicationButton, R.id.ongoingCallCalcNumberTwoButton}) {
            click(screen, key);
        }
        assertEquals("1/3+*2", shown(screen, R.id.ongoingCallCalcInputEditText));
        // Two operators in a row leave the input as typed but show no result.
        assertEquals("", shown(screen, R.id.ongoingCallCalcOutputTextView));
        click(screen, R.id.ongoingCallCalcAllClearButton);
        for (int key : new int[]{R.id.ongoingCallCalcNumberTwoButton, R.id.ongoingCallCalcZeroAndDecimalButton, R.id.ongoingCallCalcZeroAndDecimalButton,
                R.id.ongoingCallCalcAdditionButton, R.id.ongoingCallCalcNumberOneButton, R.id.ongoingCallCalcNumberFiveButton,
                R.id.ongoingCallCalcPercentageButton, R.id.ongoingCallCalcEqualsToButton}) {
            click(screen, key);
        }
        // 200 + 15 % = gives 230, so the percentage is taken of the left-hand value: 15% of 200 is
        // 30.
        assertEquals("230", shown(screen, R.id.ongoingCallCalcInputEditText));
    }

    @Test
    public void quickNoteIsSavedOnceAndShownOnTheCallLogDetails() {
        OngoingCall screen = telecom.ongoingCall("+15550100").get();
        type(screen, R.id.ongoingCallQuickNotesEditText, "Call back at six");
        // Ending the call saves the typed note.
        click(screen, R.id.ongoingCallEndCallButton);

        List<String> notes = new ArrayList<>();
        for (QuickNotesModelClass note : new QuickNotesDatabase(NDialStart.application()).getQuickNotesFromDatabase()) {
            notes.add(note.getContactNumber() + ": " + note.getQuickNote());
        }
        // Exactly one note for the number, so the note is saved only once.
        assertEquals(List.of("+15550100: Call back at six"), notes);
        Intent details = new Intent(NDialStart.application(), CallLogsDetails.class).putExtra("callLogsData",
                new CallLogsModelClass(null, "+15550100", null, null, null, null, null, null));
        CallLogsDetails logs = Robolectric.buildActivity(CallLogsDetails.class, details).setup().get();
        NDialStart.idleUntil(() -> shown(logs, R.id.callLogsDetailsQuickNotesEditText).length() > 0, 3000);
        assertEquals("Call back at six", shown(logs, R.id.callLogsDetailsQuickNotesEditText));
    }

    @Test
    public void typedMessageIsTextedToTheCaller() {
        OngoingCall screen = telecom.ongoingCall("+15550100").get();
        click(screen, R.id.ongoingCallMessageButton);
        // The message panel shows the caller's number; sending texts it to that number and hides
        // the panel.
        assertEquals("+15550100", shown(screen, R.id.ongoingCallMessagePersonContactNumberTextView));
        type(screen, R.id.ongoingCallMessageEditText, "In a meeting");
        click(screen, R.id.ongoingCallMessageSendButton);
        assertEquals("+15550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("In a meeting", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(View.GONE, screen.findViewById(R.id.ongoingCallMessageLinearlayout).getVisibility());
    }

    @Test
    public void addCallPlacesTheSecondCallOnTheSameAccount() {
        NDialStart.addContact("Asha", "Rao", "+15550100");
        NDialStart.addContact("Ben", "Cole", "+15550111");
        OngoingCall screen = telecom.ongoingCall("+15550100").get();
        click(screen, R.id.ongoingCallAddCallButton);
        click(screen, R.id.ongoingAddCallSearchContactsButton);
        // The lowercase "ben" still finds Ben Cole, and only him.
        type(screen, R.id.ongoingAddCallSearchContactsEditText, "ben");
        List<View> contacts = rows(screen.findViewById(R.id.ongoingAddCallContactsRecyclerView));
        assertEquals(1, contacts.size());
        contacts.get(0).findViewById(R.id.recyclerContactsLinearLayout).performClick();
        Telecom.idle();

        TelecomManager telecomManager = screen.getSystemService(TelecomManager.class);
        assertEquals("tel:+15550111", shadowOf(telecomManager).getLastOutgoingCall().address.toString());
        // The new call goes to the chosen number on the same phone account as the first call.
        assertEquals(Telecom.SIM, shadowOf(telecomManager).getLastOutgoingCall().extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        // The test itself holds the first call and adds the dialing second, as the system would,
        // before the outgoing-call card is expected.
        telecom.setState(call(0), Call.STATE_HOLDING);
        telecom.add("+15550111", Call.STATE_DIALING);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ongoingCallAnotherOutgoingCallCardView).getVisibility());
        assertEquals("Ben Cole", shown(screen, R.id.ongoingCallAnotherOutgoingCallerNameTextView));

        click(screen, R.id.ongoingCallAnotherOutgoingCallEndButton);
        // Ending from the card disconnects call 2 only; the first call stays and the card hides.
        assertTrue(telecom.requests.contains("disconnectCall 2"));
        assertEquals(List.of(call(0)), telecom.service.getCalls());
        assertEquals(View.GONE, screen.findViewById(R.id.ongoingCallAnotherOutgoingCallCardView).getVisibility());
    }

    @Test
    public void incomingCallCardRejectsOrAnswersTheNewCall() {
        NDialStart.addContact("Ben", "Cole", "+15550111");
        OngoingCall screen = telecom.ongoingCall("+15550100").get();
        telecom.add("+15550111", Call.STATE_RINGING);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ongoingCallAnotherIncomingCallCardView).getVisibility());
        assertEquals("Ben Cole", shown(screen, R.id.ongoingCallAnotherIncomingCallerNameTextView));
        click(screen, R.id.ongoingCallAnotherIncomingCallRejectButton);
        // Rejecting the second ringing call hides its card and leaves the first call up.
        assertTrue(telecom.requests.contains("rejectCall 2 false"));
        assertEquals(View.GONE, screen.findViewById(R.id.ongoingCallAnotherIncomingCallCardView).getVisibility());

        Call third = telecom.add("+15550122", Call.STATE_RINGING);
        // With no contact for +15550122, the card shows the bare number as the name.
        assertEquals("+15550122", shown(screen, R.id.ongoingCallAnotherIncomingCallerNameTextView));
        click(screen, R.id.ongoingCallAnotherIncomingCallAnswerButton);
        assertTrue(telecom.requests.contains("answerCall 3 0"));
        assertEquals(Call.STATE_ACTIVE, third.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ongoingMergeCallButton).getVisibility());
        // No contact was added for +15550100 in this test, so the main name line shows the number.
        assertEquals("+15550100", shown(screen, R.id.ongoingCallerNameTextView));
    }

    @Test
    public void mergeConferencesTwoCallsAndTheListEndsOneMember() {
        NDialStart.addContact("Asha", "Rao", "+15550100");
        NDialStart.addContact("Ben", "Cole", "+15550111");
        OngoingCall screen = telecom.ongoingCall("+15550100").get();
        Call second = telecom.add("+15550111", Call.STATE_RINGING);
        click(screen, R.id.ongoingCallAnotherIncomingCallAnswerButton);
        // With the second call answered and the first held, the merge request joins calls 1 and 2.
        telecom.setState(call(0), Call.STATE_HOLDING);

        click(screen, R.id.ongoingMergeCallButton);
        assertTrue(telecom.requests.contains("conference 1 2"));
        RecyclerView conference = screen.findViewById(R.id.ongoingConferenceCallsRecyclerView);
        assertEquals(View.VISIBLE, conference.getVisibility());
        List<View> members = rows(conference);
        // Rows follow call order and take their names from contacts.
        assertEquals("Asha Rao", ((TextView) members.get(0).findViewById(R.id.incomingConferenceCallerNameTextView)).getText().toString());
        assertEquals("Ben Cole", ((TextView) members.get(1).findViewById(R.id.incomingConferenceCallerNameTextView)).getText().toString());
        // Ending a row disconnects only that member and leaves the first call.
        members.get(1).findViewById(R.id.incomingConferenceCallsEndCallButton).performClick();
        Telecom.idle();
        assertEquals(Call.STATE_DISCONNECTED, second.getState());
        assertEquals(List.of(call(0)), telecom.service.getCalls());
    }

    @Test
    public void conferenceRowBoundToAnotherCallDropsTheEarlierCallersPhoto() throws Exception {
        OutGoingCallTest.addContactWithPhoto("Asha", "Rao", "+15550100");
        OngoingCall screen = telecom.ongoingCall("+15550100").get();
        telecom.add("+15550111", Call.STATE_RINGING);
        // The adapter is built straight over the service's calls, and one holder is bound to row
        // 0, whose caller has a photo, then to row 1, an unknown number.
        OngoingConferenceCallsAdapter adapter = new OngoingConferenceCallsAdapter(screen, telecom.service.getCalls());
        OngoingConferenceCallsAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(screen), 0);
        adapter.onBindViewHolder(row, 0);
        NDialStart.idleUntil(() -> shadowOf(row.profileImage.getDrawable()).getCreatedFromResId() != R.mipmap.profile_icon, 3000);
        // -1 means the drawable was not made from a resource, so the loaded photo replaced the
        // default icon.
        assertEquals(-1, shadowOf(row.profileImage.getDrawable()).getCreatedFromResId());

        adapter.onBindViewHolder(row, 1);
        // The wait never succeeds and simply lets 300 ms pass, giving any late photo load from the
        // earlier binding time to land.
        NDialStart.idleUntil(() -> false, 300);
        assertEquals(R.mipmap.profile_icon, shadowOf(row.profileImage.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void mergeNeedsTwoCalls() {
        telecom.ongoingCall("+15550100");
        // Merging with a single call shows a toast and sends no conference request.
        telecom.service.mergeCalls();
        assertEquals("There must be at least two calls to merge", ShadowToast.getTextOfLatestToast());
        assertFalse(telecom.requests.toString().contains("conference"));
    }

    @Test
    public void endButtonEndsTheCallAndAScreenOpenedWithNoCallOpensTheCallLog() {
        // A screen built with no call opens the call log and finishes itself.
        OngoingCall early = Robolectric.buildActivity(OngoingCall.class).setup().pause().get();
        assertEquals(CallLogs.class.getName(), shadowOf(early).getNextStartedActivity().getComponent().getClassName());
        assertTrue(early.isFinishing());

        OngoingCall screen = telecom.ongoingCall("+15550100").get();
        click(screen, R.id.ongoingCallEndCallButton);
        assertTrue(telecom.requests.contains("disconnectCall 1"));
        // Ending the only call disconnects it and empties the call list, and the screen finishes.
        assertTrue(telecom.service.getCalls().isEmpty());
        assertTrue(screen.isFinishing());

        // A screen opened after every call has ended also goes to the call log.
        OngoingCall late = Robolectric.buildActivity(OngoingCall.class).setup().get();
        assertEquals(CallLogs.class.getName(), shadowOf(late).getNextStartedActivity().getComponent().getClassName());
        assertTrue(late.isFinishing());
    }

    @Test
    public void endingTheActiveCallHandsTheScreenToTheHeldCall() {
        OngoingCall screen = telecom.ongoingCall("+15550100").get();
        Call second = telecom.add("+15550111", Call.STATE_RINGING);
        click(screen, R.id.ongoingCallAnotherIncomingCallAnswerButton);
        telecom.setState(call(0), Call.STATE_HOLDING);
        telecom.setState(second, Call.STATE_HOLDING);
        // Both calls end up held, and then the first is made active again.
        telecom.setState(call(0), Call.STATE_ACTIVE);

        click(screen, R.id.ongoingCallEndCallButton);
        assertEquals(List.of(second), telecom.service.getCalls());
        assertEquals(Call.STATE_ACTIVE, second.getState());
        // Ending the active call makes the held one active and shows it, and the screen stays
        // open.
        assertEquals("+15550111", shown(screen, R.id.ongoingCallerNameTextView));
        assertFalse(screen.isFinishing());
        click(screen, R.id.ongoingCallHoldCallButton);
        // Hold now acts on the remaining call.
        assertEquals(Call.STATE_HOLDING, second.getState());
    }

    @Test
    public void contactWithoutANameLeavesTheButtonsWorking() throws Exception {
        // A raw contact with a phone number but no name row, which the screen must cope with
        // during lookups and search.
        ArrayList<ContentProviderOperation> contact = new ArrayList<>();
        contact.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        contact.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "+15550122").build());
        NDialStart.application().getContentResolver().applyBatch(ContactsContract.AUTHORITY, contact);
        NDialStart.addContact("Asha", "Rao", "+15550100");

        OngoingCall screen = telecom.ongoingCall("+15550100").get();
        click(screen, R.id.ongoingCallMuteCallButton);
        assertTrue(telecom.service.getCallAudioState().isMuted());
        click(screen, R.id.ongoingCallAddCallButton);
        type(screen, R.id.ongoingAddCallSearchContactsEditText, "asha");
        // Mute still works, and the search for "asha" finds one row.
        assertEquals(1, rows(screen.findViewById(R.id.ongoingAddCallContactsRecyclerView)).size());
    }
}
