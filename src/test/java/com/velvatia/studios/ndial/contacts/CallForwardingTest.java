/*
 * Tests the call-forwarding screen. Typing digits on its keypad filters contact suggestions, and
 * tapping a suggestion sends the USSD request "*21*number#". Only a successful network answer
 * stores the number under forwardCallsTo and shows it in the dialed field's hint next time. setUp
 * swaps TelephonyManager's cached telephony service for a dynamic proxy that records each
 * handleUssdRequest. answer() then plays the network's reply into the recorded receiver, and
 * tearDown clears the proxy.
 */
package com.velvatia.studios.ndial.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.telephony.TelephonyManager;
import android.telephony.UssdResponse;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.telephony.ITelephony;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.stubs.NDialStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallForwardingTest {
    private static final int[] KEYS = {R.id.callForwardingDialNumberZeroAndPlusSignButton, R.id.callForwardingDialNumberOneButton,
            R.id.callForwardingDialNumberTwoButton, R.id.callForwardingDialNumberThreeButton, R.id.callForwardingDialNumberFourButton,
            R.id.callForwardingDialNumberFiveButton, R.id.callForwardingDialNumberSixButton, R.id.callForwardingDialNumberSevenButton,
            R.id.callForwardingDialNumberEightButton, R.id.callForwardingDialNumberNineButton};

    /** The USSD requests that TelephonyManager hands to the telephony service (cached in sITelephony). */
    private final List<String> ussd = new ArrayList<>();
    /**
     * Holds the receiver of each recorded request, at the same index as its request string in
     * ussd.
     */
    private final List<ResultReceiver> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // args[1] is the USSD request and args[2] is the receiver for the reply. Every proxied
        // call, handleUssdRequest included, returns null.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", Proxy.newProxyInstance(
                ITelephony.class.getClassLoader(), new Class<?>[]{ITelephony.class}, (proxy, method, args) -> {
                    if (method.getName().equals("handleUssdRequest")) {
                        ussd.add((String) args[1]);
                        answers.add((ResultReceiver) args[2]);
                    }
                    return null;
                }));
        NDialStart.registerProviders();
        NDialStart.addContact("Asha", "Rao", "+15550100");
        NDialStart.addContact("Ben", "Cole", "+15550111");
    }

    private Activity open() {
        Activity screen = NDialStart.start(new Intent(NDialStart.application(), CallForwarding.class));
        RecyclerView list = screen.findViewById(R.id.callForwardingPredictiveContactsRecyclerView);
        // The suggestion adapter is set asynchronously, so this waits up to 5000 ms for it.
        NDialStart.idleUntil(() -> list.getAdapter() != null, 5000);
        return screen;
    }

    private static List<View> typeAndList(Activity screen, String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' turns a digit into its KEYS index, for example '0' to 0 (the zero/plus key)
            // and '7' to 7. Only the characters 0 to 9 are valid here.
            screen.findViewById(KEYS[c - '0']).performClick();
        }
        RecyclerView list = screen.findViewById(R.id.callForwardingPredictiveContactsRecyclerView);
        // The condition is never true, so this simply idles the full 200 ms to let the suggestion
        // list refresh.
        NDialStart.idleUntil(() -> false, 200);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Collects each visible row's clickable layout, which is the view the test taps.
            rows.add(list.getChildAt(i).findViewById(R.id.dialpadPredictiveContactsLinearLayout));
        }
        return rows;
    }

    /** The network answers the last USSD request with the given result code. */
    private void answer(int code) {
        Bundle response = new Bundle();
        // Builds a reply that echoes the latest request with an empty message, under
        // TelephonyManager.USSD_RESPONSE.
        response.putParcelable(TelephonyManager.USSD_RESPONSE, new UssdResponse(ussd.get(ussd.size() - 1), ""));
        // Replies to the most recent receiver only, then idles 100 ms so the screen handles the
        // result.
        answers.get(answers.size() - 1).send(code, response);
        NDialStart.idleUntil(() -> false, 100);
    }

    @After
    public void tearDown() {
        // Clears the static proxy set in setUp.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", null);
    }

    @Test
    public void tappedSuggestionIsSentAsUssdStoredAndShownNextTime() {
        shadowOf(NDialStart.application()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity screen = open();
        // "0111" matches only Ben's "+15550111"; Asha's "+15550100" has no "0111" in it, so
        // exactly one row appears.
        List<View> shown = typeAndList(screen, "0111");
        assertEquals(1, shown.size());
        assertEquals("+15550111", ((TextView) shown.get(0).findViewById(R.id.dialpadPredictiveContactsPersonNumber)).getText().toString());
        shown.get(0).performClick();
        SharedPreferences settings = screen.getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);
        // The later ussd check holds only two requests, both sent after the grant, so this tap
        // sent none.
        assertNull("nothing was sent without CALL_PHONE", settings.getString("forwardCallsTo", null));

        shadowOf(NDialStart.application()).grantPermissions(Manifest.permission.CALL_PHONE);
        shown.get(0).performClick();
        // A failed answer must leave forwardCallsTo unset.
        answer(TelephonyManager.USSD_RETURN_FAILURE);
        assertNull("the network refused it", settings.getString("forwardCallsTo", null));
        shown.get(0).performClick();
        assertEquals(List.of("*21*+15550111#", "*21*+15550111#"), ussd);
        answer(TelephonyManager.USSD_RETURN_SUCCESS);
        assertEquals("+15550111", settings.getString("forwardCallsTo", null));
        // A fresh screen reads the stored number back into the hint.
        TextView number = open().findViewById(R.id.callForwardingDialedTextView);
        assertEquals("All incoming calls will forward to this number: +15550111", number.getHint().toString());
    }
}
