package com.velvatia.studios.ndial.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.ContactAdder;
import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.TestContactFetcher;
import com.velvatia.studios.ndial.modelclasses.AddContactsModelClass;
import com.velvatia.studios.ndial.stubs.NDialStart;

import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Test-only helpers shared by the contact screen tests. */
public final class ContactsKit {
    private ContactsKit() {
    }

    /**
     * The providers and the dialer role of a freshly started app, whose screens hold no instance of
     * an earlier test: they would be recreated after a save or a block.
     */
    public static void fresh() {
        NDialStart.registerProviders();
        NDialStart.holdDialerRole();
        for (Class<?> screen : new Class<?>[]{Contacts.class, FavoriteContacts.class, CallLogsDetails.class}) {
            ReflectionHelpers.setStaticField(screen, "instance", null);
        }
    }

    /** Saves a contact through ContactAdder, as the add screen does. */
    public static void add(String first, String last, String number, String second, boolean favorite) {
        new ContactAdder(NDialStart.application()).addContact(new AddContactsModelClass("", first, last, number, second,
                null, null, favorite ? "true" : "false", null, null, null, null, null));
    }

    /** The contact as the app's fetcher reads it back from the provider, or null. */
    public static NewContactsModelClass find(String firstName) {
        for (NewContactsModelClass c : new TestContactFetcher().getAllContacts(NDialStart.application().getContentResolver())) {
            if (firstName.equals(c.getContactFirstName())) {
                return c;
            }
        }
        return null;
    }

    public static SharedPreferences settings() {
        return NDialStart.application().getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);
    }

    /** A ready SIM and the given number of call-capable phone accounts; returns the telecom shadow. */
    public static ShadowTelecomManager sims(int count) {
        Context app = NDialStart.application();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        ShadowTelecomManager shadow = shadowOf(telecom);
        for (int i = 0; i < count; i++) {
            PhoneAccountHandle handle = new PhoneAccountHandle(new android.content.ComponentName(app, "Sim"), "sim" + i);
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, "SIM " + (i + 1))
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
            shadow.enablePhoneAccount(handle, true);
        }
        return shadow;
    }

    /** Starts the screen with the intent and lets its background load bind the list. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return screen.cast(NDialStart.start(intent.setClass(NDialStart.application(), screen)));
    }

    /** The shown rows of the list once its adapter is set and laid out. */
    public static List<View> rows(RecyclerView list) {
        NDialStart.idleUntil(() -> list.getAdapter() != null && list.getChildCount() >= list.getAdapter().getItemCount(), 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    public static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
