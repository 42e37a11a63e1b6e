package com.velvatia.studios.ndial.services;

import android.Manifest;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.InCallService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.velvatia.studios.ndial.database.BlacklistDatabase;
import com.velvatia.studios.ndial.handlingcalls.IncomingCall;
import com.velvatia.studios.ndial.handlingcalls.OngoingCall;
import com.velvatia.studios.ndial.handlingcalls.OutGoingCall;
import com.velvatia.studios.ndial.helper.IncomingNotificationHelper;
import com.velvatia.studios.ndial.modelclasses.BlacklistModelClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Receives every call from Telecom and drives the app around it. It picks the incoming, outgoing
 * or ongoing screen, mirrors audio route changes to the screens and notifications, and switches
 * the proximity sensor on and off.
 */
public class CallService extends InCallService implements SensorEventListener {

    /**
     * Replaced wholesale from getCalls() each time an unblocked call is added or a call is
     * removed. getOngoingCalls() hands out a copy of this list.
     */
    public List<Call> ongoingCalls = new ArrayList<>(); // Collection of ongoing calls
    /**
     * Set in onCallAdded, so getInstance() returns null until the first call arrives. Screens and
     * delayed callbacks reach the service through it.
     */
    private static CallService instance;
    /**
     * Assigned when the added call is the only call, and handed to the first call left when it is
     * removed. A second, waiting call never replaces it, so answerCall, declineCall and
     * playDtmfTone keep acting on the first call.
     */
    public Call currentCall;

    // Creating an ArrayList to store the blocked contact list from blacklist database
    ArrayList<BlacklistModelClass> blockedContactsArrayList;


    /**
     * Set only when onCallAdded rejects a blacklisted number. While true, onCallAdded registers no
     * callback and opens no screen.
     */
    private boolean isCallerBlocked = false;

    // setting class, objects for proximity sensor
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    // setting service object for ongoing call notification
    OngoingCallNotificationService ongoingCallService;
    /**
     * The three bound flags are set by their connections and cleared in onServiceDisconnected or
     * after unbindService. They guard the unbind calls in onCallRemoved.
     */
    boolean isOngoingCallServiceBound = false;

    // setting service object for incoming call notification
    IncomingCallBanner incomingCallService;
    boolean isIncomingCallServiceBound = false;

    // setting service object for outgoing call notification
    TestOutgoingCallCustomNotificationService outgoingCallService;
    boolean isOutgoingCallServiceBound = false;

    /**
     * The cast to MyBinder holds only when the service runs in this process and returns that
     * binder type.
     */
    private ServiceConnection serviceConnectionForOngoingCall = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            OngoingCallNotificationService.MyBinder myBinder = (OngoingCallNotificationService.MyBinder) iBinder;
            ongoingCallService = myBinder.getService();
            isOngoingCallServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isOngoingCallServiceBound = false;
        }
    };

    private ServiceConnection serviceConnectionForIncomingCall = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            IncomingCallBanner.MyIncomingCallBinder myIncomingCallBinder = (IncomingCallBanner.MyIncomingCallBinder) iBinder;
            incomingCallService = myIncomingCallBinder.getService();
            isIncomingCallServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isIncomingCallServiceBound = false;
        }
    };

    private ServiceConnection serviceConnectionForOutgoingCall = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service instance
            TestOutgoingCallCustomNotificationService.MyBinder serviceBinder = (TestOutgoingCallCustomNotificationService.MyBinder) service;
            outgoingCallService = serviceBinder.getService();
            isOutgoingCallServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isOutgoingCallServiceBound = false;
        }
    };


    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);

        // Set first because the missed-call callback, the sensor registration and the screens
        // below all go through the static instance.
        instance = this;

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Holding this lock blanks the screen while the proximity sensor is covered. A new lock is
        // created on every added call and replaces the field's previous reference.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyApp::ProximityWakeLock");

        // bind the notification service for ongoing call
        Intent ongoingCallServiceIntent = new Intent(this, OngoingCallNotificationService.class);
        // All three notification services are bound on every added call. BIND_AUTO_CREATE starts a
        // service if it is not running. They are unbound only in onCallRemoved once no calls
        // remain.
        bindService(ongoingCallServiceIntent, serviceConnectionForOngoingCall, Context.BIND_AUTO_CREATE);

        // bind the notification service for incoming call banner
        Intent incomingCallServiceIntent = new Intent(this, IncomingCallBanner.class);
        bindService(incomingCallServiceIntent, serviceConnectionForIncomingCall, Context.BIND_AUTO_CREATE);

        // bind outgoing call service with service connection
        Intent outgoingCallServiceIntent = new Intent(this, TestOutgoingCallCustomNotificationService.class);
        bindService(outgoingCallServiceIntent, serviceConnectionForOutgoingCall, Context.BIND_AUTO_CREATE);


        // record the timestamp of the call
        recordingTimeStamp();

        /* Getting the shared preference for the incoming call popup banner*/
        SharedPreferences sharedPreferences = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
        // Any stored string counts as enabled. A missing key means the full-screen incoming
        // activity is used instead of the banner.
        String isCallBannerSettingOn = sharedPreferences.getString("callBannerEnabled", null);


        // Creating an instance for BlacklistDatabase
        blockedContactsArrayList = new ArrayList<>();

        // The blacklist is read fresh for every added call, and the database is closed straight
        // after reading.
        BlacklistDatabase blacklistDatabase = new BlacklistDatabase(this);
        blockedContactsArrayList = blacklistDatabase.getBlacklistedContacts();
        blacklistDatabase.close();


        /* Comparing if the incoming caller is blocked or not from the database */
        isCallerBlocked = false;
        for (BlacklistModelClass blockedContact : blockedContactsArrayList) {
            // Only the scheme-specific part of the handle is compared, so "tel:5550100" becomes
            // "5550100". PhoneNumberUtils.compare matches the same number written differently,
            // such as "+1 555-0100". A withheld number has no handle and matches no entry.
            String incomingCallerNumber = getNumberFromCall(call);

            if (blockedContact.getContactNumber() != null && !TextUtils.isEmpty(blockedContact.getContactNumber()) && PhoneNumberUtils.compare(blockedContact.getContactNumber(), incomingCallerNumber)) {
                // Rejects without sending a text reply. The loop stops at the first matching
                // entry.
                call.reject(false, null);
                isCallerBlocked = true;
                break;
            }
        }

        // This snapshot already includes the call just added.
        List<Call> calls = getCalls();

        // checking if the device is on or locked by the user
        boolean isDeviceUnlocked = isDeviceUnlocked();

        if (!isCallerBlocked) {
            // Only unblocked calls get this callback. A disconnect with cause MISSED posts the
            // missed-call notification one second later on the main thread, using whatever
            // instance getInstance() holds at that moment.
            call.registerCallback(new Call.Callback() {
                @Override
                public void onStateChanged(Call call, int state) {
                    super.onStateChanged(call, state);
                    if (state == Call.STATE_DISCONNECTED) {
                        DisconnectCause cause = call.getDetails().getDisconnectCause();
                        int disconnectCode = cause.getCode();

                        // incoming call disconnected due missed call
                        if (disconnectCode == DisconnectCause.MISSED) {

                            // Use a Handler to delay the notification
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                IncomingNotificationHelper.createMissedCallNotification(CallService.getInstance(), call);
                            }, 1000);

                        }
                    }
                }

            });
            ongoingCalls.clear();                  // Clear the previous set of calls
            ongoingCalls.addAll(calls);         // Add all current calls to ongoingCalls

            // With more than one call, the last entry is treated as the newest. A ringing call is
            // shown inline on the ongoing screen and the current call is marked on hold. A dialing
            // call gets the inline outgoing view. Neither branch opens a new screen or changes
            // currentCall, and any exception here is swallowed.
            if (ongoingCalls.size() > 1) {
                try {
                    Call newCall = ongoingCalls.get(ongoingCalls.size() - 1); // Get the most recent call
                    if (newCall.getDetails().getState() == Call.STATE_RINGING) {
                        if (OngoingCall.getInstance() != null) {
                            OngoingCall.getInstance().showIncomingCallDuringAnOngoingCall(newCall);
                            OngoingCall.getInstance().isOnHold = true;
                            OngoingCall.getInstance().checkingHoldCallOrUnHeld();
                        }

                    } else if (newCall.getDetails().getState() == Call.STATE_DIALING) {
                        if (OngoingCall.getInstance() != null) {
                            OngoingCall.getInstance().showAnotherOutgoingCallDuringAnOngoingCall(newCall);
                        }
                    }
                } catch (Exception ignored) {

                }
            } else {
                // Single-call path: this call becomes currentCall and gets its own screen.
                instance = this;
                currentCall = call;

                // Getting call state to check if the call is incoming or outgoing
                int callState = call.getDetails().getState();

                // Getting sim card name by and calling function from below that will return the sim name, from where the call is originating
                String simName = getSimDisplayName(call);

                // Getting the sim card id here
                String simId = "";
                // The subscription id 1 gives the label "(P)" and 2 gives "(S)". Any other id,
                // including -1, leaves the label empty.
                int id = getSubscriptionIdForCall(call);
                if (id == 1) {
                    simId = "(P)";
                } else if (id == 2) {
                    simId = "(S)";
                }

                // A dialing call opens the outgoing screen with the proximity sensor on. Every
                // other state is handled as incoming. When unlocked, the banner setting chooses
                // between the banner service and the full screen. When locked, the full screen is
                // always used.
                if (callState == Call.STATE_DIALING) {
                    if (proximitySensor != null) {
                        // registering the sensor event listener if the proximity sensor available
                        sensorManager.registerListener(instance, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                    }

                    Intent outgoingCallIntent = new Intent(instance, OutGoingCall.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service
                    // context.
                    outgoingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    outgoingCallIntent.putExtra("simName", simName);
                    outgoingCallIntent.putExtra("simId", simId);

                    startActivity(outgoingCallIntent);
                } else if (isDeviceUnlocked) {
                    if (isCallBannerSettingOn != null) {
                        Intent incomingCallBannerIntent = new Intent(instance, IncomingCallBanner.class);
                        incomingCallBannerIntent.putExtra("simName", simName);
                        incomingCallBannerIntent.putExtra("simId", simId);
                        startService(incomingCallBannerIntent);
                    } else {
                        Intent incomingCallIntent = new Intent(instance, IncomingCall.class);
                        incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        incomingCallIntent.putExtra("simName", simName);
                        incomingCallIntent.putExtra("simId", simId);
                        startActivity(incomingCallIntent);
                    }
                } else {
                    Intent incomingCallIntent = new Intent(instance, IncomingCall.class);
                    incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    incomingCallIntent.putExtra("simName", simName);
                    incomingCallIntent.putExtra("simId", simId);
                    startActivity(incomingCallIntent);
                }
            }
        }
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState audioState) {
        super.onCallAudioStateChanged(audioState);

        // Route changes are mirrored to the UI only while a Bluetooth headset is reported
        // connected. Without one, nothing here updates the screens or notifications.
        if (isBluetoothHeadsetConnected()) {
            int route = audioState.getRoute();

            // Each case updates the ongoing screen, then each notification that is both bound and
            // connected, then the outgoing screen. Routes other than these three, such as a wired
            // headset, update nothing.
            switch (route) {
                case CallAudioState.ROUTE_EARPIECE:
                    if (OngoingCall.getInstance() != null) {
                        OngoingCall.getInstance().isOnSpeaker = false;
                        OngoingCall.getInstance().isConnectedToBluetooth = false;
                        OngoingCall.getInstance().changeToEarpiece();
                    }

                    // change the audio view to earpiece from ongoing call notification
                    if (isOngoingCallServiceBound) {
                        if (ongoingCallService != null) {
                            ongoingCallService.changeToEarpiece();
                        }
                    }

                    // change the audio view to earpiece from outgoing call notification
                    if (isOutgoingCallServiceBound) {
                        if (outgoingCallService != null) {
                            outgoingCallService.changeToEarpiece();
                        }
                    }

                    // change the audio view to earpiece from the outgoing call screen
                    if (OutGoingCall.getInstance() != null) {
                        OutGoingCall.getInstance().isOnSpeaker = false;
                        OutGoingCall.getInstance().changeToEarpiece();
                    }
                    break;
                case CallAudioState.ROUTE_BLUETOOTH:
                    if (OngoingCall.getInstance() != null) {
                        OngoingCall.getInstance().isOnSpeaker = false;
                        OngoingCall.getInstance().isConnectedToBluetooth = true;
                        OngoingCall.getInstance().changeToBluetooth();
                    }

                    // change the audio view to bluetooth from the ongoing call notification
                    if (isOngoingCallServiceBound) {
                        if (ongoingCallService != null) {
                            ongoingCallService.changeToBluetooth();
                        }
                    }

                    // change the audio view to bluetooth from the outgoing call notification
                    if (isOutgoingCallServiceBound) {
                        if (outgoingCallService != null) {
                            outgoingCallService.changeToBluetooth();
                        }
                    }

                    // change the audio to bluetooth from the outgoing call
                    if (OutGoingCall.getInstance() != null) {
                        OutGoingCall.getInstance().isOnSpeaker = false;
                        OutGoingCall.getInstance().changeToBluetooth();
                    }
                    break;
                case CallAudioState.ROUTE_SPEAKER:
                    if (OngoingCall.getInstance() != null) {
                        OngoingCall.getInstance().isOnSpeaker = true;
                        OngoingCall.getInstance().isConnectedToBluetooth = false;
                        OngoingCall.getInstance().changeToSpeaker();
                    }

                    if (isOngoingCallServiceBound) {
                        // change the audio view to speaker from the ongoing call notification
                        if (ongoingCallService != null) {
                            ongoingCallService.changeToSpeaker();
                        }
                    }

                    if (isOutgoingCallServiceBound) {
                        // change the audio view to speaker from the outgoing call notification
                        if (outgoingCallService != null) {
                            outgoingCallService.changeToSpeaker();
                        }
                    }

                    // change the audio view to speaker from the outgoing call screen
                    if (OutGoingCall.getInstance() != null) {
                        OutGoingCall.getInstance().isOnSpeaker = true;
                        OutGoingCall.getInstance().changeToSpeaker();
                    }
                    break;
            }
        }
    }


    // Function to get the sim card name, whose call is incoming or outgoing based on the sim card id
    private String getSimDisplayName(Call call) {
        String simName = "";
        SubscriptionManager subscriptionManager = SubscriptionManager.from(CallService.this);

        // Get the subscription ID for the given call
        int subscriptionId = getSubscriptionIdForCall(call);

        if (ActivityCompat.checkSelfPermission(CallService.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(subscriptionId);

        if (subscriptionInfo != null) {
            simName = subscriptionInfo.getDisplayName().toString();
        } else {
            simName = "Unknown";
        }

        return simName;
    }

    /**
     * Returns -1 for a null call, a call without a phone account, or an account id that is not a
     * decimal subscription id, such as a SIM serial. Otherwise the id is read as the subscription
     * id.
     */
    private int getSubscriptionIdForCall(Call call) {
        int subscriptionId = -1; // Default to -1 if not found
        if (call != null && call.getDetails().getAccountHandle() != null) {
            PhoneAccountHandle accountHandle = call.getDetails().getAccountHandle();
            try {
                subscriptionId = Integer.parseInt(accountHandle.getId());
            } catch (NumberFormatException ignored) {
            }
        }
        return subscriptionId;
    }


    // Method to get the list of ongoing calls
    public List<Call> getOngoingCalls() {
        // Returns a copy so callers cannot change the service's list.
        return new ArrayList<>(ongoingCalls);
    }

    /**
     * If the given call is active, only that call is disconnected. Otherwise every call is
     * disconnected. ongoingCalls is cleared in both branches, in the second only when at least one
     * call exists.
     */
    public void endAllCalls(Call call) {
        if (call.getDetails().getState() == Call.STATE_ACTIVE) {
            call.disconnect();
            ongoingCalls.clear();
        } else {
            // For general cases, disconnect all ongoing calls
            for (Call c : getCalls()) {
                c.disconnect();
                ongoingCalls.clear();
            }
        }
    }


    @Override
    public void onCallRemoved(Call call) {
        // Here getCalls() no longer contains the removed call. The inline incoming and outgoing
        // views are hidden and the hold flag reset before the list and caller name are refreshed.
        super.onCallRemoved(call);

        List<Call> calls = getCalls();
        ongoingCalls.clear();
        ongoingCalls.addAll(calls);
        if (!calls.isEmpty() && !calls.contains(currentCall)) {
            currentCall = calls.get(0);
        }

        if (OngoingCall.getInstance() != null) {
            if (OngoingCall.getInstance().anotherIncomingCallLinearLayout.getVisibility() == View.VISIBLE) {
                OngoingCall.getInstance().hideAnotherCallView();
                OngoingCall.getInstance().isOnHold = false;
                OngoingCall.getInstance().checkingHoldCallOrUnHeld();
            }


            if (OngoingCall.getInstance().anotherOutgoingCallLinearLayout.getVisibility() == View.VISIBLE) {
                OngoingCall.getInstance().hideAnotherOutgoingCallDuringAnOngoingCall();
                OngoingCall.getInstance().isOnHold = false;
                OngoingCall.getInstance().checkingHoldCallOrUnHeld();
            }

            OngoingCall.getInstance().updateOngoingCalls();

            if (!calls.isEmpty()) {
                OngoingCall.getInstance().updateCallerName();
            }
        }

        // The conference view is hidden when exactly one call remains and shown otherwise. That
        // includes zero calls, where the screens are finished further down.
        if (calls.size() == 1) {

            if (OngoingCall.getInstance() != null) {
                OngoingCall.getInstance().hideConferenceCallView();
            }

        } else {
            if (OngoingCall.getInstance() != null) {
                OngoingCall.getInstance().showConferenceCallView();
                OngoingCall.getInstance().stopVibrationForAnotherIncomingCall();
            }
        }

        /* Stop ongoing, incoming, outgoing notifications and unbind if there are no calls available */
        if (calls.isEmpty()) {

            // stop the ongoing call notification
            if (ongoingCallService != null) {
                ongoingCallService.stopOngoingNotification();
            }

            // stop the incoming call banner/ notification
            if (incomingCallService != null) {
                incomingCallService.stopIncomingNotification();
            }

            // stop the outgoing call notification
            if (outgoingCallService != null) {
                outgoingCallService.stopOutgoingNotification();
            }

            if (isOngoingCallServiceBound) {
                unbindService(serviceConnectionForOngoingCall);
                isOngoingCallServiceBound = false;
            }

            if (isIncomingCallServiceBound) {
                unbindService(serviceConnectionForIncomingCall);
                isIncomingCallServiceBound = false;
            }

            if (isOutgoingCallServiceBound) {
                unbindService(serviceConnectionForOutgoingCall);
                isOutgoingCallServiceBound = false;
            }
        }

        // The banner service is stopped on every removal, not only the last one.
        try {
            // stop the incoming call banner service
            Intent incomingCallBannerIntent = new Intent(this, IncomingCallBanner.class);
            stopService(incomingCallBannerIntent);
        } catch (Exception ignored) {

        }

        // Quick notes are saved before the ongoing screen is finished. The sensor is released so
        // the screen is no longer blanked after the calls end. Any exception during teardown is
        // swallowed.
        if (calls.isEmpty()) {
            // close the call screens
            try {
                if (IncomingCall.getInstance() != null) {
                    IncomingCall.getInstance().finish();
                }

                if (OngoingCall.getInstance() != null) {
                    OngoingCall.getInstance().addQuickNotesToDatabase();
                    OngoingCall.getInstance().finish();
                }

                if (OutGoingCall.getInstance() != null) {
                    OutGoingCall.getInstance().finish();
                }

                // unregister the sensor when no calls remain
                if (proximitySensor != null) {
                    sensorManager.unregisterListener(this);
                }
            } catch (Exception ignored) {

            }

        }

    }

    public static CallService getInstance() {
        return instance;
    }

    // answer the call from incoming call activity
    public void answerCall() {
        if (currentCall != null) {
            currentCall.answer(VideoProfile.STATE_AUDIO_ONLY);
        }
    }

    // decline the call from incoming call activity
    public void declineCall() {
        if (currentCall != null) {
            currentCall.reject(false, null);
        }
    }

    // change the audio to speaker
    public void putOnSpeaker() {
        setAudioRoute(CallAudioState.ROUTE_SPEAKER);

        /*
         * unregister the sensor when audio set on speaker
         * NOTE: removeFromSpeaker registers the sensor again.
         * */
        if (proximitySensor != null) {
            sensorManager.unregisterListener(this); // unregister the sensor
        }
    }

    public void removeFromSpeaker() {
        setAudioRoute(CallAudioState.ROUTE_EARPIECE);

        // Register the listener
        if (proximitySensor != null) {
            sensorManager.registerListener(instance, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void turnOnTheProximitySensor() {
        if (proximitySensor != null) {
            sensorManager.registerListener(instance, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void turnOffTheProximitySensor() {
        if (proximitySensor != null) {
            sensorManager.unregisterListener(this);
        }
    }

    // mute the active call
    public void muteCall() {
        // Mutes through the static instance rather than this object.
        CallService.getInstance().setMuted(true);
    }

    // unmute the active call
    public void unmuteCall() {
        CallService.getInstance().setMuted(false);
    }


    /**
     * Only the first character of tone is sent, and an empty tone does nothing. Voice-call volume
     * is raised to its maximum while the tone plays. Volume is restored 300 ms later, together
     * with stopping the tone, only if currentCall is still set.
     */
    public void playDtmfTone(String tone) {
        Call call = currentCall;
        if (call != null && !tone.isEmpty()) {
            char c = tone.charAt(0);  // Extracts the first character from the string
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            int originalStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

            int maxAudio = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxAudio, 0);
            call.playDtmfTone(c);

            // Stop the DTMF tone after a short delay and restore the volume
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (currentCall != null) {
                    currentCall.stopDtmfTone();
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, originalStreamVolume, 0);
                }
            }, 300); // 300 ms delay to stop the tone

        }
    }


    public int getCallAudioRoute() {
        CallAudioState state = getCallAudioState();

        return state.getRoute();
    }

    /**
     * True only when the adapter exists, is enabled, and the HEADSET profile reports
     * STATE_CONNECTED. A missing BLUETOOTH_CONNECT permission shows a toast and gives false, as
     * the query would throw without it.
     */
    public boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

            if (ActivityCompat.checkSelfPermission(CallService.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(instance, "Allow Nearby Devices permission from the settings!", Toast.LENGTH_SHORT).show();
                return false;
            }
            int headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            return headsetState == BluetoothProfile.STATE_CONNECTED;
        }
        return false;
    }

    /**
     * Each failed check shows a toast and returns: no adapter, adapter off, missing permission, no
     * bonded device. Nothing happens when the audio state is null or already on Bluetooth. After
     * switching, the proximity sensor is turned off.
     */
    public void divertCallAudioToBluetooth() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            // Bluetooth is not supported on this device
            Toast.makeText(this, "Bluetooth not supported on this device", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            // Bluetooth is not enabled
            Toast.makeText(this, "Bluetooth is not enabled", Toast.LENGTH_SHORT).show();
            return;
        }

        if (ActivityCompat.checkSelfPermission(CallService.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(instance, "Allow Nearby Devices permission from the settings", Toast.LENGTH_SHORT).show();
            return;
        }

        // Check if there's a connected Bluetooth device
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        boolean isPairedDeviceConnected = false;

        for (BluetoothDevice device : bondedDevices) {
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                isPairedDeviceConnected = true;
                break;
            }
        }

        if (!isPairedDeviceConnected) {
            // No paired Bluetooth device is connected
            Toast.makeText(this, "No Bluetooth device connected", Toast.LENGTH_SHORT).show();
            return;
        }

        // check if the current audio info is not null and check the audio route is already on bluetooth or not

        CallAudioState callAudioState = getCallAudioState();
        if (callAudioState == null || callAudioState.getRoute() == CallAudioState.ROUTE_BLUETOOTH) {
            return;
        }

        // Set the audio route to Bluetooth
        setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);

        if (proximitySensor != null) {
            sensorManager.unregisterListener(this); // unregister the sensor
        }

    }

    /**
     * A second call is placed only while some call is active. Whitespace is stripped only for
     * validation, and the URI uses the number as given. The new call uses the active call's phone
     * account, and the ongoing screen is then marked on hold.
     */
    public void addAnotherCall(String phoneNumber) {
        // get the active call
        Call activeCall = getActiveCall();

        if (activeCall != null) {
            TelecomManager telecomManager = getSystemService(TelecomManager.class);

            if (telecomManager != null) {

                // Validate the phone number without spaces and parentheses
                if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber.replaceAll("[\\s()]", ""))) {
                    if (ActivityCompat.checkSelfPermission(CallService.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(CallService.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Uri uri = Uri.parse("tel:" + phoneNumber);
                    Bundle extras = new Bundle();
                    extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, activeCall.getDetails().getAccountHandle());

                    telecomManager.placeCall(uri, extras);

                    if (OngoingCall.getInstance() != null) {
                        OngoingCall.getInstance().isOnHold = true;
                        OngoingCall.getInstance().checkingHoldCallOrUnHeld();
                    }
                } else {
                    Toast.makeText(this, "Invalid phone number", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // Function to get the current active call
    private Call getActiveCall() {

        List<Call> calls = getCalls();

        for (Call call : calls) {
            if (call.getState() == Call.STATE_ACTIVE) {
                return call;
            }
        }

        return null;
    }

    // holding the specific call
    public void putOnHold(Call call) {
        if (call.getState() == Call.STATE_ACTIVE) {
            call.hold();
            Toast.makeText(instance, "On Hold", Toast.LENGTH_SHORT).show();
        }
    }

    // un holding the specific call
    public void unHoldCall(Call call) {
        if (call.getState() == Call.STATE_HOLDING) {
            call.unhold();
            Toast.makeText(instance, "Un hold", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Merges only when exactly two calls are active or holding. Any other count, including three,
     * shows the "at least two" message. The first call is conferenced with the second, and errors
     * are shown as a toast.
     */
    public void mergeCalls() {
        List<Call> calls = getCalls();

        List<Call> activeAndHeldCalls = new ArrayList<>();

        for (Call call : calls) {
            int callState = call.getDetails().getState();

            if (callState == Call.STATE_HOLDING || callState == Call.STATE_ACTIVE) {
                activeAndHeldCalls.add(call);
            }
        }

        if (activeAndHeldCalls.size() == 2) {
            Call call1 = activeAndHeldCalls.get(0);
            List<Call> remainingCall = activeAndHeldCalls.subList(1, activeAndHeldCalls.size());

            try {
                for (Call call2 : remainingCall) {
                    int state = call2.getDetails().getState();

                    if (state == Call.STATE_HOLDING || state == Call.STATE_ACTIVE) {
                        call1.conference(call2);
                    }
                }

                Toast.makeText(instance, "Calls merged", Toast.LENGTH_SHORT).show();
                if (OngoingCall.getInstance() != null) {
                    OngoingCall.getInstance().isOnHold = false;
                    OngoingCall.getInstance().checkingHoldCallOrUnHeld();
                }

                // simultaneously calling the visibility function and update function of conference view in the activity class
                if (OngoingCall.getInstance() != null) {
                    OngoingCall.getInstance().showConferenceCallView();
                    OngoingCall.getInstance().updateOngoingCalls();
                }


            } catch (Exception e) {
                Toast.makeText(CallService.getInstance(), "Error merging calls: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(this, "There must be at least two calls to merge", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The screen is refreshed and the inline views hidden even when conference() throws.
     */
    public void addToConference(Call conferenceCall, Call additionalCall) {

        try {
            conferenceCall.conference(additionalCall);
        } catch (Exception e) {
            Toast.makeText(CallService.getInstance(), "Some technical error occurred!", Toast.LENGTH_SHORT).show();
        }

        // calling here the visiblity function as conference is now created
        if (OngoingCall.getInstance() != null) {
            OngoingCall.getInstance().updateOngoingCalls();

            if (OngoingCall.getInstance().conferenceCallRecyclerView.getVisibility() != View.VISIBLE) {
                OngoingCall.getInstance().showConferenceCallView();
            }
        }


        if (OngoingCall.getInstance() != null) {
            if (OngoingCall.getInstance().anotherIncomingCallLinearLayout.getVisibility() == View.VISIBLE) {
                OngoingCall.getInstance().hideAnotherCallView();
                OngoingCall.getInstance().isOnHold = false;
                OngoingCall.getInstance().checkingHoldCallOrUnHeld();
            }
        }

        if (OngoingCall.getInstance() != null) {
            if (OngoingCall.getInstance().anotherOutgoingCallLinearLayout.getVisibility() == View.VISIBLE) {
                OngoingCall.getInstance().hideAnotherOutgoingCallDuringAnOngoingCall();
                OngoingCall.getInstance().isOnHold = false;
                OngoingCall.getInstance().checkingHoldCallOrUnHeld();
            }
        }
    }

    /**
     * Returns the number in the call's handle ("tel:5550100" gives "5550100"), or "" for a withheld
     * number, which has no handle.
     */
    public static String getNumberFromCall(Call call) {
        Uri handle = call.getDetails().getHandle();
        return handle != null ? handle.getSchemeSpecificPart() : "";
    }

    /**
     * Returns the display name from the first matching row. Returns null when there is no match,
     * the query returns no cursor, or the number is empty (withheld), which the lookup refuses.
     */
    public String getContactNameFromNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) return null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

        String contactName = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            } finally {
                cursor.close();
            }
        }

        return contactName;
    }


    /**
     * Returns false when KeyguardManager is unavailable, so the incoming flow treats the device as
     * locked and opens the full screen.
     */
    private boolean isDeviceUnlocked() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        if (keyguardManager != null) {
            return !keyguardManager.isDeviceLocked();
        }
        return false;
    }

    /**
     * Overwrites "timeStamp" in "callTimeStamp" on every added call, formatted in the device
     * locale.
     */
    private void recordingTimeStamp() {
        long currentTimeMillis = System.currentTimeMillis();

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:sss aa", Locale.getDefault());
        String timeStamp = dateFormat.format(new Date(currentTimeMillis));

        SharedPreferences sharedPreferences = getSharedPreferences("callTimeStamp", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("timeStamp", timeStamp);
        editor.apply();
    }

    /**
     * Any reading below the sensor's maximum range counts as covered and blanks the screen. A
     * reading at the maximum releases the lock if it is held.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

            // Check if the near value is less than the maximum range (i.e., if something is close to the sensor)
            if (event.values[0] < proximitySensor.getMaximumRange()) {
                // The proximity sensor is covered
                wakeLock.acquire(); // Turn the screen off
            } else {
                // The proximity sensor is not covered
                if (wakeLock.isHeld()) {
                    wakeLock.release(); // Release the wake lock so the screen turns back on
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void hideAudioTypeView() {
        if (OngoingCall.getInstance() != null) {
            OngoingCall.getInstance().hideAudioTypeView();
        }

        if (OutGoingCall.getInstance() != null) {
            OutGoingCall.getInstance().hideAudioTypeView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the proximity lock so the screen does not stay blanked after the service is
        // destroyed.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
