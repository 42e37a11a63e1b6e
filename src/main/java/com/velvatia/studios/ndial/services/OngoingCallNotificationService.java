/*
 * Shows a floating call banner over other apps through WindowManager and TYPE_APPLICATION_OVERLAY.
 * The user can drag it, tap it to reopen the OngoingCall activity, end the call, toggle mute, or
 * change the audio route. A bound client gets this instance through MyBinder and calls
 * showOngoingNotification, which inflates a light or dark layout, finds its child views, fills the
 * audio route list, adds the window, wires the listeners and schedules a Timer. Ten seconds later
 * that Timer shrinks the same window into a small bar through minimiseOngoingNotification. The
 * change methods and changingStateOfSpeakerAndMuteButtons repaint the controls from CallService's
 * current route and from the mute and speaker flags kept on the OngoingCall singleton. Whether
 * ongoingCallNotificationView is null tells the show, stop, minimise and change methods whether a
 * banner exists.
 */
package com.velvatia.studios.ndial.services;

import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
import static android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.telecom.CallAudioState;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.adapters.AudioTypeAdapter;
import com.velvatia.studios.ndial.handlingcalls.OngoingCall;
import com.velvatia.studios.ndial.modelclasses.AudioTypeModelClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All view fields stay null until showOngoingNotification inflates a layout, and
 * stopOngoingNotification clears the root view again, so most public methods check that root
 * before touching children.
 */
public class OngoingCallNotificationService extends Service {
    View ongoingCallNotificationView;
    WindowManager windowManager;
    Chronometer callChronometer;
    TextView callerNameTextView, speakerIndicationTextView, muteIndicationTextView;
    ImageButton endCallButton, speakerIcon, muteIcon, minimiseButton;
    ImageView callerProfileImageView;
    Animation slideIn, slideOut;
    LinearLayout speakerButton, muteButton;
    RecyclerView callAudioTypeRecyclerView;
    /**
     * appThemeColor paints a control that is on (speaker or mute active) and defaultColor paints
     * it idle; both are copied from the arguments of the first show.
     */
    int appThemeColor, defaultColor;
    /**
     * Tracks whether the route picker list is open, so that with a Bluetooth headset connected the
     * speaker button alternates between opening and closing it.
     */
    boolean isCallAudioTypeVisible = false;
    /**
     * Holds the one pending collapse timer; each show and each drag movement cancels it and
     * replaces it, and stopping cancels it.
     */
    Timer timer;
    CallService callService;
    LinearLayout minimisedCallView, ongoingCallView;
    ImageButton minimiseArrowButton;
    TextView minimisedCallerNameTextView;
    /**
     * Set when the window is added or shrunk, cleared in stopOngoingNotification;
     * hideOngoingNotification reads it to decide whether to remove anything.
     */
    public boolean isNotificationViewVisible = false;
    /**
     * Lets bound clients reach this very instance and call its public methods directly.
     */
    private final IBinder binder = new MyBinder();


    public OngoingCallNotificationService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind, whatever the intent, gets the same binder.
        return binder;
    }


    /**
     * Must run right after inflation, because every lookup reads from the newly inflated
     * ongoingCallNotificationView; each show inflates a new view, so the references are refreshed
     * each time. slideOut plays when the route list opens and slideIn when it closes.
     */
    private void initializingElements() {
        callChronometer = ongoingCallNotificationView.findViewById(R.id.ongoingCallNotificationChronometer);
        endCallButton = ongoingCallNotificationView.findViewById(R.id.ongoingCallNotificationEndCallButton);
        callerProfileImageView = ongoingCallNotificationView.findViewById(R.id.ongoingCallNotificationProfileImage);
        callerNameTextView = ongoingCallNotificationView.findViewById(R.id.ongoingCallNotificationPersonName);
        speakerIndicationTextView = ongoingCallNotificationView.findViewById(R.id.ongoingCallNotificationSpeakerTextColor);
        muteIndicationTextView = ongoingCallNotificationView.findViewById(R.id.ongoingCallNotificationMuteTextColor);
        speakerIcon = ongoingCallNotificationView.findViewById(R.id.ongoingCallNotificationSpeakerIconColor);
        muteIcon = ongoingCallNotificationView.findViewById(R.id.ongoingCallNotificationMuteIconColor);
        minimiseButton = ongoingCallNotificationView.findViewById(R.id.ongoingCallNotificationOpenMinimisedViewButton);
        callAudioTypeRecyclerView = ongoingCallNotificationView.findViewById(R.id.ongoingCallNotificationCallAudioTypeRecyclerView);
        speakerButton = ongoingCallNotificationView.findViewById(R.id.ongoingCallNotificationSpeakerButton);
        muteButton = ongoingCallNotificationView.findViewById(R.id.ongoingCallNotificationMuteButton);
        slideIn = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in);
        slideOut = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out);

    }

    /**
     * Fills the route list asynchronously: getProfileProxy returns at once and the listener fills
     * the RecyclerView later. For each connected classic or dual-mode headset it adds three rows
     * (device, Speaker, Earpiece), with the selected icon on the row for the current route. For
     * example, one headset on ROUTE_SPEAKER gives the plain Bluetooth icon, then the selected
     * speaker icon, then the plain earpiece icon. If callService is null or the route is none of
     * those three, no rows are added and the list is empty.
     */
    private void fetchCallAudioTypeDevices()
    {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // On hardware without Bluetooth the default adapter is null, and the list keeps whatever
        // adapter it already had.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            ArrayList<AudioTypeModelClass> connectedDevicesList = new ArrayList<>();
            // Without BLUETOOTH_CONNECT the proxy is never requested, so the RecyclerView is not
            // updated.
            if (ActivityCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
            bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // The proxy is for the HEADSET profile, so only headset-connected devices are
                    // listed; two such devices produce six rows, with Speaker and Earpiece
                    // repeated.
                    List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();

                    for (BluetoothDevice device : connectedDevices) {
                        // The permission is checked again inside the callback because it runs
                        // later than the first check; if it is missing, the callback returns
                        // before setting the adapter.
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)
                        {
                            if (callService!=null && callService.getCallAudioRoute()==CallAudioState.ROUTE_BLUETOOTH)
                            {
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.selected_bluetooth_icon,device.getName()));
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.new_speaker_icon,"Speaker"));
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.ear_icon,"Earpiece"));
                            }
                            else if (callService!=null && callService.getCallAudioRoute()==CallAudioState.ROUTE_SPEAKER)
                            {
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.bluetooth_icon,device.getName()));
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.selected_new_speaker_icon,"Speaker"));
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.ear_icon,"Earpiece"));

                            } else if (callService!=null && callService.getCallAudioRoute()==CallAudioState.ROUTE_EARPIECE) {
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.bluetooth_icon,device.getName()));
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.new_speaker_icon,"Speaker"));
                                connectedDevicesList.add(new AudioTypeModelClass(R.drawable.selected_ear_icon,"Earpiece"));
                            }
                        }
                    }
                    // Each fetch builds a new adapter, so every speaker tap shows the routes as
                    // they are at that moment.
                    AudioTypeAdapter audioTypeAdapter = new AudioTypeAdapter(connectedDevicesList,getApplicationContext());
                    callAudioTypeRecyclerView.setLayoutManager(linearLayoutManager);
                    callAudioTypeRecyclerView.setAdapter(audioTypeAdapter);
                    // The proxy is only needed for this one read, so it is released as soon as the
                    // list is built.
                    bluetoothAdapter.closeProfileProxy(profile,proxy);
                }

                @Override
                public void onServiceDisconnected(int profile) {

                }
            }, BluetoothProfile.HEADSET);
        }
    }

    /**
     * Does nothing while a banner already exists, including ignoring new arguments; the minimised
     * bar's click nulls the view first so that this call can rebuild the full banner.
     */
    public void showOngoingNotification(Uri image,String callerName,long baseTime,CallService callService,int appThemeColor,int defaultColor) {
        if (ongoingCallNotificationView==null) {
            this.callService = callService;
            this.appThemeColor = appThemeColor;
            this.defaultColor = defaultColor;
            // A stored preference of "light" picks the light layout and any other stored value
            // picks the dark one; with no preference, the system night-mode bit decides.
            String themePreference = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE).getString("AppTheme", null);
            // uiMode packs several fields, so the night bits are masked out before comparing.
            boolean isDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

            if (themePreference != null) {

                if (themePreference.equals("light")) {

                    ongoingCallNotificationView = LayoutInflater.from(this).inflate(R.layout.ongoing_call_notification_light_theme, null);
                } else {

                    ongoingCallNotificationView = LayoutInflater.from(this).inflate(R.layout.ongoing_call_notification_dark_theme, null);
                }
            } else {

                if (isDarkMode) {

                    ongoingCallNotificationView = LayoutInflater.from(this).inflate(R.layout.ongoing_call_notification_dark_theme, null);
                } else {

                    ongoingCallNotificationView = LayoutInflater.from(this).inflate(R.layout.ongoing_call_notification_light_theme, null);
                }
            }
            // The views must be found before fetchCallAudioTypeDevices, whose callback writes into
            // callAudioTypeRecyclerView.
            initializingElements();
            fetchCallAudioTypeDevices();
            // dp are converted to pixels with rounding. At density 3.0 the offset is (int)(30.5) =
            // 30 px, so a 1080 px wide display gives a 1050 px banner, and the height is
            // (int)(480.5) = 480 px.
            float density = getResources().getDisplayMetrics().density;
            int offsetPx = (int) (10 * density + 0.5f);
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            int widthPx = windowManager.getDefaultDisplay().getWidth() - offsetPx;
            int heightPx = (int) (160 * density + 0.5f);


             // Not focusable, so keys and Back stay with the app underneath; not touch-modal, so
             // touches outside the banner reach that app. Outside touches also arrive as
             // ACTION_OUTSIDE, which the listener below answers with false.
             WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(widthPx, heightPx,
                    TYPE_APPLICATION_OVERLAY,
                    FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            // With top-center gravity, layoutParams.x and y are offsets from that anchor, and the
            // drag code moves the banner by changing them.
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // Adding a TYPE_APPLICATION_OVERLAY window requires the draw-over-other-apps
            // permission; from here the view is owned by the window manager until removeView.
            windowManager.addView(ongoingCallNotificationView, layoutParams);
            isNotificationViewVisible=true;
            // Tells a tap from a drag using raw screen coordinates, so the measurements do not
            // shift while the window itself moves.
            ongoingCallNotificationView.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                private long touchStartTime;
                // The distance threshold is in raw pixels, not dp, and the time threshold is in
                // milliseconds.
                private static final int CLICK_THRESHOLD = 10;
                private static final long CLICK_TIME_THRESHOLD = 200;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Records the window offset and the finger position at touch-down;
                            // each move then adds the finger's displacement to that starting
                            // offset.
                            initialY = layoutParams.y;
                            initialX = layoutParams.x;
                            initialTouchY = event.getRawY();
                            initialTouchX = event.getRawX();
                            touchStartTime = System.currentTimeMillis();
                            return true;

                        case MotionEvent.ACTION_UP:
                            long touchDuration = System.currentTimeMillis() - touchStartTime;
                            float endX = event.getRawX();
                            float endY = event.getRawY();

                            // A tap is a touch that moved under 10 px on both axes and lasted
                            // under 200 ms. For example, down at (500,300) and up at (506,303)
                            // after 150 ms opens the call screen; the same touch lasting 250 ms
                            // does nothing.
                            if (Math.abs(endX - initialTouchX) < CLICK_THRESHOLD &&
                                    Math.abs(endY - initialTouchY) < CLICK_THRESHOLD &&
                                    touchDuration < CLICK_TIME_THRESHOLD) {

                                Intent intent = new Intent(getApplicationContext(), OngoingCall.class);
                                // SINGLE_TOP with CLEAR_TOP brings back an existing OngoingCall
                                // instance instead of stacking another, and the chronometer base
                                // lets it continue timing from the same start.
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("firstCallChronometer", callChronometer.getBase());
                                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

                                try {
                                    pendingIntent.send();
                                    // The banner is removed only after the send succeeds; if the
                                    // PendingIntent was canceled, the banner stays.
                                    stopOngoingNotification();
                                } catch (PendingIntent.CanceledException e) {
                                    e.printStackTrace();
                                }
                            }
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            // For example, a window at y=0 touched at rawY 200 and dragged to rawY
                            // 350 moves to y=150.
                            int deltaX = (int) (event.getRawX() - initialTouchX);
                            int deltaY = (int) (event.getRawY() - initialTouchY);
                            layoutParams.y = initialY + deltaY;
                            layoutParams.x = initialX + deltaX;
                            windowManager.updateViewLayout(ongoingCallNotificationView, layoutParams);

                            // Every move event restarts the 10-second countdown, so a dragged
                            // banner collapses 10 seconds after the last movement.
                            if (timer!=null) {
                                timer.cancel();
                                timer = null;
                            }
                            timer = new Timer();
                                timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // TimerTask runs on the Timer's own thread, so the collapse is
                                    // posted to the OngoingCall activity's UI thread, and it is
                                    // skipped when that activity has no instance.
                                    if (OngoingCall.getInstance()!=null) {
                                        OngoingCall.getInstance().runOnUiThread(()->minimiseOngoingNotification(image,callerName,baseTime,callService,appThemeColor,defaultColor));
                                    }
                                }
                            },10000);
                            return true;

                        default:
                            return false;
                    }
                }
            });



            // The content and listeners are set after addView on the same view, and the speaker
            // and mute colors are then brought in line with the live call state.
            handlingUIElements(image, callerName, baseTime, callService,appThemeColor,defaultColor);
            changingStateOfSpeakerAndMuteButtons();
            // The banner is taken down before the calls are ended, and the view check makes a
            // second tap after removal do nothing.
            endCallButton.setOnClickListener(view -> {
                if (ongoingCallNotificationView != null) {
                    stopOngoingNotification();
                    callService.endAllCalls(callService.currentCall);
                    Toast.makeText(this, "Call ended", Toast.LENGTH_SHORT).show();
                }
            });


            // A timer left from an earlier show, fired or still pending, is dropped, so every show
            // collapses 10 seconds later.
            if (timer!=null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (OngoingCall.getInstance()!=null) {
                        OngoingCall.getInstance().runOnUiThread(()->minimiseOngoingNotification(image,callerName,baseTime,callService,appThemeColor,defaultColor));
                    }
                }
            }, 10000);

        }
    }

    /**
     * Detaches the banner and cancels its collapse timer. Once the view is null, further calls do
     * nothing.
     */
    public void stopOngoingNotification()
    {
        if (ongoingCallNotificationView!=null) {
            windowManager.removeView(ongoingCallNotificationView);
            ongoingCallNotificationView = null;
            isNotificationViewVisible = false;
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Fills in the caller image and name, starts the chronometer, and wires the speaker, mute and
     * minimise buttons; the colors used are the arguments captured here, not the fields.
     */
    private void handlingUIElements(Uri profileImage,String callerName,long baseTime,CallService callService,int appThemeColor,int nonThemeColor) {
        if (profileImage!=null)
        {
            callerProfileImageView.setImageURI(profileImage);
        }
        callerNameTextView.setText(callerName);
        // The base uses the elapsed-realtime clock that Chronometer counts from, and the same base
        // is handed back to the activity on a tap.
        callChronometer.setBase(baseTime);
        callChronometer.start();
        // Always refreshes the route list first. With a headset connected and the list closed, it
        // opens the list. With no headset, it toggles between earpiece and speaker. In every other
        // case (headset connected with the list open, or callService null) it closes the list and
        // resets the color.
        speakerButton.setOnClickListener(view -> {
            fetchCallAudioTypeDevices();
        if (callService!=null && callService.isBluetoothHeadsetConnected() && !isCallAudioTypeVisible) {
            callAudioTypeRecyclerView.startAnimation(slideOut);
            callAudioTypeRecyclerView.setVisibility(View.VISIBLE);
            speakerIcon.setColorFilter(appThemeColor, PorterDuff.Mode.SRC_ATOP);
            speakerIndicationTextView.setTextColor(appThemeColor);
            isCallAudioTypeVisible = true;
        }
        else if (callService!=null && !callService.isBluetoothHeadsetConnected())
        {
           // Routes other than earpiece and speaker, such as a wired headset, leave the audio and
           // colors unchanged.
           if (callService.getCallAudioRoute()==CallAudioState.ROUTE_EARPIECE)
           {
               speakerIcon.setColorFilter(appThemeColor, PorterDuff.Mode.SRC_ATOP);
               speakerIndicationTextView.setTextColor(appThemeColor);
               callService.putOnSpeaker();
               // Keeps the activity's speaker flag matching the new route, so the activity and
               // changingStateOfSpeakerAndMuteButtons read the same state.
               OngoingCall.getInstance().isOnSpeaker = true;
           } else if (callService.getCallAudioRoute()==CallAudioState.ROUTE_SPEAKER)
           {
               speakerIcon.setColorFilter(nonThemeColor, PorterDuff.Mode.SRC_ATOP);
               speakerIndicationTextView.setTextColor(nonThemeColor);
               callService.removeFromSpeaker();
               OngoingCall.getInstance().isOnSpeaker = false;
           }
        }
        else {
            callAudioTypeRecyclerView.startAnimation(slideIn);
            callAudioTypeRecyclerView.setVisibility(View.GONE);
            speakerIcon.setColorFilter(nonThemeColor, PorterDuff.Mode.SRC_ATOP);
            speakerIndicationTextView.setTextColor(nonThemeColor);
            isCallAudioTypeVisible = false;
        }
        });
        // The on/off state comes from the flag on the OngoingCall instance, not from the service;
        // with no instance, the tap does nothing.
        muteButton.setOnClickListener(view -> {
            if (OngoingCall.getInstance()!=null) {
                if (!OngoingCall.getInstance().isOnMute) {
                    callService.muteCall();
                    OngoingCall.getInstance().isOnMute = true;
                    muteIcon.setColorFilter(appThemeColor, PorterDuff.Mode.SRC_ATOP);
                    muteIndicationTextView.setTextColor(appThemeColor);
                } else {
                    callService.unmuteCall();
                    OngoingCall.getInstance().isOnMute = false;
                    muteIcon.setColorFilter(nonThemeColor, PorterDuff.Mode.SRC_ATOP);
                    muteIndicationTextView.setTextColor(nonThemeColor);
                }
            }
        });


        // Collapses at once through the same path the timer uses.
        minimiseButton.setOnClickListener(view -> {

           minimiseOngoingNotification(profileImage,callerName,baseTime,callService,appThemeColor,nonThemeColor);
        });
    }

    /**
     * Used while a headset is connected: relabels the speaker control with the current route in
     * the idle color and closes the route list if it is open. It does nothing once the banner is
     * removed, so callers may invoke it when no banner shows.
     */
    public void changeToBluetooth()
    {
        if (ongoingCallNotificationView!=null) {
            speakerIcon.setImageResource(R.drawable.bluetooth_icon_for_banners);
            speakerIndicationTextView.setText(R.string.ongoing_call_speaker_additional_bluetooth_text);
            speakerIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
            speakerIndicationTextView.setTextColor(defaultColor);
            // The slide plays only when the list is not already gone, so a hidden list is not
            // animated.
            if (callAudioTypeRecyclerView!=null && callAudioTypeRecyclerView.getVisibility()!=View.GONE) {
                callAudioTypeRecyclerView.startAnimation(slideIn);
                callAudioTypeRecyclerView.setVisibility(View.GONE);
            }
            isCallAudioTypeVisible = false;
        }
    }

    /**
     * Same steps as changeToBluetooth, with the speaker icon and label.
     */
    public void changeToSpeaker()
    {
        if (ongoingCallNotificationView!=null) {
            speakerIcon.setImageResource(R.drawable.new_speaker_icon_ongoing_call_notifications);
            speakerIndicationTextView.setText(R.string.ongoing_call_speaker_additional_speaker_text);
            speakerIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
            speakerIndicationTextView.setTextColor(defaultColor);
            if (callAudioTypeRecyclerView!=null && callAudioTypeRecyclerView.getVisibility()!=View.GONE) {
                callAudioTypeRecyclerView.startAnimation(slideIn);
                callAudioTypeRecyclerView.setVisibility(View.GONE);
            }
            isCallAudioTypeVisible = false;
        }
    }

    /**
     * Same steps as changeToBluetooth, with the earpiece icon and label.
     */
    public void changeToEarpiece()
    {
        if (ongoingCallNotificationView!=null) {
            speakerIcon.setImageResource(R.drawable.ear_icon_for_ongoing_call_notification);
            speakerIndicationTextView.setText(R.string.ongoing_call_speaker_additional_earpiece_text);
            speakerIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
            speakerIndicationTextView.setTextColor(defaultColor);
            if (callAudioTypeRecyclerView!=null && callAudioTypeRecyclerView.getVisibility()!=View.GONE) {
                callAudioTypeRecyclerView.startAnimation(slideIn);
                callAudioTypeRecyclerView.setVisibility(View.GONE);
            }
            isCallAudioTypeVisible = false;
        }
    }

    /**
     * With a headset connected, it delegates to the matching change method and sets the activity's
     * speaker flag, which requires an OngoingCall instance. Without a headset, speaker highlights
     * the speaker control in the theme color, while earpiece resets the icon and color but keeps
     * the layout's label.
     */
    public void changingStateOfSpeakerAndMuteButtons()
    {
        if (callService!=null && callService.isBluetoothHeadsetConnected())
        {
           if (callService.getCallAudioRoute()==CallAudioState.ROUTE_BLUETOOTH)
           {
               changeToBluetooth();
               OngoingCall.getInstance().isOnSpeaker = false;
           } else if (callService.getCallAudioRoute()==CallAudioState.ROUTE_SPEAKER)
           {
               changeToSpeaker();
               OngoingCall.getInstance().isOnSpeaker = true;
           } else if (callService.getCallAudioRoute()==CallAudioState.ROUTE_EARPIECE)
           {
               changeToEarpiece();
               OngoingCall.getInstance().isOnSpeaker = false;
           }
        }
        else if (callService!=null && !callService.isBluetoothHeadsetConnected())
        {
            if (callService.getCallAudioRoute()==CallAudioState.ROUTE_SPEAKER)
            {
                speakerIcon.setImageResource(R.drawable.new_speaker_icon_ongoing_call_notifications);
                speakerIcon.setColorFilter(appThemeColor, PorterDuff.Mode.SRC_ATOP);
                speakerIndicationTextView.setText(R.string.ongoing_call_speaker_additional_speaker_text);
                speakerIndicationTextView.setTextColor(appThemeColor);
            }
            else if (callService.getCallAudioRoute()==CallAudioState.ROUTE_EARPIECE)
            {
                speakerIcon.setImageResource(R.drawable.new_speaker_icon_ongoing_call_notifications);
                speakerIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
                speakerIndicationTextView.setTextColor(defaultColor);
            }
        }

        // The mute icon is reset to idle first and switched to the theme color only when the
        // activity reports mute; with no activity instance, only the icon is reset.
        muteIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);

        if (OngoingCall.getInstance()!=null) {
            if (!OngoingCall.getInstance().isOnMute) {
                muteIndicationTextView.setTextColor(defaultColor);
            } else {
                muteIcon.setColorFilter(appThemeColor, PorterDuff.Mode.SRC_ATOP);
                muteIndicationTextView.setTextColor(appThemeColor);
            }
        }

    }


    /**
     * Removes the banner and cancels its collapse timer only while isNotificationViewVisible is
     * set; otherwise this is a no-op. The next show schedules a new timer.
     */
    public void hideOngoingNotification()
    {
        if (isNotificationViewVisible) {
            stopOngoingNotification();
        }
    }

    /**
     * Reuses the same window rather than adding a second one: it reveals the minimised row inside
     * the view and shrinks the window to 400 px wide by 60 dp tall, which is 180 px at density
     * 3.0. The width is fixed in pixels whatever the density.
     */
    private void minimiseOngoingNotification(Uri image, String callerName, long baseTime, CallService callService, int appThemeColor, int nonThemeColor)
    {
        if (ongoingCallNotificationView!=null) {

            LinearLayout minimisedCallerView = ongoingCallNotificationView.findViewById(R.id.ongoingCallMinimisedNotification);
            TextView minimisedCallerPersonName = ongoingCallNotificationView.findViewById(R.id.ongoingCallMinimisedNotificationPersonName);
            ImageButton minimisedCallerEndCallButton = ongoingCallNotificationView.findViewById(R.id.ongoingCallMinimisedNotificationEndCallButton);


            try {
                if (OngoingCall.getInstance() != null) {
                    // A TimerTask serves here only as a Runnable posted to the activity's UI
                    // thread; with no OngoingCall instance, nothing changes except the route list
                    // flag below.
                    OngoingCall.getInstance().runOnUiThread(new TimerTask() {
                        @Override
                        public void run() {
                            minimisedCallerView.setVisibility(View.VISIBLE);
                            float density = getResources().getDisplayMetrics().density;
                            int widthPx = 400;
                            int heightPx = (int) (60 * density + 0.5f);
                            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                            windowManager.getDefaultDisplay().getWidth();
                            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(widthPx, heightPx,
                                    TYPE_APPLICATION_OVERLAY,
                                    FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_WATCH_OUTSIDE_TOUCH,
                                    PixelFormat.TRANSLUCENT);
                            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                            // Checked again because the banner may be stopped between posting and
                            // running.
                            if (ongoingCallNotificationView != null) {
                                // This same params object is captured by the drag listener below,
                                // so later moves change the small window's offset, which starts
                                // again from the anchor.
                                ongoingCallNotificationView.setLayoutParams(layoutParams);
                                isNotificationViewVisible = true;
                                windowManager.updateViewLayout(ongoingCallNotificationView, layoutParams);


                                minimisedCallerView.setOnTouchListener(new View.OnTouchListener() {
                                    private int initialX;
                                    private int initialY;
                                    private float initialTouchX;
                                    private float initialTouchY;
                                    private long touchStartTime;
                                    private static final int CLICK_THRESHOLD = 10;
                                    private static final long CLICK_TIME_THRESHOLD = 200;

                                    @Override
                                    public boolean onTouch(View view, MotionEvent event) {
                                        switch (event.getAction()) {
                                            case MotionEvent.ACTION_DOWN:
                                                initialY = layoutParams.y;
                                                initialX = layoutParams.x;
                                                initialTouchY = event.getRawY();
                                                initialTouchX = event.getRawX();
                                                touchStartTime = System.currentTimeMillis();
                                                return true;

                                            case MotionEvent.ACTION_UP:
                                                long touchDuration = System.currentTimeMillis() - touchStartTime;
                                                float endX = event.getRawX();
                                                float endY = event.getRawY();

                                                if (Math.abs(endX - initialTouchX) < CLICK_THRESHOLD &&
                                                        Math.abs(endY - initialTouchY) < CLICK_THRESHOLD &&
                                                        touchDuration < CLICK_TIME_THRESHOLD) {

                                                    // A tap on the bar goes through performClick to the
                                                    // click listener below, which expands the banner
                                                    // again.
                                                    view.performClick();
                                                }
                                                return true;

                                            case MotionEvent.ACTION_MOVE:
                                                int deltaX = (int) (event.getRawX() - initialTouchX);
                                                int deltaY = (int) (event.getRawY() - initialTouchY);
                                                layoutParams.y = initialY + deltaY;
                                                layoutParams.x = initialX + deltaX;
                                                windowManager.updateViewLayout(ongoingCallNotificationView, layoutParams);
                                                return true;

                                            default:
                                                return false;
                                        }
                                    }
                                });

                                // The window is removed and the view nulled so that
                                // showOngoingNotification's guard passes; it then inflates a new
                                // full banner, re-reads the theme and schedules a new collapse
                                // timer.
                                minimisedCallerView.setOnClickListener(view -> {
                                    windowManager.removeView(ongoingCallNotificationView);
                                    ongoingCallNotificationView = null;
                                    showOngoingNotification(image, callerName, baseTime, callService, appThemeColor,nonThemeColor);
                                });
                                minimisedCallerPersonName.setTextColor(nonThemeColor);
                                minimisedCallerPersonName.setText(callerName);
                                // Works like the full banner's end button: remove the window
                                // first, then end all calls.
                                minimisedCallerEndCallButton.setOnClickListener(view -> {
                                    if (ongoingCallNotificationView != null) {
                                        stopOngoingNotification();
                                        callService.endAllCalls(callService.currentCall);
                                        Toast.makeText(getApplicationContext(), "Call ended", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }
            }
            catch (Exception ignored) {}
            // Reset because the expanded banner is built with its route list closed, so the next
            // speaker tap should open it rather than close it.
            isCallAudioTypeVisible = false;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed; a recreated service shows no
        // banner until showOngoingNotification is called again.
        return START_STICKY;
    }


    /**
     * Gives bound components in the same process a direct reference to the running service.
     */
    public class MyBinder extends Binder {
        public OngoingCallNotificationService getService() {
            return  OngoingCallNotificationService.this;
        }
    }
}
