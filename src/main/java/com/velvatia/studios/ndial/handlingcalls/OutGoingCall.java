/*
 * Runs the full-screen outgoing call screen for the call held by CallService. onCreate picks a
 * light or dark layout, binds the outgoing-call notification service and loads all contacts on a
 * single background thread. Once loading ends, the UI thread fills in the name, number and photo,
 * wires the speaker, mute and end buttons, and registers a call callback that opens OngoingCall
 * when the call becomes active. Speaker and mute state live in public flags that the notification,
 * the resume path and OngoingCall rely on. onPause posts a notification while the call is still
 * dialing, and onResume hides it again.
 */
package com.velvatia.studios.ndial.handlingcalls;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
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
import com.velvatia.studios.ndial.adapters.AudioTypeAdapter;
import com.velvatia.studios.ndial.contacts.CallLogs;
import com.velvatia.studios.ndial.modelclasses.AudioTypeModelClass;
import com.velvatia.studios.ndial.services.CallService;
import com.velvatia.studios.ndial.services.TestOutgoingCallCustomNotificationService;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OutGoingCall extends AppCompatActivity {

    CardView callerProfileImageCardView;
    ImageView callerProfileImageView;
    ImageView profileIconImageView;

    TextView personNameTextView;

    TextView personPhoneNumberTextView;

    TextView simIndicationTextView;
    ImageButton endCallButton;
    ImageButton speakerButton;

    ImageButton muteCallButton;

    String contactName;

    boolean isDarkModeEnabled;

    String appTheme;

    LinearLayout callAudioTypeView;
    RecyclerView callAudioTypeRecyclerView;
    Animation slideIn;
    Animation slideOut;
    /**
     * True while the audio route panel is shown. The speaker button and hideAudioTypeView toggle
     * it, and it decides whether the next speaker click opens or closes the panel.
     */
    public boolean isAudioTypeViewVisible = false;
    /**
     * Set only by the speaker button's earpiece and speaker toggle. It drives the button tint on
     * resume and the "speakerEnabled" extra handed to OngoingCall.
     */
    public boolean isOnSpeaker = false;

    /**
     * Flipped on each mute click. The call is never asked whether it is muted, so this flag is the
     * only record of the mute state.
     */
    public boolean isOnMute = false;
    /**
     * Replaced wholesale by the background fetch. It is read only after that fetch has posted back
     * to the UI thread.
     */
    ArrayList<NewContactsModelClass> contactsArrayList;

    /**
     * Stays null unless a matching contact has a photo URI. onPause passes it to the notification.
     */
    Uri profileUri;
    TestOutgoingCallCustomNotificationService myService;
    CallService callService;

    /**
     * Set by the end button just before finish. The onPause that follows then posts no
     * notification for a call that is being disconnected.
     */
    private boolean isUserEndedTheCall = false;

    boolean isServiceBound = false;
    // Registered on the current call in handlingOutGoingCallUI and unregistered in onDestroy.
    private Call.Callback callStateCallback;
    /**
     * A single worker runs the contact load off the main thread. onDestroy shuts it down.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Holds the most recently created screen. initializingElements assigns it.
     */
    private static OutGoingCall instance;

    /**
     * Returns null until a screen has been created.
     */
    public static OutGoingCall getInstance() {
        return instance;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);


        // The theme rule: a stored "light" picks the light layout, and any other stored value
        // picks the dark one. With no stored value, the system night mode decides. Example: a
        // stored "dark" gives the dark layout even while the system is in light mode.
        SharedPreferences sharedPreferences = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
        appTheme = sharedPreferences.getString("AppTheme", null);
        isDarkModeEnabled = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;


        if (appTheme != null) {
            if (appTheme.equals("light")) {

                setContentView(R.layout.activity_out_going_call_light_theme);
            } else {

                setContentView(R.layout.activity_out_going_call_darl_theme);
            }

        }else {
            if (isDarkModeEnabled){
                setContentView(R.layout.activity_out_going_call_darl_theme);
            }else {
                setContentView(R.layout.activity_out_going_call_light_theme);
            }
        }


        // Edge-to-edge drawing puts the root view under the system bars, so the root is padded by
        // the bar insets to keep controls clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });


        // The order matters: the fetch's UI callback uses the views, callService and the
        // bound-service state set up by initializingElements.
        initializingElements();
        fetchingDataInBackground();



    }

    /**
     * callService is captured from the CallService singleton only once, here. If it is null at
     * this moment, handlingOutGoingCallUI later returns at once and the buttons stay without
     * listeners.
     */
    private void initializingElements() {
        instance = this;
        callService = CallService.getInstance();
        contactsArrayList = new ArrayList<>();

        // The notification service connects asynchronously, so myService stays null until
        // onServiceConnected runs. The flag marks the bind call, which onDestroy undoes even if the
        // service never connected.
        Intent serviceIntent = new Intent(this, TestOutgoingCallCustomNotificationService.class);
        isServiceBound = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        callerProfileImageCardView = findViewById(R.id.outgoingCallerProfileCardView);
        callerProfileImageView = findViewById(R.id.outgoingCallerProfileImageView);

        profileIconImageView = findViewById(R.id.outgoingCallProfileImageView);

        personNameTextView = findViewById(R.id.outGoingCallerNameTextView);
        personPhoneNumberTextView = findViewById(R.id.outGoingCallerNumberTextView);

        simIndicationTextView = findViewById(R.id.outGoingCallStateTextView);
        speakerButton = findViewById(R.id.outGoingCallSpeakerButton);
        endCallButton = findViewById(R.id.outGoingCallEndButton);
        muteCallButton = findViewById(R.id.outGoingCallMuteButton);

        callAudioTypeView = findViewById(R.id.ongoingCallsCallAudioTypeView);
        callAudioTypeRecyclerView = findViewById(R.id.outgoingCallsCallAudioTypeRecyclerView);

        slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in);
        slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out);
    }

    private void fetchingDataInBackground() {

        TestContactFetcher testContactFetcher = new TestContactFetcher();

        // contactsArrayList is written on the worker thread. It is read only inside the
        // runOnUiThread block posted after that write.
        executorService.submit(() -> {
            contactsArrayList = testContactFetcher.getAllContacts(getContentResolver());
            runOnUiThread(() -> {
                // A screen destroyed during the fetch registers no call callback that would outlive it.
                if (isDestroyed()) {
                    return;
                }
                handlingOutGoingCallUI();
                // This runs even when handlingOutGoingCallUI returned early because there was no
                // current call.
                fetchingCallAudioTypeDevices();
            });
        });
    }

    /**
     * The dialed number is the scheme-specific part of the call handle. For example, the handle
     * tel:5551234 gives "5551234". The name comes from CallService, and an unknown number falls
     * back to showing the number itself as the name.
     */
    private void handlingOutGoingCallUI() {
        if (callService == null || callService.currentCall == null) {
            return;
        }
        String outGoingCallPersonNumber = callService.currentCall.getDetails().getHandle().getSchemeSpecificPart();

        contactName = CallService.getInstance().getContactNameFromNumber(outGoingCallPersonNumber);

        if (contactName == null) {
            contactName = outGoingCallPersonNumber;
        }

        // With a headset connected, audio is routed to Bluetooth from the start and the proximity
        // sensor is switched off.
        if (callService.isBluetoothHeadsetConnected()) {
            callService.divertCallAudioToBluetooth();
            callService.turnOffTheProximitySensor();
        }

        String simName = getIntent().getStringExtra("simName");
        String simId = getIntent().getStringExtra("simId");

        // The SIM label is shown only when the launching intent carries both extras. Otherwise the
        // layout's own text stays.
        if (simName != null && simId != null) {
            simIndicationTextView.setText("From " + simName + " " + simId);
        }

        // Both sides are normalized before comparing, so differently formatted copies of one
        // number can match. The loop stops only at a matching contact that has a photo URI. Trace:
        // contact A matches but has no URI, so the scan goes on. Contact B matches with a URI, so
        // its photo replaces the icon and the loop ends.
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String normalizedNumber = normalizePhoneNumber(phoneNumberUtil, outGoingCallPersonNumber);
        for (NewContactsModelClass contact : contactsArrayList) {
            if ((contact.getContactPhoneNumber() != null && !TextUtils.isEmpty(contact.getContactPhoneNumber())) ||
                    (contact.getSecondContactNumber() != null && !TextUtils.isEmpty(contact.getSecondContactNumber()))) {
                String normalizedContactNumber = normalizePhoneNumber(phoneNumberUtil, contact.getContactPhoneNumber());
                String normalizedSecondContactNumber = normalizePhoneNumber(phoneNumberUtil, contact.getSecondContactNumber());
                // A number without digits (hidden, empty) normalizes to "" and matches no contact,
                // not even one whose second number is missing.
                if (!normalizedNumber.isEmpty() && (normalizedNumber.equals(normalizedContactNumber) || normalizedNumber.equals(normalizedSecondContactNumber))) {
                    if (contact.getContactProfileUri() != null) {
                        profileUri = Uri.parse(contact.getContactProfileUri());
                        if (profileUri != null && !TextUtils.isEmpty(profileUri.toString())) {
                            // This already runs on the UI thread, so runOnUiThread executes the
                            // block at once.
                            runOnUiThread(() -> {
                                profileIconImageView.setVisibility(View.GONE);
                                callerProfileImageCardView.setVisibility(View.VISIBLE);
                                callerProfileImageView.setImageURI(profileUri);
                            });
                        }
                        break;
                    }
                }
            }
        }

        runOnUiThread(() -> {
            personNameTextView.setText(contactName);
            personPhoneNumberTextView.setText(outGoingCallPersonNumber);
        });


        // If the call is already routed over Bluetooth, the speaker button shows the Bluetooth
        // icon instead.
        if (callService.getCallAudioRoute() == CallAudioState.ROUTE_BLUETOOTH) {
            speakerButton.setImageResource(R.drawable.bluetooth_icon);
            callService.divertCallAudioToBluetooth();
            callService.turnOffTheProximitySensor();
        }


        // The click has three cases. With a headset connected and the panel hidden, it slides the
        // panel in, tints the button and rebuilds the device list. With no headset, it swaps
        // earpiece and speaker, and any other route is left alone. With a headset connected and
        // the panel visible, it hides the panel.
        speakerButton.setOnClickListener(v -> {


            if (callService.isBluetoothHeadsetConnected() && !isAudioTypeViewVisible) {
                callAudioTypeView.startAnimation(slideOut);
                callAudioTypeView.setVisibility(View.VISIBLE);

                speakerButton.setColorFilter(getResources().getColor(R.color.app_theme_color, null), PorterDuff.Mode.SRC_ATOP);

                isAudioTypeViewVisible = true;

                fetchingCallAudioTypeDevices();

            } else if (!callService.isBluetoothHeadsetConnected()) {
                if (callService.getCallAudioRoute() == CallAudioState.ROUTE_EARPIECE) {
                    callService.putOnSpeaker();
                    speakerButton.setColorFilter(getResources().getColor(R.color.app_theme_color, null), PorterDuff.Mode.SRC_ATOP);
                    isOnSpeaker = true;
                } else if (callService.getCallAudioRoute() == CallAudioState.ROUTE_SPEAKER) {
                    callService.removeFromSpeaker();
                    speakerButton.setColorFilter(null);
                    isOnSpeaker = false;
                }
            } else {
                callAudioTypeView.startAnimation(slideIn);
                callAudioTypeView.setVisibility(View.GONE);
                speakerButton.setColorFilter(null);
                isAudioTypeViewVisible = false;
            }

        });

        // Does nothing when there is no current call. Otherwise it disconnects the call, opens the
        // call log and closes this screen.
        endCallButton.setOnClickListener(view -> {
            performHapticFeedback();
            if (CallService.getInstance().currentCall != null) {
                CallService.getInstance().currentCall.disconnect();

                Intent intent = new Intent(OutGoingCall.this, CallLogs.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                isUserEndedTheCall = true;
                finish();
            }
        });

        muteCallButton.setOnClickListener(v -> {
            if (callService.currentCall != null) {
                // The first click tints the button and mutes the call, and the next click reverses
                // both.
                if (!isOnMute) {
                    muteCallButton.setColorFilter(getResources().getColor(R.color.app_theme_color, null), PorterDuff.Mode.SRC_ATOP);
                    callService.muteCall();
                    isOnMute = true;
                }else {
                    muteCallButton.setColorFilter(null);
                    callService.unmuteCall();
                    isOnMute = false;
                }
            }
        });

        // When the call is answered, this screen hands over to OngoingCall, but only while no
        // outgoing notification view exists (none can before the service connects). Speaker and
        // mute travel as the string "true", and the extra is simply absent when off.
        callStateCallback = new Call.Callback() {
            @Override
            public void onStateChanged(Call call, int state) {
                super.onStateChanged(call, state);

                if (state == Call.STATE_ACTIVE) {
                    if (myService == null || myService.outgoingCallNotificationView == null) {
                        Intent intent = new Intent(OutGoingCall.this, OngoingCall.class);
                        if (isOnSpeaker) {
                            intent.putExtra("speakerEnabled", "true");
                        }

                        if (isOnMute) {
                            intent.putExtra("muteEnabled", "true");
                        }
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        finish();
                    }
                }
            }
        };
        // The callback object is kept in a field so that onDestroy can unregister this same
        // instance.
        callService.currentCall.registerCallback(callStateCallback);
    }

    /**
     * The headset profile proxy arrives asynchronously, and its listener builds the panel list.
     * Each connected classic or dual-mode device adds three rows: the device, Speaker and
     * Earpiece, with the active route shown by a "selected" icon. Example: one headset while on
     * speaker gives the device with a plain icon, Speaker selected, and Earpiece. On any other
     * route a device adds nothing.
     */
    private void fetchingCallAudioTypeDevices() {

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            ArrayList<AudioTypeModelClass> connectedDevicesList = new ArrayList<>();

            // Without the Bluetooth connect permission, the method returns before requesting the
            // proxy, and the panel keeps whatever list it had.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    for (BluetoothDevice device : proxy.getConnectedDevices()) {

                        if (ActivityCompat.checkSelfPermission(OutGoingCall.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                            if (callService != null && callService.getCallAudioRoute() == CallAudioState.ROUTE_BLUETOOTH) {
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.selected_bluetooth_icon, device.getName()));
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.new_speaker_icon, "Speaker"));
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.ear_icon, "Earpiece"));
                            } else if (callService != null && callService.getCallAudioRoute() == CallAudioState.ROUTE_SPEAKER) {
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.bluetooth_icon, device.getName()));
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.selected_new_speaker_icon, "Speaker"));
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.ear_icon, "Earpiece"));
                            } else if (callService != null && callService.getCallAudioRoute() == CallAudioState.ROUTE_EARPIECE) {
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.bluetooth_icon, device.getName()));
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.new_speaker_icon, "Speaker"));
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.selected_ear_icon, "Earpiece"));
                            }
                        }
                    }
                    AudioTypeAdapter audioTypeAdapter = new AudioTypeAdapter(connectedDevicesList, OutGoingCall.this);
                    callAudioTypeRecyclerView.setLayoutManager(linearLayoutManager);
                    callAudioTypeRecyclerView.setAdapter(audioTypeAdapter);
                    // The proxy is closed once the adapter is set, and each call to this method
                    // requests a fresh one.
                    bluetoothAdapter.closeProfileProxy(profile, proxy);
                }

                @Override
                public void onServiceDisconnected(int i) {

                }
            }, BluetoothProfile.HEADSET);

        }
    }

    /**
     * These three route methods only swap the speaker button icon and clear its tint. They leave
     * isOnSpeaker and the audio route unchanged.
     */
    public void changeToSpeaker() {
        speakerButton.setImageResource(R.drawable.new_speaker_icon);
        speakerButton.setColorFilter(null);
    }

    public void changeToEarpiece() {
        speakerButton.setImageResource(R.drawable.ear_icon);
        speakerButton.setColorFilter(null);
    }

    public void changeToBluetooth() {
        speakerButton.setImageResource(R.drawable.bluetooth_icon);
        speakerButton.setColorFilter(null);
    }

    /**
     * Does the same as the speaker button's hide branch. It is public, and this activity is handed
     * to AudioTypeAdapter.
     */
    public void hideAudioTypeView() {

        speakerButton.setColorFilter(null);
        callAudioTypeView.startAnimation(slideIn);
        callAudioTypeView.setVisibility(View.GONE);
        isAudioTypeViewVisible = false;
    }

    /**
     * super is not called, so the back key does nothing. The screen closes only through the end
     * button, the switch to OngoingCall, or leaving the app.
     */
    @Override
    public void onBackPressed() {
        
    }

    /**
     * Null or empty input gives "". Otherwise the number is parsed against the default locale's
     * country and formatted as E.164. If that fails, it is retried with no region, which
     * libphonenumber accepts only for numbers written with a leading "+". Last comes a digits-only
     * copy. Example: "abc" fails both parses and becomes "", which the matching loop never
     * accepts.
     */
    private String normalizePhoneNumber(PhoneNumberUtil phoneUtil, String phoneNumber) {

        Locale locale = Locale.getDefault();
        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) {
            return "";
        }

        String countryCode = locale.getCountry();

        try {
            Phonenumber.PhoneNumber phone = phoneUtil.parse(phoneNumber, countryCode);
            if (phone != null) {
                return phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException e) {
            try {
                Phonenumber.PhoneNumber phone = phoneUtil.parse(phoneNumber, null);
                if (phone != null) {
                    return phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
                }
            } catch (NumberParseException ignored) {

            }
        }

        return phoneNumber.replaceAll("\\D", "");
    }

    /**
     * Gives a 40 ms one-shot vibration at default amplitude, and only on devices that report
     * having a vibrator.
     */
    private void performHapticFeedback() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    /**
     * Reapplies the speaker tint from isOnSpeaker. The button is looked up again by id instead of
     * using the field.
     */
    public void checkSpeaker() {
        ImageButton speakerButton = findViewById(R.id.outGoingCallSpeakerButton);
        if (isOnSpeaker) {
            speakerButton.setColorFilter(getResources().getColor(R.color.app_theme_color, null), PorterDuff.Mode.SRC_ATOP);
        } else {
            speakerButton.setColorFilter(null);
        }
    }

    /**
     * Mirrors checkSpeaker for the mute button, using isOnMute.
     */
    public void checkMute() {
        ImageButton muteButton = findViewById(R.id.outGoingCallMuteButton);
        if (isOnMute) {
            muteButton.setColorFilter(getResources().getColor(R.color.app_theme_color, null), PorterDuff.Mode.SRC_ATOP);
        } else {
            muteButton.setColorFilter(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The notification colors follow the same theme rule as onCreate: the light text color for
        // the light theme, otherwise white.
        int currentCallColor = getResources().getColor(R.color.app_theme_color, null);


        SharedPreferences sharedPreferences = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
        String appTheme = sharedPreferences.getString("AppTheme", null);
        boolean isDarkModeEnabled = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        int textColor;


        if (appTheme != null) {
            if (appTheme.equals("light")) {

                textColor = getResources().getColor(R.color.light_theme_text_color, null);

            } else {

                textColor = getResources().getColor(R.color.white, null);
            }

        } else {
            if (isDarkModeEnabled) {
                textColor = getResources().getColor(R.color.white, null);

            } else {
                textColor = getResources().getColor(R.color.light_theme_text_color, null);
            }
        }

        // A notification is posted only while a call exists that is not yet active, the service
        // has connected, and the user did not press end. Leaving the screen while dialing
        // therefore keeps the call visible.
        if (callService != null && callService.currentCall != null
                && callService.currentCall.getDetails().getState() != Call.STATE_ACTIVE) {
            if (myService != null && !isUserEndedTheCall) {
                myService.showOutgoingNotification(profileUri, contactName, callService, currentCallColor, textColor);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the notification service connects, resuming changes nothing here.
        if (myService != null) {
            myService.hideOutgoingNotification();
            changingStateOfSpeakerAndMuteButton();
        }
    }

    /**
     * Bluetooth takes priority: with a headset connected and Bluetooth routing, the button gets
     * the Bluetooth icon with a tint. Otherwise it gets the speaker icon, tinted only if
     * isOnSpeaker. That also replaces an earpiece icon set by changeToEarpiece.
     */
    public void changingStateOfSpeakerAndMuteButton() {
        ImageButton speakerButton = findViewById(R.id.outGoingCallSpeakerButton);
        ImageButton muteCallButton = findViewById(R.id.outGoingCallMuteButton);

        int currentCallColor = getResources().getColor(R.color.app_theme_color, null);

        if (callService != null && callService.isBluetoothHeadsetConnected() && callService.getCallAudioRoute() == CallAudioState.ROUTE_BLUETOOTH) {
            speakerButton.setImageResource(R.drawable.bluetooth_icon);
            speakerButton.setColorFilter(currentCallColor, PorterDuff.Mode.SRC_ATOP);
        } else if (isOnSpeaker) {
            speakerButton.setImageResource(R.drawable.new_speaker_icon);
            speakerButton.setColorFilter(currentCallColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            speakerButton.setImageResource(R.drawable.new_speaker_icon);
            speakerButton.setColorFilter(null);
        }

        if (isOnMute) {
            muteCallButton.setColorFilter(currentCallColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            muteCallButton.setColorFilter(null);
        }
    }

    /**
     * myService is set only here, once the binder arrives. Until then, onPause, onResume and the
     * answer callback treat the service as absent.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            TestOutgoingCallCustomNotificationService.MyBinder myBinder = (TestOutgoingCallCustomNotificationService.MyBinder) iBinder;
            myService = myBinder.getService();
            isServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The binding stays until unbindService, so isServiceBound is left set.
        }
    };

    /**
     * The executor is shut down so no queued contact load outlives the screen, and the call callback
     * is unregistered. The notification is stopped only when no calls remain.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // shutdown does not stop a load that is already running. The isDestroyed check in its UI
        // callback keeps such a load from touching this screen.
        if (!executorService.isShutdown()) {
            executorService.shutdown();
        }

        // isServiceBound marks the bind call and guards against unbinding twice.
        if (isServiceBound) {

            unbindService(serviceConnection);
            isServiceBound = false;
        }

        if (callStateCallback != null) {
            callService.currentCall.unregisterCallback(callStateCallback);
        }

        // The notification is stopped only when CallService lists no calls at all, so a call that
        // is still up keeps it.
        if (callService != null && callService.getCalls().isEmpty()) {
            if (myService != null) {
                myService.stopOutgoingNotification();
            }
        }

    }
}
