/*
 * Uses Robolectric to drive the outgoing-call screen against the Telecom stub and check that it
 * shows the caller and acts on the call. The dial helper adds a dialing call to the stub, opens
 * the screen and waits until the caller name is shown, so every test starts from a filled-in
 * screen. The tests then press buttons and read back the stub's audio state, its ordered request
 * log and the activities the screen starts. The cases cover a saved contact with a photo, a
 * headset route picker, an overlay service that cannot bind, and a screen opened with no call.
 */
package com.velvatia.studios.ndial.handlingcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.velvatia.studios.ndial.stubs.Telecom.shown;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.ContactAdder;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.CallLogs;
import com.velvatia.studios.ndial.modelclasses.AddContactsModelClass;
import com.velvatia.studios.ndial.services.TestOutgoingCallCustomNotificationService;
import com.velvatia.studios.ndial.stubs.NDialStart;
import com.velvatia.studios.ndial.stubs.Telecom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OutGoingCallTest {

    /**
     * A new stub per test instance, so its request log and call list start empty for each test.
     */
    private final Telecom telecom = new Telecom();

    private OutGoingCall dial(String number) {
        Call call = telecom.add(number, Call.STATE_DIALING);
        assertNotNull(call);
        OutGoingCall screen = Telecom.open(OutGoingCall.class).get();
        // Waits up to 3000 ms until the caller name view holds text; without this wait the
        // assertions could read the screen before the call details are filled in.
        NDialStart.idleUntil(() -> shown(screen, R.id.outGoingCallerNameTextView).length() > 0, 3000);
        return screen;
    }

    private int route() {
        // Reads the route from the stub service's current audio state, so it reflects requests the
        // screen has already made.
        return telecom.service.getCallAudioState().getRoute();
    }

    /** Saves a contact with a photo (and no second number), as the app's add screen does. */
    static void addContactWithPhoto(String firstName, String lastName, String number) throws Exception {
        // Names the file after the first name so that two contacts saved in one test do not
        // overwrite each other's photo.
        File photo = new File(NDialStart.application().getCacheDir(), firstName + ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 4x4 bitmap is enough to give the contact a decodable photo, which the profile
            // image view is later expected to display.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new ContactAdder(NDialStart.application()).addContact(new AddContactsModelClass("", firstName, lastName, number,
                null, photo.getPath(), null, "false", null, null, null, null, null));
    }

    @Test
    public void dialingCallShowsTheCallerAndActsOnTheCall() throws Exception {
        addContactWithPhoto("Asha", "Rao", "+15550100");
        shadowOf(NDialStart.application().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setDisplayName("Airtel").buildSubscriptionInfo());

        OutGoingCall screen = dial("+15550100");

        assertTrue((screen.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Asha Rao", shown(screen, R.id.outGoingCallerNameTextView));
        assertEquals("+15550100", shown(screen, R.id.outGoingCallerNumberTextView));
        // The state line combines the active subscription's display name, set just above with id
        // 1, with the suffix "(P)".
        assertEquals("From Airtel (P)", shown(screen, R.id.outGoingCallStateTextView));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.outgoingCallerProfileCardView).getVisibility());
        assertNotNull(((ImageView) screen.findViewById(R.id.outgoingCallerProfileImageView)).getDrawable());

        // Speaker is clicked twice so the test checks both directions of the toggle, speaker on
        // and then back to earpiece, with an idle after each so the stub can apply the route.
        screen.findViewById(R.id.outGoingCallSpeakerButton).performClick();
        Telecom.idle();
        assertEquals(CallAudioState.ROUTE_SPEAKER, route());
        screen.findViewById(R.id.outGoingCallSpeakerButton).performClick();
        Telecom.idle();
        assertEquals(CallAudioState.ROUTE_EARPIECE, route());
        screen.findViewById(R.id.outGoingCallMuteButton).performClick();
        Telecom.idle();
        assertTrue(telecom.service.getCallAudioState().isMuted());

        screen.findViewById(R.id.outGoingCallEndButton).performClick();
        Telecom.idle();
        // The log must hold, in this order, one entry per button press: both speaker clicks, the
        // mute click and then the end click.
        assertEquals(List.of("setAudioRoute 8 null", "setAudioRoute 1 null", "mute true", "disconnectCall 1"), telecom.requests);
        assertTrue(telecom.service.getCalls().isEmpty());
        assertTrue(screen.isFinishing());
        // Ending the call finishes the screen and opens the call log as the next activity.
        assertEquals(CallLogs.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withAHeadsetTheSpeakerButtonOpensTheRoutePicker() {
        Telecom.connectHeadset("Pods");
        OutGoingCall screen = dial("+15550100");
        // With a connected headset, the call starts on the Bluetooth route rather than the
        // earpiece.
        assertEquals(CallAudioState.ROUTE_BLUETOOTH, route());

        // Because a headset is present, this press opens the route picker instead of turning the
        // speaker on.
        screen.findViewById(R.id.outGoingCallSpeakerButton).performClick();
        Telecom.idle();
        RecyclerView picker = screen.findViewById(R.id.outgoingCallsCallAudioTypeRecyclerView);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ongoingCallsCallAudioTypeView).getVisibility());
        // The RecyclerView only creates its row views once it is measured and laid out, so without
        // these two calls getChildCount would return zero.
        picker.measure(0, 0);
        picker.layout(0, 0, 1000, 1000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < picker.getChildCount(); i++) {
            rows.add(((TextView) picker.getChildAt(i).findViewById(R.id.audioTypeTextView)).getText().toString());
        }
        // Rows appear in this order: the headset name first, then Speaker, then Earpiece.
        assertEquals(List.of("Pods", "Speaker", "Earpiece"), rows);

        // Child 1 is the Speaker row, so tapping its button should switch the route to speaker and
        // hide the picker.
        picker.getChildAt(1).findViewById(R.id.callAudioTypeButton).performClick();
        Telecom.idle();
        assertEquals(CallAudioState.ROUTE_SPEAKER, route());
        assertEquals(View.GONE, screen.findViewById(R.id.ongoingCallsCallAudioTypeView).getVisibility());
    }

    @Test
    public void callAnsweredBeforeTheOverlayServiceConnectsOpensOngoingCall() {
        // Makes binding to the overlay service fail, so the call becomes active while no overlay
        // is connected.
        shadowOf(NDialStart.application()).declareComponentUnbindable(
                new ComponentName(NDialStart.application(), TestOutgoingCallCustomNotificationService.class));
        dial("+15550100");
        telecom.setState(telecom.service.currentCall, Call.STATE_ACTIVE);

        // Even with no overlay bound, the call turning active must still start the ongoing-call
        // screen.
        assertEquals(OngoingCall.class.getName(),
                shadowOf(NDialStart.application()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenOpenedBeforeAnyCallPausesResumesAndCloses() {
        // Builds the screen with no call in the stub; the lifecycle run below passes only if none
        // of these steps throws.
        ActivityController<OutGoingCall> controller = Robolectric.buildActivity(OutGoingCall.class).setup();
        controller.pause().resume().pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }
}
