/*
 * Robolectric tests for DualSimDialog and DualNumbersDialog, hosted on a Dialpad activity that
 * setUp starts after registering providers and holding the dialer role. twoSims supplies the SIM
 * accounts, and the "NDialSettingsPage" preferences set the SIM rule. Results are read from the
 * shadow TelecomManager's outgoing calls, whose extras carry the chosen phone account handle.
 * DualNumbersDialog feeds the same SIM rules: with no ready SIM it shows a toast, with a default
 * SIM it calls directly, and with always-ask or no setting it opens a DualSimDialog.
 */
package com.velvatia.studios.ndial.customdialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.Dialpad;
import com.velvatia.studios.ndial.stubs.NDialStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DualDialogsTest {
    private Activity dialpad;
    /**
     * The preferences file whose SIM keys the tests write, read back to check what a dialog
     * stored.
     */
    private SharedPreferences settings;
    /**
     * Shadow of the activity's TelecomManager, used to inspect the calls the dialogs place.
     */
    private ShadowTelecomManager telecom;

    @Before
    public void setUp() {
        NDialStart.registerProviders();
        NDialStart.holdDialerRole();
        dialpad = NDialStart.start(new Intent(NDialStart.application(), Dialpad.class));
        settings = dialpad.getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);
        telecom = shadowOf(dialpad.getSystemService(TelecomManager.class));
    }

    /**
     * Marks the SIM as ready and registers two enabled accounts labelled "SIM 1" and "SIM 2" with
     * ids sim1 and sim2. Handles come back in order, so index 0 is SIM 1.
     */
    private PhoneAccountHandle[] twoSims() {
        shadowOf(dialpad.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        PhoneAccountHandle[] handles = new PhoneAccountHandle[2];
        for (int i = 0; i < 2; i++) {
            handles[i] = new PhoneAccountHandle(new ComponentName(dialpad, "Sim"), "sim" + (i + 1));
            dialpad.getSystemService(TelecomManager.class).registerPhoneAccount(
                    new PhoneAccount.Builder(handles[i], "SIM " + (i + 1)).setIsEnabled(true).build());
        }
        return handles;
    }

    private PhoneAccountHandle lastCallAccount() {
        // The account a call used is read from its EXTRA_PHONE_ACCOUNT_HANDLE extra.
        return telecom.getLastOutgoingCall().extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE);
    }

    @Test
    public void simChoiceCallsOnTheTappedSimAndRemembersItWhenAsked() {
        PhoneAccountHandle[] sims = twoSims();
        // Both always-ask and SIM-one default are set, yet a dialog built directly is still shown.
        // Tapping SIM 1 without "remember" calls on sims[0] and leaves setSimAlwaysAsk untouched.
        settings.edit().putString("setSimAlwaysAsk", "true").putString("setSimOneDefault", "true").commit();
        DualSimDialog dialog = new DualSimDialog(dialpad, "5550100");
        dialog.show();
        assertEquals("SIM 1", ((TextView) dialog.findViewById(R.id.simOneTextView)).getText().toString());
        assertEquals("SIM 2", ((TextView) dialog.findViewById(R.id.simTwoTextView)).getText().toString());
        dialog.findViewById(R.id.simSelectionIDOne).performClick();
        assertEquals(sims[0], lastCallAccount());
        assertFalse(dialog.isShowing());
        assertEquals("true", settings.getString("setSimAlwaysAsk", null));

        dialog = new DualSimDialog(dialpad, "5550100");
        dialog.show();
        // "Remember" is toggled before choosing SIM 2, so the choice is stored as setSimTwoDefault
        // and the other two keys are removed. The address "tel:5550100" shows the number passed
        // through unchanged.
        dialog.findViewById(R.id.simRememberChoiceButton).performClick();
        dialog.findViewById(R.id.simSelectionIDTwo).performClick();
        assertEquals("tel:5550100", telecom.getLastOutgoingCall().address.toString());
        assertEquals(sims[1], lastCallAccount());
        assertEquals("true", settings.getString("setSimTwoDefault", null));
        assertNull(settings.getString("setSimOneDefault", null));
        assertNull(settings.getString("setSimAlwaysAsk", null));
    }

    @Test
    public void twoNumbersShowBothAndCallTheTappedOneBySimRules() {
        DualNumbersDialog dialog = new DualNumbersDialog(dialpad, "+15550122", "+15550133");
        dialog.show();
        assertEquals("+15550122", ((TextView) dialog.findViewById(R.id.dualNumberDialogFirstMobileTextView)).getText().toString());
        assertEquals("+15550133", ((TextView) dialog.findViewById(R.id.dualNumberDialogSecondMobileTextView)).getText().toString());
        // Before twoSims runs, no SIM is ready, so tapping a number only shows a toast.
        dialog.findViewById(R.id.dualNumberDialogFirstMobileButton).performClick();
        assertEquals("No SIM card available", ShadowToast.getTextOfLatestToast());

        PhoneAccountHandle[] sims = twoSims();
        // With setSimTwoDefault set, the second number is dialed directly on sims[1] and the
        // dialog dismisses itself.
        settings.edit().putString("setSimTwoDefault", "true").commit();
        dialog = new DualNumbersDialog(dialpad, "+15550122", "+15550133");
        dialog.show();
        dialog.findViewById(R.id.dualNumberDialogSecondMobileButton).performClick();
        assertEquals("+15550133", telecom.getOnlyOutgoingCall().address.getSchemeSpecificPart());
        assertEquals(sims[1], lastCallAccount());
        assertFalse(dialog.isShowing());

        settings.edit().putString("setSimAlwaysAsk", "true").commit();
        // setSimAlwaysAsk is added on top of setSimTwoDefault, and always-ask wins, so a
        // DualSimDialog opens. The buttons work even though this DualNumbersDialog is never shown.
        new DualNumbersDialog(dialpad, "+15550122", "+15550133").findViewById(R.id.dualNumberDialogFirstMobileButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DualSimDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        settings.edit().clear().commit(); // no SIM setting: the choice is offered
        // The second number keeps its parentheses, spaces and dash when dialed. The tap on SIM 2
        // in the offered dialog decides the account.
        new DualNumbersDialog(dialpad, "+15550122", "(555) 555-0133").findViewById(R.id.dualNumberDialogSecondMobileButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.simSelectionIDTwo).performClick();
        assertEquals("(555) 555-0133", telecom.getLastOutgoingCall().address.getSchemeSpecificPart());
        assertEquals(sims[1], lastCallAccount());
    }
}
