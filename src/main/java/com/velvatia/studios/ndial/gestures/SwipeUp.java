/*
 * Turns an upward fling into opening the settings dialog. onFling measures how far the finger
 * moved between the down and up events. When that motion is mostly vertical, upward, and past both
 * 100 thresholds, it shows a new SettingsPage through the FragmentManager given to the
 * constructor.
 */
package com.velvatia.studios.ndial.gestures;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentManager;

import com.velvatia.studios.ndial.customdialogs.SettingsPage;

public class SwipeUp extends GestureDetector.SimpleOnGestureListener {
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;
    private final FragmentManager fragmentManager;

    public SwipeUp(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling with no starting event cannot be measured, so it is left unhandled.
        if (e1 == null) return false;

        // Screen Y grows downward, so an upward swipe gives a negative diffY, e.g. from 500 to 300
        // is -200.
        float diffY = e2.getY() - e1.getY();
        float diffX = e2.getX() - e1.getX();

        // Detect swipe up
        if (Math.abs(diffY) > Math.abs(diffX) &&
                Math.abs(diffY) > SWIPE_THRESHOLD &&
                Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD &&
                diffY < 0) { // Swipe Up

            // Open the settings page dialog
            showSettingsPageDialog();
            return true;
        }

        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Always return true to capture the touch event
        return true;
    }

    private void showSettingsPageDialog() {
        SettingsPage settingsPage = new SettingsPage();
        settingsPage.show(fragmentManager, "SettingsPageDialog");
    }
}
