/*
 * Shows one call-log number's details: caller name, matching contact photo, a quick note, block
 * state and the call-log rows with that exact number, plus actions to call, text, share, block,
 * edit the contact or delete the history. onCreate picks a themed layout and binds views, then
 * queues a load of contacts, quick notes and blacklist on a single worker thread. When that load
 * finishes, the UI thread reads the "callLogsData" extra, and setCallLogDetails matches it against
 * those lists and wires the buttons. The call-log query is queued on the same executor, so it runs
 * only after the first load. Match results stay in fields that the listeners read later.
 */
package com.velvatia.studios.ndial.contacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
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
import com.velvatia.studios.ndial.adapters.ParticularCallLogsAdapter;
import com.velvatia.studios.ndial.customdialogs.DualSimDialog;
import com.velvatia.studios.ndial.database.BlacklistDatabase;
import com.velvatia.studios.ndial.database.QuickNotesDatabase;
import com.velvatia.studios.ndial.gestures.SwipeUp;
import com.velvatia.studios.ndial.modelclasses.BlacklistModelClass;
import com.velvatia.studios.ndial.modelclasses.CallLogsModelClass;
import com.velvatia.studios.ndial.modelclasses.QuickNotesModelClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CallLogsDetails extends AppCompatActivity {
    /**
     * Set in initializingElements and cleared in onDestroy only while it still points at this
     * screen, so getInstance returns null before the first onCreate and after destruction.
     */
    private static CallLogsDetails instance;
    /**
     * One worker thread runs submitted tasks in submission order. Because of this, the call-log
     * query submitted from setCallLogDetails runs after the contact, note and blacklist load.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Replaced with a new list by each call-log query on the worker thread, then handed to the
     * adapter on the UI thread.
     */
    ArrayList<CallLogsModelClass> callLogsArrayList;
    ArrayList<QuickNotesModelClass> quickNotesArrayList;
    ArrayList<BlacklistModelClass> blacklistArrayList;
    SharedPreferences sharedPreferences;
    TextView callerNameTextView, callerPhoneNumberTextView, deleteCallLogHistoryButton, sendTextButton,
            shareContactButton, blockButton;
    ImageButton callButton, editContactButton, contactsButton, dialpadButton, favoritesButton;
    ImageView profileImageView;
    EditText quickNotesEditText;
    RecyclerView individualCallLogsRecyclerView;
    LinearLayout fourButtonsLinearLayout;
    TestContactFetcher testContactFetcher;
    /**
     * Filled on the worker thread. itemIndex points into this list once a contact matches.
     */
    ArrayList<NewContactsModelClass> contactsModelArrayList;
    QuickNotesDatabase quickNotesDatabase;
    BlacklistDatabase blacklistDatabase;
    /**
     * Starts as the call-log number. A matching quick note replaces it with the note's stored
     * number, so note writes use the form the note was saved under.
     */
    String phoneNumber;
    /**
     * Position of the matched contact in contactsModelArrayList. It has meaning only when
     * contactMatchFound is true.
     */
    int itemIndex;
    int redColor, whiteColor;
    private GestureDetector gestureDetector;
    /**
     * Null when no theme was saved, and then the system night mode decides between the dark and
     * light layouts.
     */
    String appTheme;
    boolean isDarkModeEnabled;
    /**
     * Mirrors whether the number is on the blacklist. The initial scan sets it and the block
     * button flips it.
     */
    private boolean isCallBlocked = false;
    private boolean contactMatchFound = false;
    /**
     * True until a quick note for this number is found or written. It decides between insert and
     * update in the note watcher.
     */
    boolean isNoteNew = true;

    /**
     * May return null, because the field is set only during onCreate and is cleared on destroy.
     */
    public static CallLogsDetails getInstance() {
        return instance;
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        sharedPreferences = getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);
        appTheme = sharedPreferences.getString("AppTheme", null);
        // Masking uiMode keeps only the night bits, so the comparison below looks at the system
        // dark setting alone.
        final int nightModeFlags =
                this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        isDarkModeEnabled = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        // Any saved theme other than "light" selects the dark layout, whatever its value. Only a
        // missing value falls back to the system night mode.
        if (appTheme != null) {
            if (appTheme.equals("light")) {
                setContentView(R.layout.activity_call_logs_details_light_theme);
            } else {
                setContentView(R.layout.activity_call_logs_details_dark_theme);
            }
        } else {
            if (isDarkModeEnabled) {
                setContentView(R.layout.activity_call_logs_details_dark_theme);
            } else {
                setContentView(R.layout.activity_call_logs_details_light_theme);
            }
        }
        // With edge-to-edge drawing, content would sit under the status and navigation bars. The
        // root view is padded by the system bar insets to keep it clear.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // Order matters: the views must be bound before the background load's UI callback uses
        // them and before handlingBottomBar sets listeners on them.
        initializingElements();
        fetchingCallLogsDetails();
        handlingBottomBar();
    }

    @SuppressLint({"ClickableViewAccessibility", "ResourceAsColor"})
    private void initializingElements() {
        instance = this;
        LinearLayout callLogsDetailsLinearLayout = findViewById(R.id.callLogsDetailsLinearLayout);
        // Every touch on the content layout goes to the gesture detector built with SwipeUp. The
        // listener returns the detector's result, so a handled gesture consumes the touch.
        gestureDetector = new GestureDetector(this, new SwipeUp(getSupportFragmentManager()));
        callLogsDetailsLinearLayout.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
        contactsModelArrayList = new ArrayList<>();
        quickNotesArrayList = new ArrayList<>();
        blacklistArrayList = new ArrayList<>();
        callerNameTextView = findViewById(R.id.callLogsDetailsHeaderTextView);
        callerPhoneNumberTextView = findViewById(R.id.callLogsDetailsPhoneNumberTextView);
        deleteCallLogHistoryButton = findViewById(R.id.callLogsDetailsDeleteHistoryButton);
        sendTextButton = findViewById(R.id.callLogDetailsSendTextButton);
        shareContactButton = findViewById(R.id.callLogsDetailsShareContactButton);
        blockButton = findViewById(R.id.callLogsDetailsBlockButton);
        callButton = findViewById(R.id.callLogsDetailsCallButton);
        editContactButton = findViewById(R.id.callLogsDetailsEditContactButton);
        contactsButton = findViewById(R.id.callLogsDetailsContactButton);
        dialpadButton = findViewById(R.id.callLogsDetailsDialPadButton);
        favoritesButton = findViewById(R.id.callLogsDetailsFavoriteButton);
        profileImageView = findViewById(R.id.callLogsDetailsProfileImageView);
        quickNotesEditText = findViewById(R.id.callLogsDetailsQuickNotesEditText);
        individualCallLogsRecyclerView = findViewById(R.id.particularCallLogsRecyclerView);
        fourButtonsLinearLayout = findViewById(R.id.callLogDetailsFourButtonsHeight);
        redColor = getResources().getColor(R.color.app_theme_color, null);
        whiteColor = getResources().getColor(R.color.white, null);
        testContactFetcher = new TestContactFetcher();
        quickNotesDatabase = new QuickNotesDatabase(this);
        blacklistDatabase = new BlacklistDatabase(this);
        // The button row's height is known only after layout. Copying it is therefore posted to
        // run once the view has been measured, which keeps the profile image as tall as that row.
        ViewGroup.LayoutParams layoutParams = profileImageView.getLayoutParams();
        fourButtonsLinearLayout.post(() -> {
            layoutParams.height = fourButtonsLinearLayout.getHeight();
            profileImageView.setLayoutParams(layoutParams);
        });
    }


    private void fetchingCallLogsDetails() {
        // The contact fetch reads through the content resolver, so it runs on the worker thread
        // rather than the UI thread.
        executorService.submit(() -> {
            // background thread works start
            contactsModelArrayList = testContactFetcher.getAllContacts(this.getContentResolver());
            // Quick notes and blacklist are read in the same task, so both lists are ready when
            // the UI callback below runs.
            fetchingData();
            runOnUiThread(() -> {
                // main thread works start
                Intent intent = getIntent();
                // A screen destroyed before the load finished has shut the executor down, which
                // the call list load below would need.
                if (intent != null && !isDestroyed()) {
                    // The extra holds the tapped call-log entry. Without it nothing is filled in,
                    // and only the bottom bar buttons get listeners.
                    CallLogsModelClass callLogsModelClass = intent.getParcelableExtra("callLogsData");
                    if (callLogsModelClass != null) {
                        setCallLogDetails(callLogsModelClass);
                    }
                }
            });
        });
    }


    /**
     * Picks the layout and bar colors by the same rule as onCreate. recreate then rebuilds the
     * activity, so onCreate runs again and chooses the layout by itself.
     */
    public void updateTheme() {
        String theme = getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE).getString("AppTheme", null);
        final int nightModeFlags =
                this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDarkTheme = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        if (theme != null) {
            if (theme.equals("light")) {
                setContentView(R.layout.activity_call_logs_details_light_theme);
                getWindow().setStatusBarColor(getResources().getColor(R.color.light_theme_background_color,
                        null));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.light_theme_background_color
                        , null));
            } else {
                setContentView(R.layout.activity_call_logs_details_dark_theme);
                getWindow().setStatusBarColor(getResources().getColor(R.color.black, null));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.black, null));
            }
        } else {
            if (isDarkTheme) {
                setContentView(R.layout.activity_call_logs_details_dark_theme);
                getWindow().setStatusBarColor(getResources().getColor(R.color.black, null));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.black, null));
            } else {
                setContentView(R.layout.activity_call_logs_details_light_theme);
                getWindow().setStatusBarColor(getResources().getColor(R.color.light_theme_background_color
                        , null));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.light_theme_background_color
                        , null));
            }
        }
        recreate();
    }


    /**
     * Runs on the worker thread, and each database is closed right after its single read.
     */
    private void fetchingData() {
        quickNotesArrayList = quickNotesDatabase.getQuickNotesFromDatabase();
        quickNotesDatabase.close();
        blacklistArrayList = blacklistDatabase.getBlacklistedContacts();
        blacklistDatabase.close();
    }


    /**
     * Runs on the UI thread. Apart from queuing the call-log query, it works on lists loaded
     * earlier and attaches listeners that capture callLogsModelClass for later taps.
     */
    private void setCallLogDetails(CallLogsModelClass callLogsModelClass) {
        if (callLogsModelClass != null) {
            // Queued first so the row query proceeds on the worker thread while the matching below
            // runs.
            fetchingAllCallLogsOfTheNumber(callLogsModelClass.getContactNumber());
            String publicCallerName = getIntent().getStringExtra("ContactName");
            phoneNumber = callLogsModelClass.getContactNumber();
            // The name and number texts are set only when a non-empty "ContactName" extra was
            // passed. Otherwise the layout's own texts stay.
            if (publicCallerName != null && !TextUtils.isEmpty(publicCallerName)) {
                callerNameTextView.setText(publicCallerName);
                callerPhoneNumberTextView.setText(phoneNumber);
            }
            // Both sides go through normalizePhoneNumber, so different spellings of one number
            // compare equal. For example, with a US locale, "(212) 555-0100" and "+1 212-555-0100"
            // both become "+12125550100".
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            String normalizeCallLogNumber = normalizePhoneNumber(phoneNumberUtil,
                    callLogsModelClass.getContactNumber());
            // Contacts with neither number are skipped. The first contact whose first or second
            // number matches wins, and the loop stops there.
            for (NewContactsModelClass contactsModelClass : contactsModelArrayList) {
                if ((contactsModelClass.getContactPhoneNumber() == null
                        || TextUtils.isEmpty(contactsModelClass.getContactPhoneNumber()))
                        && (contactsModelClass.getSecondContactNumber() == null
                        || TextUtils.isEmpty(contactsModelClass.getSecondContactNumber()))) {
                    continue;
                }
                String normalizeContactNumber = normalizePhoneNumber(phoneNumberUtil,
                        contactsModelClass.getContactPhoneNumber());
                String normalizeSecondContactNumber = normalizePhoneNumber(phoneNumberUtil,
                        contactsModelClass.getSecondContactNumber());
                if (normalizeCallLogNumber.equals(normalizeContactNumber) ||
                        normalizeCallLogNumber.equals(normalizeSecondContactNumber)) {
                    // A photo is set only when the matched contact has a profile URI string.
                    if (contactsModelClass.getContactProfileUri() != null) {
                        Uri photoUri = Uri.parse(contactsModelClass.getContactProfileUri());
                        if (photoUri != null && !TextUtils.isEmpty(photoUri.toString())) {
                            // The code is already on the UI thread here, so runOnUiThread runs the
                            // update at once.
                            runOnUiThread(() -> profileImageView.setImageURI(photoUri));
                        }
                    }

                    // indexOf gives the position of the first element equal to the match, and the
                    // edit button later uses it to pick the contact.
                    itemIndex = contactsModelArrayList.indexOf(contactsModelClass);
                    contactMatchFound = true;
                    break;
                }
            }


            // Quick notes use a looser match on digits only. "+1 (212) 555-0100" becomes
            // "12125550100", so it equals a stored "1-212-555-0100" but not "212-555-0100".
            for (QuickNotesModelClass quickNotesModelClass : quickNotesArrayList) {
                if (quickNotesModelClass.getContactNumber() != null
                        && !TextUtils.isEmpty(quickNotesModelClass.getContactNumber())) {
                    String normalizeQuickNotesContactNumber =
                            quickNotesModelClass.getContactNumber().replaceAll("\\D", "");
                    String normalizeCallLogsNumber =
                            callLogsModelClass.getContactNumber().replaceAll("\\D", "");
                    if (normalizeQuickNotesContactNumber.equals(normalizeCallLogsNumber)) {
                        quickNotesEditText.setText(quickNotesModelClass.getQuickNote());
                        // An existing note was found, so edits from now on update it instead of
                        // inserting a duplicate, under the number the note is stored with.
                        isNoteNew = false;
                        phoneNumber = quickNotesModelClass.getContactNumber();
                        break;
                    }
                }
            }


            // The blacklist uses exact string equality, so "+12125550100" and "212-555-0100" count
            // as different numbers here.
            for (BlacklistModelClass blacklistModelClass : blacklistArrayList) {
                if (blacklistModelClass.getContactNumber() != null
                        && !TextUtils.isEmpty(blacklistModelClass.getContactNumber())) {
                    if (callLogsModelClass.getContactNumber().equals(blacklistModelClass.getContactNumber())) {
                        isCallBlocked = true;
                        blockButton.setText("Unblock");
                        break;
                    }
                }
            }


            // The listener is chosen once from the match result. An unknown number opens
            // AddContacts with the number filled in, and a known one opens UpdateContacts with the
            // matched contact.
            if (!contactMatchFound) {
                editContactButton.setOnClickListener(v -> {
                    Intent intent = new Intent(this, AddContacts.class);
                    intent.putExtra("contactNumberByIntent", callLogsModelClass.getContactNumber());
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                });
            } else {
                editContactButton.setOnClickListener(v -> {
                    Intent intent = new Intent(this, UpdateContacts.class);
                    intent.putExtra("contactsData", contactsModelArrayList.get(itemIndex));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left_to_right, 0);
                });
            }


            // The watcher is attached after any existing note was put into the field, so loading
            // that note does not trigger a write.
            quickNotesEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // No write happens when there is no number to key the note by.
                    if (phoneNumber != null && !TextUtils.isEmpty(phoneNumber)) {
                        // Each edit opens a fresh database helper and closes it at the end, so
                        // every keystroke is written at once.
                        QuickNotesDatabase quickNotesDatabase = new QuickNotesDatabase(CallLogsDetails.this);
                        if (!isNoteNew) {
                            quickNotesDatabase.updateQuickNote(phoneNumber, s.toString());
                        } else {
                            QuickNotesModelClass newQuickNote =
                                    new QuickNotesModelClass(phoneNumber, s.toString());
                            quickNotesDatabase.writeQuickNotesToDatabase(newQuickNote);
                            // the note now exists, later edits update it
                            isNoteNew = false;
                        }
                        quickNotesDatabase.close();
                    }
                }
            });


            // Asks for confirmation in a dialog, styled by the same theme rule as the layout,
            // before anything is deleted.
            deleteCallLogHistoryButton.setOnClickListener(v -> {
                Dialog deleteCallLogHistoryAlertDialog = new Dialog(this);
                deleteCallLogHistoryAlertDialog.setContentView(R.layout.deleting_alert_dialog);
                Objects.requireNonNull(deleteCallLogHistoryAlertDialog.getWindow())
                        .setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                deleteCallLogHistoryAlertDialog.getWindow().
                        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                deleteCallLogHistoryAlertDialog.getWindow().setGravity(Gravity.CENTER);
                deleteCallLogHistoryAlertDialog.create();
                deleteCallLogHistoryAlertDialog.show();

                CardView deleteCallLogHistoryCardView = deleteCallLogHistoryAlertDialog.findViewById(R.id.contactDeletingAlertCardView);
                TextView deleteCallLogHistoryTitle = deleteCallLogHistoryAlertDialog.findViewById(R.id.contactDeletingAlertTitle);
                TextView deleteCallLogHistoryYesButton = deleteCallLogHistoryAlertDialog.findViewById(R.id.contactDeletingAlertYesButton);
                TextView deleteCallLogHistoryNoButton = deleteCallLogHistoryAlertDialog.findViewById(R.id.contactDeletingAlertNoButton);

                deleteCallLogHistoryTitle.setText(R.string.call_log_deleting_alert_title_text);

                // Same three-way rule as onCreate: saved "light", any other saved value, or else
                // the system night mode.
                if (appTheme != null) {
                    if (appTheme.equals("light")) {
                        deleteCallLogHistoryCardView.setCardBackgroundColor(getResources().
                                getColor(R.color.light_theme_view_background_color, null));
                        deleteCallLogHistoryTitle.setTextColor(getResources().
                                getColor(R.color.light_theme_text_color, null));
                        deleteCallLogHistoryYesButton.setTextColor(getResources().
                                getColor(R.color.light_theme_text_color, null));
                    } else {
                        deleteCallLogHistoryCardView.setCardBackgroundColor(getResources().
                                getColor(R.color.black, null));
                        deleteCallLogHistoryTitle.setTextColor(getResources().
                                getColor(R.color.white, null));
                        deleteCallLogHistoryYesButton.setTextColor(getResources().
                                getColor(R.color.white, null));
                    }
                } else {
                    if (isDarkModeEnabled) {
                        deleteCallLogHistoryCardView.setCardBackgroundColor(getResources().
                                getColor(R.color.black, null));
                        deleteCallLogHistoryTitle.setTextColor(getResources().
                                getColor(R.color.white, null));
                        deleteCallLogHistoryYesButton.setTextColor(getResources().
                                getColor(R.color.white, null));
                    } else {
                        deleteCallLogHistoryCardView.setCardBackgroundColor(getResources().
                                getColor(R.color.light_theme_view_background_color, null));
                        deleteCallLogHistoryTitle.setTextColor(getResources().
                                getColor(R.color.light_theme_text_color, null));
                        deleteCallLogHistoryYesButton.setTextColor(getResources().
                                getColor(R.color.light_theme_text_color, null));
                    }
                }

                // Deletes every call-log row whose number equals this entry's number exactly. Rows
                // holding the same number written differently stay.
                deleteCallLogHistoryYesButton.setOnClickListener(v2 -> {
                    deleteCallLogHistoryAlertDialog.dismiss();
                    String contactNumber = callLogsModelClass.getContactNumber();
                    String selection = CallLog.Calls.NUMBER + " = ?";
                    String[] selectionArgs = {contactNumber};
                    try {
                        // Both the read and the write call-log permissions must be granted.
                        // Otherwise only a toast is shown.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) ==
                                PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) ==
                                        PackageManager.PERMISSION_GRANTED) {
                            int deletedRows = getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                                    selection, selectionArgs);
                            // Zero means no row had exactly this number string.
                            if (deletedRows > 0) {
                                Toast.makeText(this, "Call log entry deleted successfully",
                                        Toast.LENGTH_SHORT).show();
                                // After a deletion the screen closes, since the history it showed
                                // is gone.
                                finish();
                                onBackPressed();
                            } else {
                                Toast.makeText(this, "No matching call log entry found",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this, "Permission not granted", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception exception) {
                        Toast.makeText(this, "Failed to delete call log entry: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

                deleteCallLogHistoryNoButton.setOnClickListener(v2 -> {
                    deleteCallLogHistoryAlertDialog.dismiss();
                });
            });


            // Hands the number, as stored in the entry, to an app that handles sms: URIs.
            sendTextButton.setOnClickListener(v -> {
                String contactNumber = callLogsModelClass.getContactNumber();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("sms:" + contactNumber));
                startActivity(intent);
            });


            // Shares plain text with the entry's name and number through the system chooser.
            shareContactButton.setOnClickListener(v -> {
                String contactDetails = "Contact Name: " + callLogsModelClass.getContactName() +
                        "\nContact Number: " + callLogsModelClass.getContactNumber();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, contactDetails);
                startActivity(Intent.createChooser(intent, "Share Contact"));
            });


            // A fresh database helper is opened for each tap and closed at the end of the
            // listener.
            blockButton.setOnClickListener(v -> {
                BlacklistDatabase blacklistDatabase = new BlacklistDatabase(this);
                // Unblocking reloads the blacklist so it sees entries added since the screen
                // opened. It then removes the first entry with exactly this number by its unique
                // id. If none matches, the label and the flag stay unchanged.
                if (isCallBlocked) {
                    blacklistArrayList = blacklistDatabase.getBlacklistedContacts();
                    for (BlacklistModelClass b : blacklistArrayList) {
                        if (callLogsModelClass.getContactNumber().equals(b.getContactNumber())) {
                            blacklistDatabase.removeFromBlacklist(b.getBlacklistUniqueId());
                            Toast.makeText(this, "Unblocked", Toast.LENGTH_SHORT).show();
                            blockButton.setText("Block");
                            isCallBlocked = false;
                            break;
                        }
                    }
                } else {
                    // Blocking adds a new entry under a random UUID, with the name from the
                    // "ContactName" extra, which may be null.
                    String blacklistId = UUID.randomUUID().toString();
                    BlacklistModelClass blacklistModelClass =
                            new BlacklistModelClass(blacklistId, publicCallerName,
                                    callLogsModelClass.getContactNumber());
                    blacklistDatabase.addToBlacklist(blacklistModelClass);
                    Toast.makeText(this, "Blocked", Toast.LENGTH_SHORT).show();
                    blockButton.setText("Unblock");
                    isCallBlocked = true;
                }
                blacklistDatabase.close();
            });


            // Checks run in order: airplane mode first, then whether any call-capable account
            // exists, and only then the SIM choice.
            callButton.setOnClickListener(v -> {
                performHapticFeedback();
                SharedPreferences sharedPreferences = getSharedPreferences("NDialSettingsPage",
                        Context.MODE_PRIVATE);
                String setSimOneDefault = sharedPreferences.getString("setSimOneDefault", null);
                String setSimTwoDefault = sharedPreferences.getString("setSimTwoDefault", null);
                String setSimAlwaysAsk = sharedPreferences.getString("setSimAlwaysAsk", null);
                // The global airplane setting is nonzero when on. A missing value defaults to 0,
                // which counts as off.
                boolean airplaneModeOn = Settings.Global.getInt(getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
                List<PhoneAccountHandle> phoneAccountHandleList = getSIMAccounts();
                if (airplaneModeOn) {
                    Toast.makeText(CallLogsDetails.this, "Airplane mode is on!", Toast.LENGTH_SHORT).show();
                } else if (phoneAccountHandleList.isEmpty()) {
                    Toast.makeText(CallLogsDetails.this, "There is no sim available!", Toast.LENGTH_SHORT).show();
                } else {
                    // Built before the branch so both dialog cases share it, and it carries the
                    // number to call.
                    DualSimDialog dualSimDialog = new DualSimDialog(CallLogsDetails.this, callLogsModelClass.getContactNumber());
                    // A single account is always used directly, whatever SIM preference is stored.
                    // Only with two or more accounts are the preferences consulted, in this order:
                    // always ask, SIM one, SIM two. Each is checked only for being non-null, and
                    // its value is ignored. If none is set, the SIM choice is shown.
                    if (phoneAccountHandleList.size() == 1) {
                        placeCall(callLogsModelClass.getContactNumber(),
                                phoneAccountHandleList.get(0));
                    } else if (setSimAlwaysAsk != null) {
                        dualSimDialog.show();
                    } else if (setSimOneDefault != null) {
                        placeCall(callLogsModelClass.getContactNumber(),
                                phoneAccountHandleList.get(0));
                    } else if (setSimTwoDefault != null) {
                        placeCall(callLogsModelClass.getContactNumber(),
                                phoneAccountHandleList.get(1));
                    } else {
                        dualSimDialog.show();
                    }
                }
            });
        }
    }


    /**
     * Returns the E.164 form when the number parses, otherwise only its digits, and an empty
     * string for null or empty input. The device locale's country is tried as the region first.
     * Parsing without a region then succeeds only for numbers written with a leading plus.
     */
    private String normalizePhoneNumber(PhoneNumberUtil phoneUtil, String number) {
        Locale locale = Locale.getDefault();
        if (number != null && !TextUtils.isEmpty(number)) {
            String defaultRegion = locale.getCountry();
            try {
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, defaultRegion);
                return phoneUtil.format(phoneNumber,
                        PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (NumberParseException e) {
                try {
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, null);
                    return phoneUtil.format(phoneNumber,
                            PhoneNumberUtil.PhoneNumberFormat.E164);
                } catch (NumberParseException exception) {
                    return number.replaceAll("\\D", "");
                }
            }
        }
        return "";
    }


    /**
     * Runs on the worker thread after the initial load. It queries the call-log provider for rows
     * whose number equals the given string exactly, newest first, turns them into display rows,
     * and attaches them on the UI thread.
     */
    private void fetchingAllCallLogsOfTheNumber(String phoneNumber) {
        executorService.submit(() -> {
            // Starts empty, so a null cursor or a cursor with no rows gives an empty list.
            callLogsArrayList = new ArrayList<>();
            String[] projection = new String[]{
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.DATE,
                    CallLog.Calls.DURATION,
                    CallLog.Calls.TYPE
            };
            String selection = CallLog.Calls.NUMBER + " = ?";
            String[] selectionArgs = {phoneNumber};
            String callsSortOrder = CallLog.Calls.DATE + " DESC";
            Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    projection, selection, selectionArgs, callsSortOrder);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String day = null;
                        // DATE holds milliseconds since the epoch, read as text and parsed to a
                        // long.
                        long callDateMillis = Long.parseLong(cursor.getString(
                                cursor.getColumnIndex(CallLog.Calls.DATE)
                        ));
                        // 12-hour clock with an AM/PM marker; in an English locale, 14:05 shows as
                        // "02:05 PM".
                        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa",
                                Locale.getDefault());
                        Date callDate = new Date(callDateMillis);
                        String formattedCallTime = timeFormat.format(callDate);
                        Calendar currentCalendar = Calendar.getInstance();
                        Calendar callCalendar = Calendar.getInstance();
                        callCalendar.setTime(callDate);
                        // Day labels compare calendar year and day of year with now. The same day
                        // gives "Today", one day earlier in the same year gives "Yesterday", and
                        // anything else gives "Older".
                        if (callCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR) &&
                                callCalendar.get(Calendar.DAY_OF_YEAR) == currentCalendar.get(Calendar.DAY_OF_YEAR)) {
                            day = "Today";
                        } else if (callCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR) &&
                                callCalendar.get(Calendar.DAY_OF_YEAR) == currentCalendar.get(Calendar.DAY_OF_YEAR) - 1) {
                            day = "Yesterday";
                        } else {
                            day = "Older";
                        }
                        int callDurationSeconds = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
                        String formattedDuration;
                        int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                        // Duration text depends on size: 45 gives "45 seconds", 125 gives "02
                        // minutes 05 seconds", and 3725 gives "01 hours 02 minutes 05 seconds".
                        if (callDurationSeconds < 60) {
                            formattedDuration = String.format(Locale.getDefault(), "%02d seconds",
                                    callDurationSeconds);
                        } else if (callDurationSeconds < 3600) {
                            int minutes = callDurationSeconds / 60;
                            int seconds = callDurationSeconds % 60;
                            formattedDuration = String.format(Locale.getDefault(),
                                    "%02d minutes %02d seconds", minutes, seconds);
                        } else {
                            int hours = callDurationSeconds / 3600;
                            int minutes = (callDurationSeconds % 3600) / 60;
                            int seconds = callDurationSeconds % 60;
                            formattedDuration = String.format(Locale.getDefault(),
                                    "%02d hours %02d minutes %02d seconds", hours, minutes,
                                    seconds);
                        }
                        // Call types other than these five leave the category null.
                        String callCategoryType = null;
                        if (callType == CallLog.Calls.MISSED_TYPE) {
                            callCategoryType = "Missed Call";
                        } else if (callType == CallLog.Calls.INCOMING_TYPE) {
                            callCategoryType = "Incoming Call";
                        } else if (callType == CallLog.Calls.OUTGOING_TYPE) {
                            callCategoryType = "Outgoing call";
                        } else if (callType == CallLog.Calls.REJECTED_TYPE) {
                            callCategoryType = "Rejected";
                        } else if (callType == CallLog.Calls.BLOCKED_TYPE) {
                            callCategoryType = "Blocked";
                        }
                        // Name, number and the last field are left empty. Each row carries the
                        // time, day label, duration text, category and the millisecond date as a
                        // string.
                        CallLogsModelClass callLogsModelClass = new CallLogsModelClass("", "",
                                formattedCallTime, day, formattedDuration, callCategoryType,
                                String.valueOf(callDateMillis), "");
                        callLogsArrayList.add(callLogsModelClass);
                    } while (cursor.moveToNext());
                }
                // The cursor is closed only after every row has been copied out.
                cursor.close();
            }

            // Once all rows are read, the adapter and layout manager are set together on the UI
            // thread, and the view is looked up again here.
            runOnUiThread(() -> {
                // main thread works start
                RecyclerView individualCallLogsRecyclerView = findViewById(R.id.particularCallLogsRecyclerView);
                ParticularCallLogsAdapter particularCallLogsAdapter = new ParticularCallLogsAdapter(this,
                        callLogsArrayList);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
                individualCallLogsRecyclerView.setLayoutManager(linearLayoutManager);
                individualCallLogsRecyclerView.setAdapter(particularCallLogsAdapter);
            });
        });
    }


    /**
     * Contacts and Dialpad replace this screen by finishing it. Favorites opens on top without
     * finishing, so Back returns here.
     */
    private void handlingBottomBar() {
        contactsButton.setOnClickListener(v -> {
            performHapticFeedback();
            Intent intent = new Intent(this, Contacts.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        });

        dialpadButton.setOnClickListener(v -> {
            performHapticFeedback();
            Intent intent = new Intent(this, Dialpad.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        });

        favoritesButton.setOnClickListener(v -> {
            performHapticFeedback();
            Intent intent = new Intent(this, FavoriteContacts.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });
    }


    /**
     * A 40 ms one-shot vibration at default strength, skipped on devices without a vibrator.
     */
    private void performHapticFeedback() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }


    /**
     * Returns an empty list unless a SIM reports ready and the telecom service exists. Otherwise
     * it returns the call-capable accounts, whose order decides which one the call button treats
     * as SIM one and SIM two.
     */
    private List<PhoneAccountHandle> getSIMAccounts() {
        List<PhoneAccountHandle> phoneAccountHandleList = new ArrayList<>();
        @SuppressLint("MissingPermission") TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null && telephonyManager.getSimState() ==
                TelephonyManager.SIM_STATE_READY) {

            TelecomManager telecomManager = (TelecomManager)
                    getSystemService(Context.TELECOM_SERVICE);

            if (telecomManager != null) {
                phoneAccountHandleList = telecomManager.getCallCapablePhoneAccounts();
            }
        }

        return phoneAccountHandleList;
    }


    /**
     * Places the call through the telecom service on the given account. A number that fails the
     * check gets only a toast.
     */
    private void placeCall(String phoneNumber, PhoneAccountHandle phoneAccountHandle) {
        // Whitespace and parentheses are stripped only for the validity check. The tel URI below is
        // built from the number as given.
        String cleanedNumber = phoneNumber.replaceAll("[\\s()]", "");
        // The check accepts an optional leading plus followed by digits, dots or hyphens. For
        // example, "+1 (212) 555-0100" cleans to "+1212555-0100" and passes.
        boolean validNumberPattern = PhoneNumberUtils.isGlobalPhoneNumber(cleanedNumber);
        if (validNumberPattern) {
            TelecomManager telecomManager =
                    (TelecomManager) getSystemService(TELECOM_SERVICE);
            if (telecomManager != null) {
                // The tel URI is built from the number as stored, and fromParts encodes its
                // characters as needed.
                Uri uri = Uri.fromParts("tel", phoneNumber, null);
                Bundle extras = new Bundle();
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
                telecomManager.placeCall(uri, extras);
            }
        } else {
            Toast.makeText(CallLogsDetails.this, "Invalid phone number", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Runs the default back handling, then finishes with a custom exit animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(0, R.anim.back_in);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a queued load finish but accepts no new tasks.
        executorService.shutdown();
        // Clearing only when the field still holds this screen means a newer screen that already
        // registered itself is not cleared by an older one being destroyed.
        if (instance == this) instance = null;
    }
}
