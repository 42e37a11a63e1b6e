/*
 * Runs the in-call screen, which appears over the lock screen and gives the current call its
 * controls: audio route, mute, hold, merge, adding a call, a DTMF dialpad, an SMS reply panel, a
 * calculator and a quick note. onCreate picks a light or dark layout and calls
 * initializingElements, which binds the notification service, finds the views and wires the
 * dialpad and calculator. fetchingDataInBackground then loads contacts and quick notes on one
 * worker thread and, back on the UI thread, wires the call controls and the add-call list. The
 * bottom panels share boolean visibility flags, and most toggles hide the other panels before
 * showing their own, with quick notes shown again when a panel closes. While the screen is paused
 * the bound service shows an ongoing-call notification; onResume hides it, or opens the call log
 * and closes when no calls remain.
 */
package com.velvatia.studios.ndial.handlingcalls;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.VideoProfile;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.velvatia.studios.ndial.MathCalculator;
import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.TestContactFetcher;
import com.velvatia.studios.ndial.adapters.AudioTypeAdapter;
import com.velvatia.studios.ndial.contacts.CallLogs;
import com.velvatia.studios.ndial.database.QuickNotesDatabase;
import com.velvatia.studios.ndial.modelclasses.AudioTypeModelClass;
import com.velvatia.studios.ndial.modelclasses.QuickNotesModelClass;
import com.velvatia.studios.ndial.services.CallService;
import com.velvatia.studios.ndial.services.OngoingCallNotificationService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The contact and quick-note lists are written by the worker thread in fetchingDataInBackground
 * and read only by code that the worker posts back to the UI thread, so the UI never reads them
 * half-loaded. Public methods and the public panel fields let code holding getInstance() show
 * second calls, the conference list and route icons on this screen.
 */
public class OngoingCall extends AppCompatActivity {

    /**
     * Assigned in initializingElements and not reset anywhere in this class, so getInstance
     * returns whichever screen was created most recently, even after it has finished.
     */
    private static OngoingCall instance;
    public RecyclerView addCallContactsRecyclerView;
    //Declaring elements of the ongoing call interface.
    TextView callerNameTextView, messageRecipientName, messageRecipientPhoneNumber, dialpadInputTextView, anotherIncomingCallerNameTextView, anotherOutgoingCallerNameTextView;
    /**
     * The main chronometer counts from a base passed in the intent. The other two show the
     * durations of a second incoming or outgoing call and stay hidden until that call becomes
     * active.
     */
    Chronometer mainCallChronometer, anotherIncomingCallChronometer, anotherOutgoingCallChronometer;
    ImageButton speakerButton, messageSimChangeButton, addCallSearchContactsButton, muteButton, calcButton, dialpadButton, mergeCallButton, messageButton, endCallButton, holdCallButton, addCallButton, anotherIncomingCallEndButton, anotherIncomingCallAcceptButton, anotherOutgoingCallEndButton, messageCancelButton, messageSendButton, dialpadNumberStarButton;
    TextView dialpadNumberOneButton, dialpadNumberTwoButton, dialpadNumberThreeButton, dialpadNumberFourButton, dialpadNumberFiveButton, dialpadNumberSixButton, dialpadNumberSevenButton, dialpadNumberEightButton, dialpadNumberNineButton, dialpadNumberZeroButton, dialpadHashButton;
    TextView calcOutputTextView, divideButton, multiplyButton, percentButton, subtractButton, additionButton, numberOneButton, numberTwoButton, numberThreeButton, numberFourButton, numberFiveButton, numberSixButton, numberSevenButton, numberEightButton, numberNineButton, equalsToButton, backspaceButton, allClearButton;
    RelativeLayout numberZeroAndDecimalButton;
    //Declaring input fields of the ongoing call interface.
    EditText quickNotesEditText, calcInputEditText, messageInputEditText, addCallSearchContactsEditText;
    /**
     * Each panel layout is paired with one of the visibility flags below. Code that shows or hides
     * a panel has to update its flag too, or the next toggle will act on the wrong state.
     */
    public LinearLayout quickNotesLinearLayout, bluetoothLinearLayout, messageLinearLayout, dialpadLinearLayout, addCallLinearLayout, anotherIncomingCallLinearLayout, anotherOutgoingCallLinearLayout, calcLinearLayout;
    public RecyclerView conferenceCallRecyclerView, bluetoothRecyclerView;
    //Lists of quick notes and contacts.
    ArrayList<QuickNotesModelClass> quickNotesArrayList;
    /**
     * Starts empty and is replaced as a whole by the background fetch, so anything that reads it
     * before the fetch posts back sees no contacts.
     */
    ArrayList<NewContactsModelClass> contactsArrayList;
    //Animations objects
    Animation fadeIn, slideDown, fadeOut, slideUp;
    //SharedPreferences for checking the QuickNote enabled state.
    SharedPreferences sharedPreferences;
    ImageView callerProfileImageView;
    //To store the calling person's contact name and phone number.
    String contactName, phoneNumber;
    /**
     * Set only when a contact whose number matches the caller has a photo URI. It is handed to the
     * notification in onPause and stays null otherwise.
     */
    Uri profileUri;
    //To check Quick Note enabled or disabled
    boolean isQuickNotesEnabled = true;
    //To track the state of the QuickNote button clicks and Dialpad buttons click events
    boolean isQuickNotesViewVisible = true, isCalcViewVisible = false, isBluetoothViewVisible = false, isMessageViewVisible = false;
    /**
     * Public so other classes can read whether the dialpad or add-call panel is open.
     * hideAddCallView clears isAddCallViewVisible from outside the normal toggle.
     */
    public boolean isDialpadViewVisible = false, isAddCallViewVisible = false;
    //To enable or disable the speaker and mute button.
    public boolean isOnSpeaker = false, isOnHold = false, isOnMute = false, isConnectedToBluetooth = false;
    CallService callService;
    Vibrator vibrator;
    /**
     * True while the SMS panel is open. It plays the same part as the other panel flags.
     */
    private boolean isUserMessaging = false;
    /**
     * isCallActive turns true once handlingOngoingCall has set up a current call and gates the
     * notification in onPause. isQuickNoteNeedsToBeUpdated records that a stored note for this
     * number was found, and isContactsSearchClicked tracks the add-call search field.
     */
    private boolean isQuickNoteNeedsToBeUpdated = false, isCallActive = false, isContactsSearchClicked = false;
    /**
     * Resolved once from resources and used as the highlight tint for active buttons.
     */
    int appThemeColor;
    /**
     * Delay in milliseconds between polls of a second outgoing call's state.
     */
    private final int interval = 1000; // 1 second
    /**
     * handler and runnable are created by showAnotherOutgoingCallDuringAnOngoingCall.
     * hideAnotherOutgoingCallDuringAnOngoingCall calls removeCallbacks on them, so it needs the
     * show method to have run first.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * A single worker thread, so contact and note loading runs once, in order. onDestroy shuts it
     * down.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Null until serviceConnection receives the binder; onPause and onResume skip the notification
     * while it is null.
     */
    OngoingCallNotificationService myService;
    boolean isServiceBound = false;
    OngoingCallContactsAdapter ongoingCallContactsAdapter;

    /**
     * Returns the screen last set in initializingElements, or null if none has been created yet.
     */
    public static OngoingCall getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make the app show over the lock screen
        setTurnScreenOn(true);
        setShowWhenLocked(true);

        // Enable edge-to-edge mode
        EdgeToEdge.enable(this);

        // A stored "AppTheme" wins over the system setting: "light" picks the light layout and any
        // other stored value picks the dark one. With nothing stored, system night mode decides.
        // Example: a stored "dark" gives the dark layout even when the system is in light mode.
        String selectedTheme = this.getSharedPreferences("NDialSettingsPage", MODE_PRIVATE).getString("AppTheme", null);
        boolean isSystemDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        if (selectedTheme != null) {
            if (selectedTheme.equals("light")) {
                setContentView(R.layout.activity_ongoing_call_light_theme);
            } else {
                setContentView(R.layout.activity_ongoing_call_dark_theme);
            }
        } else {
            if (isSystemDarkMode) {
                setContentView(R.layout.activity_ongoing_call_dark_theme);
            } else {
                setContentView(R.layout.activity_ongoing_call_light_theme);
            }
        }

        // Edge-to-edge lets content draw behind the system bars, so the root view is padded by the
        // bar insets. The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // initializingElements must run first, because the background fetch posts code that uses
        // the views it finds. Call controls such as end call have no listener until the fetch has
        // posted back.
        initializingElements();
        fetchingDataInBackground();

        // The extras are strings and count only when exactly "true". Setting the flags after the
        // fetch starts still works: handlingOngoingCall, which reads them, is posted to the UI
        // thread from the worker and so runs only after onCreate returns.
        String isSpeakerEnabled = getIntent().getStringExtra("speakerEnabled");
        String isMuteEnabled = getIntent().getStringExtra("muteEnabled");

        if(isSpeakerEnabled != null && isSpeakerEnabled.equals("true")) {
            isOnSpeaker = true;
        }

        if(isMuteEnabled != null && isMuteEnabled.equals("true")) {
            isOnMute = true;
        }
    }

    /**
     * Binds the notification service, stores the singleton references, finds every view, loads the
     * animations and reads the quick-note setting. It then wires the dialpad and calculator, which
     * need views but no loaded data.
     */
    private void initializingElements() {
        Intent ongoingCallServiceIntent = new Intent(this, OngoingCallNotificationService.class);
        // BIND_AUTO_CREATE starts the notification service if needed. The binding lasts until
        // onDestroy, and the flag marks the bind call so it is undone even if never connected.
        isServiceBound = bindService(ongoingCallServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        instance = this;
        // Read once here and kept. It may be null, which handlingOngoingCall, onPause and onResume
        // check before use.
        callService = CallService.getInstance();
        contactsArrayList = new ArrayList<>();
        quickNotesArrayList = new ArrayList<>();

        callerNameTextView = findViewById(R.id.ongoingCallerNameTextView);
        // A TextView needs to be selected before a marquee ellipsize, if the layout sets one, will
        // scroll a long name.
        callerNameTextView.setSelected(true);
        anotherIncomingCallerNameTextView = findViewById(R.id.ongoingCallAnotherIncomingCallerNameTextView);
        anotherOutgoingCallerNameTextView = findViewById(R.id.ongoingCallAnotherOutgoingCallerNameTextView);
        calcOutputTextView = findViewById(R.id.ongoingCallCalcOutputTextView);
        divideButton = findViewById(R.id.ongoingCallCalcDivideButton);
        multiplyButton = findViewById(R.id.ongoingCallCalcMultiplicationButton);
        percentButton = findViewById(R.id.ongoingCallCalcPercentageButton);
        subtractButton = findViewById(R.id.ongoingCallCalcSubtractionButton);
        additionButton = findViewById(R.id.ongoingCallCalcAdditionButton);
        numberOneButton = findViewById(R.id.ongoingCallCalcNumberOneButton);
        numberTwoButton = findViewById(R.id.ongoingCallCalcNumberTwoButton);
        numberThreeButton = findViewById(R.id.ongoingCallCalcNumberThreeButton);
        numberFourButton = findViewById(R.id.ongoingCallCalcNumberFourButton);
        numberFiveButton = findViewById(R.id.ongoingCallCalcNumberFiveButton);
        numberSixButton = findViewById(R.id.ongoingCallCalcNumberSixButton);
        numberSevenButton = findViewById(R.id.ongoingCallCalcNumberSevenButton);
        numberEightButton = findViewById(R.id.ongoingCallCalcNumberEightButton);
        numberNineButton = findViewById(R.id.ongoingCallCalcNumberNineButton);
        numberZeroAndDecimalButton = findViewById(R.id.ongoingCallCalcZeroAndDecimalButton);
        equalsToButton = findViewById(R.id.ongoingCallCalcEqualsToButton);
        backspaceButton = findViewById(R.id.ongoingCallCalcBackspaceButton);
        allClearButton = findViewById(R.id.ongoingCallCalcAllClearButton);
        messageRecipientName = findViewById(R.id.ongoingCallMessagePersonNameTextView);
        messageRecipientPhoneNumber = findViewById(R.id.ongoingCallMessagePersonContactNumberTextView);
        dialpadInputTextView = findViewById(R.id.ongoingCallDialpadTextView);
        dialpadNumberOneButton = findViewById(R.id.ongoingCallDialpadNumberOneButton);
        dialpadNumberTwoButton = findViewById(R.id.ongoingCallDialpadNumberTwoButton);
        dialpadNumberThreeButton = findViewById(R.id.ongoingCallDialpadNumberThreeButton);
        dialpadNumberFourButton = findViewById(R.id.ongoingCallDialpadNumberFourButton);
        dialpadNumberFiveButton = findViewById(R.id.ongoingCallDialpadNumberFiveButton);
        dialpadNumberSixButton = findViewById(R.id.ongoingCallDialpadNumberSixButton);
        dialpadNumberSevenButton = findViewById(R.id.ongoingCallDialpadNumberSevenButton);
        dialpadNumberEightButton = findViewById(R.id.ongoingCallDialpadNumberEightButton);
        dialpadNumberNineButton = findViewById(R.id.ongoingCallDialpadNumberNineButton);
        dialpadNumberStarButton = findViewById(R.id.ongoingCallDialpadNumberStarButton);
        dialpadNumberZeroButton = findViewById(R.id.ongoingCallDialpadNumberZeroButton);
        dialpadHashButton = findViewById(R.id.ongoingCallDialpadHashButton);
        callerProfileImageView = findViewById(R.id.ongoingCallerProfileImageView);
        anotherIncomingCallEndButton = findViewById(R.id.ongoingCallAnotherIncomingCallRejectButton);
        anotherIncomingCallAcceptButton = findViewById(R.id.ongoingCallAnotherIncomingCallAnswerButton);
        anotherOutgoingCallEndButton = findViewById(R.id.ongoingCallAnotherOutgoingCallEndButton);
        messageSimChangeButton = findViewById(R.id.ongoingCallMessageSimChangeButton);
        messageCancelButton = findViewById(R.id.ongoingCallMessageCancelButton);
        messageSendButton = findViewById(R.id.ongoingCallMessageSendButton);
        addCallSearchContactsButton = findViewById(R.id.ongoingAddCallSearchContactsButton);

        dialpadButton = findViewById(R.id.ongoingCallDialPadButton);
        speakerButton = findViewById(R.id.ongoingCallSpeakerButton);
        muteButton = findViewById(R.id.ongoingCallMuteCallButton);
        calcButton = findViewById(R.id.ongoingCallCalcButton);
        addCallButton = findViewById(R.id.ongoingCallAddCallButton);
        mergeCallButton = findViewById(R.id.ongoingMergeCallButton);
        messageButton = findViewById(R.id.ongoingCallMessageButton);
        endCallButton = findViewById(R.id.ongoingCallEndCallButton);
        holdCallButton = findViewById(R.id.ongoingCallHoldCallButton);

        quickNotesEditText = findViewById(R.id.ongoingCallQuickNotesEditText);
        calcInputEditText = findViewById(R.id.ongoingCallCalcInputEditText);
        messageInputEditText = findViewById(R.id.ongoingCallMessageEditText);
        addCallSearchContactsEditText = findViewById(R.id.ongoingAddCallSearchContactsEditText);

        anotherIncomingCallLinearLayout = findViewById(R.id.ongoingCallAnotherIncomingCallCardView);
        anotherOutgoingCallLinearLayout = findViewById(R.id.ongoingCallAnotherOutgoingCallCardView);
        quickNotesLinearLayout = findViewById(R.id.quickNotesLinearLayout);
        calcLinearLayout = findViewById(R.id.ongoingCallCalcLinearLayout);
        bluetoothLinearLayout = findViewById(R.id.ongoingCallsBluetoothView);
        messageLinearLayout = findViewById(R.id.ongoingCallMessageLinearlayout);
        dialpadLinearLayout = findViewById(R.id.ongoingCallDialpadLinearLayout);
        addCallLinearLayout = findViewById(R.id.ongoingCallAddCallLinearLayout);

        mainCallChronometer = findViewById(R.id.ongoingCallDurationChronometer);
        anotherIncomingCallChronometer = findViewById(R.id.anotherIncomingCallDurationTextView);
        anotherOutgoingCallChronometer = findViewById(R.id.anotherOutgoingCallDurationTextView);

        conferenceCallRecyclerView = findViewById(R.id.ongoingConferenceCallsRecyclerView);
        bluetoothRecyclerView = findViewById(R.id.ongoingCallsBluetoothRecyclerView);
        addCallContactsRecyclerView = findViewById(R.id.ongoingAddCallContactsRecyclerView);

        //Loading the animation objects.
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        // slideUp is loaded from slide_out and slideDown from slide_in. The panel code plays
        // slideUp when it shows a panel and slideDown when it hides one.
        slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_out);
        slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_in);

        // Kept in a field because the repeating pattern for a second incoming call must be
        // cancelled later on the same object. The short haptic pulses fetch their own vibrator.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        sharedPreferences = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);

        appThemeColor = getResources().getColor(R.color.app_theme_color, null);

        // Defaults to true when the setting was never saved. When it is off, the quick-note panel
        // starts hidden and the panel toggles never bring it back.
        isQuickNotesEnabled = sharedPreferences.getBoolean("isQuickNoteEnabled", true);
        if (!isQuickNotesEnabled) {
            quickNotesLinearLayout.setVisibility(View.GONE);
            isQuickNotesViewVisible = false;
        }

        handlingOngoingCallDialpad();
        handlingOngoingCallCalc();
    }

    /**
     * On the worker thread it loads all contacts, sorts them by first name ignoring case, and
     * reads the stored quick notes, closing the database afterwards. Everything that touches views
     * or the adapters is then posted to the UI thread in one block, in the order call setup, route
     * list, add-call list, search wiring.
     */
    private void fetchingDataInBackground() {
        TestContactFetcher contactsFetcher = new TestContactFetcher();

        executorService.submit(() -> {
            contactsArrayList = contactsFetcher.getAllContacts(getContentResolver());

            // Sorting ignores case, so "alice", "Bob" and "carl" come out in that order rather
            // than with the capitalised name first.
            contactsArrayList.sort((contact1, contact2) -> contact1.getContactFirstName().compareToIgnoreCase(contact2.getContactFirstName()));

            QuickNotesDatabase quickNotesDatabase = new QuickNotesDatabase(this);
            quickNotesArrayList = quickNotesDatabase.getQuickNotesFromDatabase();
            quickNotesDatabase.close();

            // runOnUiThread from the worker posts this block to the UI thread, so it runs after
            // both lists have been assigned. initializingRecyclerViewForAddCallView passes
            // contactsArrayList to its adapter, so it must come after the assignment above.
            runOnUiThread(() -> {
                handlingOngoingCall();
                fetchingCallAudioTypeDevices();
                initializingRecyclerViewForAddCallView();
                handlingUIElementsOfAddCall();
            });
        });
    }

    /**
     * Builds a new adapter over CallService's current list of calls each time it is called and
     * attaches it with a vertical layout. handlingOngoingCall calls it only when there is more
     * than one call.
     */
    public void updateOngoingCalls() {
        List<Call> ongoingCallsArray = callService.getCalls(); // Get the list of ongoing calls
        OngoingConferenceCallsAdapter ongoingCallsAdapter = new OngoingConferenceCallsAdapter(this, ongoingCallsArray); // Create an adapter instance

        // Get a handle to the RecyclerView
        RecyclerView ongoingCallsRecyclerView = findViewById(R.id.ongoingConferenceCallsRecyclerView);

        // Set the layout manager of the RecyclerView as a LinearLayoutManager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        ongoingCallsRecyclerView.setLayoutManager(linearLayoutManager);

        ongoingCallsRecyclerView.setAdapter(ongoingCallsAdapter); // Set the adapter of the RecyclerView
    }

    /**
     * Posts to the UI thread, so it may be called from any thread; the list fades in and becomes
     * visible.
     */
    public void showConferenceCallView() {
        runOnUiThread(() -> {
            // Show the conference call list to the user.
            conferenceCallRecyclerView.startAnimation(fadeIn);
            conferenceCallRecyclerView.setVisibility(View.VISIBLE);
        });
    }

    public void hideConferenceCallView() {
        runOnUiThread(() -> {
            conferenceCallRecyclerView.startAnimation(fadeOut);
            conferenceCallRecyclerView.setVisibility(View.GONE);
        });
    }

    /**
     * Starts a repeating vibration, hides the duration until the call is active, and then, on the
     * UI thread, shows the second-call card with its name. The accept and reject listeners are
     * replaced on each call, so they always act on the call most recently passed in.
     */
    public void showIncomingCallDuringAnOngoingCall(Call anotherIncomingCall) {
        // For a tel: handle the scheme-specific part is the bare number, which is also used as the
        // fallback display name. A withheld number has no handle and shows as "".
        String anotherIncomingCallNumber = CallService.getNumberFromCall(anotherIncomingCall);
        String anotherIncomingCallPerson = CallService.getInstance().getContactNameFromNumber(anotherIncomingCallNumber);

        //Checking for any vibrator service and set the vibrator pattern
        if (vibrator != null && vibrator.hasVibrator()) {
            // Vibrate the device for 1 second and pause for 1 second, repeatedly
            long[] pattern = {1000, 1000};
            // With createWaveform the timings alternate off and on, starting with off, so this
            // waits one second and vibrates for one second. A repeat index of 0 restarts at the
            // first timing, so it continues until stopVibrationForAnotherIncomingCall cancels it.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern , 0));

        }

        // A ringing call has no duration yet, so its chronometer is stopped and hidden until
        // accept restarts it.
        if (anotherIncomingCall.getDetails().getState() != Call.STATE_ACTIVE) {
            anotherIncomingCallChronometer.stop();
            anotherIncomingCallChronometer.setVisibility(View.GONE);
        }

        // Falls back to the number when the contact lookup gives null or "", the same rule the
        // main caller name uses.
        String finalAnotherIncomingCallPerson = !TextUtils.isEmpty(anotherIncomingCallPerson) ? anotherIncomingCallPerson : anotherIncomingCallNumber;

        runOnUiThread(() -> {
            anotherIncomingCallLinearLayout.startAnimation(fadeIn);
            anotherIncomingCallLinearLayout.setVisibility(View.VISIBLE);
            anotherIncomingCallerNameTextView.setText(finalAnotherIncomingCallPerson);

            // Accepting answers as audio only, swaps the add-call button for the merge button, and
            // restarts the duration from 00:00 because the base is set to the current elapsed
            // time.
            anotherIncomingCallAcceptButton.setOnClickListener(v -> {
                performHapticFeedback();
                anotherIncomingCall.answer(VideoProfile.STATE_AUDIO_ONLY);
                anotherIncomingCallAcceptButton.startAnimation(fadeOut);
                anotherIncomingCallAcceptButton.setVisibility(View.GONE);
                anotherIncomingCallChronometer.startAnimation(fadeIn);
                anotherIncomingCallChronometer.setVisibility(View.VISIBLE);
                addCallButton.startAnimation(fadeOut);
                addCallButton.setVisibility(View.GONE);
                mergeCallButton.startAnimation(fadeIn);
                mergeCallButton.setVisibility(View.VISIBLE);
                anotherIncomingCallChronometer.setBase(SystemClock.elapsedRealtime());
                anotherIncomingCallChronometer.start();
                stopVibrationForAnotherIncomingCall();
            });
            // An answered second call is disconnected; a ringing one is rejected without a text
            // reply. Either way the vibration stops here, and hiding the card is left to
            // hideAnotherCallView.
            anotherIncomingCallEndButton.setOnClickListener(v -> {
                performHapticFeedback();
                if (anotherIncomingCall.getDetails().getState() == Call.STATE_ACTIVE) {
                    anotherIncomingCall.disconnect();
                } else {
                    anotherIncomingCall.reject(false, null);
                }
                stopVibrationForAnotherIncomingCall();
            });
        });
    }

    public void stopVibrationForAnotherIncomingCall() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel(); // Stop the vibration
        }
    }

    /**
     * Returns the card and buttons to the state before a second call: merge hidden, add call shown
     * and accept visible again for the next call. It does not post to the UI thread, so callers
     * must already be on it.
     */
    public void hideAnotherCallView() {
        anotherIncomingCallLinearLayout.startAnimation(fadeOut);
        anotherIncomingCallLinearLayout.setVisibility(View.GONE);
        mergeCallButton.setVisibility(View.GONE);
        addCallButton.setVisibility(View.VISIBLE);
        anotherIncomingCallAcceptButton.setVisibility(View.VISIBLE);
        stopVibrationForAnotherIncomingCall();
    }

    /**
     * Looks up its views by id into locals, shows the card with the contact name or the number
     * taken from the call handle, and starts polling the call state. The end button stops the
     * polling before it disconnects.
     */
    public void showAnotherOutgoingCallDuringAnOngoingCall(Call anotherOutgoingCall) {
        TextView anotherOutgoingCallerTextView = findViewById(R.id.ongoingCallAnotherOutgoingCallerNameTextView);
        ImageButton endAnotherOutgoingCallButton = findViewById(R.id.ongoingCallAnotherOutgoingCallEndButton);
        Chronometer anotherOutgoingCallChronometer = findViewById(R.id.anotherOutgoingCallDurationTextView);

        if (anotherOutgoingCall.getDetails().getState() != Call.STATE_ACTIVE) {
            anotherOutgoingCallChronometer.stop();
            anotherOutgoingCallChronometer.setVisibility(View.GONE);
        }

        anotherOutgoingCallLinearLayout.startAnimation(fadeIn);
        anotherOutgoingCallLinearLayout.setVisibility(View.VISIBLE);

        String anotherCallerNumber = anotherOutgoingCall.getDetails().getHandle().getSchemeSpecificPart();
        String anotherCallerContactName = CallService.getInstance().getContactNameFromNumber(anotherCallerNumber);

        anotherOutgoingCallerTextView.setText(!TextUtils.isEmpty(anotherCallerContactName) ? anotherCallerContactName : anotherCallerNumber);

        //Polling mechanism to check the if the call is currently answered or not.
        handler = new Handler();
        // new Handler() binds to the calling thread's looper, so this method must be called from a
        // thread that has one, normally the UI thread. Each run checks the state once; active
        // starts the chronometer from zero and swaps the buttons. Example: a call answered after
        // about 3 s is seen on the fourth check, since the first check runs immediately and each
        // later one waits interval, 1000 ms.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (anotherOutgoingCall.getDetails().getState() == Call.STATE_ACTIVE) {
                    runOnUiThread(() -> {
                        anotherOutgoingCallChronometer.startAnimation(fadeIn);
                        anotherOutgoingCallChronometer.setVisibility(View.VISIBLE);
                        anotherOutgoingCallChronometer.setBase(SystemClock.elapsedRealtime());
                        anotherOutgoingCallChronometer.start();
                        addCallButton.startAnimation(fadeOut);
                        addCallButton.setVisibility(View.GONE);
                        mergeCallButton.startAnimation(fadeIn);
                        mergeCallButton.setVisibility(View.VISIBLE);
                    }); // Call is answered
                    // Once the call is active the runnable does not post itself again, and
                    // removeCallbacks drops any copy still queued, so the buttons are swapped
                    // once.
                    handler.removeCallbacks(this);
                } else {
                    handler.postDelayed(this, interval);
                }
            }
        };

        handler.post(runnable);

        // Removing the callbacks first keeps a pending poll from running against the disconnected
        // call.
        endAnotherOutgoingCallButton.setOnClickListener(v -> {
            performHapticFeedback();
            handler.removeCallbacks(runnable);
            anotherOutgoingCall.disconnect();
        });
    }

    /**
     * Reverses the outgoing-call card: the card fades out, polling stops, and the add-call button
     * replaces merge. It relies on handler having been set by
     * showAnotherOutgoingCallDuringAnOngoingCall.
     */
    public void hideAnotherOutgoingCallDuringAnOngoingCall() {
        anotherOutgoingCallLinearLayout.startAnimation(fadeOut);
        anotherOutgoingCallLinearLayout.setVisibility(View.GONE);
        handler.removeCallbacks(runnable);
        mergeCallButton.startAnimation(fadeOut);
        mergeCallButton.setVisibility(View.GONE);
        addCallButton.startAnimation(fadeIn);
        addCallButton.setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the whole call screen once the data is loaded: it closes the incoming screen, pulses
     * the vibrator, chooses Bluetooth or proximity handling, resolves the caller's name and photo,
     * starts the duration and installs every call-control listener. Without a service or current
     * call it shows only a toast and installs no listeners.
     */
    public void handlingOngoingCall() {
        //Setting up the ongoing call interface only if the call service has a current call.
        if (callService != null && callService.currentCall != null) {
            if (callService.getCalls().size() > 1) {
                updateOngoingCalls();
            }
            isCallActive = true;
            // IncomingCall is finished through its own static instance, so a screen left from
            // ringing does not stay behind this one.
            if (IncomingCall.getInstance() != null) {
                //The incoming call screen is no longer needed once the call is ongoing.
                IncomingCall.getInstance().finish();
            }

            // A 100 ms pulse with the default amplitude marks the moment the call screen takes
            // over.
            Vibrator vibratoryService = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibratoryService != null && vibratoryService.hasVibrator()) {
                vibratoryService.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            }
            // With a Bluetooth headset the phone is not held to the ear, so the proximity sensor
            // is turned off and the button shows the Bluetooth icon. Otherwise the sensor is
            // turned on unless the speaker was preset from the intent.
            if (callService.isBluetoothHeadsetConnected()) {
                changeToBluetooth();
                callService.turnOffTheProximitySensor();
            }  else {
                if (!isOnSpeaker) {
                    callService.turnOnTheProximitySensor();
                }
            }

            // Repaints the speaker and mute buttons from the flags that onCreate may have taken
            // from the intent.
            changingStateOfSpeakerAndMuteButtons();

            //Getting the calling person's phone number. A withheld number has no handle and shows as "".
            phoneNumber = CallService.getNumberFromCall(callService.currentCall);

            //Getting the calling person contact name.
            contactName = CallService.getInstance().getContactNameFromNumber(phoneNumber);

            // The caller's number and each contact's numbers are brought to one form before
            // comparing. Example: "(202) 555-0123" stored in a contact and "+12025550123" from the
            // network both become "+12025550123" under a US locale.
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            String normalizedPhoneNumberFromPhone = normalizePhoneNumber(phoneUtil, phoneNumber);

            // Contacts with no number at all are skipped. A missing second number normalizes to
            // "", which cannot match because empty caller numbers are excluded. The loop stops at
            // the first match that has a photo URI; a matching contact without one is passed over
            // and the search goes on.
            for (NewContactsModelClass contacts : contactsArrayList) {
                if ((contacts.getContactPhoneNumber() != null && !TextUtils.isEmpty(contacts.getContactPhoneNumber())) || (contacts.getSecondContactNumber() != null && !TextUtils.isEmpty(contacts.getSecondContactNumber()))) {
                    // Normalize the phone number from the contact
                    String normalizedContactNumber = normalizePhoneNumber(phoneUtil, contacts.getContactPhoneNumber());
                    String normalizedSecondContactNumber = normalizePhoneNumber(phoneUtil, contacts.getSecondContactNumber());

                    // Checking if the phone numbers from the contacts is equal to the phone number that's calling.
                    // A number without digits (hidden, empty) normalizes to "" and matches no contact, not
                    // even one whose second number is missing.
                    if (!normalizedPhoneNumberFromPhone.isEmpty() && (normalizedPhoneNumberFromPhone.equals(normalizedContactNumber) || normalizedPhoneNumberFromPhone.equals(normalizedSecondContactNumber)) && contacts.getContactProfileUri() != null) {
                        profileUri = Uri.parse(contacts.getContactProfileUri());

                        //If the profileUri is not empty or null, we'll proceed further.
                        if (profileUri != null) {
                            // Already on the UI thread here, so runOnUiThread runs the block at
                            // once.
                            runOnUiThread(() -> {
                                callerProfileImageView.setImageURI(profileUri);
                            });
                        }
                        break;
                    }
                }
            }

            //If the contact people isn't saved, then it will display the phone number.
            if(TextUtils.isEmpty(contactName)) {
                contactName = phoneNumber;
            }

            //Setting the contact name to the caller name TextView.
            callerNameTextView.setText(contactName);

            //Getting the current elapsed time of the first call and setting it to the chronometer.
            long elapsedTime = getIntent().getLongExtra("firstCallChronometer", SystemClock.elapsedRealtime());
            // The extra holds an elapsedRealtime base handed over by the previous screen, so the
            // count continues. Example: a base taken 30 s earlier shows 00:30 at once; without the
            // extra the base is now and the count starts at 00:00.
            mainCallChronometer.setBase(elapsedTime);
            mainCallChronometer.start();

            //Setting the OnCLickListener on dialpad to show or hide the numbers view.
            dialpadButton.setOnClickListener(v -> {
                performHapticFeedback();

                if (isQuickNotesViewVisible) {
                    quickNotesLinearLayout.setVisibility(View.GONE);
                    isQuickNotesViewVisible = false;
                }

                if (isBluetoothViewVisible) {
                    bluetoothLinearLayout.setVisibility(View.GONE);
                    speakerButton.setColorFilter(null);
                    isBluetoothViewVisible = false;
                }

                if (isCalcViewVisible) {
                    calcLinearLayout.setVisibility(View.GONE);
                    calcButton.setColorFilter(null);
                    isCalcViewVisible = false;
                }

                if (isAddCallViewVisible) {
                    addCallLinearLayout.setVisibility(View.GONE);
                    addCallButton.setColorFilter(null);
                    isAddCallViewVisible = false;
                }

                if (isUserMessaging) {
                    messageLinearLayout.setVisibility(View.GONE);
                    messageButton.setColorFilter(null);
                    isUserMessaging = false;
                }

                if (!isDialpadViewVisible) {
                    dialpadButton.setColorFilter(appThemeColor, PorterDuff.Mode.SRC_ATOP);
                    dialpadLinearLayout.startAnimation(slideUp);
                    dialpadLinearLayout.setVisibility(View.VISIBLE);
                    isDialpadViewVisible = true;
                } else {
                    dialpadButton.setColorFilter(null);
                    dialpadLinearLayout.startAnimation(slideDown);
                    dialpadLinearLayout.setVisibility(View.GONE);
                    if (isQuickNotesEnabled) {
                        quickNotesLinearLayout.startAnimation(slideUp);
                        quickNotesLinearLayout.setVisibility(View.VISIBLE);
                        isQuickNotesViewVisible = true;
                    }
                    isDialpadViewVisible = false;
                }
            });

            //Setting the OnClickListener to toggle between the device Speaker and the phone earpiece.
            speakerButton.setOnClickListener(v -> {
                performHapticFeedback();

                if (isDialpadViewVisible) {
                    dialpadLinearLayout.setVisibility(View.GONE);
                    dialpadButton.setColorFilter(null);
                    isDialpadViewVisible = false;
                }

                if (isCalcViewVisible) {
                    calcLinearLayout.setVisibility(View.GONE);
                    calcButton.setColorFilter(null);
                    isCalcViewVisible = false;
                }

                if (isAddCallViewVisible) {
                    addCallLinearLayout.setVisibility(View.GONE);
                    addCallButton.setColorFilter(null);
                    isAddCallViewVisible = false;
                }

                if (isUserMessaging) {
                    messageLinearLayout.setVisibility(View.GONE);
                    messageButton.setColorFilter(null);
                    isUserMessaging = false;
                }

                //If the bluetooth device is connected during the call, the following steps will occur.
                if (!isBluetoothViewVisible && callService.isBluetoothHeadsetConnected()) {
                    bluetoothLinearLayout.startAnimation(slideUp);
                    bluetoothLinearLayout.setVisibility(View.VISIBLE);
                    speakerButton.setColorFilter(appThemeColor, PorterDuff.Mode.SRC_ATOP);
                    isBluetoothViewVisible = true;
                    fetchingCallAudioTypeDevices();
                } else if (!callService.isBluetoothHeadsetConnected()) { //If the bluetooth device is not connected, then only the speaker and earpiece will occur.
                    if (isOnSpeaker) {
                        speakerButton.setColorFilter(null);
                        callService.removeFromSpeaker();
                        isOnSpeaker = false;
                    } else {
                        speakerButton.setColorFilter(appThemeColor, PorterDuff.Mode.SRC_ATOP);
                        callService.putOnSpeaker();
                        isOnSpeaker = true;
                    }
                } else { //This will execute only if the bluetooth recyclerView is shown to the user.
                    bluetoothLinearLayout.startAnimation(slideDown);
                    bluetoothLinearLayout.setVisibility(View.GONE);
                    speakerButton.setColorFilter(null);
                    if (isQuickNotesEnabled) {
                        quickNotesLinearLayout.startAnimation(slideUp);
                        quickNotesLinearLayout.setVisibility(View.VISIBLE);
                        isQuickNotesViewVisible = true;
                    }
                    isBluetoothViewVisible = false;
                }
            });

            //First call interface mute button click events.
            muteButton.setOnClickListener(v -> {
                performHapticFeedback();
                if (!isOnMute) { // Muting the mic
                    muteButton.setColorFilter(appThemeColor, PorterDuff.Mode.SRC_ATOP);
                    callService.muteCall();
                    isOnMute = true;
                } else { // Unmuting the mic
                    muteButton.setColorFilter(null);
                    //Allows the call participants to speak.
                    callService.unmuteCall();
                    isOnMute = false;
                }
            });

            //Setting the OnClickListener on the calculator button to show or hide the calculator interface.
            calcButton.setOnClickListener(v -> {
                performHapticFeedback();

                if (isQuickNotesViewVisible) {
                    quickNotesLinearLayout.setVisibility(View.GONE);
                    isQuickNotesViewVisible = false;
                }

                if (isBluetoothViewVisible) {
                    bluetoothLinearLayout.setVisibility(View.GONE);
                    speakerButton.setColorFilter(null);
                    isBluetoothViewVisible = false;
                }

                if (isDialpadViewVisible) {
                    dialpadLinearLayout.setVisibility(View.GONE);
                    dialpadButton.setColorFilter(null);
                    isDialpadViewVisible = false;
                }

                if (isAddCallViewVisible) {
                    addCallLinearLayout.setVisibility(View.GONE);
                    addCallButton.setColorFilter(null);
                    isAddCallViewVisible = false;
                }

                if (isUserMessaging) {
                    messageLinearLayout.setVisibility(View.GONE);
                    messageButton.setColorFilter(null);
                    isUserMessaging = false;
                }

                if (!isCalcViewVisible) {
                    calcButton.setColorFilter(appThemeColor, PorterDuff.Mode.SRC_ATOP);
                    calcLinearLayout.startAnimation(slideUp);
                    calcLinearLayout.setVisibility(View.VISIBLE);
                    isCalcViewVisible = true;
                } else {
                    calcButton.setColorFilter(null);
                    calcLinearLayout.startAnimation(slideDown);
                    calcLinearLayout.setVisibility(View.GONE);
                    if (isQuickNotesEnabled) {
                        quickNotesLinearLayout.startAnimation(slideUp);
                        quickNotesLinearLayout.setVisibility(View.VISIBLE);
                        isQuickNotesViewVisible = true;
                    }
                    isCalcViewVisible = false;
                }
            });

            //Setting the OnCLickListener on the add call button to show or hide the add call interface.
            addCallButton.setOnClickListener(v -> {
                performHapticFeedback();

                if (isQuickNotesViewVisible) {
                    quickNotesLinearLayout.setVisibility(View.GONE);
                    isQuickNotesViewVisible = false;
                }

                if (isDialpadViewVisible) {
                    dialpadLinearLayout.setVisibility(View.GONE);
                    dialpadButton.setColorFilter(null);
                    isDialpadViewVisible = false;
                }

                if (isBluetoothViewVisible) {
                    bluetoothLinearLayout.setVisibility(View.GONE);
                    speakerButton.setColorFilter(null);
                    isBluetoothViewVisible = false;
                }

                if (isCalcViewVisible) {
                    calcLinearLayout.setVisibility(View.GONE);
                    calcButton.setColorFilter(null);
                    isCalcViewVisible = false;
                }

                if (isUserMessaging) {
                    messageLinearLayout.setVisibility(View.GONE);
                    messageButton.setColorFilter(null);
                    isUserMessaging = false;
                }

                if (!isAddCallViewVisible) {
                    addCallButton.setColorFilter(appThemeColor, PorterDuff.Mode.SRC_ATOP);
                    addCallLinearLayout.startAnimation(slideUp);
                    addCallLinearLayout.setVisibility(View.VISIBLE);
                    isAddCallViewVisible = true;
                } else {
                    addCallButton.setColorFilter(null);
                    addCallLinearLayout.startAnimation(slideDown);
                    addCallLinearLayout.setVisibility(View.GONE);
                    if (isQuickNotesEnabled) {
                        quickNotesLinearLayout.startAnimation(slideUp);
                        quickNotesLinearLayout.setVisibility(View.VISIBLE);
                        isQuickNotesViewVisible = true;
                    }
                    isAddCallViewVisible = false;
                }
            });

            // With exactly two calls CallService merges them directly. Otherwise the first call in
            // getCalls is joined with the call whose index is one less than the number of ongoing
            // calls. Example: with three ongoing calls that is index 2. The merge button then
            // gives way to add call again, without haptic feedback.
            mergeCallButton.setOnClickListener(v -> {
                if (callService.getCalls().size() == 2) {
                    callService.mergeCalls();
                } else {
                    callService.addToConference(callService.getCalls().get(0), callService.getCalls().get(callService.getOngoingCalls().size() - 1));
                }
                mergeCallButton.startAnimation(fadeOut);
                mergeCallButton.setVisibility(View.GONE);
                addCallButton.startAnimation(fadeIn);
                addCallButton.setVisibility(View.VISIBLE);
            });

            //The message view shows the contact name as it was when the call was set up.
            String callerContactName = contactName;

            //Setting the OnClickListener on the send message button to show or hide the send message interface.
            messageButton.setOnClickListener(v -> {
                performHapticFeedback();

                if (isQuickNotesViewVisible) {
                    quickNotesLinearLayout.setVisibility(View.GONE);
                    isQuickNotesViewVisible = false;
                }

                if (isDialpadViewVisible) {
                    dialpadLinearLayout.setVisibility(View.GONE);
                    dialpadButton.setColorFilter(null);
                    isDialpadViewVisible = false;
                }

                if (isBluetoothViewVisible) {
                    bluetoothLinearLayout.setVisibility(View.GONE);
                    speakerButton.setColorFilter(null);
                    isBluetoothViewVisible = false;
                }

                if (isCalcViewVisible) {
                    calcLinearLayout.setVisibility(View.GONE);
                    calcButton.setColorFilter(null);
                    isCalcViewVisible = false;
                }

                if (isAddCallViewVisible) {
                    addCallLinearLayout.setVisibility(View.GONE);
                    addCallButton.setColorFilter(null);
                    isAddCallViewVisible = false;
                }

                // The cancel and send listeners are installed again each time the panel opens,
                // replacing the earlier ones. The recipient name and number are filled on every
                // open.
                if (!isUserMessaging) {
                    int appColor = getResources().getColor(R.color.app_theme_color, null);
                    messageButton.setColorFilter(appColor, PorterDuff.Mode.SRC_ATOP);
                    messageInputEditText.requestFocus();
                    runOnUiThread(() -> {
                        try {
                            messageRecipientName.setText(callerContactName);
                            messageRecipientPhoneNumber.setText(phoneNumber);
                        } catch (Exception e) {
                        }
                    });

                    messageSimChangeButton.setOnClickListener(view -> {

                    });

                    messageCancelButton.setOnClickListener(view -> {
                        performHapticFeedback();
                        messageLinearLayout.startAnimation(slideDown);
                        messageLinearLayout.setVisibility(View.GONE);
                        messageButton.setColorFilter(null);
                        if (isQuickNotesEnabled) {
                            quickNotesLinearLayout.startAnimation(slideUp);
                            quickNotesLinearLayout.setVisibility(View.VISIBLE);
                            isQuickNotesViewVisible = true;
                        }
                        isUserMessaging = false;
                    });

                    // Sends the typed text as one SMS to the current phoneNumber through the
                    // default SmsManager, with no sent or delivered callbacks, then closes the
                    // panel. Any exception, such as a missing SMS permission, is shown in a toast
                    // with its message, and the panel then stays open. The typed text stays in the
                    // field after sending.
                    messageSendButton.setOnClickListener(view -> {
                        performHapticFeedback();
                        try {
                            String userMessageInput = messageInputEditText.getText().toString();
                            SmsManager smsManager = SmsManager.getDefault();
                            smsManager.sendTextMessage(phoneNumber, null, userMessageInput, null, null);
                            messageLinearLayout.startAnimation(slideDown);
                            messageLinearLayout.setVisibility(View.GONE);
                            messageButton.setColorFilter(null);
                            if (isQuickNotesEnabled) {
                                quickNotesLinearLayout.startAnimation(slideUp);
                                quickNotesLinearLayout.setVisibility(View.VISIBLE);
                                isQuickNotesViewVisible = true;
                            }
                            isUserMessaging = false;
                            Toast.makeText(getInstance(), "Message will be sent after a few seconds", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(getInstance(), "Failed to send the text, because of this: \n" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });

                    messageLinearLayout.startAnimation(slideUp);
                    messageLinearLayout.setVisibility(View.VISIBLE);
                    isUserMessaging = true;
                } else {
                    messageLinearLayout.startAnimation(slideDown);
                    messageLinearLayout.setVisibility(View.GONE);
                    messageButton.setColorFilter(null);
                    if (isQuickNotesEnabled) {
                        quickNotesLinearLayout.startAnimation(slideUp);
                        quickNotesLinearLayout.setVisibility(View.VISIBLE);
                        isQuickNotesViewVisible = true;
                    }
                    isUserMessaging = false;
                }
            });

            //First call UI hold and un-hold button execute this code.
            holdCallButton.setOnClickListener(view -> {
                performHapticFeedback();
                if (!isOnHold) {
                    holdCallButton.setColorFilter(getResources().getColor(R.color.app_theme_color, null), PorterDuff.Mode.SRC_ATOP);
                    callService.putOnHold(callService.currentCall);
                    isOnHold = true;
                } else {
                    holdCallButton.setColorFilter(null);
                    callService.unHoldCall(callService.currentCall);
                    isOnHold = false;
                }
            });

            //Setting the logic for the End call button.
            endCallButton.setOnClickListener(view -> {
                // The screen stays while a call is left. CallService.onCallRemoved saves the note
                // and closes the screen once the last call is gone.
                performHapticFeedback();
                // Asks CallService to end every call, starting from the current one; the screen
                // itself is closed elsewhere once no call is left.
                if (callService.getCalls() != null) {
                    callService.endAllCalls(callService.currentCall);
                }
            });
        } else {
            // Reached when no service or no current call exists at setup time; the screen then has
            // only a toast, and onResume decides whether it closes.
            Toast.makeText(this, "Second call", Toast.LENGTH_SHORT).show();
        }
    }

    //This method will check if the headset is connected to the device during the call.
    public void fetchingCallAudioTypeDevices() {
        if (callService != null && callService.isBluetoothHeadsetConnected()) {
            isConnectedToBluetooth = true;
        }

        LinearLayoutManager newlinearLayoutManager = new LinearLayoutManager(this);
        newlinearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            // List of audio routes for the recyclerView
            ArrayList<AudioTypeModelClass> bluetoothListModelClassArrayList = new ArrayList<>();

            // Without BLUETOOTH_CONNECT the method returns before asking for the proxy, so the
            // picker keeps whatever list it had.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    for (BluetoothDevice device : proxy.getConnectedDevices()) {
                        // Returning here leaves the adapter unset and the proxy open, so the list
                        // is not refreshed in that case.
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                            if (callService != null && callService.getCallAudioRoute() == CallAudioState.ROUTE_BLUETOOTH) {
                                bluetoothListModelClassArrayList.add(new AudioTypeModelClass(R.drawable.selected_bluetooth_icon, device.getName()));
                                bluetoothListModelClassArrayList.add(new AudioTypeModelClass(R.drawable.new_speaker_icon, "Speaker"));
                                bluetoothListModelClassArrayList.add(new AudioTypeModelClass(R.drawable.ear_icon, "Earpiece"));
                            } else if (callService != null && callService.getCallAudioRoute() == CallAudioState.ROUTE_SPEAKER) {
                                bluetoothListModelClassArrayList.add(new AudioTypeModelClass(R.drawable.bluetooth_icon, device.getName()));
                                bluetoothListModelClassArrayList.add(new AudioTypeModelClass(R.drawable.selected_new_speaker_icon, "Speaker"));
                                bluetoothListModelClassArrayList.add(new AudioTypeModelClass(R.drawable.ear_icon, "Earpiece"));
                            } else if (callService != null && callService.getCallAudioRoute() == CallAudioState.ROUTE_EARPIECE) {
                                bluetoothListModelClassArrayList.add(new AudioTypeModelClass(R.drawable.bluetooth_icon, device.getName()));
                                bluetoothListModelClassArrayList.add(new AudioTypeModelClass(R.drawable.new_speaker_icon, "Speaker"));
                                bluetoothListModelClassArrayList.add(new AudioTypeModelClass(R.drawable.selected_ear_icon, "Earpiece"));
                            }
                        }
                    }
                    AudioTypeAdapter audioTypeAdapter = new AudioTypeAdapter(bluetoothListModelClassArrayList, getApplicationContext());
                    bluetoothRecyclerView.setLayoutManager(newlinearLayoutManager);
                    bluetoothRecyclerView.setAdapter(audioTypeAdapter);
                    // The proxy is needed only for this one read of connected devices, so it is
                    // closed as soon as the adapter is set.
                    bluetoothAdapter.closeProfileProxy(profile, proxy);
                }

                @Override
                public void onServiceDisconnected(int profile) {

                }
            }, BluetoothProfile.HEADSET);
        }
    }

    /**
     * These three only swap the speaker button's image; the tint and the isOnSpeaker flag stay as
     * they are.
     */
    public void changeToSpeaker() {
        speakerButton.setImageResource(R.drawable.new_speaker_icon);
    }

    public void changeToBluetooth() {
        speakerButton.setImageResource(R.drawable.bluetooth_icon);
    }

    public void changeToEarpiece() {
        speakerButton.setImageResource(R.drawable.ear_icon);
    }

    /**
     * Closes the route picker and clears its flag and tint. Unlike closing it with the speaker
     * button, this does not bring quick notes back.
     */
    public void hideAudioTypeView() {
        bluetoothLinearLayout.startAnimation(slideDown);
        bluetoothLinearLayout.setVisibility(View.GONE);
        speakerButton.setColorFilter(null);
        isBluetoothViewVisible = false;
    }

    /**
     * Tries, in order, the default locale's country as region, then no region, which only succeeds
     * for numbers written with a leading '+', and finally the digits alone. An empty country
     * behaves like no region. Example: under a US locale "(202) 555-0123" gives "+12025550123".
     * The digits-only fallback has no '+', so it can only equal another value that also fell back.
     * Null or empty input gives "".
     */
    private String normalizePhoneNumber(PhoneNumberUtil phoneUtil, String phoneNumber) {
        // Get the default region of the user
        Locale locale = Locale.getDefault();

        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) {
            // Return an empty string if the phone number is null or empty
            return "";
        }

        String defaultCountryCode = locale.getCountry();

        try {
            // Parse the phone number based on the region code
            Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, defaultCountryCode);
            // Format the phone number in E.164 format
            return phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            try {
                // If there is an error, try to parse the number with a null region code
                Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, null);
                // Format the phone number in E.164 format
                return phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (NumberParseException f) {
                // If there is still an error, return the phone number with only digits
                return phoneNumber.replaceAll("\\D", "");
            }
        }
    }

    //Writing QuickNote to the database stored inside this phone method
    public void addQuickNotesToDatabase() {

        QuickNotesDatabase quickNotesDatabase = new QuickNotesDatabase(this);

        EditText quickNotesEditText = findViewById(R.id.ongoingCallQuickNotesEditText);

        String quickNoteText = quickNotesEditText.getText().toString();

        if (phoneNumber != null && !TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(quickNoteText)) {
            QuickNotesModelClass quickNotesModelClass = new QuickNotesModelClass(phoneNumber, quickNoteText);

            for (QuickNotesModelClass quickNotes : quickNotesArrayList) {
                if (quickNotes.getContactNumber() != null && !TextUtils.isEmpty(quickNotes.getContactNumber())) {
                    // Only digits are compared. Example: a stored "+1 202-555-0123" gives
                    // "12025550123" while a current "202-555-0123" gives "2025550123", so they
                    // differ and a new note is written. The update is keyed by the current
                    // phoneNumber, not by the stored string.
                    if (quickNotes.getContactNumber().replaceAll("\\D", "").equals(phoneNumber.replaceAll("\\D", ""))) {
                        quickNotesDatabase.updateQuickNote(phoneNumber, quickNoteText);
                        isQuickNoteNeedsToBeUpdated = true;
                    }
                }
            }

            if (!isQuickNoteNeedsToBeUpdated) {
                quickNotesDatabase.writeQuickNotesToDatabase(quickNotesModelClass);
            }
            quickNotesDatabase.close();
        }
    }

    //Method for handling the dialpad buttons when the user tap on it.
    private void handlingOngoingCallDialpad() {
        dialpadNumberOneButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(dialpadInputTextView, "1");
        });
        dialpadNumberTwoButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(dialpadInputTextView, "2");
        });
        dialpadNumberThreeButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(dialpadInputTextView, "3");
        });
        dialpadNumberFourButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(dialpadInputTextView, "4");
        });
        dialpadNumberFiveButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(dialpadInputTextView, "5");
        });
        dialpadNumberSixButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(dialpadInputTextView, "6");
        });
        dialpadNumberSevenButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(dialpadInputTextView, "7");
        });
        dialpadNumberEightButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(dialpadInputTextView, "8");
        });
        dialpadNumberNineButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(dialpadInputTextView, "9");
        });
        dialpadNumberStarButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(dialpadInputTextView, "*");
        });
        dialpadNumberZeroButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(dialpadInputTextView, "0");
        });
        dialpadHashButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(dialpadInputTextView, "#");
        });
    }

    //Method for appending the pressed buttons data and play the DTMF tone.
    private void appendNumber(TextView usersNumberTextView, String pressedNumber) {
        callService.playDtmfTone(pressedNumber);
        usersNumberTextView.setText(usersNumberTextView.getText().toString() + pressedNumber);
    }

    /**
     * Digits, the decimal point and backspace refresh the live result; operators only extend the
     * input. %, / and * are refused on empty input with a toast, while - and + are allowed, so an
     * expression may start with a minus. Example: "12", "*", "3" shows 36 after the 3.
     */
    private void handlingOngoingCallCalc() {
        percentButton.setOnClickListener(v -> {
            performHapticFeedback();
            String calcInputText = calcInputEditText.getText().toString();
            if (TextUtils.isEmpty(calcInputText)) {
                Toast.makeText(this, "Enter numbers!", Toast.LENGTH_SHORT).show();
            } else {
                calcInputEditText.setText(calcInputText + "%");
            }
        });

        divideButton.setOnClickListener(v -> {
            performHapticFeedback();
            String calcInputText = calcInputEditText.getText().toString();
            if (TextUtils.isEmpty(calcInputText)) {
                Toast.makeText(this, "Enter numbers!", Toast.LENGTH_SHORT).show();
            } else {
                calcInputEditText.setText(calcInputText + "/");
            }
        });

        multiplyButton.setOnClickListener(v -> {
            performHapticFeedback();
            String calcInputText = calcInputEditText.getText().toString();
            if (TextUtils.isEmpty(calcInputText)) {
                Toast.makeText(this, "Enter numbers!", Toast.LENGTH_SHORT).show();
            } else {
                calcInputEditText.setText(calcInputText + "*");
            }
        });
        numberOneButton.setOnClickListener(v -> {
            performHapticFeedback();
            String calcInputText = calcInputEditText.getText().toString();
            calcInputEditText.setText(calcInputText + "1");
            startCalculations();
        });
        numberTwoButton.setOnClickListener(v -> {
            performHapticFeedback();
            String calcInputText = calcInputEditText.getText().toString();
            calcInputEditText.setText(calcInputText + "2");
            startCalculations();
        });
        numberThreeButton.setOnClickListener(v -> {
            performHapticFeedback();
            String calcInputText = calcInputEditText.getText().toString();
            calcInputEditText.setText(calcInputText + "3");
            startCalculations();
        });
        numberFourButton.setOnClickListener(v -> {
            performHapticFeedback();
            String calcInputText = calcInputEditText.getText().toString();
            calcInputEditText.setText(calcInputText + "4");
            startCalculations();
        });
        numberFiveButton.setOnClickListener(v -> {
            performHapticFeedback();
            String calcInputText = calcInputEditText.getText().toString();
            calcInputEditText.setText(calcInputText + "5");
            startCalculations();
        });
        numberSixButton.setOnClickListener(v -> {
            performHapticFeedback();
            String calcInputText = calcInputEditText.getText().toString();
            calcInputEditText.setText(calcInputText + "6");
            startCalculations();
        });
        numberSevenButton.setOnClickListener(v -> {
            performHapticFeedback();
            String calcInputText = calcInputEditText.getText().toString();
            calcInputEditText.setText(calcInputText + "7");
            startCalculations();
        });
        numberEightButton.setOnClickListener(v -> {
            performHapticFeedback();
            String calcInputText = calcInputEditText.getText().toString();
            calcInputEditText.setText(calcInputText + "8");
            startCalculations();
        });
        numberNineButton.setOnClickListener(v -> {
            performHapticFeedback();
            String calcInputText = calcInputEditText.getText().toString();
            calcInputEditText.setText(calcInputText + "9");
            startCalculations();
        });
        subtractButton.setOnClickListener(v -> {
            performHapticFeedback();
            String calcInputText = calcInputEditText.getText().toString();
            calcInputEditText.setText(calcInputText + "-");
        });
        additionButton.setOnClickListener(v -> {
            performHapticFeedback();
            String calcInputText = calcInputEditText.getText().toString();
            calcInputEditText.setText(calcInputText + "+");
        });
        allClearButton.setOnClickListener(v -> {
            performHapticFeedback();
            calcInputEditText.setText("");
            calcOutputTextView.setText("");
        });
        numberZeroAndDecimalButton.setOnClickListener(v -> {
            performHapticFeedback();
            String calcInputText = calcInputEditText.getText().toString();
            calcInputEditText.setText(calcInputText + "0");
            startCalculations();
        });
        // Long-pressing the zero key types a decimal point. Returning true consumes the press, so
        // the click listener does not also add a 0.
        numberZeroAndDecimalButton.setOnLongClickListener(v -> {
            performHapticFeedback();
            String calcInputText = calcInputEditText.getText().toString();
            calcInputEditText.setText(calcInputText + ".");
            startCalculations();
            return true;
        });
        equalsToButton.setOnClickListener(v -> {
            performHapticFeedback();
            String calcInputData = calcInputEditText.getText().toString();
            if (!TextUtils.isEmpty(calcInputData)) {
                if (!isValidMathExpression(calcInputData)) {
                    calcOutputTextView.setText("Invalid Format!");
                } else {
                    // The whole input is evaluated again, since the preview only refreshes after
                    // a digit, the decimal point or backspace: "200+15%" gives 230, not the 215
                    // shown before "%". Input MathCalculator cannot read, such as "2+3*", leaves
                    // both fields empty.
                    startCalculations();
                    // The result replaces the input so the user can keep calculating from it, and
                    // the output line is cleared.
                    calcInputEditText.setText(calcOutputTextView.getText().toString());
                    calcOutputTextView.setText("");
                }
            }
        });
        backspaceButton.setOnClickListener(v -> {
            performHapticFeedback();
            String calcInputText = calcInputEditText.getText().toString();
            if (!TextUtils.isEmpty(calcInputText)) {
                // This removes the last character and re-evaluates. A failed evaluation clears the
                // output, and so does an input left empty.
                calcInputText = calcInputText.substring(0, calcInputText.length() - 1);
                calcInputEditText.setText(calcInputText);
                startCalculations();
                if (calcInputEditText.getText().toString().isEmpty()) {
                    calcOutputTextView.setText("");
                }
            }
        });
    }

    /**
     * Maps 'x' to '*' and then applies four checks: a bare number with % is rejected, a lone √ is
     * rejected, parentheses must balance, and the whole string must fit the pattern. Example:
     * "50%" is false and "200+15%" is true. Every number in the pattern is optional, so operator
     * runs such as "2+" pass and are left to MathCalculator.
     */
    private static boolean isValidMathExpression(String expression) {
        // Replace 'x' with '*'
        expression = expression.replaceAll("x", "*");

        // Check if the expression is just a number followed by '%' with no operation
        if (expression.trim().matches("^\\d+%\\s*$")) {
            return false;
        }

        // Check for square root symbol without subsequent number or parenthesis
        if (expression.contains("√") && !isValidSqrt(expression)) {
            return false;
        }

        // Check for matching parentheses
        if (!isValidParentheses(expression)) {
            return false;
        }

        // Regex pattern to match a valid mathematical expression
        String regex = "^\\s*(-?\\d*\\.?\\d*%?\\s*([*/+-]\\s*-?\\d*\\.?\\d*%?\\s*)*"
                + "(\\s*(?:(?:sin|cos|tan|exp|log|sin⁻¹|cos⁻¹|tan⁻¹)\\(\\s*-?\\d*\\.?\\d*\\s*\\)|π|e|√\\d*\\.?\\d*\\s*)\\s*)*"
                + "(\\s*\\(\\s*([+-]?\\d*\\.?\\d*\\s*([*/+-]\\s*-?\\d*\\.?\\d*)*)\\s*"
                + "(?:\\(\\s*([+-]?\\d*\\.?\\d*\\s*([*/+-]\\s*-?\\d*\\.?\\d*)*)\\s*\\))*\\s*\\)\\s*)*\\s*)+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(expression);

        return matcher.matches();
    }

    // Helper method to check if square root is used correctly
    private static boolean isValidSqrt(String expression) {
        return !expression.trim().equals("√") && !expression.matches("^\\s*√\\s*$");
    }

    // Helper method to check if the parentheses are balanced
    private static boolean isValidParentheses(String expression) {
        int balance = 0;
        for (char c : expression.toCharArray()) {
            if (c == '(') {
                balance++;
            } else if (c == ')') {
                balance--;
            }
            if (balance < 0) {
                // More closing parentheses than opening ones at any point
                return false;
            }
        }
        // Ensure all parentheses are closed
        return balance == 0;
    }

    /**
     * Evaluates the current input, with 'x' mapped to '*', and shows the result in the output
     * line. Whole results drop ".0", results with more than four decimals are rounded to four, and
     * shorter ones are shown as they are. Example: 6/2 shows "3", 10/4 shows "2.5", and 1/3 shows
     * "0.3333".
     */
    public void startCalculations() {
        try {
            String calcInputText = calcInputEditText.getText().toString();

            calcInputText = calcInputText.replaceAll("x", "*");

            Number result = (Number) MathCalculator.evaluateExpression(calcInputText);

            String formattedResult = result.toString();

            if (formattedResult.endsWith(".0")) {
                formattedResult = formattedResult.replace(".0", ""); // Remove the decimal part

                calcOutputTextView.setText(formattedResult);
            } else if (formattedResult.contains(".")) {
                int decimalPlaces = formattedResult.split("\\.")[1].length();
                if (decimalPlaces > 4) {
                    double output = Double.parseDouble(formattedResult);
                    // DecimalFormat "#.####" keeps at most four decimals and drops trailing zeros.
                    // It uses the default locale's symbols, so some locales show a comma as the
                    // decimal separator.
                    DecimalFormat df = new DecimalFormat("#.####");
                    formattedResult = df.format(output); // Rounds to 4 decimal places
                } else {
                    // No need to round, just set the formattedResult as is
                    calcOutputTextView.setText(formattedResult);
                }
                calcOutputTextView.setText(formattedResult);
            } else {
                // No decimal point, so no need to format
                calcOutputTextView.setText(formattedResult);
            }
        } catch (Exception e) {
            // Invalid or incomplete expressions, which MathCalculator returns as null, show no result
            calcOutputTextView.setText("");
        }
    }

    /**
     * Gives the adapter the list object held by contactsArrayList at this moment, so it must run
     * after the fetch has assigned that field.
     */
    private void initializingRecyclerViewForAddCallView() {
        LinearLayoutManager newlinearLayoutManager = new LinearLayoutManager(this);
        newlinearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        ongoingCallContactsAdapter = new OngoingCallContactsAdapter(this, contactsArrayList);
        addCallContactsRecyclerView.setLayoutManager(newlinearLayoutManager);
        addCallContactsRecyclerView.setAdapter(ongoingCallContactsAdapter);
    }

    /**
     * Wires the search toggle and the live filter of the add-call panel. Timer runs its task on
     * its own thread, so the keyboard is opened through runOnUiThread, 250 ms after the field is
     * shown and focused. Closing the search hides the field and keyboard at once.
     */
    private void handlingUIElementsOfAddCall() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        addCallSearchContactsButton.setOnClickListener(v -> {
            if (!isContactsSearchClicked) {
                addCallSearchContactsButton.setColorFilter(appThemeColor, PorterDuff.Mode.SRC_ATOP);
                addCallSearchContactsEditText.startAnimation(fadeIn);
                addCallSearchContactsEditText.setVisibility(View.VISIBLE);
                addCallSearchContactsEditText.requestFocus();
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> inputMethodManager.showSoftInput(addCallSearchContactsEditText, InputMethodManager.SHOW_IMPLICIT));
                    }
                }, 250);
                isContactsSearchClicked = true;
            } else {
                addCallSearchContactsEditText.startAnimation(fadeOut);
                addCallSearchContactsEditText.setVisibility(View.INVISIBLE);
                runOnUiThread(() -> inputMethodManager.hideSoftInputFromWindow(addCallSearchContactsEditText.getWindowToken(), 0));
                addCallSearchContactsButton.setColorFilter(null);
                isContactsSearchClicked = false;
            }
        });

        addCallSearchContactsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The query is lower-cased and trimmed, and a contact matches when it appears in
                // first plus last name joined without a space or in either raw number. Example:
                // "annsmith" finds Ann Smith but "ann smith" does not, and "555" finds
                // "202-555-0123". An empty query matches everyone.
                String inputSearchQuery = charSequence.toString().toLowerCase().trim();
                ArrayList<NewContactsModelClass> updatedContactsArraylist = new ArrayList<>();

                for(NewContactsModelClass contacts : contactsArrayList) {
                    String fullName = (contacts.getContactLastName() == null || TextUtils.isEmpty(contacts.getContactLastName())) ? contacts.getContactFirstName().toLowerCase() : contacts.getContactFirstName().toLowerCase() + contacts.getContactLastName().toLowerCase();
                    if (fullName.contains(inputSearchQuery) || (contacts.getContactPhoneNumber() != null && contacts.getContactPhoneNumber().contains(inputSearchQuery)) || (contacts.getSecondContactNumber() != null && contacts.getSecondContactNumber().contains(inputSearchQuery))) {
                        updatedContactsArraylist.add(contacts);
                    }
                    // The adapter receives the list built so far after each contact, so once the
                    // loop ends it holds the full filtered list.
                    ongoingCallContactsAdapter.updateList(updatedContactsArraylist);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Repaints the hold button from isOnHold. When the flag is off it also asks the service to
     * resume the current call, so calling it has an effect on the call and not only on the button.
     */
    public void checkingHoldCallOrUnHeld() {
        ImageButton holdButton = findViewById(R.id.ongoingCallHoldCallButton);
        if (isOnHold) {
            holdButton.setColorFilter(getResources().getColor(R.color.app_theme_color, null), PorterDuff.Mode.SRC_ATOP);
        } else {
            holdButton.setColorFilter(null);
            callService.unHoldCall(callService.currentCall);
        }
    }

    /**
     * A 40 ms pulse, shorter than the 100 ms one at call start, used as key-press feedback.
     */
    private void performHapticFeedback() {
        Vibrator vibratoryService = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibratoryService != null && vibratoryService.hasVibrator()) {
            vibratoryService.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    /**
     * When the add-call panel is open it clears the search text, hides the field and panel, and
     * resets both flags. The add-call button is tinted white rather than cleared. The keyboard
     * hide is scheduled 250 ms later even when the panel was already closed.
     */
    public void hideAddCallView() {
        EditText searchContactsEditText = findViewById(R.id.ongoingAddCallSearchContactsEditText);
        ImageButton addCallSearchIcon = findViewById(R.id.ongoingAddCallSearchContactsButton);
        ImageButton addCallImageView = findViewById(R.id.ongoingCallAddCallButton);

        int whiteColor = getResources().getColor(R.color.white, null);

        if(isAddCallViewVisible) {
            addCallSearchIcon.setColorFilter(null);
            addCallImageView.setColorFilter(whiteColor, PorterDuff.Mode.SRC_ATOP);
            searchContactsEditText.getText().clear();
            searchContactsEditText.startAnimation(fadeOut);
            searchContactsEditText.setVisibility(View.INVISIBLE);
            addCallLinearLayout.startAnimation(slideDown);
            addCallLinearLayout.setVisibility(View.GONE);
            isAddCallViewVisible = false;
            isContactsSearchClicked = false;
        }
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchContactsEditText.getWindowToken(), 0);
            }
        }, 250);
    }

    /**
     * Back does nothing, so the call screen cannot be left with the back key.
     */
    @Override
    public void onBackPressed() {}

    /**
     * Picks the notification text colour by the same rules as the layout choice in onCreate:
     * stored "light" gives the light-theme colour, any other stored value gives white, and with
     * nothing stored the system night mode decides. The notification gets the chronometer's base
     * so its own timer can continue from the same point.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Chronometer chronometer = findViewById(R.id.ongoingCallDurationChronometer);

        String selectedTheme = this.getSharedPreferences("NDialSettingsPage", MODE_PRIVATE).getString("AppTheme", null);
        boolean isSystemDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        int textColor;

        if(selectedTheme != null) {
            if(selectedTheme.equals("light")) {
                textColor = getResources().getColor(R.color.light_theme_text_color, null);
            } else {
                textColor = getResources().getColor(R.color.white, null);
            }
        } else {
            if(isSystemDarkMode) {
                textColor = getResources().getColor(R.color.white, null);
            } else {
                textColor = getResources().getColor(R.color.light_theme_text_color, null);
            }
        }
        // The notification is shown only when calls exist, call setup has run and the service is
        // connected.
        if (callService != null && !callService.getCalls().isEmpty() && isCallActive && myService != null) {
            myService.showOngoingNotification(profileUri, contactName, chronometer.getBase(), callService, appThemeColor, textColor);
        }
    }

    /**
     * Hides the notification and repaints the speaker and mute buttons only once the service is
     * connected; a resume before that skips both.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (myService != null) {
            myService.hideOngoingNotification();
            changingStateOfSpeakerAndMuteButtons();
        }

        // When every call has ended while the screen was away, or there is no call service, it
        // goes straight to the call log without a transition and closes itself.
        if(callService == null || callService.getCalls().isEmpty()) {
            Intent callLogsIntent = new Intent(this, CallLogs.class);
            startActivity(callLogsIntent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * A headset on the Bluetooth route wins: the icon switches and the tint is left as it was.
     * Otherwise the speaker icon is shown, highlighted when on speaker and white when not. Mute is
     * painted the same way, and white is set as an explicit tint, unlike the toggles, which clear
     * the filter.
     */
    public void changingStateOfSpeakerAndMuteButtons() {
        ImageButton speakerButtonView = findViewById(R.id.ongoingCallSpeakerButton);
        ImageButton muteButtonView = findViewById(R.id.ongoingCallMuteCallButton);

        int selectedColor = getResources().getColor(R.color.app_theme_color, null);
        int whiteColor = getResources().getColor(R.color.white, null);

        if (callService.isBluetoothHeadsetConnected() && callService.getCallAudioRoute() == CallAudioState.ROUTE_BLUETOOTH) {
            speakerButtonView.setImageResource(R.drawable.bluetooth_icon);
        } else if (isOnSpeaker) {
            speakerButtonView.setImageResource(R.drawable.new_speaker_icon);
            speakerButtonView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            speakerButtonView.setImageResource(R.drawable.new_speaker_icon);
            speakerButtonView.setColorFilter(whiteColor, PorterDuff.Mode.SRC_ATOP);
        }

        if(isOnMute) {
            muteButtonView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            muteButtonView.setColorFilter(whiteColor, PorterDuff.Mode.SRC_ATOP);
        }
    }
    /**
     * Casts the binder to the service's own binder type to reach the service object, which onPause
     * and onResume then use directly.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            OngoingCallNotificationService.MyBinder myBinder = (OngoingCallNotificationService.MyBinder) service;
            myService = myBinder.getService();
            isServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The binding stays until unbindService, so isServiceBound is left set.
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding happens once for the bind call, connected or not. Shutting down the executor
        // lets a running fetch finish but accepts no new work.
        if(isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }
        if(!executorService.isShutdown()) {
            executorService.shutdown();
        }
        // Detaching the conference adapter shuts down its lookup executor.
        conferenceCallRecyclerView.setAdapter(null);
    }

    /**
     * Refreshes the caller line from the first ongoing call and also replaces phoneNumber and
     * contactName, which the SMS panel and quick-note saving read. There must be at least one
     * ongoing call, since index 0 is read without a check.
     */
    public void updateCallerName() {
        if(callService != null) {
            // The name is taken from the first ongoing call. A null lookup shows the number
            // instead, and a withheld number, which has no handle, as "".
            phoneNumber = CallService.getNumberFromCall(callService.getOngoingCalls().get(0));
            contactName = CallService.getInstance().getContactNameFromNumber(phoneNumber);
            if(contactName != null) {
                callerNameTextView.setText(contactName);
            } else {
                callerNameTextView.setText(phoneNumber);
            }
        }
    }
}
