/*
 * Shows a draggable floating banner over other apps while an outgoing call is dialing. It carries
 * the caller photo and name, speaker, mute and end-call controls, and a list of audio routes that
 * opens when a Bluetooth headset is connected. Bound clients get the instance through MyBinder and
 * call showOutgoingNotification, which inflates a light or dark layout, looks up its views, fills
 * the route list, adds the window and wires the listeners; stopOutgoingNotification or
 * hideOutgoingNotification take it down. The banner view reference is the shared state that the
 * removal and changeTo methods check. Speaker and mute state is mirrored into the OutGoingCall
 * instance when one exists, and once the call turns active the banner hands over to OngoingCall.
 */
package com.velvatia.studios.ndial.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.adapters.AudioTypeAdapter;
import com.velvatia.studios.ndial.handlingcalls.OngoingCall;
import com.velvatia.studios.ndial.handlingcalls.OutGoingCall;
import com.velvatia.studios.ndial.modelclasses.AudioTypeModelClass;

import java.util.ArrayList;
import java.util.List;

public class TestOutgoingCallCustomNotificationService extends Service {
    WindowManager windowManager;
    ImageView callerProfileImageView;
    TextView callerNameTextView;
    TextView speakerIndicationTextView;
    TextView muteIndicationTextView;
    ImageButton endCallButton;
    ImageButton muteIcon;
    ImageButton speakerIcon;
    LinearLayout speakerButton;
    LinearLayout muteButton;
    RecyclerView callAudioTypeRecyclerView;
    /**
     * Tracks whether the audio-route list under the speaker button is open. The speaker button
     * sets it and the changeTo methods clear it, so it decides whether the next speaker tap opens
     * or closes the list.
     */
    boolean isCallAudioTypeViewVisible = false;
    Animation slideIn;
    Animation slideOut;
    CallService callService;
    /**
     * Colour used to highlight an active speaker or mute control; defaultColor restores the
     * inactive look.
     */
    int appThemeColor;
    int defaultColor;
    /**
     * Set to true once the banner window is added and back to false when it is removed, so it
     * mirrors outgoingCallNotificationView being non-null.
     */
    public boolean isNotificationViewVisible = false;
    public View outgoingCallNotificationView;
    /**
     * Local binder that hands same-process clients the running service object, so they can call
     * its public methods directly.
     */
    public class MyBinder extends Binder {
        public TestOutgoingCallCustomNotificationService getService() {
            return TestOutgoingCallCustomNotificationService.this;
        }
    }

    private final IBinder binder = new MyBinder();


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance, so all clients reach one service and one
        // banner.
        return binder;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void showOutgoingNotification(Uri callerProfileImageUri, String callerName, CallService callService, int appThemeColor, int defaultColor) {
        // A call while a banner is already shown does nothing at all, and its new caller, colours
        // and call service are ignored; stopOutgoingNotification must run first.
        if (outgoingCallNotificationView == null) {

            // The fields are stored before fetchCallAudioTypeDevices runs, because its Bluetooth
            // callback reads the callService field to pick the selected route; with it still null,
            // no rows would be added.
            this.callService = callService;
            this.appThemeColor = appThemeColor;
            this.defaultColor = defaultColor;

            SharedPreferences sharedPreferences = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
            String currentAppTheme = sharedPreferences.getString("AppTheme", null);
            int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            boolean isSystemInDarkMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES;
            // A saved theme of "light" picks the light layout and any other saved value picks the
            // dark one; only when nothing is saved does the system night mode decide.
            if (currentAppTheme != null) {
                switch (currentAppTheme) {
                    case "light":
                        outgoingCallNotificationView = LayoutInflater.from(this).inflate(R.layout.outgoing_call_notification_service_light_theme, null);
                        break;
                    default:
                        outgoingCallNotificationView = LayoutInflater.from(this).inflate(R.layout.outgoing_call_notification_service_dark_theme, null);
                        break;
                }
            } else {
                if (isSystemInDarkMode) {
                    outgoingCallNotificationView = LayoutInflater.from(this).inflate(R.layout.outgoing_call_notification_service_dark_theme, null);
                } else {
                    outgoingCallNotificationView = LayoutInflater.from(this).inflate(R.layout.outgoing_call_notification_service_light_theme, null);
                }
            }

            // The views are looked up only after inflation, and before fetchCallAudioTypeDevices,
            // which needs the recycler view to hold the adapter.
            initializingElements();
            fetchCallAudioTypeDevices();

            final float scale = getResources().getDisplayMetrics().density;
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Point screenDimensions = new Point();
            Display display = windowManager.getDefaultDisplay();
            screenDimensions.x = display.getWidth();
            // Converts dp to pixels with rounding, leaving a 10 dp margin. At density 2.0 on a
            // 1080 px wide screen, 10 * 2.0 + 0.5 truncates to 20, giving a 1060 px wide banner;
            // at density 2.75, 160 dp becomes 440 px high.
            int notificationViewWidth = screenDimensions.x - ((int) ((10 * scale) + 0.5F));
            int notificationViewHeight = ((int) ((160 * scale) + 0.5F));

            // The overlay window type needs the draw-over-other-apps permission. Not focusable
            // keeps key input with the app underneath, and not touch modal lets touches outside
            // the banner reach the windows behind it.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    notificationViewWidth,
                    notificationViewHeight,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);

            // With top gravity, params.x and params.y are offsets from the top-centre anchor, and
            // the drag handler below moves the banner by changing them.
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(outgoingCallNotificationView, params);
            isNotificationViewVisible = true;

            // Dragging moves the banner; a short tap opens the outgoing call screen.
            outgoingCallNotificationView.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                // Thresholds are in raw screen pixels and milliseconds. A touch that moves less
                // than 10 px on each axis and lifts within 200 ms counts as a tap: 4 px in 150 ms
                // opens the call screen, while 12 px or 250 ms is treated as a drag and does
                // nothing on release.
                private static final int CLICK_THRESHOLD = 10;
                private static final long CLICK_TIME_THRESHOLD = 200;
                private long touchStartTime;

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Records where the window and the finger started so each move can be
                        // applied as an offset from the start, not from the previous event.
                        // Returning true is what lets the later move and up events of the gesture
                        // reach this listener.
                        case MotionEvent.ACTION_DOWN:
                            initialY = params.y;
                            initialX = params.x;

                            initialTouchY = event.getRawY();
                            initialTouchX = event.getRawX();

                            touchStartTime = System.currentTimeMillis();

                            return true;

                        case MotionEvent.ACTION_UP:
                            long clickDuration = System.currentTimeMillis() - touchStartTime;
                            float movementX = event.getRawX() - initialTouchX;
                            float movementY = event.getRawY() - initialTouchY;

                            if (Math.abs(movementX) < CLICK_THRESHOLD && Math.abs(movementY) < CLICK_THRESHOLD && clickDuration < CLICK_TIME_THRESHOLD) {

                                Intent openOutgoingCallActivity = new Intent(getApplicationContext(), OutGoingCall.class);
                                openOutgoingCallActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                // Sending the intent through a PendingIntent starts the activity
                                // from the application context. The banner is removed only if the
                                // send succeeds, so a cancelled intent leaves it on screen.
                                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, openOutgoingCallActivity, PendingIntent.FLAG_IMMUTABLE);
                                try {
                                    pendingIntent.send();
                                    if (outgoingCallNotificationView != null) {
                                        windowManager.removeView(outgoingCallNotificationView);
                                        outgoingCallNotificationView = null;
                                        isNotificationViewVisible = false;
                                    }
                                } catch (PendingIntent.CanceledException e) {
                                    e.printStackTrace();
                                }
                            }
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            // The total finger travel since the down event is added to the
                            // window's starting offset. For example, a start of y 0 and a finger
                            // moved 120 px down put the window 120 px lower.
                            int yDiff = (int) (event.getRawY() - initialTouchY);
                            int xDiff = (int) (event.getRawX() - initialTouchX);

                            params.y = initialY + yDiff;
                            params.x = initialX + xDiff;
                            windowManager.updateViewLayout(outgoingCallNotificationView, params);

                            return true;
                    }

                    // Any other action, such as a cancel or an outside touch reported by the
                    // watch-outside flag, is left unhandled.
                    return false;
                }
            });
            handlingUIElements(callerProfileImageUri, callerName, callService, appThemeColor, defaultColor);
            changingStateOfSpeakerAndMuteButtons();

            // Removes the banner before disconnecting the call, using the call service passed to
            // this show.
            endCallButton.setOnClickListener(v -> {
                if (outgoingCallNotificationView != null) {
                    stopOutgoingNotification();
                    callService.currentCall.disconnect();
                    Toast.makeText(this, "Call ended", Toast.LENGTH_SHORT).show();
                }
            });


            // Only the transition to active is handled; other states leave the banner alone. On
            // answer, the ongoing-call screen opens, the banner goes away, and the outgoing-call
            // activity finishes if it still exists. Callbacks from earlier shows stay registered,
            // so each acts only while the banner is shown; otherwise the outgoing-call screen hands
            // over.
            callService.currentCall.registerCallback(new Call.Callback() {
                @Override
                public void onStateChanged(Call call, int state) {
                    super.onStateChanged(call, state);
                    switch (state) {
                        case Call.STATE_ACTIVE:
                            if (outgoingCallNotificationView == null) {
                                break;
                            }
                            // The activity is started from a Service context, not an activity, so
                            // the new-task flag is required.
                            Intent ongoingCallIntent = new Intent(getApplicationContext(), OngoingCall.class);
                            ongoingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Speaker and mute go as OutGoingCall sends them, read from the call.
                            if (callService.getCallAudioRoute() == CallAudioState.ROUTE_SPEAKER) {
                                // An absent extra means speaker or mute is off; only the "true"
                                // string is sent.
                                ongoingCallIntent.putExtra("speakerEnabled", "true");
                            }
                            if (callService.getCallAudioState().isMuted()) {
                                ongoingCallIntent.putExtra("muteEnabled", "true");
                            }
                            startActivity(ongoingCallIntent);
                            // The banner is removed only after the ongoing-call screen has been
                            // started, so from then on this callback and others from earlier shows
                            // see a null view and skip.
                            stopOutgoingNotification();
                            if (OutGoingCall.getInstance() != null) {
                                OutGoingCall.getInstance().finish();
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Caches the controls of the view just inflated. After a later show inflates a new view, these
     * fields point at the new controls.
     */
    private void initializingElements() {
        callerProfileImageView = outgoingCallNotificationView.findViewById(R.id.outgoingCallNotificationProfileImage);
        callerNameTextView = outgoingCallNotificationView.findViewById(R.id.outgoingCallNotificationPersonName);
        speakerIndicationTextView = outgoingCallNotificationView.findViewById(R.id.outgoingCallNotificationSpeakerTextColor);
        muteIndicationTextView = outgoingCallNotificationView.findViewById(R.id.outgoingCallNotificationMuteTextColor);
        endCallButton = outgoingCallNotificationView.findViewById(R.id.outgoingCallNotificationEndCallButton);
        speakerIcon = outgoingCallNotificationView.findViewById(R.id.outgoingCallNotificationSpeakerIconColor);
        muteIcon = outgoingCallNotificationView.findViewById(R.id.outgoingCallNotificationMuteIconColor);
        speakerButton = outgoingCallNotificationView.findViewById(R.id.outgoingCallNotificationSpeakerButton);
        muteButton = outgoingCallNotificationView.findViewById(R.id.outgoingCallNotificationMuteButton);
        callAudioTypeRecyclerView = outgoingCallNotificationView.findViewById(R.id.outgoingCallAudioTypeRecyclerView);
        slideIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in);
        slideOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out);
    }

    /**
     * Fills the route list from connected headset-profile devices. The device query is
     * asynchronous: getProfileProxy returns at once and the list is built in onServiceConnected.
     * Without the connect permission it returns before requesting the proxy, so the list keeps
     * whatever adapter it had.
     */
    private void fetchCallAudioTypeDevices() {
        LinearLayoutManager callAudioTypeDeviceLayoutManager = new LinearLayoutManager(getApplicationContext());
        callAudioTypeDeviceLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            ArrayList<AudioTypeModelClass> audioTypeModelClassArrayList;
            audioTypeModelClassArrayList = new ArrayList<>();

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // For each classic or dual-mode device, three rows are added: the device,
                    // Speaker and Earpiece. The current route chooses which row gets the selected
                    // icon. With two headsets connected, the three rows appear twice, and a route
                    // other than these three adds no rows.
                    List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();
                    for (BluetoothDevice device : connectedDevices) {
                        // A permission lost mid-loop exits before the adapter is set, so the rows
                        // gathered so far are discarded.
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                            if (callService != null && callService.getCallAudioRoute() == CallAudioState.ROUTE_BLUETOOTH) {

                                audioTypeModelClassArrayList.add(new AudioTypeModelClass(R.drawable.selected_bluetooth_icon, device.getName()));
                                audioTypeModelClassArrayList.add(new AudioTypeModelClass(R.drawable.new_speaker_icon, "Speaker"));
                                audioTypeModelClassArrayList.add(new AudioTypeModelClass(R.drawable.ear_icon, "Earpiece"));
                            } else if (callService != null && callService.getCallAudioRoute() == CallAudioState.ROUTE_SPEAKER) {

                                audioTypeModelClassArrayList.add(new AudioTypeModelClass(R.drawable.bluetooth_icon, device.getName()));
                                audioTypeModelClassArrayList.add(new AudioTypeModelClass(R.drawable.selected_new_speaker_icon, "Speaker"));
                                audioTypeModelClassArrayList.add(new AudioTypeModelClass(R.drawable.ear_icon, "Earpiece"));


                            } else if (callService != null && callService.getCallAudioRoute() == CallAudioState.ROUTE_EARPIECE) {

                                audioTypeModelClassArrayList.add(new AudioTypeModelClass(R.drawable.bluetooth_icon, device.getName()));
                                audioTypeModelClassArrayList.add(new AudioTypeModelClass(R.drawable.new_speaker_icon, "Speaker"));
                                audioTypeModelClassArrayList.add(new AudioTypeModelClass(R.drawable.selected_ear_icon, "Earpiece"));
                            }

                        }
                    }

                    AudioTypeAdapter audioTypeAdapter = new AudioTypeAdapter(audioTypeModelClassArrayList, getApplicationContext());


                    callAudioTypeRecyclerView.setLayoutManager(callAudioTypeDeviceLayoutManager);
                    callAudioTypeRecyclerView.setAdapter(audioTypeAdapter);

                    // The proxy is closed after one read, so the list is a snapshot; the speaker
                    // button calls this method again each time it opens the list to refresh it.
                    bluetoothAdapter.closeProfileProxy(profile, proxy);
                }

                @Override
                public void onServiceDisconnected(int profile) {
                }
            }, BluetoothProfile.HEADSET);
        }
    }


    /**
     * The null check lets this run more than once without removing the window twice. Clearing the
     * reference makes the next showOutgoingNotification inflate a fresh banner.
     */
    public void stopOutgoingNotification() {
        if (outgoingCallNotificationView != null) {
            windowManager.removeView(outgoingCallNotificationView);
            outgoingCallNotificationView = null;
            isNotificationViewVisible = false;
        }
    }

    /**
     * The lambdas capture the parameters, not the fields, so they keep the call service and
     * colours of this show.
     */
    private void handlingUIElements(Uri callerProfileImageUri, String callerName, CallService callService, int appThemeColor, int defaultColor) {
        if (callerProfileImageUri != null) {
            callerProfileImageView.setImageURI(callerProfileImageUri);
        }
        callerNameTextView.setText(callerName);

        speakerButton.setOnClickListener(v -> {
            // With a headset connected, a tap opens the route list when it is closed and falls to
            // the last branch to close it when it is open. Without a headset, a tap toggles
            // directly between earpiece and speaker, and any other route is left unchanged.
            if (callService != null && (callService.isBluetoothHeadsetConnected()) && !isCallAudioTypeViewVisible) {

                fetchCallAudioTypeDevices();
                callAudioTypeRecyclerView.startAnimation(slideOut);
                callAudioTypeRecyclerView.setVisibility(View.VISIBLE);
                speakerIcon.setColorFilter(appThemeColor, PorterDuff.Mode.SRC_ATOP);
                speakerIndicationTextView.setTextColor(appThemeColor);
                isCallAudioTypeViewVisible = true;

            } else if (callService != null && !callService.isBluetoothHeadsetConnected()) {
                if (callService.getCallAudioRoute() == CallAudioState.ROUTE_EARPIECE) {
                    speakerIcon.setColorFilter(appThemeColor, PorterDuff.Mode.SRC_ATOP);
                    speakerIndicationTextView.setTextColor(appThemeColor);
                    callService.putOnSpeaker();
                    // The OutGoingCall screen's speaker flag is updated as well, so both views
                    // agree on the route when that screen exists.
                    if (OutGoingCall.getInstance() != null) OutGoingCall.getInstance().isOnSpeaker = true;
                } else if (callService.getCallAudioRoute() == CallAudioState.ROUTE_SPEAKER) {
                    speakerIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
                    speakerIndicationTextView.setTextColor(defaultColor);
                    callService.removeFromSpeaker();
                    if (OutGoingCall.getInstance() != null) OutGoingCall.getInstance().isOnSpeaker = false;
                }
            } else {
                callAudioTypeRecyclerView.startAnimation(slideIn);
                callAudioTypeRecyclerView.setVisibility(View.GONE);
                speakerIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
                speakerIndicationTextView.setTextColor(defaultColor);
                isCallAudioTypeViewVisible = false;
            }
        });

        muteButton.setOnClickListener(v -> {
            // Mute state is read from and written to the OutGoingCall instance, so when no
            // instance exists a tap changes nothing. After toggling, its checkMute is called.
            if (OutGoingCall.getInstance() != null) {
                if (!OutGoingCall.getInstance().isOnMute) {
                    callService.muteCall();
                    OutGoingCall.getInstance().isOnMute = true;
                    muteIcon.setColorFilter(appThemeColor, PorterDuff.Mode.SRC_ATOP);
                    muteIndicationTextView.setTextColor(appThemeColor);
                } else {
                    callService.unmuteCall();
                    OutGoingCall.getInstance().isOnMute = false;
                    muteIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
                    muteIndicationTextView.setTextColor(defaultColor);
                }
                OutGoingCall.getInstance().checkMute();

            }
        });
    }

    /**
     * This method and the two below set the speaker control's icon and label to the given route in
     * the inactive colour, and collapse the route list if it is showing. When no banner is shown
     * they do nothing, because the cached views may belong to a removed banner.
     */
    public void changeToBluetooth() {
        if (outgoingCallNotificationView != null) {
            speakerIcon.setImageResource(R.drawable.bluetooth_icon_for_banners);
            speakerIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
            speakerIndicationTextView.setText(R.string.ongoing_call_speaker_additional_bluetooth_text);
            speakerIndicationTextView.setTextColor(defaultColor);

            if (callAudioTypeRecyclerView != null && callAudioTypeRecyclerView.getVisibility() != View.GONE) {
                callAudioTypeRecyclerView.startAnimation(slideIn);
                callAudioTypeRecyclerView.setVisibility(View.GONE);
                isCallAudioTypeViewVisible = false;
            }
        }
    }

    public void changeToSpeaker() {
        if (outgoingCallNotificationView != null) {
            speakerIcon.setImageResource(R.drawable.new_speaker_icon_ongoing_call_notifications);
            speakerIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
            speakerIndicationTextView.setText(R.string.ongoing_call_speaker_additional_speaker_text);
            speakerIndicationTextView.setTextColor(defaultColor);

            if (callAudioTypeRecyclerView != null && callAudioTypeRecyclerView.getVisibility() != View.GONE) {
                callAudioTypeRecyclerView.startAnimation(slideIn);
                callAudioTypeRecyclerView.setVisibility(View.GONE);
                isCallAudioTypeViewVisible = false;
            }
        }
    }

    public void changeToEarpiece() {
        if (outgoingCallNotificationView != null) {
            speakerIcon.setImageResource(R.drawable.ear_icon_for_ongoing_call_notification);
            speakerIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
            speakerIndicationTextView.setText(R.string.ongoing_call_speaker_additional_earpiece_text);
            speakerIndicationTextView.setTextColor(defaultColor);

            if (callAudioTypeRecyclerView != null && callAudioTypeRecyclerView.getVisibility() != View.GONE) {
                callAudioTypeRecyclerView.startAnimation(slideIn);
                callAudioTypeRecyclerView.setVisibility(View.GONE);
                isCallAudioTypeViewVisible = false;
            }
        }
    }

    /**
     * Syncs the banner with the current call on first show. With a headset, the route picks the
     * matching icon and label. Without one, both speaker and earpiece show the speaker icon, and
     * it is tinted with the theme colour only when the route is already speaker. Mute colour
     * follows OutGoingCall's flag; without an instance the layout's colours stay.
     */
    public void changingStateOfSpeakerAndMuteButtons() {
        if (callService != null) {
            if (callService.isBluetoothHeadsetConnected()) {
                if (callService.getCallAudioRoute() == CallAudioState.ROUTE_BLUETOOTH) {
                    changeToBluetooth();
                }
                if (callService.getCallAudioRoute() == CallAudioState.ROUTE_SPEAKER) {
                    changeToSpeaker();
                }
                if (callService.getCallAudioRoute() == CallAudioState.ROUTE_EARPIECE) {
                    changeToEarpiece();
                }
            } else if (!callService.isBluetoothHeadsetConnected()) {
                if (callService.getCallAudioRoute() == CallAudioState.ROUTE_SPEAKER) {
                    changeToSpeaker();
                    speakerIcon.setColorFilter(appThemeColor, PorterDuff.Mode.SRC_ATOP);
                    speakerIndicationTextView.setTextColor(appThemeColor);
                } else if (callService.getCallAudioRoute() == CallAudioState.ROUTE_EARPIECE) {
                    changeToSpeaker();
                }
            }
        }
        if (OutGoingCall.getInstance() != null) {
            if (!OutGoingCall.getInstance().isOnMute) {
                muteIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
                muteIndicationTextView.setTextColor(defaultColor);
            } else {
                muteIcon.setColorFilter(appThemeColor, PorterDuff.Mode.SRC_ATOP);
                muteIndicationTextView.setTextColor(appThemeColor);
            }
        }
    }

    /**
     * Uses the visibility flag rather than the view reference; it removes the banner the same way
     * stopOutgoingNotification does.
     */
    public void hideOutgoingNotification() {
        if (isNotificationViewVisible) {
            stopOutgoingNotification();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed. The banner is not rebuilt
        // then, since it is created only through showOutgoingNotification.
        return START_STICKY;
    }
}
