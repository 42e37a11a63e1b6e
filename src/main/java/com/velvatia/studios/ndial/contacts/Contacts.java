/*
 * Implements the contacts screen. It loads blocked numbers, the phone's contacts and recent
 * call-log entries on one background thread, and drops blocked numbers from the contact list. It
 * then builds both lists' adapters and wires the buttons on the UI thread. A search mode, toggled
 * by the search button, filters contacts and call logs together as the user types. The theme
 * layout is chosen from a saved setting, with the system night mode as the fallback. The static
 * instance field gives other code a handle to the live activity.
 */
package com.velvatia.studios.ndial.contacts;

import android.Manifest;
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
import android.view.GestureDetector;
import android.view.View;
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
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.TestContactFetcher;
import com.velvatia.studios.ndial.adapters.CallLogsAdapter;
import com.velvatia.studios.ndial.adapters.ContactsAdapter;
import com.velvatia.studios.ndial.database.BlacklistDatabase;
import com.velvatia.studios.ndial.gestures.SwipeUp;
import com.velvatia.studios.ndial.modelclasses.BlacklistModelClass;
import com.velvatia.studios.ndial.modelclasses.CallLogsModelClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Contacts extends AppCompatActivity {
    /**
     * Holds the saved "AppTheme" value, or null when none has been saved, in which case the system
     * night mode decides the layout.
     */
    String appTheme;
    boolean isDarkModeEnabled;
    private GestureDetector gestureDetector;
    /**
     * Set in initializingElements and cleared in onDestroy only if it still points to this
     * activity, so an older instance being destroyed never wipes a newer one.
     */
    private static Contacts instance;
    TextView headerTextView, emptyContactsHintTextView, emptyCallLogsHintTextView, blockedContactsButton, recentsButton;
    LinearLayout contactsLinearLayout;
    ImageButton addContactButton, searchContactsButton, dialpadButton, favoriteContactsButton;
    Animation fadeIn, fadeOut;
    EditText contactsSearchEditText;
    CardView contactsCallLogsRecyclerCardView;
    RecyclerView contactsRecyclerView, contactsCallLogsRecyclerView;
    ArrayList<NewContactsModelClass> contactsArrayList;
    ArrayList<BlacklistModelClass> blacklistedContactsArrayList;
    ArrayList<CallLogsModelClass> callLogsArrayList;
    ContactsAdapter contactsAdapter;
    CallLogsAdapter callLogsAdapter;
    /**
     * Tracks which half of the toggle contactsSearchFiltering runs next: false shows the search
     * field, true hides it and clears the query.
     */
    boolean isUserSearchingContacts = false;
    /**
     * Only this request code is acted on in onRequestPermissionsResult; getSIMAccounts asks with
     * code 1, which gets no follow-up there.
     */
    private static final int CALL_LOGS_PERMISSION_REQUEST = 100;

    BlacklistDatabase blacklistDatabase;

    /**
     * A single thread runs every submitted fetch in order, so two calls to
     * fetchingAndInitializingContactsAndElements never touch the shared lists at the same time.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Returns the activity that last ran initializingElements, and null before the first onCreate
     * and after that activity is destroyed. After recreate() it points to the new instance.
     */
    public static Contacts getInstance() { return instance; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets content draw behind the system bars; the insets listener below pads the root view
        // back in so nothing sits under them.
        EdgeToEdge.enable(this);

        // Determine the app theme
        SharedPreferences sharedPreferences = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
        appTheme = sharedPreferences.getString("AppTheme", null); // Retrieve saved theme

        // Detect the system theme
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        isDarkModeEnabled = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;

        // Set the layout based on theme
        if (appTheme != null) {
            // Any saved value other than "light" picks the dark layout. With nothing saved, the
            // system night flag decides instead.
            if (appTheme.equals("light")) {
                setContentView(R.layout.activity_contacts_light_theme);
            } else {
                setContentView(R.layout.activity_contacts_dark_theme);
            }
        } else {
            if (isDarkModeEnabled) {
                setContentView(R.layout.activity_contacts_dark_theme);
            } else {
                setContentView(R.layout.activity_contacts_light_theme);
            }
        }

        // Pads the root view by the current system-bar insets each time insets change, then passes
        // the insets on unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Views must be looked up and the lists created before the background fetch starts,
        // because the fetch and its UI callback use these fields.
        initializingElements();

        fetchingAndInitializingContactsAndElements();
    }

    /**
     * Sets the layout for the current preference and then calls recreate(). The new instance's
     * onCreate repeats the same theme choice and rebuilds all views, listeners and data.
     */
    public void updateTheme(){
        // Determine the app theme
        SharedPreferences sharedPreferences = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
        appTheme = sharedPreferences.getString("AppTheme", null); // Retrieve saved theme

        // Detect the system theme
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        isDarkModeEnabled = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;

        // Set the layout based on theme
        if (appTheme != null) {
            if (appTheme.equals("light")) {
                setContentView(R.layout.activity_contacts_light_theme);
            } else {
                setContentView(R.layout.activity_contacts_dark_theme);
            }
        } else {
            if (isDarkModeEnabled) {
                setContentView(R.layout.activity_contacts_dark_theme);
            } else {
                setContentView(R.layout.activity_contacts_light_theme);
            }
        }

        recreate();
    }

    /**
     * Looks up every view from whichever theme layout was set, loads both fade animations, and
     * starts with empty lists. It must run after setContentView, because findViewById returns null
     * before a layout exists.
     */
    private void initializingElements() {
        // Initialize the instance
        instance = this;

        // Initializing the linear layout, gesture detector and touch listener for it
        contactsLinearLayout = findViewById(R.id.contactsLinearLayout);
        // Touch events on the contacts layout are fed to this detector; the listener returns
        // whatever the detector reports as consumed.
        gestureDetector = new GestureDetector(this, new SwipeUp(getSupportFragmentManager()));
        View.OnTouchListener touchListener = (v, event) -> gestureDetector.onTouchEvent(event);
        contactsLinearLayout.setOnTouchListener(touchListener);

        // Header, text views and edit texts
        headerTextView = findViewById(R.id.contactsTitleTextView);
        emptyContactsHintTextView = findViewById(R.id.contactsNoMatchHintTextView);
        emptyCallLogsHintTextView = findViewById(R.id.contactsNoMatchCallLogsHintTextView);
        contactsSearchEditText = findViewById(R.id.contactsSearchEditText);

        // Initializing the image buttons
        addContactButton = findViewById(R.id.contactsAddContactButton);
        searchContactsButton = findViewById(R.id.searchContactsButton);
        dialpadButton = findViewById(R.id.contactsActivityDialpadButton);
        favoriteContactsButton = findViewById(R.id.contactsActivityFavoriteButton);

        // Initializing the regular buttons
        blockedContactsButton = findViewById(R.id.blocklistContactsButton);
        recentsButton = findViewById(R.id.contactsRecentsButton);

        // initializing the card views and recycler views
        contactsCallLogsRecyclerCardView = findViewById(R.id.contactsCallLogsRecyclerCardView);
        contactsRecyclerView = findViewById(R.id.contactsRecyclerView);
        contactsCallLogsRecyclerView = findViewById(R.id.contactsCallLogsRecyclerView);

        // Fade In and Fade Out animations
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        // Arraylists
        contactsArrayList = new ArrayList<>();
        // Fresh empty lists mean that, until the fetch finishes, the search listener and adapters
        // would see no data rather than stale data.
        callLogsArrayList = new ArrayList<>();

        // Initializing blacklist database
        blacklistDatabase = new BlacklistDatabase(this);
    }

    /**
     * Does all provider and database reads on the executor thread. Only the adapter and listener
     * setup is posted back to the UI thread, after the lists are final.
     */
    public void fetchingAndInitializingContactsAndElements() {
        TestContactFetcher testContactFetcher = new TestContactFetcher();

        // The steps inside run in a fixed order: blocked numbers first, then contacts, then call
        // logs, and filtering last, because filtering needs both the blocklist and the contact
        // list.
        executorService.submit(() -> {
            // Retrieving contacts from blacklist database
            blacklistedContactsArrayList = blacklistDatabase.getBlacklistedContacts();

            // Closing database
            blacklistDatabase.close();

            // Populate the contacts array list
            contactsArrayList = testContactFetcher.getAllContacts(getContentResolver());
            // Sorts by first name ignoring case, so "alice" and "Alice" sort together ahead of
            // "bob".
            contactsArrayList.sort((contacts1, contacts2) -> contacts1.getContactFirstName().compareToIgnoreCase(contacts2.getContactFirstName()));

            // Retrieving call logs from the user's phone
            fetchCallLogs();

            // Filtering out blacklisted contacts
            filterOutBlockedContacts();

            // View work must happen on the main thread, so the finished lists are handed over
            // here.
            runOnUiThread(() -> {
                // Adapters are created before handlingUIElements, because the search listener it
                // installs calls updateList on both adapters.
                handlingRecyclerView();
                handlingUIElements();
                handlingBottomBar();
            });
        });
    }

    /**
     * Removes, for each blocked entry, every contact whose primary number equals it exactly. The
     * second number is not checked. A contact with no primary number is never removed, and
     * formatting differences such as spaces keep a contact listed.
     */
    private void filterOutBlockedContacts(){
        for (BlacklistModelClass blacklistModelClass : blacklistedContactsArrayList) {
            contactsArrayList.removeIf(contact -> contact.getContactPhoneNumber() != null && contact.getContactPhoneNumber().equals(blacklistModelClass.getContactNumber()));
        }
    }

    /**
     * Builds callLogsArrayList with one entry per phone number, the newest call, each carrying
     * display strings for time, day label, duration and call type.
     */
    private void fetchCallLogs() {
        SharedPreferences sharedPreferences = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
        // With exactly one call-capable account, the three per-SIM default keys are cleared.
        // Without the phone-state permission the account list is empty, so the keys stay.
        if (getSIMAccounts().size() == 1) {
            sharedPreferences.edit().remove("setSimOneDefault").apply();
            sharedPreferences.edit().remove("setSimTwoDefault").apply();
            sharedPreferences.edit().remove("setSimAlwaysAsk").apply();
        }

        // Rows are collected here and assigned to the shared field only at the end.
        ArrayList<CallLogsModelClass> newCallLogs = new ArrayList<>();

        Uri callLogsUri = CallLog.Calls.CONTENT_URI;
        String[] callLogsProjection = {
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE,
                CallLog.Calls.PHONE_ACCOUNT_ID
        };

        // Newest calls come first, so the duplicate check below keeps the most recent call per
        // number. Try-with-resources closes the cursor on every path.
        try (Cursor callLogsCursor = getContentResolver().query(callLogsUri, callLogsProjection, null, null, CallLog.Calls.DATE + " DESC")) {
            // A null cursor and an empty result both lead to the "No call logs found." toast.
            if (callLogsCursor != null && callLogsCursor.moveToFirst()) {
                do {
                    String callLogName = callLogsCursor.getString(callLogsCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    final String callLogNumber = callLogsCursor.getString(callLogsCursor.getColumnIndex(CallLog.Calls.NUMBER));

                    // An unnamed caller falls back to the number, so the list and the search match
                    // on the number as the name.
                    if (callLogName == null || callLogName.isEmpty()) {
                        callLogName = callLogNumber;
                    }

                    // Checked against every row kept so far, so building n rows costs up to n
                    // times n comparisons.
                    boolean insertDataIntoCallLogs = true;

                    for (CallLogsModelClass callLog : newCallLogs) {
                        String callLogNameFromDatabase = callLog.getContactName();
                        String callLogNumberFromDatabase = callLog.getContactNumber();

                        // The two alternatives share the number test and cover both outcomes of
                        // the name test, so in effect any earlier row with the same number causes
                        // this one to be skipped, whatever name either row has.
                        if ((callLogNameFromDatabase.equals(callLogName) && callLogNumberFromDatabase.equals(callLogNumber))
                                || (!callLogNameFromDatabase.equals(callLogName) && callLogNumberFromDatabase.equals(callLogNumber))) {
                            insertDataIntoCallLogs = false;
                            break;
                        }
                    }

                    // Date, duration and type are read only for rows that will be kept.
                    if (insertDataIntoCallLogs) {
                        // Date retrieval
                        long date = callLogsCursor.getLong(callLogsCursor.getColumnIndex(CallLog.Calls.DATE));
                        // Gives a 12-hour clock with an AM/PM marker in the default locale; a call
                        // at 14:05 shows as "02:05 PM".
                        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
                        Date dateFormatWithTime = new Date(date);
                        String formattedTime = dateFormat.format(dateFormatWithTime);

                        // Get current date
                        Calendar today = Calendar.getInstance();
                        // Convert call date to Calendar object
                        Calendar dateForCallLog = Calendar.getInstance();
                        dateForCallLog.setTime(dateFormatWithTime);
                        // Default day as older
                        String day = "Older";

                        // Compares year and day-of-year against now. With today at day 46, a call
                        // on day 46 is "Today", one on day 45 is "Yesterday", and anything else
                        // stays "Older".
                        if (dateForCallLog.get(Calendar.YEAR) == today.get(Calendar.YEAR) && dateForCallLog.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                            // If the call date is today
                            day = "Today";
                        }
                        else if (dateForCallLog.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                                && dateForCallLog.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) - 1) {
                            // If the call date is yesterday
                            day = "Yesterday";
                        }

                        // Duration retrieval
                        int duration = callLogsCursor.getInt(callLogsCursor.getColumnIndex(CallLog.Calls.DURATION));
                        String formattedDuration;
                        // Worked examples: 5 seconds gives "05 seconds", 75 gives "01 minutes 15
                        // seconds", 3725 gives "01 hours 02 minutes 05 seconds".
                        if (duration < 60) {
                            // Format as "xx seconds"
                            formattedDuration = String.format(Locale.getDefault(), "%02d seconds", duration);
                        } else if (duration < 3600) {
                            // Format as "xx minutes xx seconds"
                            int minutes = duration / 60;
                            int seconds = duration % 60;
                            formattedDuration = String.format(Locale.getDefault(), "%02d minutes %02d seconds", minutes, seconds);
                        } else {
                            // Format as "xx hours xx minutes xx seconds"
                            int hours = duration / 3600;
                            // The remainder after whole hours is split into minutes: 3725 % 3600
                            // is 125, and 125 / 60 is 2.
                            int minutes = (duration % 3600) / 60;
                            int seconds = duration % 60;
                            formattedDuration = String.format(Locale.getDefault(), "%02d hours %02d minutes %02d seconds", hours, minutes, seconds);
                        }

                        // Call Type Retrieval
                        int callTypeForCallLog = callLogsCursor.getInt(callLogsCursor.getColumnIndex(CallLog.Calls.TYPE));
                        // Stays null for any type not listed below, such as voicemail.
                        String callTypeFormat = null;

                        switch (callTypeForCallLog) {
                            case CallLog.Calls.MISSED_TYPE:
                                callTypeFormat = "Missed Call";
                                break;
                            case CallLog.Calls.INCOMING_TYPE:
                                callTypeFormat = "Incoming Call";
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                callTypeFormat = "Outgoing call";
                                break;
                            case CallLog.Calls.REJECTED_TYPE:
                                callTypeFormat = "Rejected";
                                break;
                            case CallLog.Calls.BLOCKED_TYPE:
                                callTypeFormat = "Blocked";
                                break;
                        }

                        // The time string, the day label, the formatted duration and the type
                        // string are the display values, and the raw epoch milliseconds are passed
                        // as text.
                        CallLogsModelClass callLogsModelClass = new CallLogsModelClass(
                                callLogName, callLogNumber, formattedTime, day, formattedDuration, callTypeFormat, String.valueOf(date), "");
                        newCallLogs.add(callLogsModelClass);
                    }
                } while (callLogsCursor.moveToNext());
            } else {
                // Runs on a background thread, so the toast is posted to the UI thread
                runOnUiThread(() -> Toast.makeText(this, "No call logs found.", Toast.LENGTH_SHORT).show());
            }
        } catch (Exception ignored) {
        }

        // Reached even when the cursor loop threw, so the entries read before the exception are
        // still shown. A second fetch replaces the earlier rows rather than adding to them.
        callLogsArrayList = newCallLogs;
    }

    /**
     * Returns the call-capable accounts, or an empty list when permission is missing or the
     * telecom service is unavailable. A missing permission also triggers a request dialog.
     */
    private List<PhoneAccountHandle> getSIMAccounts() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            return new ArrayList<>();
        }

        TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager != null) {
            // Lists every account able to place calls, which on a dual-SIM phone is usually one
            // per SIM.
            return telecomManager.getCallCapablePhoneAccounts();
        }
        return new ArrayList<>();
    }

    /**
     * Attaches click handlers and the live search listener. This runs after the data load, so it
     * relies on both adapters already existing.
     */
    private void handlingUIElements() {
        // Add contact button action listener
        addContactButton.setOnClickListener(view -> {
            // The new screen slides in from the bottom with no exit animation for this one.
            startActivity(new Intent(Contacts.this, AddContacts.class));
            overridePendingTransition(R.anim.from_bottom, 0);
        });

        // Search Contacts Button Action Listener
        searchContactsButton.setOnClickListener(view -> {
            // Making a call to contacts searching filtering method
            contactsSearchFiltering();
        });

        // Blacklisted contacts action listener
        blockedContactsButton.setOnClickListener(view -> {
            performHapticFeedback();
            startActivity(new Intent(Contacts.this, BlockedContacts.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });

        // Recents action listener
        recentsButton.setOnClickListener(view -> {
            performHapticFeedback();

            // Check for call logs permission
            if (ContextCompat.checkSelfPermission(Contacts.this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                // No navigation here; a grant returns through onRequestPermissionsResult with this
                // request code.
                ActivityCompat.requestPermissions(Contacts.this, new String[]{Manifest.permission.READ_CALL_LOG}, CALL_LOGS_PERMISSION_REQUEST);
            } else {
                // Permission already granted, proceed to call logs activity
                Intent callLogsIntent = new Intent(Contacts.this, CallLogs.class);
                // The extra's value is the string "true", not a boolean.
                callLogsIntent.putExtra("directAccessForRecents", "true");
                startActivity(callLogsIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        // Contact search functionality
        contactsSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing on a pre-text change
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, including clearing the field, shows the call-log card.
                if (contactsCallLogsRecyclerCardView.getVisibility() != View.VISIBLE) {
                    contactsCallLogsRecyclerCardView.setVisibility(View.VISIBLE);
                }

                // Temporary array list to hold filtered or all contacts
                ArrayList<NewContactsModelClass> contactArrayListForFiltering = new ArrayList<>();

                // Convert the search text to lowercase for case-insensitive comparison
                String searchTextInLowercase = s.toString().toLowerCase();

                // Show all contacts if search text is empty, otherwise filter based on query
                for (NewContactsModelClass contact : contactsArrayList) {
                    // Construct the full name by combining first and last name
                    String fullName = contact.getContactFirstName();
                    // The last name is appended only when it is non-empty, so "Ann" with no last
                    // name is searched as "Ann", not "Ann ".
                    if (contact.getContactLastName() != null && !TextUtils.isEmpty(contact.getContactLastName()))
                        fullName = contact.getContactFirstName() + " " + contact.getContactLastName();
                    // An empty query is contained in every string, so an empty field matches every
                    // contact.
                    boolean isNameMatch = fullName.toLowerCase().contains(searchTextInLowercase);
                    // Numbers are compared against the lowercased query as-is; digits are
                    // unaffected by lowercasing.
                    boolean isContactPhoneNumberMatch = contact.getContactPhoneNumber() != null && contact.getContactPhoneNumber().contains(searchTextInLowercase);
                    boolean isSecondContactPhoneNumberMatch = contact.getSecondContactNumber() != null && contact.getSecondContactNumber().contains(searchTextInLowercase);

                    // Check if the name or a phone number contains the search query
                    if (isNameMatch || isContactPhoneNumberMatch || isSecondContactPhoneNumberMatch) {
                        // A match hides the no-match hint and shows the list again. With contacts
                        // [Ann, Bob] and query "bo", Ann shows the hint first, then Bob's match
                        // hides it.
                        if (emptyContactsHintTextView.getVisibility() == View.VISIBLE) {
                            emptyContactsHintTextView.setVisibility(View.GONE);
                            contactsRecyclerView.setVisibility(View.VISIBLE);
                        }
                        contactArrayListForFiltering.add(contact);
                    } else if (contactArrayListForFiltering.isEmpty() && emptyContactsHintTextView.getVisibility() != View.VISIBLE) {
                        // Reached only while nothing has matched yet, so a later match can still
                        // undo this.
                        contactsRecyclerView.setVisibility(View.GONE);
                        emptyContactsHintTextView.setVisibility(View.VISIBLE);
                    }

                    // Called once per contact with the list built so far. The last pass hands over
                    // the full result, and with no contacts at all the adapter keeps its previous
                    // list.
                    contactsAdapter.updateList(contactArrayListForFiltering);
                }

                // The call-log filter mirrors the contact filter, matching on the name or the
                // number.
                ArrayList<CallLogsModelClass> callLogsArrayForFiltering = new ArrayList<>();
                for (CallLogsModelClass callLogs : callLogsArrayList) {
                    // Because rows without a cached name took the number as their name, a digit
                    // query can match the same row through both tests.
                    if ((callLogs.getContactName() != null && callLogs.getContactName().toLowerCase().contains(searchTextInLowercase)) ||
                            (callLogs.getContactNumber() != null && callLogs.getContactNumber().contains(searchTextInLowercase))) {
                        if (emptyCallLogsHintTextView.getVisibility() == View.VISIBLE) {
                            emptyCallLogsHintTextView.setVisibility(View.GONE);
                            contactsCallLogsRecyclerView.setVisibility(View.VISIBLE);
                        }
                        callLogsArrayForFiltering.add(callLogs);
                    } else if (callLogsArrayForFiltering.isEmpty() && emptyCallLogsHintTextView.getVisibility() != View.VISIBLE) {
                        contactsCallLogsRecyclerView.setVisibility(View.GONE);
                        emptyCallLogsHintTextView.setVisibility(View.VISIBLE);
                    }

                    // As with contacts, the adapter gets the partial list on each pass and the
                    // complete list on the final one.
                    callLogsAdapter.updateList(callLogsArrayForFiltering);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing here
            }
        });
    }

    /**
     * Flips between search mode and normal mode, swapping the header and add button for the text
     * field and back. It also tints the search button and shows or hides the keyboard.
     */
    private void contactsSearchFiltering(){
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        // If not searching contacts, start searching
        if (!isUserSearchingContacts) {
            // Change the color of the image button to the app's theme colour
            searchContactsButton.setColorFilter(getResources().getColor(R.color.app_theme_color, null), PorterDuff.Mode.SRC_ATOP);

            // Visibility for add and text search
            addContactButton.startAnimation(fadeOut);
            addContactButton.setVisibility(View.GONE);
            headerTextView.startAnimation(fadeOut);
            headerTextView.setVisibility(View.GONE);
            contactsSearchEditText.startAnimation(fadeIn);
            contactsSearchEditText.setVisibility(View.VISIBLE);

            // Requesting focus
            contactsSearchEditText.requestFocus();

            // Timer for opening keyboard
            Timer timer = new Timer();
            // The keyboard is shown 250 ms later, after the fade-in has begun and focus has
            // settled. The timer cancels itself once the task has run.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        inputMethodManager.showSoftInput(contactsSearchEditText, InputMethodManager.SHOW_IMPLICIT);
                        timer.cancel();
                    });
                }
            };

            // A new Timer, and so a new background timer thread, is created each time search mode
            // opens.
            timer.schedule(timerTask, 250);

            // Set the boolean value to true
            isUserSearchingContacts = true;
        } else { // If currently searching, stop searching
            // Remove the colour filter from the image button
            searchContactsButton.clearColorFilter();

            // Visibility for add and text search
            addContactButton.startAnimation(fadeIn);
            // Exiting search restores the header and add button with a fade-in, while the field
            // fades out.
            addContactButton.setVisibility(View.VISIBLE);
            headerTextView.startAnimation(fadeIn);
            headerTextView.setVisibility(View.VISIBLE);
            contactsSearchEditText.startAnimation(fadeOut);
            contactsSearchEditText.setVisibility(View.GONE);

            // Closing keyboard
            runOnUiThread(() -> inputMethodManager.hideSoftInputFromWindow(contactsSearchEditText.getWindowToken(), 0));

            // Set the boolean value to false
            isUserSearchingContacts = false;

            // Clear edit text value
            contactsSearchEditText.getText().clear();

            // Hiding the card view
            if (contactsCallLogsRecyclerCardView.getVisibility() == View.VISIBLE) {
                // Clearing the text just above fires onTextChanged, which makes this card visible,
                // so hiding it must come after the clear.
                contactsCallLogsRecyclerCardView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates new adapters over the current list objects each time it runs. Any earlier adapter is
     * replaced, and the search listener uses whichever adapter is current.
     */
    public void handlingRecyclerView(){
        // Contacts
        contactsAdapter = new ContactsAdapter(this, contactsArrayList);
        // Each RecyclerView needs its own layout manager instance; one cannot be shared between
        // two views.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        contactsRecyclerView.setLayoutManager(linearLayoutManager);
        contactsRecyclerView.setAdapter(contactsAdapter);

        // Call Logs
        callLogsAdapter = new CallLogsAdapter(this, callLogsArrayList);
        // A separate vertical manager is used for the call-log list for the same reason.
        LinearLayoutManager linearLayoutManagerForCallLogs = new LinearLayoutManager(this);
        linearLayoutManagerForCallLogs.setOrientation(RecyclerView.VERTICAL);
        contactsCallLogsRecyclerView.setLayoutManager(linearLayoutManagerForCallLogs);
        contactsCallLogsRecyclerView.setAdapter(callLogsAdapter);
    }

    /**
     * Sets up the bottom-bar navigation. Going to the dialpad replaces this screen, while
     * favourites opens on top of it.
     */
    private void handlingBottomBar() {
        // Open dialpad activity
        dialpadButton.setOnClickListener(view -> {
            performHapticFeedback();
            startActivity(new Intent(Contacts.this, Dialpad.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // This screen is finished, so returning from the dialpad does not come back here.
            finish();
        });

        // Open favorite contacts activity
        favoriteContactsButton.setOnClickListener(view -> {
            performHapticFeedback();
            startActivity(new Intent(Contacts.this, FavoriteContacts.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });
    }

    /**
     * Gives a 40 ms buzz at the default strength, skipped on devices without a vibrator.
     */
    private void performHapticFeedback() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // VibrationEffect requires API 26 or higher.
            vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    /**
     * Handles only the call-log request. A denial, or any other request code, leaves the screen
     * unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant here opens CallLogs with the "directAccessForRecents" extra, as the Recents
        // button does when the permission is already held, and finishes this screen.
        if (requestCode == CALL_LOGS_PERMISSION_REQUEST) {
            // An empty results array means the request was interrupted, and it is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this, CallLogs.class).putExtra("directAccessForRecents", "true"));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The super call already finishes the activity by default, so finish() just repeats it;
        // the override mainly sets the fade-out exit.
        super.onBackPressed();
        finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * Releases the executor and the static handle when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shutdown the executor to free up resources
        if (!executorService.isShutdown()) {
            // shutdown() lets an already submitted fetch finish but refuses new ones.
            executorService.shutdown();
        }
        // Callers check for null, so a closed list is neither kept nor reloaded on its shut executor.
        if (instance == this) instance = null;
    }
}
