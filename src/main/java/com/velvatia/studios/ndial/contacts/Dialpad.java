package com.velvatia.studios.ndial.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.TestContactFetcher;
import com.velvatia.studios.ndial.adapters.DialPadPredictiveContactsAdapter;
import com.velvatia.studios.ndial.customdialogs.DualSimDialog;
import com.velvatia.studios.ndial.gestures.SwipeUp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dialpad screen: inflates a themed layout, loads all contacts on a background thread, narrows a
 * predictive contact list as keys are pressed, and places calls or USSD codes through the platform
 * telecom services.
 */
public class Dialpad extends AppCompatActivity {

    // Predictive contact list recyclerview & adapter variables
    DialPadPredictiveContactsAdapter dialPadPredictiveContactsAdapter;
    /**
     * The adapter holds this exact list object, and the filter pass clears and refills it in
     * place, so it must never be reassigned after the adapter is created.
     */
    ArrayList<NewContactsModelClass> filterredDialpadPredictiveContactsArrayList;

    // Variables to initialize all dialpad elements once like ussd, number and backspace
    EditText dialedNumber;
    TextView addContactButton;
    ImageButton backspace;
    // Animation variables
    Animation buttonAnimation;
    /**
     * topToBottom plays when the predictive card appears and bottomToTop when it hides.
     */
    Animation bottomToTop, topToBottom;
    // Assigning buttons
    LinearLayout one, two, three, four, five, six, seven, eight, nine, hashtag;
    RelativeLayout zeroAndPlus;
    ImageButton star;
    /**
     * Reset and set on the filter thread during every filter pass.
     */
    boolean contactsMatching = false;

    // ArrayList to store all contacts retrieved by "TestContactFetcher"
    ArrayList<NewContactsModelClass> dialpadPredictiveContactsArrayList;

    // Gesture manager for swipe up dialpad to show filtered call logs
    private GestureDetector gestureDetector;

    // Define the executor service
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /*
    We will obtain dialpad object from this method and will access and make changes in it
    as we're practicing singleton architecture for dialpad
    */
    private static Dialpad instance;
    /**
     * Returns the most recently created Dialpad, or null before any onCreate has run and after
     * that Dialpad is destroyed.
     */
    public static Dialpad getInstance() {
        return instance;
    }

    /**
     * Null until initializingRecyclerView runs after the contact fetch, which is why every
     * visibility change checks it first.
     */
    private CardView predictiveContactsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With edge-to-edge enabled the layout draws behind the system bars, so the insets
        // listener below pads the root view to keep keys clear of them.
        EdgeToEdge.enable(this);

        // Fetching shared preferences file and storing it into sharedPreferences object
        SharedPreferences sharedPreferences = getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);
        // A null theme means follow the system night mode; any stored value other than "light"
        // selects the dark layout.
        String appTheme = sharedPreferences.getString("AppTheme", null);

        // Checking phone's system defined theme
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // Inflating appropriate layout xml based on user's selected app theme
        if (appTheme != null) {
            if (appTheme.equals("light")) {
                setContentView(R.layout.activity_dial_pad_light_theme);
            } else {
                setContentView(R.layout.activity_dial_pad_dark_theme);
            }
        } else {
            if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                setContentView(R.layout.activity_dial_pad_dark_theme);
            } else {
                setContentView(R.layout.activity_dial_pad_light_theme);
            }
        }

        // Returning the insets unconsumed lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.dialpadLinearLayoutView), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Assigned only after setContentView, so callers of getInstance see an activity whose
        // views already exist.
        instance = this;

        // Assigning XML layout to a layout variable
        LinearLayout dialpadLayout = findViewById(R.id.dialpadLinearLayoutView);

        // Initializing gesture for swipe-up dialpad to show filtered call logs
        gestureDetector = new GestureDetector(this, new SwipeUp(getSupportFragmentManager()));

        // Setting an on touch listener on layout, if layout is interacted, gesture method "onTouchEvent" will be executed
        dialpadLayout.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        // Both lists exist before initializingElements attaches the text watcher, because that
        // watcher can reach appendNumber, which reads and clears them.
        dialpadPredictiveContactsArrayList = new ArrayList<>();
        filterredDialpadPredictiveContactsArrayList = new ArrayList<>();

        // Initializing all dialpad elements once like number, ussd and backspace
        initializingElements();

        // Background task to fetch the list of all contacts to ensure smooth execution
        backgroundTaskToFetchContacts();
    }

    // This method will be executed for any theme changes in mid-session of the application
    public void updateTheme() {
        // Same theme rule as onCreate; bar colours are set here as well, then recreate() runs
        // onCreate again, which inflates the layout from the same preference.
        SharedPreferences sharedPreferences = getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);
        String appTheme = sharedPreferences.getString("AppTheme", null);
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        if (appTheme != null) {
            if (appTheme.equals("light")) {
                setContentView(R.layout.activity_dial_pad_light_theme);
                getWindow().setStatusBarColor(getResources().getColor(R.color.light_theme_background_color, null));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.light_theme_background_color, null));
            } else {
                setContentView(R.layout.activity_dial_pad_dark_theme);
                getWindow().setStatusBarColor(getResources().getColor(R.color.black, null));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.black, null));
            }
        } else {
            if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                setContentView(R.layout.activity_dial_pad_dark_theme);
                getWindow().setStatusBarColor(getResources().getColor(R.color.black, null));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.black, null));
            } else {
                setContentView(R.layout.activity_dial_pad_light_theme);
                getWindow().setStatusBarColor(getResources().getColor(R.color.light_theme_background_color, null));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.light_theme_background_color, null));
            }
        }
        // Recreating the activity itself to apply the changed theme
        recreate();
    }

    // This method uses executor service to run the operations in a separate thread to fetch list of all contacts
    private void backgroundTaskToFetchContacts() {
        // Creating an object for the class "TestContactFetcher.java" to get access to its methods
        TestContactFetcher testContactFetcher = new TestContactFetcher();

        // Run the task using executor service
        executorService.submit(() -> {
            // Storing the non-sorted list of all contacts into "dialpadPredictiveContactsArrayList" on the background thread
            dialpadPredictiveContactsArrayList = testContactFetcher.getAllContacts(getContentResolver());

            // After background work is completed, update the UI on the main thread
            runOnUiThread(() -> {
                // A screen destroyed before the fetch finished has shut the executor down, which
                // the filter pass of a handed-over number would need.
                if (isDestroyed()) return;
                // Will initialize the entire recyclerview
                initializingRecyclerView();
                // This method contains click listeners for the numpad layout
                handlingDialPad();
                // Initializing bottom bar's all buttons
                handlingBottomBar();
            });
        });
    }

    /**
     * The adapter is bound to the shared filtered list, which is empty until the first filter pass
     * fills it.
     */
    private void initializingRecyclerView() {
        // Creating a recyclerview object
        RecyclerView dialpadPredictiveContactsRecyclerView = findViewById(R.id.dialpadPredictiveContactsRecyclerView);
        predictiveContactsView = findViewById(R.id.dialPadPredictiveContactsCardView);

        // Creating a layout manager object for recyclerview & defining vertical list of items
        LinearLayoutManager dialpadPredictiveContactsLinearLayoutManager = new LinearLayoutManager(this);
        dialpadPredictiveContactsLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        // Creating a recyclerview adapter object to initialize recyclerview
        dialPadPredictiveContactsAdapter = new DialPadPredictiveContactsAdapter(this, filterredDialpadPredictiveContactsArrayList);

        // After recyclerview gets initialized, will adapt the list of contacts retrieved earlier
        dialpadPredictiveContactsRecyclerView.setLayoutManager(dialpadPredictiveContactsLinearLayoutManager);
        dialpadPredictiveContactsRecyclerView.setAdapter(dialPadPredictiveContactsAdapter);
    }

    /**
     * Runs only from the contact-fetch callback, so these buttons do nothing until the fetch has
     * finished.
     */
    private void handlingBottomBar() {
        // Assigning buttons
        ImageButton mainActivityContactButton = findViewById(R.id.mainActivityContactButton);
        ImageButton placeCall = findViewById(R.id.mainActivityPlaceCallButton);
        ImageButton favoriteButton = findViewById(R.id.mainActivityFavoriteButton);
        TextView phoneNumberTextView = findViewById(R.id.dialogDialedNumbersTextView);

        // Handling contacts page
        mainActivityContactButton.setOnClickListener(view -> {
            // Haptic feedback
            performHapticFeedback();

            Intent intent = new Intent(this, Contacts.class);
            startActivity(intent);
            // Applying fade-out animation to the current activity
            // This animation creates a smooth fade-out effect when transitioning between activities.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            // Finishing after startActivity keeps this screen off the back stack, so Back from
            // Contacts does not return here.
            finish();
        });

        placeCall.setOnClickListener(v -> {
            // Optional leading "+" then digit groups separated by spaces or hyphens: "+1 555-0100"
            // matches, "12a4" does not. The USSD pattern below needs a leading "*" and a trailing
            // "#", as in "*123#", and it is checked first.
            String regex = "^[+]?[0-9][0-9 -]*$";
            String ussdRegex = "^\\*.*#$";
            String enteredNumber = phoneNumberTextView.getText().toString();

            if (enteredNumber.matches(ussdRegex)) {
                // Uri.encode turns "#" into "%23"; left raw, "#" would start a URI fragment and be
                // dropped from the dialled string.
                String ussdCode = "tel:" + Uri.encode(phoneNumberTextView.getText().toString());

                if (!TextUtils.isEmpty(ussdCode)) {
                    // This code opens the device info settings instead of being dialled; the catch
                    // shows a toast when no activity handles that action.
                    if (enteredNumber.equals("*#06#")) {
                        try {
                            startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
                        } catch (Exception e) {
                            Toast.makeText(this, "Failed to open device info settings", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // ACTION_CALL dials with no confirmation step and needs the CALL_PHONE
                        // permission.
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(ussdCode)));
                    }
                }
            } else if (enteredNumber.matches(regex)) {
                String numberForCallingByString = "tel:" + phoneNumberTextView.getText().toString();

                if (!TextUtils.isEmpty(numberForCallingByString)) {
                    // Fetching shared preferences file and storing it into sharedPreferences object
                    SharedPreferences sharedPreferences = getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);

                    // Only presence is tested for these three preferences, never their stored
                    // values.
                    String setSimOneDefault = sharedPreferences.getString("setSimOneDefault", null);
                    String setSimTwoDefault = sharedPreferences.getString("setSimTwoDefault", null);
                    String setSimAlwaysAskDefault = sharedPreferences.getString("setSimAlwaysAsk", null);

                    // The airplane mode setting reads as 0 when absent, so a missing value counts
                    // as off.
                    boolean isAirplaneModeOn = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

                    // Empty whenever the SIM is not ready or the telecom service is unavailable.
                    List<PhoneAccountHandle> callCapableSIMs = getSIMAccounts();

                    if (isAirplaneModeOn) {
                        Toast.makeText(instance, "Airplane mode is on!", Toast.LENGTH_SHORT).show();
                    } else if (callCapableSIMs.isEmpty()) {
                        Toast.makeText(this, "There is no sim available!", Toast.LENGTH_SHORT).show();
                    } else {
                        DualSimDialog dualSimDialog = new DualSimDialog(this, phoneNumberTextView.getText().toString());
                        // With a single SIM the call is placed directly, otherwise the SIM preference decides
                        if (callCapableSIMs.size() == 1) {
                            placeCall(phoneNumberTextView.getText().toString(), callCapableSIMs.get(0));
                        } else if (setSimAlwaysAskDefault != null) {
                            dualSimDialog.show();
                        } else {
                            // SIM one and SIM two are index 0 and 1 in the call-capable account
                            // list. With two or more SIMs and none of the three preferences set,
                            // the SIM choice is shown, as for always ask.
                            if (setSimOneDefault != null) {
                                placeCall(phoneNumberTextView.getText().toString(), callCapableSIMs.get(0));
                            } else if (setSimTwoDefault != null) {
                                placeCall(phoneNumberTextView.getText().toString(), callCapableSIMs.get(1));
                            } else {
                                dualSimDialog.show();
                            }
                        }
                    }
                }
            } else {
                Toast.makeText(this, "Enter a valid mobile number", Toast.LENGTH_SHORT).show();
            }
        });

        favoriteButton.setOnClickListener(view -> {
            // Haptic feedback
            performHapticFeedback();

            Intent intent = new Intent(this, FavoriteContacts.class);
            startActivity(intent);
            /*
                Applying fade-out animation to the current activity
                This animation creates a smooth fade-out effect when transitioning between activities.
            */
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            finish();
        });
    }

    private void initializingElements() {
        // Assigning number
        dialedNumber = findViewById(R.id.dialogDialedNumbersTextView);
        // Keeps the system keyboard hidden while the field still takes focus and shows its cursor,
        // so the on-screen keys are the only input.
        dialedNumber.setShowSoftInputOnFocus(false);

        // Assigning backspace
        backspace = findViewById(R.id.dialogBackspaceButton);

        // Assigning add contact button
        addContactButton = findViewById(R.id.dialogAddContactButton);

        // Assigning buttons
        one = findViewById(R.id.dialogNumberButton1);
        two = findViewById(R.id.dialogNumberButton2);
        three = findViewById(R.id.dialogNumberButton3);
        four = findViewById(R.id.dialogNumberButton4);
        five = findViewById(R.id.dialogNumberButton5);
        six = findViewById(R.id.dialogNumberButton6);
        seven = findViewById(R.id.dialogNumberButton7);
        eight = findViewById(R.id.dialogNumberButton8);
        nine = findViewById(R.id.dialogNumberButton9);
        star = findViewById(R.id.dialogNumberStar);
        zeroAndPlus = findViewById(R.id.dialogNumberButton0AndPlus);
        hashtag = findViewById(R.id.dialogNumberButtonHashtag);

        // Assigning animations
        topToBottom = AnimationUtils.loadAnimation(this, R.anim.top_to_bottom);
        bottomToTop = AnimationUtils.loadAnimation(this, R.anim.bottom_to_top);
        buttonAnimation = AnimationUtils.loadAnimation(this, R.anim.button_click_animation);

        dialedNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (backspace != null) {
                    // Enters only while backspace is hidden and the text is non-blank, for example
                    // the first text set from an incoming intent. Once backspace is visible, later
                    // edits, including appendNumber's own setText, skip this branch.
                    if (backspace.getVisibility() != View.VISIBLE && !TextUtils.isEmpty(charSequence.toString().trim())) {
                        // Showing backspace once a number has been entered
                        backspace.setVisibility(View.VISIBLE);

                        appendNumber(charSequence.toString());
                        // Puts the cursor after the last character of the inserted text.
                        dialedNumber.setSelection(charSequence.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }

    private void handlingDialPad() {
        // Number handed over by another component; setText here fires the watcher above, which
        // reveals backspace and runs the first filter.
        String phoneNumberFromOutsideOfTheApp = getIntent().getStringExtra("phoneNumberFromOutsideOfTheApp");
        if (phoneNumberFromOutsideOfTheApp != null) {
            dialedNumber.setText(phoneNumberFromOutsideOfTheApp);
        }

        // Starting AddContacts Java file with a fade-in animation transition
        addContactButton.setOnClickListener(v -> {
            // Haptic feedback
            performHapticFeedback();

            Intent intent = new Intent(this, AddContacts.class);
            // Passes the text exactly as shown, including any spaces, "+", "*" or "#".
            intent.putExtra("contactNumberByIntent", dialedNumber.getText().toString());
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });

        one.setOnClickListener(v -> {
            // Haptic feedback
            performHapticFeedback();

            // Every key below follows the same steps: read the cursor, splice in one character,
            // set the text, then move the cursor past the new character.
            one.startAnimation(buttonAnimation);

            // Getting cursor position (Getting this position here will be the correct place to avoid the cursor to be scrolled to the first/last position of the number)
            int cursorPosition = dialedNumber.getSelectionStart();
            // Retrieving the entire prior phone number character
            String number = dialedNumber.getText().toString();
            // Splitting the number into two parts by cursor position (Before cursor and After cursor) and adding number "1" inbetween them to append the number at desired location
            String newNumber = number.substring(0, cursorPosition) + "1" + number.substring(cursorPosition);

            // setText moves the cursor, so its position must be read before this call. Example:
            // "1234" with the cursor at 2 becomes "12134".
            appendNumber(newNumber);
            // Continuing the example, the cursor moves to 3, right after the inserted digit.
            dialedNumber.setSelection(cursorPosition + 1);
        });

        two.setOnClickListener(v -> {
            // Haptic feedback
            performHapticFeedback();

            two.startAnimation(buttonAnimation);

            // Getting cursor position (Getting this position here will be the correct place to avoid the cursor to be scrolled to the first/last position of the number)
            int cursorPosition = dialedNumber.getSelectionStart();
            // Retrieving the entire prior phone number character
            String number = dialedNumber.getText().toString();
            // Splitting the number into two parts by cursor position (Before cursor and After cursor) and adding number "2" inbetween them to append the number at desired location
            String newNumber = number.substring(0, cursorPosition) + "2" + number.substring(cursorPosition);

            appendNumber(newNumber);
            dialedNumber.setSelection(cursorPosition + 1);
        });

        three.setOnClickListener(v -> {
            // Haptic feedback
            performHapticFeedback();

            three.startAnimation(buttonAnimation);

            // Getting cursor position (Getting this position here will be the correct place to avoid the cursor to be scrolled to the first/last position of the number)
            int cursorPosition = dialedNumber.getSelectionStart();
            // Retrieving the entire prior phone number character
            String number = dialedNumber.getText().toString();
            // Splitting the number into two parts by cursor position (Before cursor and After cursor) and adding number "3" inbetween them to append the number at desired location
            String newNumber = number.substring(0, cursorPosition) + "3" + number.substring(cursorPosition);

            appendNumber(newNumber);
            dialedNumber.setSelection(cursorPosition + 1);
        });

        four.setOnClickListener(v -> {
            // Haptic feedback
            performHapticFeedback();

            four.startAnimation(buttonAnimation);

            // Getting cursor position (Getting this position here will be the correct place to avoid the cursor to be scrolled to the first/last position of the number)
            int cursorPosition = dialedNumber.getSelectionStart();
            // Retrieving the entire prior phone number character
            String number = dialedNumber.getText().toString();
            // Splitting the number into two parts by cursor position (Before cursor and After cursor) and adding number "4" inbetween them to append the number at desired location
            String newNumber = number.substring(0, cursorPosition) + "4" + number.substring(cursorPosition);

            appendNumber(newNumber);
            dialedNumber.setSelection(cursorPosition + 1);
        });

        five.setOnClickListener(v -> {
            // Haptic feedback
            performHapticFeedback();

            five.startAnimation(buttonAnimation);

            // Getting cursor position (Getting this position here will be the correct place to avoid the cursor to be scrolled to the first/last position of the number)
            int cursorPosition = dialedNumber.getSelectionStart();
            // Retrieving the entire prior phone number character
            String number = dialedNumber.getText().toString();
            // Splitting the number into two parts by cursor position (Before cursor and After cursor) and adding number "5" inbetween them to append the number at desired location
            String newNumber = number.substring(0, cursorPosition) + "5" + number.substring(cursorPosition);

            appendNumber(newNumber);
            dialedNumber.setSelection(cursorPosition + 1);
        });

        six.setOnClickListener(v -> {
            // Haptic feedback
            performHapticFeedback();

            six.startAnimation(buttonAnimation);

            // Getting cursor position (Getting this position here will be the correct place to avoid the cursor to be scrolled to the first/last position of the number)
            int cursorPosition = dialedNumber.getSelectionStart();
            // Retrieving the entire prior phone number character
            String number = dialedNumber.getText().toString();
            // Splitting the number into two parts by cursor position (Before cursor and After cursor) and adding number "6" inbetween them to append the number at desired location
            String newNumber = number.substring(0, cursorPosition) + "6" + number.substring(cursorPosition);

            appendNumber(newNumber);
            dialedNumber.setSelection(cursorPosition + 1);
        });

        seven.setOnClickListener(v -> {
            // Haptic feedback
            performHapticFeedback();

            seven.startAnimation(buttonAnimation);

            // Getting cursor position (Getting this position here will be the correct place to avoid the cursor to be scrolled to the first/last position of the number)
            int cursorPosition = dialedNumber.getSelectionStart();
            // Retrieving the entire prior phone number character
            String number = dialedNumber.getText().toString();
            // Splitting the number into two parts by cursor position (Before cursor and After cursor) and adding number "7" inbetween them to append the number at desired location
            String newNumber = number.substring(0, cursorPosition) + "7" + number.substring(cursorPosition);

            appendNumber(newNumber);
            dialedNumber.setSelection(cursorPosition + 1);
        });

        eight.setOnClickListener(v -> {
            // Haptic feedback
            performHapticFeedback();

            eight.startAnimation(buttonAnimation);

            // Getting cursor position (Getting this position here will be the correct place to avoid the cursor to be scrolled to the first/last position of the number)
            int cursorPosition = dialedNumber.getSelectionStart();
            // Retrieving the entire prior phone number character
            String number = dialedNumber.getText().toString();
            // Splitting the number into two parts by cursor position (Before cursor and After cursor) and adding number "8" inbetween them to append the number at desired location
            String newNumber = number.substring(0, cursorPosition) + "8" + number.substring(cursorPosition);

            appendNumber(newNumber);
            dialedNumber.setSelection(cursorPosition + 1);
        });

        nine.setOnClickListener(v -> {
            // Haptic feedback
            performHapticFeedback();

            nine.startAnimation(buttonAnimation);

            // Getting cursor position (Getting this position here will be the correct place to avoid the cursor to be scrolled to the first/last position of the number)
            int cursorPosition = dialedNumber.getSelectionStart();
            // Retrieving the entire prior phone number character
            String number = dialedNumber.getText().toString();
            // Splitting the number into two parts by cursor position (Before cursor and After cursor) and adding number "9" inbetween them to append the number at desired location
            String newNumber = number.substring(0, cursorPosition) + "9" + number.substring(cursorPosition);

            appendNumber(newNumber);
            dialedNumber.setSelection(cursorPosition + 1);
        });

        star.setOnClickListener(v -> {
            // Haptic feedback
            performHapticFeedback();

            star.startAnimation(buttonAnimation);

            // Getting cursor position (Getting this position here will be the correct place to avoid the cursor to be scrolled to the first/last position of the number)
            int cursorPosition = dialedNumber.getSelectionStart();
            // Retrieving the entire prior phone number character
            String number = dialedNumber.getText().toString();
            // Splitting the number into two parts by cursor position (Before cursor and After cursor) and adding number "*" inbetween them to append the number at desired location
            String newNumber = number.substring(0, cursorPosition) + "*" + number.substring(cursorPosition);

            appendNumber(newNumber);
            dialedNumber.setSelection(cursorPosition + 1);
        });

        zeroAndPlus.setOnClickListener(v -> {
            // Haptic feedback
            performHapticFeedback();

            zeroAndPlus.startAnimation(buttonAnimation);

            // Getting cursor position (Getting this position here will be the correct place to avoid the cursor to be scrolled to the first/last position of the number)
            int cursorPosition = dialedNumber.getSelectionStart();
            // Retrieving the entire prior phone number character
            String number = dialedNumber.getText().toString();
            // Splitting the number into two parts by cursor position (Before cursor and After cursor) and adding number "0" inbetween them to append the number at desired location
            String newNumber = number.substring(0, cursorPosition) + "0" + number.substring(cursorPosition);

            appendNumber(newNumber);
            dialedNumber.setSelection(cursorPosition + 1);
        });

        // A long press inserts "+" at the cursor. Returning true consumes the event, so the click
        // listener does not also insert "0".
        zeroAndPlus.setOnLongClickListener(v -> {
            // Haptic feedback
            performHapticFeedback();

            zeroAndPlus.startAnimation(buttonAnimation);

            // Getting cursor position (Getting this position here will be the correct place to avoid the cursor to be scrolled to the first/last position of the number)
            int cursorPosition = dialedNumber.getSelectionStart();
            // Retrieving the entire prior phone number character
            String number = dialedNumber.getText().toString();
            // Splitting the number into two parts by cursor position (Before cursor and After cursor) and adding number "+" inbetween them to append the number at desired location
            String newNumber = number.substring(0, cursorPosition) + "+" + number.substring(cursorPosition);

            appendNumber(newNumber);
            dialedNumber.setSelection(cursorPosition + 1);

            return true;
        });

        hashtag.setOnClickListener(v -> {
            // Haptic feedback
            performHapticFeedback();

            hashtag.startAnimation(buttonAnimation);

            // Getting cursor position (Getting this position here will be the correct place to avoid the cursor to be scrolled to the first/last position of the number)
            int cursorPosition = dialedNumber.getSelectionStart();
            // Retrieving the entire prior phone number character
            String number = dialedNumber.getText().toString();
            // Splitting the number into two parts by cursor position (Before cursor and After cursor) and adding number "#" inbetween them to append the number at desired location
            String newNumber = number.substring(0, cursorPosition) + "#" + number.substring(cursorPosition);

            appendNumber(newNumber);
            dialedNumber.setSelection(cursorPosition + 1);
        });

        // With the cursor at 0 nothing is removed. Example: "12534" with the cursor at 3 becomes
        // "1234" and the cursor moves to 2.
        backspace.setOnClickListener(view -> {
            // Haptic feedback
            performHapticFeedback();

            // Fetching the cursor position (Inorder to avoid the cursor sticking to the first position of the number when a digit gets erased)
            int cursorPosition = dialedNumber.getSelectionStart();

            // Only attempt to delete if the cursor is not at position 0
            if (cursorPosition > 0) {
                // Retrieving the entire prior phone number character
                String number = dialedNumber.getText().toString();
                // Splitting the number into two parts & deleting the character right before the cursor
                String newNumber = number.substring(0, cursorPosition - 1) + number.substring(cursorPosition);

                // Setting new number with the deleted digit
                appendNumber(newNumber);

                // Ensuring the cursor position is set correctly after deleting the character
                dialedNumber.setSelection(cursorPosition - 1);
            }
        });

        // Clears the whole number without going through appendNumber, so the card is hidden here
        // directly. The watcher sees empty text and skips its branch. Returning true stops the
        // click handler from also firing.
        backspace.setOnLongClickListener(view -> {
            // Retrieving editable entity value and clearing the entire number the user has entered
            Editable editable = dialedNumber.getText();
            editable.clear();

            if (predictiveContactsView != null && predictiveContactsView.getVisibility() == View.VISIBLE) {
                predictiveContactsView.startAnimation(bottomToTop);
                predictiveContactsView.setVisibility(View.GONE);
            }
            return true;
        });
    }

    /**
     * Sets the text, shows or hides the predictive card, then queues a filter pass. The animation
     * only plays when visibility actually changes, so it does not replay on every key.
     */
    private void appendNumber(String newNumber) {
        // Assigning the retrieved phone number (Composed by the above code) to the number pad to show the user that what number he/she has entered
        dialedNumber.setText(newNumber);

        if (TextUtils.isEmpty(newNumber)) {
            if (predictiveContactsView != null && predictiveContactsView.getVisibility() == View.VISIBLE) {
                predictiveContactsView.startAnimation(bottomToTop);
                predictiveContactsView.setVisibility(View.GONE);
            }
        } else {
            if (predictiveContactsView != null && predictiveContactsView.getVisibility() != View.VISIBLE) {
                predictiveContactsView.startAnimation(topToBottom);
                predictiveContactsView.setVisibility(View.VISIBLE);
            }
        }

        // The single-thread executor runs filter passes one at a time, in order, and never
        // alongside the contact fetch that was queued on it first.
        executorService.execute(() -> {
            // Filtering runs on the background thread into a list of its own; the adapter's list
            // is replaced on the main thread, so a layout never sees it half filled.
            ArrayList<NewContactsModelClass> matchingContacts = new ArrayList<>();
            contactsMatching = false;

            // Checking if there are any contacts in the original list (Which is filled with all the contacts)
            if (dialpadPredictiveContactsArrayList == null) return;

            try {
                for (NewContactsModelClass newContactsModelClass : dialpadPredictiveContactsArrayList) {
                    if (newContactsModelClass == null) continue;

                    // Non-digits are stripped on both sides before the substring test, so "+1
                    // (555) 010-0" is compared as "15550100" and typing "5501" matches it. An
                    // empty typed number matches every contact, because every string contains "".
                    String phoneNumber = (newContactsModelClass.getContactPhoneNumber() != null) ?
                            newContactsModelClass.getContactPhoneNumber().replaceAll("\\D", "") : ""; // Defaulting to empty string if null

                    String secondNumber = (newContactsModelClass.getSecondContactNumber() != null) ?
                            newContactsModelClass.getSecondContactNumber().replaceAll("\\D", "") : ""; // Same for secondNumber

                    String firstName = (newContactsModelClass.getContactFirstName() != null) ?
                            newContactsModelClass.getContactFirstName() :
                            ""; // Defaulting to emptyString if null
                    // First and last names are joined with no separator, so "ANN" and "LEE" become
                    // "ANNLEE", and a T9 run can span the boundary, such as "NL".
                    String fullName = firstName + ((newContactsModelClass.getContactLastName() != null) ? newContactsModelClass.getContactLastName() :
                            ""); // Same for contact's last name

                    // Since "isT9Contact" method only accepts digits, we're sending only the digits entered by the user
                    String numberWithoutSpecialChars = newNumber.replaceAll("\\D", "");

                    // Storing contacts matching the conditions below into "matchingContacts" list
                    if (phoneNumber.contains(numberWithoutSpecialChars) || secondNumber.contains(numberWithoutSpecialChars) ||
                            isT9Contact(fullName, numberWithoutSpecialChars) || isT9Contact(firstName, numberWithoutSpecialChars)) {
                        // Adding matching contacts to list
                        matchingContacts.add(newContactsModelClass);
                        contactsMatching = true;
                    }
                }

                runOnUiThread(() -> {
                    filterredDialpadPredictiveContactsArrayList.clear();
                    filterredDialpadPredictiveContactsArrayList.addAll(matchingContacts);
                    // After all the matching contacts have been added to the filtered list, we're notifying the adapter about it
                    if (dialPadPredictiveContactsAdapter != null) {
                        // The adapter is notified on the main thread because RecyclerView changes
                        // must happen there.
                        dialPadPredictiveContactsAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();  // This will catch and print any exceptions that occur during the process
            }
        });
    }

    // Checks if any contacts match the number being typed in the numpad using T9 method
    private boolean isT9Contact(String contactAlphabetName, String enteredNumber) {
        // A null or empty name or number never matches.
        if (contactAlphabetName == null || contactAlphabetName.isEmpty() || enteredNumber == null || enteredNumber.isEmpty()) {
            return false;
        }

        // Convert to uppercase to unify case
        String contactName = contactAlphabetName.toUpperCase();
        // The entered string holds only digits here, so upper-casing leaves it unchanged.
        String numericString = enteredNumber.toUpperCase();

        // T9 mapping logic
        Map<Character, String> t9Map = new HashMap<>();
        t9Map.put('2', "ABC");
        t9Map.put('3', "DEF");
        t9Map.put('4', "GHI");
        t9Map.put('5', "JKL");
        t9Map.put('6', "MNO");
        t9Map.put('7', "PQRS");
        t9Map.put('8', "TUV");
        t9Map.put('9', "WXYZ");

        // Verify that all characters in numericString are valid T9 keys
        for (char c : numericString.toCharArray()) {
            // Any digit outside 2–9, such as 0 or 1, rejects the name match outright, leaving only
            // the phone-number tests for that input.
            if (!t9Map.containsKey(c)) {
                return false;
            }
        }

        // Generate all possible T9 sequences from numericString
        List<String> possibleWords = generateSequences(numericString, t9Map, 0, "");

        // Check if any possible sequence appears anywhere in the name
        for (String sequence : possibleWords) {
            // Matches anywhere in the name, not only at the start: "26" matches "JOANNE" through
            // "AN".
            if (contactName.contains(sequence)) {
                return true;
            }
        }

        return false;
    }

    // Recursive helper method to generate all possible letter combinations
    private List<String> generateSequences(String numericString, Map<Character, String> t9Map, int index, String currentSequence) {
        List<String> sequences = new ArrayList<>();

        // Base case: if we have processed all digits, add the full sequence to our list
        if (index == numericString.length()) {
            sequences.add(currentSequence);
            return sequences;
        }

        char digit = numericString.charAt(index);
        String letters = t9Map.get(digit);

        // If for some reason a digit is not in the map (like a '1'), skip it and continue
        if (letters == null) {
            return generateSequences(numericString, t9Map, index + 1, currentSequence);
        }

        // Recursive step: try every letter associated with the current digit
        for (char letter : letters.toCharArray()) {
            sequences.addAll(generateSequences(numericString, t9Map, index + 1, currentSequence + letter));
        }

        return sequences;
    }

    private void performHapticFeedback() {
        // Get the Vibrator service
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Check if the device has a vibrator
        if (vibrator != null && vibrator.hasVibrator()) {
            // Create a VibrationEffect for haptic feedback (short vibration)
            VibrationEffect effect = VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE);

            // Trigger the vibration
            vibrator.vibrate(effect);
        }
    }

    /**
     * List order decides which account the call handler treats as SIM one and SIM two.
     */
    private List<PhoneAccountHandle> getSIMAccounts() {
        // Declare a variable to store the list of PhoneAccountHandle objects
        List<PhoneAccountHandle> phoneAccountHandleList;

        // Get the TelephonyManager system service to access telephony-related information
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Check if the SIM state is ready (i.e., a SIM is present and available)
        if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // If the SIM is ready, get the TelecomManager system service
            TelecomManager telecomManager = (TelecomManager) this.getSystemService(Context.TELECOM_SERVICE);

            // Check if the TelecomManager service is not null
            if (telecomManager != null) {
                // Retrieve the list of call-capable phone accounts (SIM cards)
                List<PhoneAccountHandle> phoneAccounts = telecomManager.getCallCapablePhoneAccounts();

                // Assign the retrieved phone account handles to the list
                phoneAccountHandleList = phoneAccounts;
            } else {
                // If TelecomManager is null, initialize an empty list
                phoneAccountHandleList = new ArrayList<>();
            }
        } else {
            // If no SIM is available, initialize an empty list
            phoneAccountHandleList = new ArrayList<>();
        }

        // Return the list of PhoneAccountHandle objects
        return phoneAccountHandleList;
    }

    /**
     * Lint is silenced here, but TelecomManager.placeCall still throws SecurityException unless
     * CALL_PHONE has been granted.
     */
    @SuppressLint("MissingPermission")
    private void placeCall(String inputPhoneNumber, PhoneAccountHandle phoneAccount) {
        // Remove all whitespace characters from the input phone number and validate if it's a valid global phone number
        if (PhoneNumberUtils.isGlobalPhoneNumber(inputPhoneNumber.replaceAll("\\s", ""))) {
            // Get the TelecomManager system service to manage telecom-related tasks
            TelecomManager telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);

            // Check if the TelecomManager service is not null
            if (telecomManager != null) {
                // Create a Uri from the phone number, using the "tel" scheme for making calls
                Uri uri = Uri.fromParts(PhoneAccount.SCHEME_TEL, inputPhoneNumber, null);

                // Create a Bundle to store the phone account handle for making the call
                Bundle bundle = new Bundle();
                // This extra chooses which SIM account places the call.
                bundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccount); // Add the phoneAccount to the bundle

                // Place the call using the Uri and Bundle containing the phone account information
                telecomManager.placeCall(uri, bundle);
            }
        } else {
            // If the phone number is invalid, show a Toast message
            Toast.makeText(this, "Invalid phone number", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Added a fade out animation when user hits back button on mobile
        finish();
        // Called after finish so the exit uses a fade-out with no enter animation.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a queued fetch or filter pass finish but accepts no new tasks.
        executorService.shutdown();
        if (instance == this) instance = null;
    }
}
