/*
 * Robolectric tests for how the dialer handles ringing calls: the full-screen incoming screen, the
 * overlay banner used when the banner setting is on, rejection of blacklisted numbers, missed-call
 * notifications, and teardown once the last call ends. Calls are fed in through the Telecom
 * helper. It records each request the app makes as a string such as "rejectCall 1 false" in its
 * requests list. Outcomes are read from the shadow application's queues of started activities and
 * services, and from the overlays the banner adds. setUp runs before every test, so the providers
 * and the dialer role are in place before any call arrives.
 */
package com.velvatia.studios.ndial.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.telecom.ParcelableCall;
import android.telecom.PhoneAccountHandle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velvatia.studios.ndial.ContactAdder;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.CallLogs;
import com.velvatia.studios.ndial.database.BlacklistDatabase;
import com.velvatia.studios.ndial.handlingcalls.IncomingCall;
import com.velvatia.studios.ndial.handlingcalls.OngoingCall;
import com.velvatia.studios.ndial.helper.IncomingNotificationHelper;
import com.velvatia.studios.ndial.modelclasses.AddContactsModelClass;
import com.velvatia.studios.ndial.modelclasses.BlacklistModelClass;
import com.velvatia.studios.ndial.stubs.NDialStart;
import com.velvatia.studios.ndial.stubs.Telecom;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallsTest {
    /**
     * Shared by all the helpers below. getNextStartedActivity removes the intent it returns from
     * the shadow's queue, so each read in a test moves one start forward.
     */
    private final ShadowApplication app = shadowOf(NDialStart.application());

    @Before
    public void setUp() {
        NDialStart.registerProviders();
        NDialStart.holdDialerRole();
    }

    private String nextScreen() {
        // Gives the class name of the next queued activity start, or null when none is left, and
        // consumes that start either way.
        Intent intent = app.getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Starts of the banner service; under Robolectric each bind records one too. */
    private long bannerStarts() {
        // Counting by component class name leaves out starts of any other service; the tests
        // expect 2 for a ringing call with the banner setting on and 1 for a rejected blacklisted
        // call with it off.
        return app.getAllStartedServices().stream()
                .filter(intent -> intent.getComponent().getClassName().equals(IncomingCallBanner.class.getName())).count();
    }

    private static void block(String number) {
        // Stores the number exactly as written, so the matching tests can blacklist a number in
        // one format and ring it in another.
        new BlacklistDatabase(NDialStart.application()).addToBlacklist(new BlacklistModelClass("b" + number, "", number));
    }

    private static void turnBannerOn() {
        // Written as the string "true" and committed synchronously, so the setting is already
        // stored when the next call is added.
        NDialStart.application().getSharedPreferences("NDialSettingsPage", 0).edit().putString("callBannerEnabled", "true").commit();
    }

    private static void touch(View view, float... ys) {
        // Builds one gesture at x 20: the first y is ACTION_DOWN, the last ACTION_UP, and any in
        // between ACTION_MOVE, 50 ms apart. For example, touch(v, 40, 40) is a tap in place, and
        // touch(v, 300, 220, 150) drags up 150 px in 100 ms. With a single y, only a DOWN is sent.
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50L * i, action, 20, ys[i], 0));
        }
    }

    @Test
    public void ringingCallOpensTheIncomingScreen() throws Exception {
        // An 8 by 8 PNG in the cache dir serves as the contact's photo file.
        File photo = new File(NDialStart.application().getCacheDir(), "asha.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The contact's number is saved as 555-0100 while the call comes from +15550100, so the
        // name checked below only appears if the lookup matches the two formats.
        new ContactAdder(NDialStart.application()).addContact(new AddContactsModelClass("", "Asha", "Rao",
                "555-0100", null, photo.getPath(), null, "false", null, null, null, null, null));
        // One active subscription named Work with id 1; its display name shows up in the caller
        // state line checked at the end.
        shadowOf(NDialStart.application().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                new SubscriptionInfo.Builder().setId(1).setDisplayName("Work").build());
        new Telecom().add("+15550100", Call.STATE_RINGING);

        Intent intent = app.getNextStartedActivity();
        assertEquals(IncomingCall.class.getName(), intent.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is what Android requires to start an activity from a context that
        // is not an activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        IncomingCall screen = (IncomingCall) NDialStart.start(intent);
        TextView name = screen.findViewById(R.id.incomingCallerNameTextView);
        // The caller name is filled in after the screen starts, so this waits up to 5000 ms for
        // any text before comparing it.
        NDialStart.idleUntil(() -> name.getText().length() > 0, 5000);
        assertEquals("Asha Rao", name.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.incomingCallerProfileCardView).getVisibility());
        assertEquals("To Work (P)", ((TextView) screen.findViewById(R.id.incomingCallerStateTextView)).getText().toString());
    }

    @Test
    public void withTheBannerSettingTheOverlayDeclinesOrAnswers() throws Exception {
        NDialStart.addContact("Asha", "Rao", "+15550100");
        turnBannerOn();
        Telecom telecom = new Telecom();
        telecom.add("+15550100", Call.STATE_RINGING);
        // With the banner setting on, a ringing call starts no activity.
        assertNull(nextScreen());
        assertEquals(2, bannerStarts());
        // startCommand(0, 1) runs the banner service's onStartCommand with no flags and start id
        // 1; later calls pass start ids 2 and 3.
        telecom.banner.startCommand(0, 1);
        assertTrue(telecom.banner.get().isNotificationViewVisible);
        View banner = Telecom.overlays().get(0);
        assertEquals("Asha Rao", ((TextView) banner.findViewById(R.id.notificationCallerNameTextView)).getText().toString());
        // Decline turns into a rejectCall request for call 1 and takes the overlay away.
        banner.findViewById(R.id.notificationCallerDeclineButton).performClick();
        assertEquals(List.of("rejectCall 1 false"), telecom.requests);
        assertEquals(List.of(), Telecom.overlays());
        Telecom.idle();

        // The second call gets id 2, as the answer request below shows.
        Call second = telecom.add("+15550111", Call.STATE_RINGING);
        telecom.banner.startCommand(0, 2);
        // Answering from the banner sends answerCall 2 0, opens the ongoing screen and removes the
        // overlay.
        Telecom.overlays().get(0).findViewById(R.id.notificationCallerAnswerButton).performClick();
        assertEquals(List.of("rejectCall 1 false", "answerCall 2 0"), telecom.requests);
        assertEquals(OngoingCall.class.getName(), nextScreen());
        assertEquals(List.of(), Telecom.overlays());

        // Once the second call ends, a third rings and then turns active without any banner button
        // being pressed; that alone must open the ongoing screen and drop the overlay.
        telecom.setState(second, Call.STATE_DISCONNECTED);
        Call third = telecom.add("+15550122", Call.STATE_RINGING);
        telecom.banner.startCommand(0, 3);
        telecom.setState(third, Call.STATE_ACTIVE);
        assertEquals(OngoingCall.class.getName(), nextScreen());
        assertEquals(List.of(), Telecom.overlays());
    }

    @Test
    public void tappingTheBannerOpensTheScreenAndFlingingItUpDismissesIt() throws Exception {
        turnBannerOn();
        shadowOf(NDialStart.application().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                new SubscriptionInfo.Builder().setId(1).setDisplayName("Work").build());
        Telecom telecom = new Telecom();
        telecom.add("+15550100", Call.STATE_RINGING);
        // The last started service intent is handed to the banner, so it sees the extras the app
        // put into that start.
        List<Intent> starts = app.getAllStartedServices();
        telecom.banner.withIntent(starts.get(starts.size() - 1)).startCommand(0, 1);
        View body = Telecom.overlays().get(0).findViewById(R.id.notificationCallerLinearLayout);

        // A tap in place on the banner body opens the incoming screen with the subscription extras
        // and closes the overlay.
        touch(body, 40, 40);
        NDialStart.idleUntil(() -> true, 0);
        Intent opened = app.getNextStartedActivity();
        assertEquals(IncomingCall.class.getName(), opened.getComponent().getClassName());
        // simName comes from the Work subscription set above; the two extras are checked joined by
        // a space.
        assertEquals("Work (P)", opened.getStringExtra("simName") + " " + opened.getStringExtra("simId"));
        assertEquals(List.of(), Telecom.overlays());
        telecom.banner.startCommand(0, 2);
        // An upward drag of 150 px in 100 ms dismisses the overlay, and the empty requests list
        // shows it neither answers nor rejects the call.
        touch(Telecom.overlays().get(0).findViewById(R.id.notificationCallerLinearLayout), 300, 220, 150);
        assertEquals(List.of(), Telecom.overlays());
        assertEquals(List.of(), telecom.requests);
    }

    @Test
    public void blockedCallerIsRejectedWithoutAScreenAndLaterCallsStillRing() throws Exception {
        block("+15550100");
        Telecom telecom = new Telecom();
        telecom.add("+15550100", Call.STATE_RINGING);
        // The blacklisted number is rejected at once, before any screen opens.
        assertEquals(List.of("rejectCall 1 false"), telecom.requests);
        assertNull(nextScreen());
        // Only one banner start is recorded here, against 2 in the banner test, where the setting
        // is on.
        assertEquals(1, bannerStarts());

        // A number that is not blacklisted still opens the incoming screen, and no new request is
        // added.
        telecom.add("+15550111", Call.STATE_RINGING);
        assertEquals(IncomingCall.class.getName(), nextScreen());
        assertEquals(1, telecom.requests.size());
    }

    @Test
    public void blockListMatchesNumbersWrittenDifferently() throws Exception {
        // Blacklisted as "+1 555-0100" and "555 0199", the incoming +15550100 and +15550199 are
        // rejected as calls 1 and 2. +15550101, which differs in the last digit, rings.
        block("+1 555-0100");
        block("555 0199");
        Telecom telecom = new Telecom();
        for (String number : new String[]{"+15550100", "+15550199", "+15550101"}) {
            telecom.add(number, Call.STATE_RINGING);
        }
        assertEquals(List.of("rejectCall 1 false", "rejectCall 2 false"), telecom.requests);
    }

    @Test
    public void withheldCallerOnASimSerialAccountGetsTheBannerAndAMissedCallNote() throws Exception {
        // The blacklist holds a number, but the call below carries no number at all, so nothing
        // may be rejected.
        block("+15550100");
        turnBannerOn();
        Telecom telecom = new Telecom();
        // Added straight to the shadow service with no handle, on a phone account whose id is the
        // digit string given here rather than a subscription id.
        shadowOf(telecom.service).addCall(new ParcelableCall.ParcelableCallBuilder().setId("1").setState(Call.STATE_RINGING)
                .setAccountHandle(new PhoneAccountHandle(Telecom.SIM.getComponentName(), "89014103211118510720"))
                .setDisconnectCause(new DisconnectCause(DisconnectCause.UNKNOWN))
                .setChildCallIds(List.of()).setConferenceableCallIds(List.of()).createParcelableCall());
        Telecom.idle();
        assertEquals(List.of(), telecom.requests);
        telecom.banner.startCommand(0, 1);
        assertEquals("Unknown", ((TextView) Telecom.overlays().get(0).findViewById(R.id.notificationCallerNameTextView)).getText().toString());

        // Built directly for the withheld call; the text names it Unknown, as the banner did.
        IncomingNotificationHelper.createMissedCallNotification(telecom.service, telecom.service.getCalls().get(0));
        Notification missed = shadowOf(NDialStart.application().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("You have missed calls from Unknown", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void missedCallPostsANotificationThatOpensTheCallLog() throws Exception {
        NDialStart.addContact("Asha", "Rao", "+15550100");
        Telecom telecom = new Telecom();
        NotificationManager notifications = NDialStart.application().getSystemService(NotificationManager.class);
        // The saved number shows as the contact's name, and the unsaved one as the number itself.
        String[] expected = {"You have missed calls from Asha Rao", "You have missed calls from +15550199"};
        String[] numbers = {"+15550100", "+15550199"};
        for (int i = 0; i < 2; i++) {
            // Each call rings and is then disconnected as missed; a second of main looper time
            // lets the notification post before it is read.
            telecom.disconnect(telecom.add(numbers[i], Call.STATE_RINGING), DisconnectCause.MISSED);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            Notification missed = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("missed_calls_channel", missed.getChannelId());
            assertEquals(expected[i], missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        // Clears earlier starts so the next check sees only the one the notification's content
        // intent makes.
        app.clearNextStartedActivities();
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        assertEquals(CallLogs.class.getName(), nextScreen());
    }

    @Test
    public void whenTheLastCallGoesTheServiceLetsGoAndTheScreensClose() throws Exception {
        Telecom telecom = new Telecom();
        Call call = telecom.add("+15550100", Call.STATE_RINGING);
        // The incoming screen is built from the intent the ringing call started.
        ActivityController<IncomingCall> screen = Robolectric.buildActivity(IncomingCall.class, app.getNextStartedActivity()).setup();
        NDialStart.idleUntil(() -> false, 300);
        // Pausing the screen while the call still rings brings up one overlay.
        screen.pause();
        assertEquals(1, Telecom.overlays().size());

        // After a remote hang-up of the only call, the call list, the overlays and the screen all
        // go, three service connections are unbound and the banner service is stopped.
        telecom.disconnect(call, DisconnectCause.REMOTE);
        assertEquals(List.of(), telecom.service.getCalls());
        assertEquals(List.of(), Telecom.overlays());
        assertTrue(screen.get().isFinishing());
        assertEquals(3, app.getUnboundServiceConnections().size());
        assertEquals(IncomingCallBanner.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // Destroys the call service only after the checks on its unbinding.
        telecom.controller.destroy();
    }

    @Test
    public void serviceBoundWithoutACallIsDestroyedCleanly() throws Exception {
        // Passes as long as destroying a service that never got a call throws nothing.
        new Telecom().controller.destroy();
    }
}
