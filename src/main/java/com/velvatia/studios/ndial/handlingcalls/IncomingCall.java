package com.velvatia.studios.ndial.handlingcalls;

import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.telecom.Call;
import android.telecom.VideoProfile;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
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
import com.velvatia.studios.ndial.adapters.IncomingCallQuickMessagesAdapter;
import com.velvatia.studios.ndial.contacts.CallLogs;
import com.velvatia.studios.ndial.database.QuickMessagesDatabase;
import com.velvatia.studios.ndial.modelclasses.QuickMessagesModelClass;
import com.velvatia.studios.ndial.services.CallService;
import com.velvatia.studios.ndial.services.IncomingCallBanner;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Full-screen ringing screen. The call is answered by dragging the accept button to the right, or
 * declined with the reject button or a quick-message SMS. getInstance exposes the current instance
 * to other components.
 */
public class IncomingCall extends AppCompatActivity {

    /**
     * Holds the most recently created instance. It is null until the first onCreate and again once
     * that instance is destroyed.
     */
    private static IncomingCall instance;

    // Creating Global variables.
    CardView profileImageCardView;
    ImageView profileImage, profileIcon, arrowsAnimation;
    Animation fadeIn, fadeOut;

    /**
     * Set only in connectTheCall. It stops the state callback from launching OngoingCall a second
     * time and stops onPause from showing the floating banner.
     */
    private boolean isCallConnected = false;
    // Set when the call is declined here (reject button or quick reply), so onPause shows no banner.
    private boolean isCallDeclined = false;
    QuickMessagesDatabase quickMessagesDatabase;

    Vibrator vibrator;
    CallService callService;
    IncomingCallBanner myService;
    public static IncomingCall getInstance() {
        return instance;
    }
    AudioManager audioManager;
    boolean isServiceBound = false;
    // Registered on the current call in handlingIncomingCall and unregistered in onDestroy.
    private Call.Callback callStateCallback;
    ArrayList<NewContactsModelClass> contactsArrayList;
    ArrayList<QuickMessagesModelClass> quickMessagesModelArrayList;
    RecyclerView quickMessagesRecyclerView;
    IncomingCallQuickMessagesAdapter incomingCallQuickMessagesAdapter;
    TextView incomingCallStateTextView;
    TextView callerName;
    TextView callerNumber;
    ImageButton acceptCall;
    ImageButton messageButton;
    ImageButton rejectCall;
    AnimationDrawable animationDrawable;
    ObjectAnimator bounceAnimator;
    boolean isQuickMessageViewVisible = false;
    /**
     * One background thread fetches contacts once per screen and is shut down in onDestroy.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    // Make the Connection
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Assumes the banner service's onBind returns MyIncomingCallBinder; any other binder
            // makes this cast throw.
            IncomingCallBanner.MyIncomingCallBinder binder = (IncomingCallBanner.MyIncomingCallBinder) iBinder;
            myService = binder.getService();
            isServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The binding stays until unbindService, so isServiceBound is left set.
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set window flags for showing an incoming-call UI
        setTurnScreenOn(true);
        setShowWhenLocked(true);
        EdgeToEdge.enable(this);
        SharedPreferences sharedPreferences = getSharedPreferences("NDialSettingsPage",
                MODE_PRIVATE);

        // A stored "light" forces the light layout, any other stored value forces dark, and null
        // follows the system night mode. Both layouts must define every id that
        // initializingElements looks up.
        String appTheme = sharedPreferences.getString("AppTheme", null);
        Configuration config = getResources().getConfiguration();
        boolean isDarkMode = (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        
        if (appTheme != null) {
            if (appTheme.equals("light")) {
                setContentView(R.layout.activity_incoming_call_light_theme);
            } else {
                setContentView(R.layout.activity_incoming_call_dark_theme);
            }
        } else {
            
            if (isDarkMode) {
                setContentView(R.layout.activity_incoming_call_dark_theme);
            } else {
                setContentView(R.layout.activity_incoming_call_light_theme);
            }
        }
        // Edge-to-edge draws behind the system bars, so the root is padded by their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        
        // Bind the incoming call banner service.
        Intent bannerServiceIntent = new Intent(IncomingCall.this, IncomingCallBanner.class);
        // BIND_AUTO_CREATE creates the banner service if needed. The bind completes
        // asynchronously, so myService can still be null in the first onResume. The flag marks the
        // bind call, which onDestroy undoes even if the service never connected.
        isServiceBound = bindService(bannerServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Static variable for communication.
        instance = this;

        // Initialize global variables.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        callService = CallService.getInstance();
        contactsArrayList = new ArrayList<>();

        // If the call is no longer ringing, go back to the call logs.
        try {
            // With no call service, no current call, or a current call that is no longer ringing,
            // the screen returns to the call logs.
            if (callService == null || callService.currentCall == null
                    || callService.currentCall.getDetails().getState() != Call.STATE_RINGING) {
                Intent intent = new Intent(this, CallLogs.class);
                startActivity(intent);
                finish();
                // Zero animations make the redirect look instant. onCreate still carries on after
                // finish(), so views and the fetch are still set up.
                overridePendingTransition(0, 0);
            }
        } catch (Exception e) {
            // Ignore.
        }

        // Initializing views and adapters.
        initializingElements();
        // Caller matching needs the full contact list, so the call UI is built only after the
        // background fetch finishes.
        fetchDataInBackground();
    }

    private void initializingElements() {
        // Initializing views.
        profileImageCardView = findViewById(R.id.incomingCallerProfileCardView);
        profileImage = findViewById(R.id.incomingCallerProfileImageView);
        incomingCallStateTextView = findViewById(R.id.incomingCallerStateTextView);
        callerName = findViewById(R.id.incomingCallerNameTextView);
        callerNumber = findViewById(R.id.incomingCallerNumberTextView);
        acceptCall = findViewById(R.id.incomingCallAnswerButton);
        messageButton = findViewById(R.id.incomingCallRejectWithMessageButton);
        rejectCall = findViewById(R.id.incomingCallRejectButton);
        profileImage = findViewById(R.id.incomingCallerProfileImageView);
        profileIcon = findViewById(R.id.incomingCallProfileImageView);
        arrowsAnimation = findViewById(R.id.incomingCallArrowsAnimationImageView);
        fadeIn = AnimationUtils.loadAnimation(IncomingCall.this, R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(IncomingCall.this, R.anim.fade_out);
        quickMessagesRecyclerView = findViewById(R.id.incomingCallQuickMessagesRecyclerView);

        // Initializing variables.
        quickMessagesModelArrayList = new ArrayList<>();
        quickMessagesDatabase = new QuickMessagesDatabase(this);
    }

    private void fetchDataInBackground() {
        TestContactFetcher testContactFetcher;
        testContactFetcher = new TestContactFetcher();
        executorService.submit(() -> {
            // Background thread: fetch contacts
            contactsArrayList = testContactFetcher.getAllContacts(getContentResolver());

            // Both steps touch views, so they run on the main thread, after contactsArrayList has
            // been assigned.
            runOnUiThread(() -> {
                // A screen destroyed during the fetch registers no call callback that would outlive it.
                if (isDestroyed()) {
                    return;
                }
                handlingIncomingCall();
                fetchingQuickMessages();

            });
        });
    }

    /**
     * Starts the animations, the drag-to-answer and reject handlers, and the caller details. With
     * no CallService or current call, only the animations and those two handlers are set up. The
     * message button then has no listener and the caller texts stay unset.
     */
    private void handlingIncomingCall() {

        arrowsAnimation.setBackgroundResource(R.drawable.incoming_call_swipe_up_arrows_animation);
        // This cast holds only while the drawable resource is an animation list.
        animationDrawable = (AnimationDrawable) arrowsAnimation.getBackground();
        animationDrawable.start();
        startBounceAnimation(acceptCall);
        setupTouchListener(acceptCall);

        rejectCall.setOnClickListener(view -> {
            if (CallService.getInstance().currentCall != null){
                CallService.getInstance().declineCall();
                isCallDeclined = true;
                finish();
            }
        });

        if (callService != null) {

            if (callService.currentCall != null) {

                // for getting caller's call info. A withheld number has no handle and shows as "".
                String callNumber = CallService.getNumberFromCall(callService.currentCall);
                String callName = callService.getContactNameFromNumber(callNumber);
                // The SIM extras are optional, and the state text is replaced only when both are
                // present.
                String simName = getIntent().getStringExtra("simName");
                String simId = getIntent().getStringExtra("simId");

                if (simName != null && simId != null) {
                    // To Display sim name and id.
                    incomingCallStateTextView.setText("To " + simName + " " + simId);
                }

                // Use libphonenumber for normalization
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                String formattedCallNumber = normalizePhoneNumber(phoneUtil, callNumber);

                // Numbers are compared in normalized form so that the same line written in
                // different styles still matches.
                for (NewContactsModelClass contact : contactsArrayList) {

                    // Skips contacts with no number at all.
                    if ((contact.getContactPhoneNumber() == null || TextUtils.isEmpty(contact.getContactPhoneNumber())) &&
                            (contact.getSecondContactNumber() == null || TextUtils.isEmpty(contact.getSecondContactNumber()))) {
                        continue; // Skip contacts if non of them is valid number.
                    }
                    // Normalize the contact's phone numbers.
                    String formattedContactNumber = normalizePhoneNumber(phoneUtil, contact.getContactPhoneNumber());
                    String formattedSecondContactNumber = normalizePhoneNumber(phoneUtil, contact.getSecondContactNumber());

                    // The first matching contact that has a photo URI ends the search. A match
                    // without one lets the loop keep looking.
                    // A number without digits (hidden, empty) normalizes to "" and matches no contact, not
                    // even one whose second number is missing.
                    if (!formattedCallNumber.isEmpty() && (formattedCallNumber.equals(formattedContactNumber) || formattedCallNumber.equals(formattedSecondContactNumber))) {
                        if (contact.getContactProfileUri() != null) {
                            Uri uriToSet = Uri.parse(contact.getContactProfileUri());
                            if (uriToSet != null && !TextUtils.isEmpty(uriToSet.toString())) {
                                // This code is already on the main thread, so runOnUiThread runs
                                // the block at once and the image is set before checkingProfile
                                // reads it.
                                runOnUiThread(() -> {
                                    profileImage.setImageURI(uriToSet);
                                });
                            }
                            break;
                        }
                    }
                }

                runOnUiThread(() -> {
                    callerName.setText(callName);
                    callerNumber.setText(callNumber);
                });

                // Must run after the matching loop: the photo card shows only if a drawable was
                // set there, otherwise the generic icon shows.
                checkingProfile();

                // To handle call state changes properly.
                callStateCallback = new Call.Callback() {
                    @Override
                    public void onStateChanged(Call call, int newState) {
                        super.onStateChanged(call, newState);

                        // Handle the state when the call is connected, unless the banner's answer
                        // has finished this screen and started OngoingCall itself.
                        if (newState == Call.STATE_ACTIVE && !isCallConnected && !isFinishing()) {
                            // Switch to the ongoing call screen.
                            Intent switchToOngoingCallIntent = new Intent(IncomingCall.this, OngoingCall.class);
                            startActivity(switchToOngoingCallIntent);

                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            finish();
                        }
                    }
                };
                callService.currentCall.registerCallback(callStateCallback);

                // Toggles the quick-message list, and the flag records which state the last tap
                // left it in.
                messageButton.setOnClickListener(view -> {
                    if (!isQuickMessageViewVisible) {
                        quickMessagesRecyclerView.startAnimation(fadeIn);
                        quickMessagesRecyclerView.setVisibility(View.VISIBLE);
                        isQuickMessageViewVisible = true;
                    } else {
                        quickMessagesRecyclerView.startAnimation(fadeOut);
                        quickMessagesRecyclerView.setVisibility(View.GONE);
                        isQuickMessageViewVisible = false;
                    }
                });
            }
        }
    }

    private void fetchingQuickMessages() {
        // QuickMessages fetching and setting adapter.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Messages are read once and the database is closed straight away, so this helper must not
        // run twice on the same screen.
        quickMessagesModelArrayList = quickMessagesDatabase.getQuickMessagesFromDatabase();
        quickMessagesDatabase.close();

        incomingCallQuickMessagesAdapter = new IncomingCallQuickMessagesAdapter(this, quickMessagesModelArrayList);
        quickMessagesRecyclerView.setLayoutManager(linearLayoutManager);
        quickMessagesRecyclerView.setAdapter(incomingCallQuickMessagesAdapter);
    }

    private void startBounceAnimation(final View view) {
        // Create an ObjectAnimator to animate the translationX property
        bounceAnimator = ObjectAnimator.ofFloat(view, "translationX", 0f, -20f);
        bounceAnimator.setDuration(500); // Duration of bounce in milliseconds
        bounceAnimator.setRepeatCount(ObjectAnimator.INFINITE); // Infinite repetition
        bounceAnimator.setRepeatMode(ObjectAnimator.REVERSE); // Reverse the animation after each cycle
        bounceAnimator.start(); // Start the animation
    }

    private void setupTouchListener(final View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private float dX;
            private float initialX;
            private boolean isDraggedToMaxRight = false;
            private int maxDragDistance; // Will hold the drag limit value in pixels

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Pause rather than cancel, so ACTION_UP can resume the bounce from the
                        // same point.
                        if (bounceAnimator != null) {
                            bounceAnimator.pause(); // Freeze the bouncing
                        }
                        // Record the initial touch position and View's X position
                        initialX = v.getX();
                        // dX is the gap between the finger and the view's left edge, so the view
                        // follows the finger without jumping to it.
                        dX = event.getRawX() - initialX;

                        // Convert 50dp to pixels
                        maxDragDistance = (int) (50 * v.getContext().getResources().getDisplayMetrics().density);

                        // Reset the max drag state

                        isDraggedToMaxRight = false;
                        return true; // Consume event

                    case MotionEvent.ACTION_MOVE:
                        // Calculate new X position based on touch movement
                        float newX = event.getRawX() - dX;

                        // Left bound: The original position (initialX)
                        // Right bound: The limited 50dp distance from the initial position
                        if (newX > initialX && newX - initialX <= maxDragDistance) {
                            v.setX(newX); // Update the view's position when within bounds

                            // If drag reaches the max limit, mark it as maxedOutToRight
                            if (newX - initialX >= maxDragDistance - 5) { // Allowing for some margin (5px)
                                isDraggedToMaxRight = true;
                            }
                        } else if (newX - initialX > maxDragDistance) {
                            // If dragged beyond 50dp, set max position to initialX + maxDragDistance and mark the max right drag
                            v.setX(initialX + maxDragDistance);
                            if (!isDraggedToMaxRight) {
                                isDraggedToMaxRight = true;
                            }
                        }

                        return true;
                    case MotionEvent.ACTION_UP:

                        if (bounceAnimator != null) {
                            bounceAnimator.resume(); // Resume the bouncing after release
                        }

                        // Detect if the button was dragged to the max right limit
                        float currentX = v.getX();

                        // Answers only if the limit was reached and the release is still within 5
                        // px of it. Dragging back before letting go snaps the button home.
                        if (isDraggedToMaxRight && Math.abs(currentX - initialX - maxDragDistance) < 5) {

                            // Released at the max position: answer the call.
                            connectTheCall();
                        } else {
                            // Otherwise snap the button back to its start position.
                            if (isCallConnected) {
                                // Do nothing.
                            } else {
                                v.animate().x(initialX).setDuration(300).start();
                            }
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    private void connectTheCall() {

        if (CallService.getInstance().currentCall != null) {

            CallService.getInstance().currentCall.answer(VideoProfile.STATE_AUDIO_ONLY);
            // Set before finishing so the state callback does not launch OngoingCall again.
            isCallConnected = true;

            // Switch to the ongoing call screen.
            Intent switchToOngoingCallIntent = new Intent(IncomingCall.this, OngoingCall.class);
            startActivity(switchToOngoingCallIntent);

            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
    }

    // Normalize phone numbers to E.164 format
    private String normalizePhoneNumber(PhoneNumberUtil phoneUtil, String phoneNumber) {

        Locale defaultLocale = Locale.getDefault();

        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) {
            return ""; // Return an empty string for missing numbers
        }
        // The country can be empty for a locale without one. The first parse then fails for
        // numbers without '+', and the fallbacks apply.
        String regionCode = defaultLocale.getCountry();
        try {

            // Attempt to parse the number using the region code
            Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(phoneNumber, regionCode);
            return phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164); // Format number in E.164
        } catch (NumberParseException ignored) {
            try {
                // If parsing with region failed, try without regionCode
                Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(phoneNumber, null);
                return phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164); // Return formatted number
            } catch (NumberParseException e) {
                // Return only the digits if parsing fails
                return phoneNumber.replaceAll("\\D", "");
            }
        }
    }

    /**
     * Shows the photo card only when an image was set, otherwise the generic icon.
     */
    private void checkingProfile() {

        if (profileImage.getDrawable() == null) {
            profileImageCardView.setVisibility(View.GONE);
            profileIcon.setVisibility(View.VISIBLE);
        } else {
            profileImageCardView.setVisibility(View.VISIBLE);
            profileIcon.setVisibility(View.GONE);
        }
    }

    // Method to send SMS and decline the call
    public void sendQuickMessageThenEndCall(String msg) {

        // Set the phone number.
        String destinationNumber = callerNumber.getText().toString();

        // Get the SMS manager.
        SmsManager smsManager = SmsManager.getDefault();

        // Send the SMS.
        smsManager.sendTextMessage(destinationNumber, null, msg, null, null);

        if (CallService.getInstance().currentCall != null){
            CallService.getInstance().declineCall();
            isCallDeclined = true;
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // myService is null until the bind completes, so an early resume does not hide the
        // notification.
        if (myService != null) {
            myService.stopIncomingNotification();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The floating banner appears only when leaving the screen while the call is still ringing
        // and not yet answered or declined. A rotation is no leaving: the banner would stay over
        // the new screen and start OngoingCall a second time on answer.
        if (CallService.getInstance() != null && CallService.getInstance().currentCall != null
                && CallService.getInstance().currentCall.getDetails() != null
                && CallService.getInstance().currentCall.getDetails().getState() == Call.STATE_RINGING) {
            if (myService != null && !isCallConnected && !isCallDeclined && !isChangingConfigurations()) {
                myService.showFloatingView();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // shutdown() does not interrupt a fetch that is already running.
        if (!executorService.isShutdown()) {
            executorService.shutdown();  // Shutdown executor
        }

        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }

        // A destroyed screen neither reacts to the call nor stays reachable through getInstance.
        if (callStateCallback != null) {
            callService.currentCall.unregisterCallback(callStateCallback);
        }
        if (instance == this) {
            instance = null;
        }
    }
}
