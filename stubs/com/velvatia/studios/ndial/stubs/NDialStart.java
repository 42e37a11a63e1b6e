// Start runner: does the host's part (the providers, permissions and dialer role that a phone would
// give) under Robolectric, launches the manifest's launcher activity as a user would, follows it to
// the call log and prints the rows it shows. Run it with the README's start command.
package com.velvatia.studios.ndial.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.ContactAdder;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.modelclasses.AddContactsModelClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NDialStart {

    /** The permissions that holding the dialer role grants. */
    public static final String[] DIALER_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS};

    @Test
    public void start() {
        registerProviders();
        addContact("Asha", "Rao", "+15550100");
        addContact("Ben", "Cole", "+15550111");
        long now = System.currentTimeMillis();
        addCall("+15550100", "Asha Rao", CallLog.Calls.INCOMING_TYPE, now - 60_000, 95);
        addCall("+15550111", "Ben Cole", CallLog.Calls.MISSED_TYPE, now - 3_600_000, 0);
        addCall("+15550199", null, CallLog.Calls.OUTGOING_TYPE, now - 2 * 86_400_000L, 640);
        holdDialerRole();

        Activity screen = followToCallLogs(launch());
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String row : shownCallRows(screen)) {
            System.out.println("  " + row);
        }
    }

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    public static void registerProviders() {
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogStubProvider.class, CallLog.AUTHORITY);
    }

    /** Saves a contact the way the app's add screen does, through ContactAdder. */
    public static void addContact(String firstName, String lastName, String number) {
        new ContactAdder(application()).addContact(new AddContactsModelClass("", firstName, lastName, number,
                null, null, null, "false", null, null, null, null, null));
    }

    public static void addCall(String number, String cachedName, int type, long date, int durationSeconds) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, cachedName);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, durationSeconds);
        application().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    public static void holdDialerRole() {
        shadowOf(application()).grantPermissions(DIALER_PERMISSIONS);
        shadowOf(application().getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_DIALER);
    }

    /** Starts the activity that the manifest names as the launcher, as the home screen would. */
    public static Activity launch() {
        Intent launcher = application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
        return start(launcher);
    }

    /** Starts the activity that the given intent names, and lets its first load finish. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            idleUntil(() -> false, 300);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows the activities that the screen starts until the call log is open. */
    public static Activity followToCallLogs(Activity screen) {
        Intent next;
        while (!screen.getClass().getSimpleName().equals("CallLogs")
                && (next = shadowOf(application()).getNextStartedActivity()) != null) {
            screen = start(next);
        }
        return screen;
    }

    /** The texts of each row of the call list, once the background load has filled it. */
    public static List<String> shownCallRows(Activity callLogs) {
        RecyclerView list = callLogs.findViewById(R.id.callLogsRecyclerView);
        idleUntil(() -> list.getAdapter() != null && list.getChildCount() >= list.getAdapter().getItemCount()
                && list.getAdapter().getItemCount() > 0, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Runs the main looper, letting background threads post to it, until done() or the time is up. */
    public static void idleUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
