/*
 * Draws an incoming-call banner as an overlay window above other apps, offering answer, decline,
 * tap-to-open and swipe-up dismissal. onStartCommand keeps the launch intent's SIM extras and
 * shows the banner. The banner reads the current call and the caller's name from the live
 * CallService instance. A non-null floatingView means the banner is on screen. Every path that
 * removes the view, including the call-state callback that catches an answer made elsewhere, sets
 * it back to null so that a later start can show it again.
 */
package com.velvatia.studios.ndial.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.telecom.Call;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.handlingcalls.IncomingCall;
import com.velvatia.studios.ndial.handlingcalls.OngoingCall;

public class IncomingCallBanner extends Service {

    private WindowManager windowManager;
    /**
     * A null value means the banner is hidden. showFloatingView checks it so that repeated starts
     * do not add a second window.
     */
    private View floatingView;
    /**
     * Kept in step with floatingView so that a bound client can tell whether the banner is
     * showing.
     */
    public boolean isNotificationViewVisible = false;
    private GestureDetector gestureDetector;
    /**
     * Reset on every new banner and set by the answer button. It keeps the state callback from
     * opening OngoingCall a second time.
     */
    private boolean isCallAccepted = false;
    // Keeps the SIM extras CallService starts the banner with, for the IncomingCall a tap opens.
    private Intent simExtras = new Intent();

    /**
     * Bound clients use this to reach the running instance directly.
     */
    private final IBinder binder = new MyIncomingCallBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class MyIncomingCallBinder extends Binder {
        public IncomingCallBanner getService() {
            return IncomingCallBanner.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A null intent leaves the extras from the previous start in place.
            simExtras = intent;
        }
        showFloatingView();

        // START_NOT_STICKY: the system does not restart the service after it is killed, since a
        // restart would show the banner with no call to show. A call added again starts it anew.
        return START_NOT_STICKY;
    }

    /**
     * Also callable through the binder. After the first show, a further call while the banner is
     * visible changes nothing.
     */
    public void showFloatingView() {
        if (floatingView == null) {
            isCallAccepted = false;
            SharedPreferences uiModeSettings = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
            String appTheme = uiModeSettings.getString("AppTheme", null);

            int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (appTheme != null) {
                if (appTheme.equals("light")) {
                    floatingView = LayoutInflater.from(this).inflate(R.layout.notification_caller_layout_light_theme, null);
                } else {
                    floatingView = LayoutInflater.from(this).inflate(R.layout.notification_caller_layout, null);
                }
            } else {
                if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                    floatingView = LayoutInflater.from(this).inflate(R.layout.notification_caller_layout, null);
                } else {
                    floatingView = LayoutInflater.from(this).inflate(R.layout.notification_caller_layout_light_theme, null);
                }
            }

            // FLAG_NOT_FOCUSABLE keeps key input and focus with the app underneath.
            // FLAG_NOT_TOUCH_MODAL lets touches outside the banner reach that app, and
            // FLAG_WATCH_OUTSIDE_TOUCH reports them to the banner as outside events.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // A TYPE_APPLICATION_OVERLAY window can only be added when the app holds the
            // draw-over-other-apps permission.
            windowManager.addView(floatingView, layoutParams);
            isNotificationViewVisible = true;

            handlingCallerUIElements();
        }
    }

    /**
     * Fills in the caller's name and number, registers the call-state callback, and wires up tap,
     * answer, decline and swipe. It needs floatingView already added, because every lookup reads
     * from it.
     */
    private void handlingCallerUIElements() {
        LinearLayout notificationLayout = floatingView.findViewById(R.id.notificationCallerLinearLayout);
        TextView callerName = floatingView.findViewById(R.id.notificationCallerNameTextView);
        TextView callerNumber = floatingView.findViewById(R.id.notificationCallerNumberTextView);
        ImageButton callerAnswer = floatingView.findViewById(R.id.notificationCallerAnswerButton);
        ImageButton callerDecline = floatingView.findViewById(R.id.notificationCallerDeclineButton);

        // Requires a live CallService instance with a non-null currentCall.
        CallService callService = CallService.getInstance();

        // A withheld number has no handle; it shows no number and the name "Unknown".
        String number = CallService.getNumberFromCall(callService.currentCall);
        String contactName = callService.getContactNameFromNumber(number);

        // This callback catches the call becoming active when it is answered elsewhere.
        // isCallAccepted stops OngoingCall from being started a second time after the banner's
        // answer button. A callback is registered on every show and stays, so it acts only while
        // the banner is shown.
        callService.currentCall.registerCallback(new Call.Callback() {
            @Override
            public void onStateChanged(Call call, int state) {
                super.onStateChanged(call, state);
                if (state == Call.STATE_ACTIVE) {
                    if (!isCallAccepted && floatingView != null) {
                        Intent startOngoingCallIntent = new Intent(getApplicationContext(), OngoingCall.class);
                        startOngoingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startOngoingCallIntent);

                        if (floatingView != null) {
                            windowManager.removeView(floatingView);
                            floatingView = null;
                            isNotificationViewVisible = false;
                        }
                    }
                }
            }
        });

        // A null or empty name falls back to "Unknown".
        if (contactName != null && !TextUtils.isEmpty(contactName)) {
            callerName.setText(contactName);
        } else {
            callerName.setText("Unknown");
        }
        callerNumber.setText(number);

        notificationLayout.setOnClickListener(view -> {
            // The stored SIM extras are copied on, so IncomingCall receives what CallService
            // passed to the banner.
            Intent notificationCall = new Intent(this, IncomingCall.class);
            notificationCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationCall.putExtras(simExtras);
            startActivity(notificationCall);
            Intent intent = new Intent(this, IncomingCallBanner.class);
            // stopService does not remove the overlay by itself, so the view is removed explicitly
            // on the next line.
            stopService(intent);
            stopIncomingNotification();
        });

        callerAnswer.setOnClickListener(view -> {
            // isCallAccepted is set right after answering, before the call can turn active, so the
            // state callback skips its own OngoingCall launch.
            callService.answerCall();
            isCallAccepted = true;

            Intent startOngoingCallIntent = new Intent(this, OngoingCall.class);
            startOngoingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startOngoingCallIntent);
            // The IncomingCall left under the banner is finished, so its ACTIVE callback does not
            // start OngoingCall a second time.
            if (IncomingCall.getInstance() != null) {
                IncomingCall.getInstance().finish();
            }

            if (floatingView != null) {
                windowManager.removeView(floatingView);
                floatingView = null;
                isNotificationViewVisible = false;
            }
        });

        callerDecline.setOnClickListener(view -> {
            // The view is removed directly, so the stopIncomingNotification call after it finds
            // floatingView null and does nothing.
            callService.declineCall();
            if (floatingView != null) {
                windowManager.removeView(floatingView);
                floatingView = null;
                isNotificationViewVisible = false;
            }
            stopIncomingNotification();
        });

        Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out);

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Upward travel over 100 pixels at a vertical speed over 100 pixels per second
                // dismisses the banner. For example, pressing at y=300 and lifting at y=150
                // travels 150 pixels; pressing at y=150 and lifting at y=300 is a downward fling
                // and is ignored.
                if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 100) {
                    // stopIncomingNotification removes the view straight after the animation
                    // starts.
                    floatingView.startAnimation(slideUpAnimation);
                    stopService(new Intent(getApplicationContext(), IncomingCallBanner.class));
                    stopIncomingNotification();
                    return true;
                }
                return false;
            }
        });

        // Every event reaches the detector; those it does not use, such as a tap, go on to the
        // click listener.
        notificationLayout.setOnTouchListener((view, motionEvent) -> {
            return gestureDetector.onTouchEvent(motionEvent);
        });
    }

    /**
     * Safe to call again: once floatingView is null it does nothing.
     */
    public void stopIncomingNotification() {
        if (floatingView != null) {
            windowManager.removeView(floatingView);
            floatingView = null;
            isNotificationViewVisible = false;
        }
    }
}
