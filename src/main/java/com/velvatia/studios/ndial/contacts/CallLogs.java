/*
 * Shows the device call log as a searchable list, with a second list of matching contacts that
 * appears while searching, and bottom buttons that open the contacts, favorites and dialpad
 * screens. onCreate picks a light or dark layout, may hand off at once to a start screen chosen in
 * settings, and seeds the saved SIM choice. onCreate and onResume both queue a load on one
 * background thread that fetches contacts, reads the call log and then rebuilds the adapters,
 * search and buttons on the UI thread. The call log list is swapped in on the UI thread before the
 * adapters are built, so the search watcher filters a complete list rather than a half-filled one.
 * Settings are read from and written to the "NDialSettingsPage" shared preferences, and a static
 * reference to the live activity backs getInstance.
 */
package com.velvatia.studios.ndial.contacts;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.CallLog;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.TestContactFetcher;
import com.velvatia.studios.ndial.adapters.CallLogsAdapter;
import com.velvatia.studios.ndial.adapters.ContactsAdapter;
import com.velvatia.studios.ndial.gestures.SwipeUp;
import com.velvatia.studios.ndial.modelclasses.CallLogsModelClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CallLogs extends AppCompatActivity {
    /**
     * Set in onCreate once the layout is chosen, and cleared in onDestroy only while it still
     * points at the activity being destroyed.
     */
    private static CallLogs instance;
    /**
     * Both adapters are replaced on every load by handlingRecyclerView, and the search watcher
     * filters through whichever pair is current.
     */
    CallLogsAdapter callLogsAdapter;
    ContactsAdapter contactsAdapter;
    /**
     * The full, deduplicated call log from the last load. It is assigned only on the UI thread and
     * is never shrunk by searching, since the watcher builds a separate list of matches.
     */
    ArrayList<CallLogsModelClass> callLogsArrayList;
    /**
     * Starts empty so the search loop and the contacts adapter have a non-null list before the
     * first background load replaces it.
     */
    ArrayList<NewContactsModelClass> contactsArrayList;
    RecyclerView callLogsRecyclerView;
    RecyclerView contactsRecyclerView;
    LinearLayoutManager linearLayoutManager;
    LinearLayoutManager linearLayoutManagerContacts;
    /**
     * Holds the contacts result list. It is shown on any change in the search field and hidden
     * when search mode is switched off.
     */
    CardView callLogsContactsRecyclerCardView;
    private GestureDetector gestureDetector;
    /**
     * True while the search field is shown in place of the header. Each tap on the search button
     * flips it.
     */
    private boolean isSearchFilteringEnabled = false;
    /**
     * Kept in a field so the next load can detach it before attaching its replacement.
     */
    private TextWatcher searchWatcher;
    /**
     * A single worker thread, so the loads queued by onCreate and onResume run one after another
     * and never overlap. It is shut down in onDestroy.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    TextView emptyCallLogsHintTextView;
    TextView emptyContactsHintTextView;

    /**
     * Returns the most recently created instance, or null before the first onCreate and after that
     * instance is destroyed.
     */
    public static CallLogs getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off this window's animations, so screens swap without a system transition.
        getWindow().setWindowAnimations(0);
        EdgeToEdge.enable(this);

        // The "AppTheme" value "light" picks the light layout, and any other stored value picks
        // the dark one. With no value the system decides: for example, unset with night mode on
        // gives the dark layout.
        SharedPreferences sharedPreferences = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
        String appTheme = sharedPreferences.getString("AppTheme", null);

        // Masking uiMode keeps only the night bits, so an undefined night mode is treated as
        // light.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isSystemInDarkMode = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);

        if (appTheme != null) {
            if (appTheme.equals("light")) {
                setContentView(R.layout.activity_call_logs_light_theme);
            }
            else {
                setContentView(R.layout.activity_call_logs_dark_theme);
            }
        }
        else if (isSystemInDarkMode) {
            setContentView(R.layout.activity_call_logs_dark_theme);
        }
        else {
            setContentView(R.layout.activity_call_logs_light_theme);
        }

        // With edge-to-edge drawing, the root view is padded by the system bar insets so content
        // does not sit under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Set only after setContentView, so getInstance never hands out an activity without a
        // layout.
        instance = this;

        LinearLayout linearLayout = findViewById(R.id.recentsLinearLayout);
        gestureDetector = new GestureDetector(this, new SwipeUp(getSupportFragmentManager()));

        // Touches on the recents layout go to the swipe detector, and its return value tells the
        // view whether the touch was consumed.
        linearLayout.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
        contactsArrayList = new ArrayList<>();
        callLogsContactsRecyclerCardView = findViewById(R.id.callLogsContactsRecyclerCardView);

        // Checking and updating the default activity upon app startup.
        defaultActivity();

        // Populating the call logs list with details of calls.
        handlingCallLogsAndOtherUIElements();

        // Handling Bluetooth Permissions.
        if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != android.content.pm.PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {

            // All three permissions are requested when any one of them is missing. Request code 1
            // is also used for READ_PHONE_STATE in getSIMAccounts.
            requestPermissions(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE
            }, 1);
        }
    }

    /**
     * Applies the theme choice by the same rules as onCreate and also colors the status and
     * navigation bars: black for dark, the light background color for light. recreate() then
     * rebuilds the activity, and its onCreate chooses the layout again.
     */
    public void updateTheme() {
        SharedPreferences sharedPreferences = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
        String appTheme = sharedPreferences.getString("AppTheme", null);

        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isSystemInDarkMode = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);

        if (appTheme != null) {
            if (appTheme.equals("light")) {
                setContentView(R.layout.activity_call_logs_light_theme);
                getWindow().setStatusBarColor(getResources().getColor(R.color.light_theme_background_color, null));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.light_theme_background_color, null));
            } else {
                setContentView(R.layout.activity_call_logs_dark_theme);
                getWindow().setStatusBarColor(getResources().getColor(R.color.black, null));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.black, null));
            }
        }

        else if (isSystemInDarkMode) {
            setContentView(R.layout.activity_call_logs_dark_theme);
            getWindow().setStatusBarColor(getResources().getColor(R.color.black, null));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.black, null));
        }

        else {
            setContentView(R.layout.activity_call_logs_light_theme);
            getWindow().setStatusBarColor(getResources().getColor(R.color.light_theme_background_color, null));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.light_theme_background_color, null));
        }

        recreate();
    }

    @Override
    protected void onResume() {
        // Reloads both lists each time the screen returns, so new calls appear. On first launch
        // this queues a second load behind the one started by onCreate.
        super.onResume();

        // Populating the call logs list with details of calls.
        handlingCallLogsAndOtherUIElements();
    }

    /**
     * Opens another start screen in place of recents only when exactly one of "DefaultContacts",
     * "DefaultFavorites" and "DefaultDialpad" is set and the intent has no
     * "directAccessForRecents" extra. For example, only "DefaultDialpad" set starts Dialpad and
     * finishes this activity. With two or more set, none set, or the extra present, recents stays.
     * finish() does not return early, so the SIM steps below still run.
     */
    private void defaultActivity() {
        SharedPreferences sharedPreferences = getSharedPreferences("NDialSettingsPage",
                MODE_PRIVATE);

        // Any value for this extra, even an empty string, blocks all three redirects.
        String directAccessForRecents = getIntent().getStringExtra("directAccessForRecents");
        String defaultContacts = sharedPreferences.getString("DefaultContacts", null);
        String defaultFavorites = sharedPreferences.getString("DefaultFavorites", null);
        String defaultDialPad = sharedPreferences.getString("DefaultDialpad", null);

        if (directAccessForRecents == null && defaultContacts == null
                && defaultDialPad == null && defaultFavorites != null) {
            Intent intent = new Intent(this, FavoriteContacts.class);
            startActivity(intent);
            // A zero transition hides the handoff, so the recents screen is never seen animating
            // out.
            overridePendingTransition(0, 0);
            finish();
        }

        else if (directAccessForRecents == null && defaultContacts == null
                && defaultFavorites == null && defaultDialPad != null) {
            Intent intent = new Intent(this, Dialpad.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }

        else if (directAccessForRecents == null && defaultFavorites == null
                && defaultDialPad == null && defaultContacts != null) {
            Intent intent = new Intent(this, Contacts.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();

        }

        // This list is empty when READ_PHONE_STATE is not granted, so neither SIM default is
        // written until permission is given.
        List<PhoneAccountHandle> simAccountsForDefaultActivity = getSIMAccounts();
        String setSimOneDefault = sharedPreferences.getString("setSimOneDefault", null);
        String setSimTwoDefault = sharedPreferences.getString("setSimTwoDefault", null);
        String setSimAlwaysAsk = sharedPreferences.getString("setSimAlwaysAsk", null);

        // With exactly one call-capable account and no SIM choice saved yet, SIM one becomes the
        // default.
        if (setSimAlwaysAsk == null && setSimOneDefault == null
                && setSimTwoDefault == null && simAccountsForDefaultActivity.size() == 1) {
            sharedPreferences.edit().putString("setSimOneDefault", "true").apply();
        }

        // With more than one account and neither SIM saved as default, "always ask" is stored.
        // This also runs when "setSimAlwaysAsk" is already set, writing the same value again.
        if (setSimOneDefault == null && setSimTwoDefault == null
                && simAccountsForDefaultActivity.size() > 1) {
            sharedPreferences.edit().putString("setSimAlwaysAsk", "true").apply();
        }
    }

    /**
     * Wires the search toggle and attaches a fresh text watcher. It runs on the UI thread after
     * every load, so the click listener is replaced each time and the hint views are looked up
     * again.
     */
    private void handlingUIElements() {
        Animation animationFadeIn = AnimationUtils.loadAnimation(this,
                R.anim.fade_in);
        Animation animationFadeOut = AnimationUtils.loadAnimation(this,
                R.anim.fade_out);
        TextView callLogsHeaderTextView = findViewById(R.id.callLogsHeaderTextView);
        EditText searchCallLogsEditText = findViewById(R.id.searchCallLogsEditText);
        ImageButton searchCallLogsButton = findViewById(R.id.callLogsSearchButton);
        emptyCallLogsHintTextView = findViewById(R.id.contactsNoMatchCallLogsHintTextView);
        emptyContactsHintTextView = findViewById(R.id.contactsNoMatchHintTextView);
        int color = getResources().getColor(R.color.app_theme_color, null);
        InputMethodManager inputMethod = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // The first tap tints the button, swaps the header for the search field and focuses it.
        // The next tap reverses all of that and clears the query.
        searchCallLogsButton.setOnClickListener(v -> {
            if (!isSearchFilteringEnabled) {
                searchCallLogsButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                callLogsHeaderTextView.startAnimation(animationFadeOut);
                callLogsHeaderTextView.setVisibility(GONE);
                searchCallLogsEditText.startAnimation(animationFadeIn);
                searchCallLogsEditText.setVisibility(VISIBLE);
                searchCallLogsEditText.requestFocus();

                // A TimerTask runs on the Timer's own thread, so the keyboard call is posted back
                // through runOnUiThread. It fires 250 ms after the tap.
                Timer showKeyBoardTimer = new Timer();
                showKeyBoardTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> inputMethod.showSoftInput(searchCallLogsEditText,
                                InputMethodManager.SHOW_IMPLICIT));
                    }
                }, 250L);

                isSearchFilteringEnabled = true;
            }
            else {
                searchCallLogsButton.setColorFilter(null);
                searchCallLogsEditText.startAnimation(animationFadeOut);
                searchCallLogsEditText.setVisibility(GONE);
                callLogsHeaderTextView.startAnimation(animationFadeIn);
                callLogsHeaderTextView.setVisibility(VISIBLE);
                // Clearing fires the watcher with an empty query, and contains("") is true for
                // every entry, so both adapters get their full lists back. That same call makes
                // the contacts card visible, which is why the hide check comes after it.
                searchCallLogsEditText.getText().clear();

                if (callLogsContactsRecyclerCardView.getVisibility() == VISIBLE) {
                    callLogsContactsRecyclerCardView.setVisibility(GONE);
                }

                // The keyboard is hidden the same way, from the timer thread through
                // runOnUiThread, 250 ms after the tap.
                Timer hideKeyBoardTimer = new Timer();
                hideKeyBoardTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> inputMethod.hideSoftInputFromWindow(searchCallLogsEditText.getWindowToken(),
                                0));
                    }
                }, 250L);
                isSearchFilteringEnabled = false;
            }
        });

        // Each load runs this again, so the previous load's watcher is removed and a keystroke
        // filters once.
        searchCallLogsEditText.removeTextChangedListener(searchWatcher);
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change, including deleting back to an empty field, shows the contacts card.
                if (callLogsContactsRecyclerCardView.getVisibility() != VISIBLE) {
                    callLogsContactsRecyclerCardView.setVisibility(VISIBLE);
                }

                ArrayList<CallLogsModelClass> matchedCallLogs = new ArrayList<>();
                // Only the query is lowercased here. Names are lowercased per entry before the
                // check, while numbers are compared as stored, so a query with spaces matches only
                // numbers stored with the same spacing.
                String search = s.toString().toLowerCase();

                // getContactName is not null for loaded entries, because fetchCallLogsByMerging
                // falls back to the number. The adapter receives the matches found so far after
                // each entry, so it holds every match once the loop ends. An empty list skips the
                // loop and leaves the adapter as it was.
                for (CallLogsModelClass callLogs : callLogsArrayList) {
                    String contactNameFromCallLogs = callLogs.getContactName().toLowerCase();
                    String contactNumberFromCallLogs = callLogs.getContactNumber();

                    if (contactNameFromCallLogs.contains(search)
                            || (contactNumberFromCallLogs != null
                            && contactNumberFromCallLogs.contains(search))) {
                        matchedCallLogs.add(callLogs);

                        if (emptyCallLogsHintTextView.getVisibility() == VISIBLE) {
                            emptyCallLogsHintTextView.setVisibility(GONE);
                            callLogsRecyclerView.setVisibility(VISIBLE);
                        }
                    }
                    else if (matchedCallLogs.isEmpty()
                            && emptyCallLogsHintTextView.getVisibility() != VISIBLE) {
                        callLogsRecyclerView.setVisibility(GONE);
                        emptyCallLogsHintTextView.setVisibility(VISIBLE);
                    }
                    callLogsAdapter.updateList(matchedCallLogs);
                }

                ArrayList<NewContactsModelClass> matchedContacts = new ArrayList<>();

                for (NewContactsModelClass newContactsModelClass : contactsArrayList) {
                    String firstName = newContactsModelClass.getContactFirstName();
                    // The full name is the first name alone, or "first last" with a single space
                    // when a last name exists. That lets a query running across both names match.
                    String fullName = firstName;

                    if (newContactsModelClass.getContactLastName() != null) {
                        String lastName = newContactsModelClass.getContactLastName();
                        fullName = firstName + " " + lastName;
                    }

                    String contactNumber = newContactsModelClass.getContactPhoneNumber();
                    String secondContactNumber = newContactsModelClass.getSecondContactNumber();

                    // A contact matches on its full name, ignoring case, or on a substring of
                    // either phone number. The hint and adapter follow the same rules as the call
                    // log loop above.
                    if (fullName.toLowerCase().contains(search)
                            || (contactNumber != null && contactNumber.contains(search))
                            || (secondContactNumber != null && secondContactNumber.contains(search))) {

                        if (emptyContactsHintTextView.getVisibility() == VISIBLE) {
                            emptyContactsHintTextView.setVisibility(GONE);
                            contactsRecyclerView.setVisibility(VISIBLE);
                        }

                        matchedContacts.add(newContactsModelClass);
                    }
                    else if (matchedContacts.isEmpty() && emptyContactsHintTextView.getVisibility() != VISIBLE) {
                        contactsRecyclerView.setVisibility(GONE);
                        emptyContactsHintTextView.setVisibility(VISIBLE);
                    }
                    contactsAdapter.updateList(matchedContacts);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        searchCallLogsEditText.addTextChangedListener(searchWatcher);
    }

    /**
     * Runs on the executor thread. It reads every call log row newest first, keeps the first row
     * for each name-and-number pair, and turns it into a display entry with time, day label,
     * duration text and type text. Both an empty log and a failed read are reported by a toast and
     * give an empty list.
     */
    private void fetchCallLogsByMerging() {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "NDialSettingsPage",
                MODE_PRIVATE
        );

        // Codes will only work when you have multiple SIMs and remove one of them.
        List<PhoneAccountHandle> simAccounts = getSIMAccounts();

        // With exactly one account, all three saved SIM choices are removed. With zero accounts,
        // including when permission is missing, they stay.
        if (simAccounts.size() == 1) {
            sharedPreferences.edit().remove("setSimOneDefault").apply();
            sharedPreferences.edit().remove("setSimTwoDefault").apply();
            sharedPreferences.edit().remove("setSimAlwaysAsk").apply();
        }

        // Rows arrive in DATE DESC order, so the entry kept for each pair is the most recent call.
        // For example, three calls from one saved contact become one entry showing the latest
        // call's time.
        Set<String> seenEntries = new HashSet<>();
        // Filled here on the background thread, and handed to the search on the UI thread only
        // once complete.
        ArrayList<CallLogsModelClass> loadedCallLogs = new ArrayList<>();

        Uri callUri = CallLog.Calls.CONTENT_URI;
        String[] projection = new String[]{
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE,
                CallLog.Calls.PHONE_ACCOUNT_ID
        };

        // Formatter for 12-hour AM/PM time
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();

        // Try-with-resources closes the cursor even when converting a row throws.
        try (Cursor cursor = getContentResolver().query(callUri, projection, null, null, CallLog.Calls.DATE + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                int numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                int dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
                int durationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
                int typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);

                do {

                    String name = cursor.getString(nameIndex);
                    String number = cursor.getString(numberIndex);

                    // An empty cached name falls back to the number, so the key for an unsaved
                    // number is that number written twice.
                    if (name == null || name.isEmpty()) {
                        name = (number != null) ? number : "Unknown";
                    }

                    // Rows with a null number are dropped here, so the "Unknown" fallback name
                    // never reaches the list.
                    if (number != null) {
                        String uniqueKey = name + number; // Name and number together identify an entry
                        if (!seenEntries.contains(uniqueKey)) {
                            seenEntries.add(uniqueKey);

                            long date = cursor.getLong(dateIndex);
                            // Times use a 12-hour clock with a day-period marker. For example,
                            // 14:05 formats as "02:05 PM" in an English locale.
                            String time = sdf.format(new Date(date));

                            Calendar callCalendar = Calendar.getInstance();
                            callCalendar.setTimeInMillis(date);
                            // The label compares calendar year and day of year with the moment the
                            // load started. The same day gives "Today", the previous day of the
                            // same year gives "Yesterday", and anything else stays "Older".
                            String day = "Older";

                            if (callCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                                    && callCalendar.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                                day = "Today";
                            }

                            else if (callCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                                    && callCalendar.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR) - 1) {
                                day = "Yesterday";
                            }

                            // A null duration counts as zero. A null type becomes -1, which
                            // getCallTypeString maps to "Unknown".
                            int duration = cursor.isNull(durationIndex) ? 0 : cursor.getInt(durationIndex);

                            String formattedDuration = formatDuration(duration);

                            int callType = cursor.isNull(typeIndex) ? -1 : cursor.getInt(typeIndex);
                            String typeString = getCallTypeString(callType);

                            // The raw date is kept as an epoch-millisecond string alongside the
                            // formatted time and day label.
                            CallLogsModelClass callLogs = new CallLogsModelClass(name,
                                    number, time, day, formattedDuration, typeString, String.valueOf(date), "");
                            loadedCallLogs.add(callLogs);
                        }
                    }
                }
                while (cursor.moveToNext());
            }
            else {
                // Toasts must be shown on the UI thread, so this call is posted there from the
                // worker.
                runOnUiThread(() -> Toast.makeText(this, "No call logs found.", Toast.LENGTH_SHORT).show());
            }
        }

        catch (Exception e) {
            // Any exception, such as the SecurityException thrown when call log access is denied,
            // is logged and shown in a toast. Rows read before the failure stay in the list.
            Log.e("CallLogs", "Reading the call log failed", e);
            runOnUiThread(() -> Toast.makeText(this, "Could not read call logs.", Toast.LENGTH_SHORT).show());
        }
        // The UI-thread step in handlingCallLogsAndOtherUIElements is posted after this, and the
        // UI thread runs posts in order, so the new list is in place before the adapters are
        // built.
        runOnUiThread(() -> callLogsArrayList = loadedCallLogs);

        // With nothing loaded, the bottom bar is wired here as well as in the later UI-thread
        // step.
        if (loadedCallLogs.isEmpty()) {
            handlingBottomBar();
        }
    }

    /**
     * Uses the largest unit that applies, padding each number to two digits, and never uses
     * singular units. For example, 7 gives "07 seconds", 45 gives "45 seconds" and 125 gives "02
     * minutes 05 seconds".
     */
    private String formatDuration(int durationInSeconds) {

        if (durationInSeconds < 60) {
            return String.format(Locale.getDefault(), "%02d seconds", durationInSeconds);
        }

        else if (durationInSeconds < 3600) {
            int minutes = durationInSeconds / 60;
            int seconds = durationInSeconds % 60;
            return String.format(Locale.getDefault(), "%02d minutes %02d seconds", minutes, seconds);
        }

        else {
            int hours = durationInSeconds / 3600;
            // Minutes come from what is left after the hours, and seconds from the remainder of
            // 60. For 3725 that is 3725 / 3600 = 1, (3725 % 3600) / 60 = 2 and 3725 % 60 = 5,
            // giving "01 hours 02 minutes 05 seconds".
            int minutes = (durationInSeconds % 3600) / 60;
            int seconds = durationInSeconds % 60;
            return String.format(Locale.getDefault(), "%02d hours %02d minutes %02d seconds", hours, minutes, seconds);
        }
    }

    /**
     * Maps the CallLog.Calls TYPE constants to labels. Any other value, including voicemail and
     * the -1 used for a null column, returns "Unknown".
     */
    private String getCallTypeString(int callType) {
        switch (callType) {
            case CallLog.Calls.INCOMING_TYPE:
                return "Incoming Call";
            case CallLog.Calls.OUTGOING_TYPE:
                return "Outgoing Call";
            case CallLog.Calls.MISSED_TYPE:
                return "Missed Call";
            case CallLog.Calls.REJECTED_TYPE:
                return "Rejected";
            case CallLog.Calls.BLOCKED_TYPE:
                return "Blocked";

            default:
                return "Unknown";
        }
    }

    /**
     * Returns the number in E.164 form. It first parses with "IN" as the default region, so a
     * number without a leading plus gets that region's code. If that fails, it parses with no
     * region, which libphonenumber accepts only for numbers in international form with a plus. If
     * both fail, it keeps only the digits, dropping spaces, dashes, brackets and any plus. Null
     * and empty input both return an empty string.
     */
    private String normalizePhoneNumber(@NonNull PhoneNumberUtil phoneUtil, String number) {

        if (number == null || TextUtils.isEmpty(number)) {
            return "";
        }

        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, "IN"); // Default to country code IN
            return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164); // E.164 format
        }

        catch (NumberParseException e) {
            try {
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, null);
                return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            }

            catch (NumberParseException ex) {
                ex.printStackTrace();
                return number.replaceAll("\\D", ""); // Strip non-numeric characters as fallback
            }
        }
    }

    /**
     * Without READ_PHONE_STATE, this asks for the permission and returns an empty list at once, so
     * callers treat a missing permission the same as having no accounts. Otherwise it returns
     * TelecomManager's call-capable accounts.
     */
    private List<PhoneAccountHandle> getSIMAccounts() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            return new ArrayList<>();
        }

        TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);

        if (telecomManager != null) {
            return telecomManager.getCallCapablePhoneAccounts(); // Returns all call-capable SIM accounts
        }
        return new ArrayList<>();
    }

    /**
     * Builds new adapters over the current full lists on every load and attaches them with
     * vertical layout managers. Any filtering held by the old adapters is dropped until the query
     * is applied again.
     */
    private void handlingRecyclerView() {
        callLogsRecyclerView = findViewById(R.id.callLogsRecyclerView);
        contactsRecyclerView = findViewById(R.id.callLogsContactsRecyclerView);
        callLogsAdapter = new CallLogsAdapter(this, callLogsArrayList);
        contactsAdapter = new ContactsAdapter(this, contactsArrayList);

        if (linearLayoutManager == null) {
            linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        }

        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        linearLayoutManagerContacts = new LinearLayoutManager(this);
        linearLayoutManagerContacts.setOrientation(RecyclerView.VERTICAL);
        callLogsRecyclerView.setLayoutManager(linearLayoutManager);
        callLogsRecyclerView.setAdapter(callLogsAdapter);

        contactsRecyclerView.setLayoutManager(linearLayoutManagerContacts);
        contactsRecyclerView.setAdapter(contactsAdapter);
    }

    /**
     * Each button vibrates and then opens its screen with a fade. This activity is not finished,
     * so it stays on the back stack.
     */
    private void handlingBottomBar() {
        ImageButton callLogsContactsButton = findViewById(R.id.callLogsContactButton);
        ImageButton callLogsFavoriteButton = findViewById(R.id.callLogsFavoriteButton);
        ImageButton callLogsDialPadButton = findViewById(R.id.callLogsDialPadButton);

        callLogsContactsButton.setOnClickListener(v -> {
            performHapticFeedback();
            Intent contactsIntent = new Intent(this, Contacts.class);
            startActivity(contactsIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });

        callLogsFavoriteButton.setOnClickListener(v -> {
            performHapticFeedback();
            Intent favoritesIntent = new Intent(this, FavoriteContacts.class);
            startActivity(favoritesIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });

        callLogsDialPadButton.setOnClickListener(v -> {
            performHapticFeedback();
            Intent dialPadIntent = new Intent(this, Dialpad.class);
            startActivity(dialPadIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });
    }

    /**
     * A 40 ms one-shot pulse at the default amplitude, skipped on devices without a vibrator.
     */
    private void performHapticFeedback() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator != null && vibrator.hasVibrator()) {
            long durationMillis = 40L;
            vibrator.vibrate(VibrationEffect.createOneShot(durationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    /**
     * Inside the task, contacts are fetched first, then the call log is read (which posts its list
     * to the UI thread), then the UI step is posted. This order lets handlingRecyclerView see both
     * new lists.
     */
    private void handlingCallLogsAndOtherUIElements() {
        executorService.submit(() -> {
            TestContactFetcher contactFetcher = new TestContactFetcher();
            ContentResolver resolver = getContentResolver();
            contactsArrayList = contactFetcher.getAllContacts(resolver);

            // Populating the call logs list with details of calls.
            fetchCallLogsByMerging();

            runOnUiThread(() -> {

                handlingRecyclerView();
                handlingUIElements();
                handlingBottomBar();

                // The new adapters hold the full lists, so a search still in the field is applied again.
                EditText searchCallLogsEditText = findViewById(R.id.searchCallLogsEditText);
                if (searchCallLogsEditText.length() > 0) {
                    Editable search = searchCallLogsEditText.getText();
                    // Replacing the whole text with an equal copy still fires the TextWatcher, and
                    // that is what re-runs the filter. For example, "ann" typed before an onResume
                    // reload stays applied to the fresh adapters.
                    search.replace(0, search.length(), search.toString());
                }
            });
        });
    }

    /**
     * Leaves with a fade-out and no enter animation for the screen below.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        // shutdown() lets an already-queued load finish but accepts no new tasks. instance is
        // cleared only if no newer activity has replaced it, so a fresh instance created before
        // this one is destroyed keeps its reference.
        super.onDestroy();
        getIntent().removeExtra("directAccessForRecents");

        if (!executorService.isShutdown()) {
            executorService.shutdown();
        }
        if (instance == this) instance = null;
    }
}
