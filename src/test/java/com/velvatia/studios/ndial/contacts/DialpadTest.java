/*
 * Robolectric tests for the Dialpad screen: the keypad edits the number field at its cursor, typed
 * digits filter a predictions list by number or by keypad letters of the name, and the call button
 * or a tapped prediction dials under the SIM rules. type, clearAndType and call drive the real
 * buttons on the screen that open() stored, so open() must run first in each test. SIM accounts
 * come from sims() and the SIM choice from setting(); placed calls are read back from the telecom
 * shadow, and started intents, dialogs and toasts from Robolectric's records. setUp seeds Asha Rao
 * (+15550100) and Ben Cole (+15550111) for every test.
 */
package com.velvatia.studios.ndial.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.ContactAdder;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.customdialogs.DualNumbersDialog;
import com.velvatia.studios.ndial.customdialogs.DualSimDialog;
import com.velvatia.studios.ndial.modelclasses.AddContactsModelClass;
import com.velvatia.studios.ndial.stubs.NDialStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // tall enough for the predictions card to show every row
public class DialpadTest {
    /**
     * Indexed by digit value, so KEYS[c - '0'] finds the button for '0' to '9'; the 0 key also
     * gives '+' on a long press.
     */
    private static final int[] KEYS = {R.id.dialogNumberButton0AndPlus, R.id.dialogNumberButton1, R.id.dialogNumberButton2,
            R.id.dialogNumberButton3, R.id.dialogNumberButton4, R.id.dialogNumberButton5, R.id.dialogNumberButton6,
            R.id.dialogNumberButton7, R.id.dialogNumberButton8, R.id.dialogNumberButton9};

    private Dialpad dialpad;
    private EditText number;

    @Before
    public void setUp() {
        NDialStart.registerProviders();
        NDialStart.holdDialerRole();
        NDialStart.addContact("Asha", "Rao", "+15550100");
        NDialStart.addContact("Ben", "Cole", "+15550111");
    }

    /**
     * Waits for the predictions adapter so the list exists before typing, then keeps the screen
     * and its number field for the helpers.
     */
    private void open() {
        dialpad = (Dialpad) NDialStart.start(new Intent(NDialStart.application(), Dialpad.class));
        RecyclerView list = dialpad.findViewById(R.id.dialpadPredictiveContactsRecyclerView);
        NDialStart.idleUntil(() -> list.getAdapter() != null, 5000);
        number = dialpad.findViewById(R.id.dialogDialedNumbersTextView);
    }

    private void type(String keys) {
        for (char c : keys.toCharArray()) {
            // Only digits, '*' and '#' are mapped; any other character would index outside KEYS.
            int id = c == '*' ? R.id.dialogNumberStar : c == '#' ? R.id.dialogNumberButtonHashtag : KEYS[c - '0'];
            dialpad.findViewById(id).performClick();
        }
    }

    private void clearAndType(String keys) {
        // A long press on backspace empties the whole field, as
        // keysEditAtTheCursorAndAddContactTakesTheNumber checks.
        dialpad.findViewById(R.id.dialogBackspaceButton).performLongClick();
        type(keys);
    }

    private List<ShadowTelecomManager.OutgoingCallRecord> call(String keys) {
        clearAndType(keys);
        dialpad.findViewById(R.id.mainActivityPlaceCallButton).performClick();
        // Returns every outgoing call recorded so far, not only this one, which is why later
        // checks index into the list.
        return shadowOf(dialpad.getSystemService(TelecomManager.class)).getAllOutgoingCalls();
    }

    /** Registers the given number of SIM accounts with a ready SIM, and returns their handles. */
    static PhoneAccountHandle[] sims(int count) {
        Context app = NDialStart.application();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        PhoneAccountHandle[] handles = new PhoneAccountHandle[count];
        for (int i = 0; i < count; i++) {
            // Handles are named sim1 to simN, so sims(2) after sims(1) registers the sim1 handle
            // again along with sim2.
            handles[i] = new PhoneAccountHandle(new ComponentName(app, "Sim"), "sim" + (i + 1));
            app.getSystemService(TelecomManager.class).registerPhoneAccount(
                    new PhoneAccount.Builder(handles[i], "SIM " + (i + 1)).setIsEnabled(true).build());
        }
        return handles;
    }

    private static void setting(String key) {
        // All three SIM keys are removed before one is set, so exactly one choice is stored.
        NDialStart.application().getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE).edit()
                .remove("setSimOneDefault").remove("setSimTwoDefault").remove("setSimAlwaysAsk")
                .putString(key, "true").commit();
    }

    private List<String> shownRows() {
        RecyclerView list = dialpad.findViewById(R.id.dialpadPredictiveContactsRecyclerView);
        // The condition never holds, so this idles for the full 300 ms to let the filter settle
        // before the rows are read.
        NDialStart.idleUntil(() -> false, 300);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.dialpadPredictiveContactsPersonName)).getText().toString());
        }
        return rows;
    }

    @Test
    public void keysEditAtTheCursorAndAddContactTakesTheNumber() {
        open();
        type("125");
        // Placing the cursor between "12" and "5" shows that keys insert at the cursor, not at the
        // end.
        number.setSelection(2);
        type("*");
        // A long press on 0 inserts '+' after the '*', giving "12*+5"; backspace then deletes the
        // character before the cursor, the '+'.
        dialpad.findViewById(R.id.dialogNumberButton0AndPlus).performLongClick();
        assertEquals("12*+5", number.getText().toString());
        dialpad.findViewById(R.id.dialogBackspaceButton).performClick();
        assertEquals("12*5", number.getText().toString());
        number.setSelection(4);
        type("#");
        // The add-contact button passes the field's text, "12*5#", as "contactNumberByIntent".
        dialpad.findViewById(R.id.dialogAddContactButton).performClick();
        Intent add = shadowOf(dialpad).getNextStartedActivity();
        assertEquals(AddContacts.class.getName(), add.getComponent().getClassName());
        assertEquals("12*5#", add.getStringExtra("contactNumberByIntent"));
        dialpad.findViewById(R.id.dialogBackspaceButton).performLongClick();
        assertEquals("", number.getText().toString());
    }

    @Test
    public void typedDigitsListContactsByNumberOrT9NameAndATapCallsIt() {
        PhoneAccountHandle sim = sims(1)[0];
        setting("setSimAlwaysAsk"); // with one SIM, a tap still calls on it
        new ContactAdder(NDialStart.application()).addContact(new AddContactsModelClass("", "Joanne", "Lee",
                "+15550122", "+15550133", null, null, "false", null, null, null, null, null));
        open();
        // On the keypad, 2 and 7 are the letters "As", so Asha Rao is listed.
        type("27");
        assertEquals(List.of("Asha Rao"), shownRows());
        clearAndType("0111");
        assertEquals(List.of("Ben Cole"), shownRows());
        // B-e-n-C-o-l-e is 2362653 on the keypad; "362" is the run "enC", which crosses the space,
        // and neither number contains it.
        clearAndType("362");
        assertEquals(List.of("Ben Cole"), shownRows());
        RecyclerView list = dialpad.findViewById(R.id.dialpadPredictiveContactsRecyclerView);
        list.getChildAt(0).findViewById(R.id.dialpadPredictiveContactsLinearLayout).performClick();
        ShadowTelecomManager.OutgoingCallRecord placed = shadowOf(dialpad.getSystemService(TelecomManager.class)).getOnlyOutgoingCall();
        // The '+' is percent-encoded in the tel URI, and the sole SIM's handle rides in the call
        // extras.
        assertEquals("tel:%2B15550111", placed.address.toString());
        assertEquals(sim, placed.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));

        // "0133" matches Joanne's second number, and since she has two numbers the tap asks which
        // to dial.
        clearAndType("0133");
        assertEquals(List.of("Joanne Lee"), shownRows());
        list.getChildAt(0).findViewById(R.id.dialpadPredictiveContactsLinearLayout).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DualNumbersDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void predictionsCallFormattedNumbersSkipNumberlessContactsAndAskWithTwoSims() {
        NDialStart.addContact("Cara", "Dunn", "(555) 010-0144");
        NDialStart.addContact("Dee", null, null);
        sims(1);
        open();
        RecyclerView list = dialpad.findViewById(R.id.dialpadPredictiveContactsRecyclerView);
        type("333");
        // "333" is "Dee" on the keypad.
        assertEquals(List.of("Dee"), shownRows());
        // Dee has no number, so this tap places no call; getOnlyOutgoingCall below would fail if
        // it had.
        list.getChildAt(0).findViewById(R.id.dialpadPredictiveContactsLinearLayout).performClick(); // no number: nothing to dial
        clearAndType("0144");
        assertEquals(List.of("Cara Dunn"), shownRows());
        list.getChildAt(0).findViewById(R.id.dialpadPredictiveContactsLinearLayout).performClick();
        ShadowTelecomManager telecom = shadowOf(dialpad.getSystemService(TelecomManager.class));
        // The call goes out with the number as stored, brackets, spaces and dash included.
        assertEquals("(555) 010-0144", telecom.getOnlyOutgoingCall().address.getSchemeSpecificPart());

        sims(2);
        // With two SIMs and no SIM setting stored, the same tap opens the SIM picker, and the call
        // count stays at one.
        list.getChildAt(0).findViewById(R.id.dialpadPredictiveContactsLinearLayout).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DualSimDialog);
        assertEquals(1, telecom.getAllOutgoingCalls().size());
    }

    @Test
    public void callButtonFollowsTheSimRules() {
        open();
        // With no SIM registered, the call button only shows a toast.
        assertTrue(call("5550100").isEmpty());
        assertEquals("There is no sim available!", ShadowToast.getTextOfLatestToast());
        PhoneAccountHandle one = sims(1)[0];
        // Airplane mode is checked through the global setting and blocks the call even with a SIM
        // present.
        Settings.Global.putInt(dialpad.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(call("5550100").isEmpty());
        assertEquals("Airplane mode is on!", ShadowToast.getTextOfLatestToast());
        Settings.Global.putInt(dialpad.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // A letter in the field makes the number invalid.
        number.setText("12a4");
        dialpad.findViewById(R.id.mainActivityPlaceCallButton).performClick();
        assertEquals("Enter a valid mobile number", ShadowToast.getTextOfLatestToast());
        // Spaces, a dash and a leading '+' are accepted, and the number goes out exactly as typed.
        number.setText("+1 555-0100");
        dialpad.findViewById(R.id.mainActivityPlaceCallButton).performClick();
        ShadowTelecomManager.OutgoingCallRecord placed = shadowOf(dialpad.getSystemService(TelecomManager.class)).getOnlyOutgoingCall();
        assertEquals("+1 555-0100", placed.address.getSchemeSpecificPart());
        assertEquals(one, placed.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));

        PhoneAccountHandle[] two = sims(2);
        // With no SIM choice saved, the choice is offered as for always ask.
        assertEquals(1, call("5550111").size());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DualSimDialog);
        ShadowDialog.getLatestDialog().dismiss();
        setting("setSimAlwaysAsk");
        assertEquals(1, call("5550111").size());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DualSimDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        setting("setSimOneDefault");
        // The list now holds two calls, so get(1) is the new one; two[0] is the sim1 handle again.
        assertEquals(two[0], call("5550111").get(1).extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        setting("setSimTwoDefault");
        // The third recorded call goes through the second SIM.
        assertEquals(two[1], call("5550122").get(2).extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    @Test
    public void ussdCodesGoOutAsCallsAndStarHash06OpensDeviceInfo() {
        open();
        // A code starting with '*' and ending with '#' is sent as an ACTION_CALL intent rather
        // than through telecom, with '#' percent-encoded as %23 in the URI.
        call("*123#");
        Intent ussd = shadowOf(dialpad).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, ussd.getAction());
        assertEquals("tel:*123%23", ussd.getData().toString());
        assertEquals("*123#", ussd.getData().getSchemeSpecificPart());
        // "*#06#" opens the device information settings instead of dialling.
        call("*#06#");
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadowOf(dialpad).getNextStartedActivity().getAction());
    }
}
