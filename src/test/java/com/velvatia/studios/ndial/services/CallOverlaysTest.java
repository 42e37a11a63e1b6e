/*
 * Checks the floating overlays that stand in for the call screens while they are paused. Overlays
 * are found through the shadowed window manager, where the most recently added view is taken to be
 * the current overlay. Tests pause an activity to make its overlay appear, act on the overlay's
 * buttons, then check the stub's audio state, the started activities and the services' visibility
 * flags. startedScreen consumes one started intent per call, so a null on the second call proves a
 * screen was started only once.
 */
package com.velvatia.studios.ndial.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.handlingcalls.IncomingCall;
import com.velvatia.studios.ndial.handlingcalls.OngoingCall;
import com.velvatia.studios.ndial.handlingcalls.OutGoingCall;
import com.velvatia.studios.ndial.stubs.NDialStart;
import com.velvatia.studios.ndial.stubs.Telecom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallOverlaysTest {

    private final Telecom telecom = new Telecom();
    /**
     * Read once, this color is compared against the speaker icon's tint to show that speaker is
     * on.
     */
    private final int themeColor = NDialStart.application().getColor(R.color.app_theme_color);

    private static List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(NDialStart.application().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private static View overlay() {
        // The last view added to the window manager is taken as the active overlay; the list is
        // read fresh on each call, so a replaced overlay is picked up.
        return windows().get(windows().size() - 1);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down then an up at (5, 5) with the same timestamp forms a tap that reaches the touch
        // listener, which performClick would not.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        Telecom.idle();
    }

    private static String startedScreen() {
        Intent next = shadowOf(NDialStart.application()).getNextStartedActivity();
        // Consumes the next started intent and returns its short class name, or null when nothing
        // else was started.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    private ActivityController<OutGoingCall> dial() {
        NDialStart.addContact("Asha", "Rao", "+15550100");
        Call call = telecom.add("+15550100", Call.STATE_DIALING);
        ActivityController<OutGoingCall> screen = Telecom.open(OutGoingCall.class);
        NDialStart.idleUntil(() -> Telecom.shown(screen.get(), R.id.outGoingCallerNameTextView).length() > 0, 3000);
        return screen;
    }

    @Test
    public void outgoingOverlayActsOnTheDialingCall() {
        ActivityController<OutGoingCall> screen = dial();
        // The count is taken before pausing so the test can check that pausing adds exactly one
        // window and ending the call removes it.
        int windowsBefore = windows().size();
        screen.pause();
        View overlay = overlay();
        assertEquals(windowsBefore + 1, windows().size());
        assertEquals("Asha Rao", ((TextView) overlay.findViewById(R.id.outgoingCallNotificationPersonName)).getText().toString());

        overlay.findViewById(R.id.outgoingCallNotificationSpeakerButton).performClick();
        Telecom.idle();
        overlay.findViewById(R.id.outgoingCallNotificationMuteButton).performClick();
        Telecom.idle();
        assertEquals(CallAudioState.ROUTE_SPEAKER, telecom.service.getCallAudioState().getRoute());
        assertTrue(telecom.service.getCallAudioState().isMuted());

        overlay.findViewById(R.id.outgoingCallNotificationEndCallButton).performClick();
        Telecom.idle();
        assertTrue(telecom.requests.contains("disconnectCall 1"));
        assertTrue(telecom.service.getCalls().isEmpty());
        assertEquals(windowsBefore, windows().size());
        // Besides removing the window, ending the call must clear the service's visibility flag.
        assertFalse(telecom.service.outgoingCallService.isNotificationViewVisible);
    }

    @Test
    public void outgoingOverlayReturnsToTheScreenAndOngoingCallOpensOnce() {
        ActivityController<OutGoingCall> screen = dial();
        Call call = telecom.service.currentCall;
        screen.pause();
        tap(overlay());
        // Tapping the overlay restarts the outgoing-call screen.
        assertEquals(".handlingcalls.OutGoingCall", startedScreen());
        screen.resume();
        screen.pause();
        overlay().findViewById(R.id.outgoingCallNotificationSpeakerButton).performClick();
        overlay().findViewById(R.id.outgoingCallNotificationMuteButton).performClick();
        Telecom.idle();
        screen.resume();
        // A color filter on the screen's speaker button shows that the speaker state set from the
        // overlay carried over to the screen.
        assertNotNull(((ImageButton) screen.get().findViewById(R.id.outGoingCallSpeakerButton)).getColorFilter());
        screen.pause();

        telecom.setState(call, Call.STATE_ACTIVE);
        // Peek leaves the intent queued, so startedScreen below still sees the same ongoing-call
        // start.
        Intent ongoing = shadowOf(NDialStart.application()).peekNextStartedActivity();
        // The speaker and mute state set from the overlay is passed on as string extras to the
        // ongoing-call screen.
        assertEquals("true true", ongoing.getStringExtra("speakerEnabled") + " " + ongoing.getStringExtra("muteEnabled"));
        assertEquals(".handlingcalls.OngoingCall", startedScreen());
        assertEquals(null, startedScreen());
    }

    /** Waits for the overlay to collapse into its strip, then taps the strip; returns the expanded overlay. */
    private static View collapseThenExpand(View overlay) {
        View strip = overlay.findViewById(R.id.ongoingCallMinimisedNotification);
        // Waits up to 12 seconds for the strip to appear; the assert then fails clearly if it
        // never did.
        NDialStart.idleUntil(() -> strip.getVisibility() == View.VISIBLE, 12_000);
        assertEquals(View.VISIBLE, strip.getVisibility());
        strip.performClick();
        Telecom.idle();
        // The current overlay is read again rather than the view passed in, so the check follows
        // whichever overlay is showing after the click.
        assertEquals(View.GONE, overlay().findViewById(R.id.ongoingCallMinimisedNotification).getVisibility());
        return overlay();
    }

    @Test
    public void ongoingOverlayShowsTheCallAndCollapsesEachTime() {
        ActivityController<OngoingCall> screen = telecom.ongoingCall("+15550100");
        screen.get().findViewById(R.id.ongoingCallSpeakerButton).performClick();
        Telecom.idle();
        long base = ((Chronometer) screen.get().findViewById(R.id.ongoingCallDurationChronometer)).getBase();
        screen.pause();
        View overlay = overlay();
        assertEquals("+15550100", ((TextView) overlay.findViewById(R.id.ongoingCallNotificationPersonName)).getText().toString());
        assertEquals(base, ((Chronometer) overlay.findViewById(R.id.ongoingCallNotificationChronometer)).getBase());
        ImageButton speaker = overlay.findViewById(R.id.ongoingCallNotificationSpeakerIconColor);
        // Speaker was turned on from the screen above, so the overlay shows its speaker icon
        // tinted with the theme color.
        assertEquals(new PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP), speaker.getColorFilter());

        overlay.findViewById(R.id.ongoingCallNotificationSpeakerButton).performClick();
        overlay.findViewById(R.id.ongoingCallNotificationMuteButton).performClick();
        Telecom.idle();
        // The overlay's speaker button toggles the speaker set on from the screen, so the route
        // falls back to the earpiece.
        assertEquals(CallAudioState.ROUTE_EARPIECE, telecom.service.getCallAudioState().getRoute());
        assertTrue(telecom.service.getCallAudioState().isMuted());

        collapseThenExpand(overlay);
        screen.resume();
        screen.get().findViewById(R.id.ongoingCallSpeakerButton).performClick();
        Telecom.idle();
        assertEquals(CallAudioState.ROUTE_SPEAKER, telecom.service.getCallAudioState().getRoute());
        screen.pause();
        // Running the collapse a second time, after a resume and pause, checks that the overlay
        // collapses again each time it is shown.
        View expanded = collapseThenExpand(overlay());

        tap(expanded);
        Intent back = shadowOf(NDialStart.application()).getNextStartedActivity();
        assertEquals(OngoingCall.class.getName(), back.getComponent().getClassName());
        // The chronometer base is handed back, so the reopened screen keeps counting from the same
        // start.
        assertEquals(base, back.getLongExtra("firstCallChronometer", 0));
        screen.resume();
        screen.pause();
        overlay().findViewById(R.id.ongoingCallNotificationEndCallButton).performClick();
        Telecom.idle();
        assertTrue(telecom.service.getCalls().isEmpty());
        assertFalse(telecom.service.ongoingCallService.isNotificationViewVisible);
        // Ending from the overlay must also clear the service's timer as well as its visibility
        // flag.
        assertNull(telecom.service.ongoingCallService.timer);
    }

    @Test
    public void bannerShownWhileRingingDoesNotOpenOngoingCallAgain() {
        Call call = telecom.add("+15550100", Call.STATE_RINGING);
        ActivityController<IncomingCall> screen = Telecom.open(IncomingCall.class);
        NDialStart.idleUntil(() -> Telecom.shown(screen.get(), R.id.incomingCallerNumberTextView).length() > 0, 3000);
        int windowsBefore = windows().size();
        screen.pause();
        // While ringing, pausing the screen adds the banner window and resuming removes it again.
        assertEquals(windowsBefore + 1, windows().size());
        screen.resume();
        assertEquals(windowsBefore, windows().size());

        View answer = screen.get().findViewById(R.id.incomingCallAnswerButton);
        long now = SystemClock.uptimeMillis();
        // Answering is a drag: down at x 0, move to x 1000, then up, which a plain click would not
        // trigger.
        answer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        answer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1000, 0, 0));
        answer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1000, 0, 0));
        Telecom.idle();
        assertEquals(Call.STATE_ACTIVE, call.getState());
        assertEquals(".handlingcalls.OngoingCall", startedScreen());
        // The ongoing-call screen must start only once, even though a banner was shown and removed
        // during ringing.
        assertEquals(null, startedScreen());

        telecom.setState(call, Call.STATE_DISCONNECTED);
        telecom.add("+15550111", Call.STATE_RINGING);
        // A second ringing call opens a new incoming-call screen and pauses it, so its banner
        // becomes the latest overlay.
        Telecom.open(IncomingCall.class).pause();
        overlay().findViewById(R.id.notificationCallerAnswerButton).performClick();
        Telecom.idle();
        assertEquals(".handlingcalls.OngoingCall", startedScreen());
        assertEquals(null, startedScreen());
    }
}
