/*
 * Checks how the guide activity handles a dial intent for each SIM setup and saved SIM preference.
 * Setup registers the providers, gives the app the dialer role and marks the SIM ready. The test
 * then adds SIMs and changes preferences step by step, and after each dial it reads back the call
 * placed through the shadowed TelecomManager. The steps share one app, so each one builds on the
 * SIMs and preferences left by the step before.
 */
package com.velvatia.studios.ndial.ndialguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.customdialogs.DualSimDialog;
import com.velvatia.studios.ndial.stubs.NDialStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class DialIntentTest {
    private final Context app = NDialStart.application();
    /**
     * Holds up to two phone account handles, filled by addSim, so assertions can compare them with
     * the account attached to each placed call.
     */
    private final PhoneAccountHandle[] sims = new PhoneAccountHandle[2];

    @Before
    public void setUp() {
        NDialStart.registerProviders();
        NDialStart.holdDialerRole();
        // A ready SIM state is set here so the guide has a usable SIM when the test dials.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
    }

    private void addSim(int i) {
        // Index i gives account id "sim1" or "sim2" and label "SIM 1" or "SIM 2"; the account is
        // registered as enabled so the guide can pick it.
        sims[i] = new PhoneAccountHandle(new ComponentName(app, "Sim"), "sim" + (i + 1));
        app.getSystemService(TelecomManager.class).registerPhoneAccount(
                new PhoneAccount.Builder(sims[i], "SIM " + (i + 1)).setIsEnabled(true).build());
    }

    private static Activity dial(String number) {
        // An explicit class name sends the ACTION_DIAL tel: intent straight to the guide, and
        // NDialStart.start returns the activity it launched.
        return NDialStart.start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number))
                .setClassName(NDialStart.application(), NDialGuide.class.getName()));
    }

    @Test
    public void dialIntentAsksBeforeCallingOrOffersTheSimChoice() {
        addSim(0);
        Activity guide = dial("5550123");
        // With a single SIM, the guide shows a confirmation dialog whose message repeats the
        // dialed number.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Call 5550123?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is always false, so this serves only as a bounded wait of up to 100 ms
        // that lets the call be placed.
        NDialStart.idleUntil(() -> false, 100);
        // getOnlyOutgoingCall also checks that exactly one call has been placed so far; later
        // steps use getLastOutgoingCall because calls accumulate.
        ShadowTelecomManager.OutgoingCallRecord placed = shadowOf(app.getSystemService(TelecomManager.class)).getOnlyOutgoingCall();
        assertEquals("5550123", placed.address.getSchemeSpecificPart());
        assertEquals(sims[0], placed.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        assertTrue(guide.isFinishing());

        addSim(1);
        // With two SIMs and this preference set, the confirmed call must go out on the second
        // account.
        app.getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE).edit().putString("setSimTwoDefault", "true").commit();
        dial("5550124");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NDialStart.idleUntil(() -> false, 100);
        placed = shadowOf(app.getSystemService(TelecomManager.class)).getLastOutgoingCall();
        assertEquals("5550124", placed.address.getSchemeSpecificPart());
        assertEquals(sims[1], placed.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));

        // setSimTwoDefault is still stored here, so the dual-SIM dialog appearing shows that
        // always-ask takes precedence over the default SIM.
        app.getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE).edit().putString("setSimAlwaysAsk", "true").commit();
        Activity asking = dial("5550125");
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(choice instanceof DualSimDialog);
        assertTrue(choice.isShowing());
        // The guide stays open while the SIM choice is pending and only finishes after a SIM is
        // picked.
        assertFalse(asking.isFinishing());
        choice.findViewById(R.id.simSelectionIDOne).performClick();
        NDialStart.idleUntil(() -> false, 100);
        placed = shadowOf(app.getSystemService(TelecomManager.class)).getLastOutgoingCall();
        assertEquals("5550125", placed.address.getSchemeSpecificPart());
        assertEquals(sims[0], placed.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        assertTrue(asking.isFinishing());

        app.getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE).edit().clear().commit(); // no SIM setting: asked too
        dial("5550126");
        ShadowDialog.getLatestDialog().findViewById(R.id.simSelectionIDTwo).performClick();
        placed = shadowOf(app.getSystemService(TelecomManager.class)).getLastOutgoingCall();
        assertEquals("5550126", placed.address.getSchemeSpecificPart());
        assertEquals(sims[1], placed.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }
}
