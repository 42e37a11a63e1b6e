/*
 * Checks where the app's launcher entry leads, with and without the dialer role. Setup registers
 * the providers, and each test seeds contacts, call history or the role before launching. With the
 * role, the guide finishes and the call log lists the seeded calls. Without it, the guide stays
 * open and its main button requests the dialer role.
 */
package com.velvatia.studios.ndial.ndialguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.provider.CallLog;
import android.widget.Button;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.CallLogs;
import com.velvatia.studios.ndial.stubs.NDialStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        NDialStart.registerProviders();
    }

    @Test
    public void launcherWithTheRoleEndsOnTheCallLog() {
        NDialStart.addContact("Asha", "Rao", "+15550100");
        long now = System.currentTimeMillis();
        NDialStart.addCall("+15550100", "Asha Rao", CallLog.Calls.INCOMING_TYPE, now, 95);
        // Three days earlier: 3 * 86,400,000 ms = 259,200,000 ms before now, so this row must not
        // carry the "Today" label.
        NDialStart.addCall("+15550199", null, CallLog.Calls.OUTGOING_TYPE, now - 3 * 86_400_000L, 10);
        NDialStart.holdDialerRole();

        Activity guide = NDialStart.launch();
        assertTrue(guide instanceof NDialGuide);
        assertTrue(guide.isFinishing());
        // The guide finishes on its own, so the helper follows its next started activity to reach
        // the call log screen.
        Activity screen = NDialStart.followToCallLogs(guide);

        assertTrue(screen instanceof CallLogs);
        List<String> rows = NDialStart.shownCallRows(screen);
        assertEquals(2, rows.size());
        // The newest call comes first; the assertion message prints the whole row when the prefix
        // does not match.
        assertTrue(rows.get(0), rows.get(0).startsWith("Today | Call | Asha Rao | Incoming Call"));
        assertTrue(rows.get(1), rows.get(1).contains("+15550199 | Outgoing Call"));
    }

    @Test
    public void withoutTheRoleTheGuideAsksForIt() {
        Activity guide = NDialStart.launch();

        assertFalse(guide.isFinishing());
        // The guide reuses the tutorial back button as its main button, and without the role it
        // shows the set-as-default title.
        Button mainButton = guide.findViewById(R.id.tutorialBackButton);
        assertEquals(guide.getString(R.string.tutorial_set_as_default_title), mainButton.getText().toString());
        mainButton.performClick();
        // The role request is started for a result, so it is read from the queue of activities
        // started for result.
        Intent request = shadowOf(guide).getNextStartedActivityForResult().intent;
        assertNotNull(request);
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.getAction());
        assertEquals(RoleManager.ROLE_DIALER, request.getStringExtra(Intent.EXTRA_ROLE_NAME));
    }
}
