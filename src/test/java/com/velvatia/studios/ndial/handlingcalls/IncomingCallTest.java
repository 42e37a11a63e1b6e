/*
 * Exercises the incoming-call screen through a Telecom helper that records call requests as
 * strings. Each test rings a number and builds the screen from the activity the app started for
 * the call. It then waits until the quick-reply list has an adapter, which marks the screen's
 * setup as done. The tests check the requests sent on answer and reject, the texted quick reply,
 * which screen opens next, and that no overlay remains once the screen is torn down. They also
 * check how photo and number show for a number without digits and for a withheld one.
 */
package com.velvatia.studios.ndial.handlingcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.telecom.Call;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.database.QuickMessagesDatabase;
import com.velvatia.studios.ndial.modelclasses.QuickMessagesModelClass;
import com.velvatia.studios.ndial.stubs.NDialStart;
import com.velvatia.studios.ndial.stubs.Telecom;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class IncomingCallTest {
    /**
     * Calls are added through this helper and their requests read from its requests list, in which
     * calls are numbered in the order they were added.
     */
    private final Telecom telecom = new Telecom();

    @Before
    public void setUp() {
        // Every test starts with a contact for +15550100, so the ringing number in most tests
        // belongs to a known person.
        NDialStart.addContact("Asha", "Rao", "+15550100");
    }

    /** Rings the number, opens the screen CallService started and waits for its call setup. */
    private ActivityController<IncomingCall> open(String number) {
        telecom.add(number, Call.STATE_RINGING);
        // The screen is built from the intent the app itself started, so it gets the same extras a
        // real ring would give it.
        ActivityController<IncomingCall> controller = Robolectric.buildActivity(IncomingCall.class,
                shadowOf(NDialStart.application()).getNextStartedActivity()).setup();
        waitForSetup(controller.get());
        return controller;
    }

    private static void waitForSetup(IncomingCall screen) {
        RecyclerView replies = screen.findViewById(R.id.incomingCallQuickMessagesRecyclerView);
        // Waits up to 5000 ms for the reply list to get its adapter.
        NDialStart.idleUntil(() -> replies.getAdapter() != null, 5000);
    }

    /** Lets the system take down a screen that finished, as it does after finish(). */
    private static void close(ActivityController<IncomingCall> controller) {
        // Only a screen that has already finished itself may be torn down here.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop();
        NDialStart.idleUntil(() -> true, 0);
    }

    @Test
    public void draggingTheAnswerButtonRightAnswersAndOpensOngoingCall() throws Exception {
        ActivityController<IncomingCall> controller = open("+15550100");
        View answer = controller.get().findViewById(R.id.incomingCallAnswerButton);
        // The events carry the current uptime, so the button sees one 100 ms gesture.
        long now = SystemClock.uptimeMillis();
        // A drag from x 100 to x 150 along y 10 is enough to answer.
        answer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        answer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 150, 10, 0));
        answer.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 150, 10, 0));

        // Exactly one request is made, and the next screen is OngoingCall.
        assertEquals(List.of("answerCall 1 0"), telecom.requests);
        assertEquals(OngoingCall.class.getName(),
                shadowOf(NDialStart.application()).getNextStartedActivity().getComponent().getClassName());
        close(controller);
        // After teardown, the call is active, nothing else has been started and no overlay
        // remains.
        assertEquals(Call.STATE_ACTIVE, telecom.service.currentCall.getState());
        assertNull(shadowOf(NDialStart.application()).getNextStartedActivity());
        assertEquals(List.of(), Telecom.overlays());
    }

    @Test
    public void rejectButtonDeclinesTheCall() throws Exception {
        ActivityController<IncomingCall> controller = open("+15550100");
        controller.get().findViewById(R.id.incomingCallRejectButton).performClick();

        // Rejecting sends a single request for call 1.
        assertEquals(List.of("rejectCall 1 false"), telecom.requests);
        close(controller);
        assertEquals(List.of(), Telecom.overlays());
    }

    @Test
    public void quickReplyIsTextedToTheCallerAndDeclinesTheCall() throws Exception {
        QuickMessagesDatabase messages = new QuickMessagesDatabase(NDialStart.application());
        // Two stored replies, so the list has a second row to tap.
        messages.writeQuickResponsesToDatabase(new QuickMessagesModelClass("g", R.string.quick_messages_one, R.drawable.dice_icon));
        messages.writeQuickResponsesToDatabase(new QuickMessagesModelClass("g", R.string.quick_messages_two, R.drawable.dice_icon));
        ActivityController<IncomingCall> controller = open("+15550100");
        RecyclerView replies = controller.get().findViewById(R.id.incomingCallQuickMessagesRecyclerView);
        controller.get().findViewById(R.id.incomingCallRejectWithMessageButton).performClick();
        // 100 ms of idling lets the reply list show and lay out its rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(View.VISIBLE, replies.getVisibility());
        TextView second = replies.getChildAt(1).findViewById(R.id.incomingCallQuickMessageButton);
        String reply = NDialStart.application().getString(R.string.quick_messages_two);
        assertEquals(reply, second.getText().toString());
        // Tapping a reply texts its text to the ringing number and then rejects the call.
        second.performClick();
        assertEquals("+15550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(reply, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(List.of("rejectCall 1 false"), telecom.requests);
        close(controller);
        assertEquals(List.of(), Telecom.overlays());
    }

    @Test
    public void answeringAfterTheScreenIsRecreatedOpensOngoingCallOnce() {
        ActivityController<IncomingCall> controller = open("+15550100");
        // recreate builds a new instance, which needs its own setup wait.
        controller.recreate();
        waitForSetup(controller.get());
        telecom.setState(telecom.service.currentCall, Call.STATE_ACTIVE);

        assertEquals(OngoingCall.class.getName(),
                shadowOf(NDialStart.application()).getNextStartedActivity().getComponent().getClassName());
        // The second lookup finding nothing shows that OngoingCall opened once, not once per
        // instance.
        assertNull(shadowOf(NDialStart.application()).getNextStartedActivity());
    }

    @Test
    public void numberWithNoDigitsShowsNoContactsPhoto() throws Exception {
        // A contact with a photo exists, so a loose number match could show a stranger's photo;
        // "Anonymous" has no digits to match.
        OutGoingCallTest.addContactWithPhoto("Ben", "Cole", "+15550111");
        IncomingCall screen = open("Anonymous").get();

        assertNull(((ImageView) screen.findViewById(R.id.incomingCallerProfileImageView)).getDrawable());
        assertEquals(View.GONE, screen.findViewById(R.id.incomingCallerProfileCardView).getVisibility());
    }

    @Test
    public void withheldCallerRingsAndIsAnsweredWithNoNumber() throws Exception {
        // A null number stands for a withheld caller: the number shows empty on this screen and as
        // the name once the call is answered.
        IncomingCall screen = open(null).get();
        assertEquals("", Telecom.shown(screen, R.id.incomingCallerNumberTextView));

        telecom.setState(telecom.service.currentCall, Call.STATE_ACTIVE);
        assertEquals("", Telecom.shown(Telecom.open(OngoingCall.class).get(), R.id.ongoingCallerNameTextView));
    }
}
