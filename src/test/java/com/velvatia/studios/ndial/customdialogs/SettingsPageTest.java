/*
 * Robolectric tests for SettingsPage, the dialog fragment that an upward swipe opens, and for how
 * its buttons change other screens. swipeUp sends a touch gesture to a screen's root layout and
 * finds the fragment by its "SettingsPageDialog" tag. click presses a page button and drains the
 * main looper so its effects land. started empties the record of activity starts and returns the
 * first one with a component, so calling it before an action discards earlier launches. call hands
 * a built telecom Call to a CallService. setUp registers providers and holds the dialer role
 * before any screen opens.
 */
package com.velvatia.studios.ndial.customdialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.ParcelableCall;
import android.telecom.Phone;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.QuickMessages;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.AddContacts;
import com.velvatia.studios.ndial.contacts.BlockedContacts;
import com.velvatia.studios.ndial.contacts.CallForwarding;
import com.velvatia.studios.ndial.contacts.CallLogs;
import com.velvatia.studios.ndial.contacts.CallLogsDetails;
import com.velvatia.studios.ndial.contacts.Contacts;
import com.velvatia.studios.ndial.contacts.Dialpad;
import com.velvatia.studios.ndial.contacts.FavoriteContacts;
import com.velvatia.studios.ndial.contacts.UpdateContacts;
import com.velvatia.studios.ndial.handlingcalls.IncomingCall;
import com.velvatia.studios.ndial.handlingcalls.OngoingCall;
import com.velvatia.studios.ndial.ndialguide.NDialGuide;
import com.velvatia.studios.ndial.services.CallService;
import com.velvatia.studios.ndial.services.IncomingCallBanner;
import com.velvatia.studios.ndial.services.OngoingCallNotificationService;
import com.velvatia.studios.ndial.services.TestOutgoingCallCustomNotificationService;
import com.velvatia.studios.ndial.stubs.NDialStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    @Before
    public void setUp() {
        NDialStart.registerProviders();
        NDialStart.holdDialerRole();
    }

    /** Flings upward over the root view, as a finger would, and returns the settings page it opens. */
    private static SettingsPage swipeUp(Activity screen, int rootId) {
        // The gesture is DOWN at y 800, MOVE at 700 and 600, and UP at 500, all at x 200 and 30 ms
        // apart. That is 300 px of upward travel in 90 ms. Index 0 maps to DOWN, the last index to
        // UP, and the rest to MOVE.
        View root = screen.findViewById(rootId);
        long t = SystemClock.uptimeMillis();
        float[] ys = {800, 700, 600, 500};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 30L * i, action, 200, ys[i], 0));
        }
        // Idling lets the fragment transaction run, so the tag lookup can find the page.
        shadowOf(Looper.getMainLooper()).idle();
        return shownPage(screen);
    }

    private static SettingsPage shownPage(Activity screen) {
        // Returns null when no page is showing, which the swipe test checks for.
        return (SettingsPage) ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentByTag("SettingsPageDialog");
    }

    private static Activity open(Class<? extends Activity> screen) {
        return NDialStart.start(new Intent(NDialStart.application(), screen));
    }

    private static void click(SettingsPage page, int buttonId) {
        page.requireView().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen that the app started last, leaving out the system's permission requests. */
    private static Class<?> started() {
        Class<?> screen = null;
        // The loop runs until the record is empty, so every pending start is consumed. Intents
        // with no component are consumed too but never chosen.
        for (Intent next; (next = shadowOf(NDialStart.application()).getNextStartedActivity()) != null; ) {
            if (screen == null && next.getComponent() != null) {
                try {
                    screen = Class.forName(next.getComponent().getClassName());
                } catch (ClassNotFoundException e) {
                    // An unknown class name is rethrown unchecked, so the test fails on the spot.
                    throw new IllegalStateException(e);
                }
            }
        }
        return screen;
    }

    private static boolean isDark(View root) {
        // Expects the root background to be a ColorDrawable. Dark means exactly the black color
        // resource.
        return ((ColorDrawable) root.getBackground()).getColor() == root.getContext().getColor(R.color.black);
    }

    private static String firstText(RecyclerView list) {
        // Waits up to 5000 ms for an adapter and at least one row before reading the first row's
        // name.
        NDialStart.idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0, 5000);
        return ((TextView) list.getChildAt(0).findViewById(R.id.contactsNameTextView)).getText().toString();
    }

    /** Hands a call in the given state on SIM "1" to a fresh CallService, as Telecom would, while unlocked. */
    private static void call(int state) {
        // Robolectric hands the bound notification services no binder, so they stay unbound here.
        for (Class<?> notice : new Class<?>[]{OngoingCallNotificationService.class, IncomingCallBanner.class,
                TestOutgoingCallCustomNotificationService.class}) {
            shadowOf(NDialStart.application()).declareComponentUnbindable(new ComponentName(NDialStart.application(), notice));
        }
        // setupService takes CallService through its creation lifecycle. The Call is built through
        // its hidden constructor with no Phone and no adapter, id "1", and the app's package.
        CallService service = Robolectric.setupService(CallService.class);
        Call call = ReflectionHelpers.callConstructor(Call.class, from(Phone.class, null), from(String.class, "1"),
                from(InCallAdapter.class, null), from(String.class, NDialStart.application().getPackageName()), from(int.class, 35));
        // The details carry id "1", the given state, empty child and conferenceable lists, the
        // number tel:+15550100, and an account handle on CallService with id "1".
        shadowOf(call).setDetails(Call.Details.createFromParcelableCall(new ParcelableCall.ParcelableCallBuilder().setId("1")
                .setState(state).setChildCallIds(List.of()).setConferenceableCallIds(List.of()).setHandle(Uri.parse("tel:+15550100"))
                .setAccountHandle(new PhoneAccountHandle(new ComponentName(NDialStart.application(), CallService.class), "1"))
                .createParcelableCall()));
        // The call is registered with the shadow first and then passed to onCallAdded, so the
        // service sees it in its list. The idle afterwards runs posted work such as starting
        // screens or services.
        shadowOf(service).addCall(call);
        service.onCallAdded(call);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void swipingUpOnEachScreenOpensSettings() {
        // Each row pairs a screen class with the id of the root layout to swipe on.
        Object[][] screens = {{CallLogs.class, R.id.recentsLinearLayout}, {Contacts.class, R.id.contactsLinearLayout},
                {Dialpad.class, R.id.dialpadLinearLayoutView}, {FavoriteContacts.class, R.id.favoriteContactsLinearLayout},
                {CallLogsDetails.class, R.id.callLogsDetailsLinearLayout}, {AddContacts.class, R.id.addContactsLinearLayout},
                {UpdateContacts.class, R.id.updateContactsLinearLayout}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            SettingsPage page = swipeUp(open((Class<? extends Activity>) screen[0]), (Integer) screen[1]);
            // The class name serves as the failure message, so a failure names the screen that did
            // not open the page.
            assertTrue(screen[0].toString(), page != null && page.getDialog().isShowing());
        }
    }

    @Test
    public void themeSwitchesScreensPagesAndDialogs() {
        Activity callLogs = open(CallLogs.class);
        SettingsPage page = swipeUp(callLogs, R.id.recentsLinearLayout);
        assertFalse(isDark(page.requireView()));
        // The dark button recreates CallLogs: the old instance is destroyed and getInstance
        // returns its replacement. The page reappears on that replacement already dark.
        click(page, R.id.settingsSetThemeDarkButton);
        assertTrue(callLogs.isDestroyed());
        assertTrue(isDark(CallLogs.getInstance().findViewById(R.id.main)));
        page = shownPage(CallLogs.getInstance());
        assertTrue(isDark(page.requireView()));
        click(page, R.id.settingsAboutUIButton);
        // The About dialog's content view is dark too, and a newly opened Contacts screen follows
        // the same theme.
        assertTrue(isDark(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)));
        assertTrue(isDark(open(Contacts.class).findViewById(R.id.main)));
        // QuickMessages sets a layout only for "light", "dark" or no value: those are all the page writes.
        SharedPreferences settings = NDialStart.application().getSharedPreferences("NDialSettingsPage", 0);
        assertEquals("dark", settings.getString("AppTheme", null));
        // QuickMessages shows the stored theme through its black status bar.
        assertEquals(callLogs.getColor(R.color.black), open(QuickMessages.class).getWindow().getStatusBarColor());
        // The page used here is the one on the recreated CallLogs. The system choice removes the
        // AppTheme key rather than storing a value, and both the screen and the page turn light.
        click(page, R.id.settingsSetThemeSystemButton);
        assertFalse(settings.contains("AppTheme"));
        assertFalse(isDark(CallLogs.getInstance().findViewById(R.id.main)));
        assertFalse(isDark(shownPage(CallLogs.getInstance()).requireView()));
    }

    @Test
    public void nameOrderShowsInContacts() {
        // A single contact makes it the first row. Each sort button changes the name order on a
        // freshly opened Contacts, for example "Rao Asha" for last-to-first.
        NDialStart.addContact("Asha", "Rao", "+15550100");
        Activity contacts = open(Contacts.class);
        SettingsPage page = swipeUp(contacts, R.id.contactsLinearLayout);
        click(page, R.id.settingsSortOrderLastToFirstButton);
        assertEquals("Rao Asha", firstText(open(Contacts.class).findViewById(R.id.contactsRecyclerView)));
        click(page, R.id.settingsSortOrderFirstToLastButton);
        assertEquals("Asha Rao", firstText(open(Contacts.class).findViewById(R.id.contactsRecyclerView)));
    }

    @Test
    public void startPageIsWhereCallLogsOpens() {
        SettingsPage page = swipeUp(open(CallLogs.class), R.id.recentsLinearLayout);
        Object[][] choices = {{R.id.settingsSetDefaultDialpadButton, Dialpad.class},
                {R.id.settingsSetDefaultContactsButton, Contacts.class},
                {R.id.settingsSetDefaultFavoritesButton, FavoriteContacts.class}, {R.id.settingsSetDefaultRecentsButton, null}};
        for (Object[] choice : choices) {
            // started clears the queue after each click, so the next started call sees only what
            // opening CallLogs launched. A chosen start page is launched while CallLogs finishes.
            // The Recents choice launches nothing and leaves CallLogs running.
            click(page, (Integer) choice[0]);
            started();
            Activity callLogs = open(CallLogs.class);
            assertEquals(choice[1], started());
            assertEquals(choice[1] != null, callLogs.isFinishing());
        }
    }

    @Test
    public void simChoiceDecidesTheDialpadCall() {
        // Marks the SIM as ready and registers two call-provider accounts, both enabled, so the
        // dialpad sees two SIMs.
        shadowOf(NDialStart.application().getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        TelecomManager telecom = NDialStart.application().getSystemService(TelecomManager.class);
        PhoneAccountHandle[] sims = new PhoneAccountHandle[2];
        for (int i = 0; i < 2; i++) {
            sims[i] = new PhoneAccountHandle(new ComponentName(NDialStart.application(), CallLogs.class), "sim" + i);
            telecom.registerPhoneAccount(PhoneAccount.builder(sims[i], "SIM " + i).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
            shadowOf(telecom).enablePhoneAccount(sims[i], true);
        }
        Activity dialpad = open(Dialpad.class);
        SettingsPage page = swipeUp(dialpad, R.id.dialpadLinearLayoutView);
        // Always-ask comes first and expects a DualSimDialog with no new call. The SIM-two and
        // SIM-one choices then expect the last call's account to be sims[1] and then sims[0].
        Object[][] choices = {{R.id.settingsSimSelectionAlwaysAskButton, null}, {R.id.settingsSimSelectionSimTwoButton, sims[1]},
                {R.id.settingsSimSelectionSimOneButton, sims[0]}};
        for (Object[] choice : choices) {
            click(page, (Integer) choice[0]);
            ((TextView) dialpad.findViewById(R.id.dialogDialedNumbersTextView)).setText("5550100");
            // Counting calls before the press makes the always-ask check independent of any calls
            // placed earlier.
            int callsBefore = shadowOf(telecom).getAllOutgoingCalls().size();
            dialpad.findViewById(R.id.mainActivityPlaceCallButton).performClick();
            if (choice[1] == null) {
                assertTrue(ShadowDialog.getLatestDialog() instanceof DualSimDialog);
                assertEquals(callsBefore, shadowOf(telecom).getAllOutgoingCalls().size());
            } else {
                assertEquals(choice[1], shadowOf(telecom).getLastOutgoingCall().extras
                        .getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
            }
        }
    }

    @Test
    public void callBannerReplacesTheIncomingScreen() {
        SettingsPage page = swipeUp(open(CallLogs.class), R.id.recentsLinearLayout);
        // The banner button acts as a toggle. When it is on, a ringing call starts the
        // IncomingCallBanner service and no activity. After the second click, a ringing call
        // starts the IncomingCall screen.
        click(page, R.id.settingsCallBannerButton);
        started();
        call(Call.STATE_RINGING);
        assertEquals(IncomingCallBanner.class.getName(), shadowOf(NDialStart.application()).getNextStartedService().getComponent().getClassName());
        assertNull(started());
        click(page, R.id.settingsCallBannerButton);
        call(Call.STATE_RINGING);
        assertEquals(IncomingCall.class, started());
    }

    @Test
    public void quickNoteSettingHidesTheOngoingCallNote() {
        SettingsPage page = swipeUp(open(CallLogs.class), R.id.recentsLinearLayout);
        // An active call exists before OngoingCall opens. The quick-note button toggles: the first
        // click hides the notes section and the second shows it again.
        call(Call.STATE_ACTIVE);
        click(page, R.id.settingsQuickNoteEnableButton);
        assertEquals(View.GONE, open(OngoingCall.class).findViewById(R.id.quickNotesLinearLayout).getVisibility());
        click(page, R.id.settingsQuickNoteEnableButton);
        assertEquals(View.VISIBLE, open(OngoingCall.class).findViewById(R.id.quickNotesLinearLayout).getVisibility());
    }

    @Test
    public void linksOpenTheirPages() {
        SettingsPage page = swipeUp(open(CallLogs.class), R.id.recentsLinearLayout);
        // Discards the launches made while opening CallLogs, so each link click is checked on its
        // own.
        started();
        Object[][] links = {{R.id.settingsQuickMessagesButton, QuickMessages.class},
                {R.id.settingsCallsCallForwardingButton, CallForwarding.class},
                {R.id.settingsCallsBlockedContactsButton, BlockedContacts.class}, {R.id.settingsNDialGuideButton, NDialGuide.class}};
        for (Object[] link : links) {
            click(page, (Integer) link[0]);
            assertEquals(link[1], started());
        }
        click(page, R.id.settingsNDialGuideButton);
        // The guide is launched from a second click on its link. Back is disabled on the first
        // page, and close finishes the guide without starting anything else.
        Activity guide = NDialStart.start(shadowOf(NDialStart.application()).getNextStartedActivity());
        assertFalse(guide.findViewById(R.id.tutorialBackButton).isEnabled());
        guide.findViewById(R.id.tutorialCloseButton).performClick();
        assertTrue(guide.isFinishing());
        assertNull(started());
    }

    @Test
    public void aboutPageOpensItsLinks() {
        SettingsPage page = swipeUp(open(CallLogs.class), R.id.recentsLinearLayout);
        click(page, R.id.settingsAboutUIButton);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The About dialog fills the window's full height.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, about.getWindow().getAttributes().height);
        // Clears earlier launches, so each button's ACTION_VIEW intent is the next one recorded
        // and its data must equal the matching entry in links.
        started();
        String[] links = {"https://discord.com/invite/exampleinvite", "https://twitter.com/exampleuser", "https://studio.example",
                "https://ko-fi.com/examplestudio/goal?g=1"};
        int[] buttons = {R.id.aboutDiscordButton, R.id.aboutXButton, R.id.aboutWebsiteButton, R.id.aboutKofiButton};
        for (int i = 0; i < 4; i++) {
            about.findViewById(buttons[i]).performClick();
            Intent view = shadowOf(NDialStart.application()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getDataString());
        }
    }
}
