/*
 * Posts one missed-call notification for a telecom Call, naming the caller by contact name, raw
 * number or "Unknown". The method resolves the caller through CallService, registers the
 * high-importance channel, builds a tap action that opens the call log screen, and posts only once
 * POST_NOTIFICATIONS is granted. Because the notification id is fixed at 1, a later missed call
 * replaces the one still shown instead of stacking beside it.
 */
package com.velvatia.studios.ndial.helper;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telecom.Call;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.CallLogs;
import com.velvatia.studios.ndial.services.CallService;

public class IncomingNotificationHelper {

    // Missed Call Notification Channel
    private static final String CHANNEL_ID = "missed_calls_channel";
    /**
     * Channel name and description appear to the user in the system notification settings for this
     * app.
     */
    private static final String CHANNEL_NAME = "Missed Calls";
    private static final String CHANNEL_DESCRIPTION = "This is Missed Call channel";

    /**
     * Works only through side effects: the channel is registered before the permission check, so
     * it exists even when nothing is posted.
     */
    public static  void createMissedCallNotification(Context context, Call call) {
        Log.d("NotificationHelper", "Creating missed call notification");
        // A handle of "tel:5551234" yields "5551234". A withheld number has no handle.
        String number = CallService.getNumberFromCall(call);
        String contactName = CallService.getInstance().getContactNameFromNumber(number);
        // Fall back to the raw number when no contact matches, and to "Unknown" without a number
        String callerName = contactName != null ? contactName : !number.isEmpty() ? number : "Unknown";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);



        // Notification Channel
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(CHANNEL_DESCRIPTION);
        // Registering an existing channel id again is allowed, so calling this on every missed
        // call is harmless; once created, the channel's importance is kept by the system.
        notificationManager.createNotificationChannel(channel);

        // Call logs screen
        Intent intent = new Intent(context, CallLogs.class);
        // NEW_TASK is needed because the context may not be an Activity; CLEAR_TASK drops any
        // existing task so the call log screen opens as its root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with an equal intent makes the system reuse one PendingIntent for every
        // notification; FLAG_IMMUTABLE is required on newer Android releases when no mutability
        // flag is given.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );


        // Build Notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent) // Set the PendingIntent
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Missed Calls")
                .setContentText("You have missed calls from " + callerName)
                .setAutoCancel(true);

        // Check for permissions
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the notification is dropped and only this log line records
            // it.
            Log.e("NotificationHelper", "Missing POST_NOTIFICATIONS permission");
            return;
        }
        // Id 1 is shared by every missed call, so the newest caller's text overwrites the previous
        // notification.
        NotificationManagerCompat
                .from(context)
                .notify(1, notificationBuilder.build());
    }
}
