/*
 * Hosts the first-run screen that asks the user to make this app the default dialer, and also
 * takes ACTION_DIAL intents to pick a SIM and confirm a call. onCreate picks a light or dark
 * layout and handles a dial intent first. When a SIM choice or call confirmation dialog is left
 * open, its dismiss listener finishes the activity and then runs firstTimeInstallation.
 * firstTimeInstallation and the button listeners read mainButton and roleManager, so
 * elementsInitialization has to run before them. When the dialer role is held outside the settings
 * flow, the default quick messages are seeded once and CallLogs opens.
 */
package com.velvatia.studios.ndial.ndialguide;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.CallLogs;
import com.velvatia.studios.ndial.customdialogs.DualSimDialog;
import com.velvatia.studios.ndial.database.QuickMessagesDatabase;
import com.velvatia.studios.ndial.database.QuickMessagesOptionsDatabase;
import com.velvatia.studios.ndial.modelclasses.QuickMessagesModelClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

@RequiresApi(api = Build.VERSION_CODES.S)
public class NDialGuide extends AppCompatActivity {

    //SharedPreferences and Database
    SharedPreferences sharedPreferences, sharedPreferencesForQuickMessages;
    /**
     * Assigned in elementsInitialization. seedDefaultQuickMessages writes through it, so seeding
     * can only happen after initialization.
     */
    QuickMessagesDatabase quickMessagesDatabase;
    QuickMessagesOptionsDatabase quickMessagesOptionsDatabase;
    /**
     * Read from the "quickMessages" preferences and defaulting to true. seedDefaultQuickMessages
     * stores false under the same key once it has seeded.
     */
    boolean isQuickMessagingDefault;

    //Checkers
    RoleManager roleManager;
    /**
     * Non-null only when the launching intent carries the "accessRequestFromSettings" extra. It
     * switches both firstTimeInstallation and the close button to their settings behaviour.
     */
    String checkingRequestFromSettings;

    //Declarations of buttons and views
    ImageButton closeButton;
    /**
     * Serves as the role-request button; firstTimeInstallation rewrites its text, enabled state
     * and alpha to match whether the role is held.
     */
    Button mainButton;

    /**
     * Request code that onActivityResult matches to recognise the role-request result.
     */
    private static final int REQUEST_ID = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        // A stored "light" gives the light layout and any other stored value gives the dark one.
        // With nothing stored, the system night mode decides, so AppTheme null with night mode on
        // gives the dark layout.
        SharedPreferences settingsPreferences = getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);
        String appTheme = settingsPreferences.getString("AppTheme", null);
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (appTheme != null) {
            if (appTheme.equals("light")) {
                setContentView(R.layout.activity_ndial_guide_light_theme);
            } else {
                setContentView(R.layout.activity_ndial_guide_dark_theme);
            }
        } else {
            if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                setContentView(R.layout.activity_ndial_guide_dark_theme);
            } else {
                setContentView(R.layout.activity_ndial_guide_light_theme);
            }
        }

        // With EdgeToEdge the content draws behind the system bars, so the root is padded by their
        // insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        roleManager = ((RoleManager) getSystemService(ROLE_SERVICE));
        checkingRequestFromSettings = getIntent().getStringExtra("accessRequestFromSettings");
        Intent intent = getIntent();
        // Only a dial intent with data goes through the SIM and confirmation path; every other
        // launch goes straight to the guide setup below.
        if(Objects.equals(intent.getAction(), Intent.ACTION_DIAL)) {
            Uri data = intent.getData();
            if (data != null) {
                // For a "tel:12345" URI this yields "12345".
                String phoneNumber = data.getSchemeSpecificPart();
                boolean awaitingCallConfirmation = false;

                String alwaysAskSimSelection = settingsPreferences.getString("setSimAlwaysAsk", null);
                String simOneDefault = settingsPreferences.getString("setSimOneDefault", null);
                String simTwoDefault = settingsPreferences.getString("setSimTwoDefault", null);

                // A missing setting reads as 0, which counts as airplane mode off.
                boolean isAirplaneModeOn = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

                // The list is empty when the SIM is not ready, which takes the branch below.
                List<PhoneAccountHandle> simAccounts = getSIMAccounts();
                if (isAirplaneModeOn) {
                    Toast.makeText(this, "Airplane mode is on!", Toast.LENGTH_SHORT).show();
                } else if(simAccounts.isEmpty()) {
                    Toast.makeText(this, "There is no sim available!", Toast.LENGTH_SHORT).show();
                } else {
                    DualSimDialog dualSimDialog = new DualSimDialog(this, phoneNumber);

                    // SIM preferences only apply when more than one SIM is available
                    if (simAccounts.size() > 1) {
                        // With none of the three SIM preferences set, the SIM choice is shown too.
                        if (alwaysAskSimSelection != null || (simOneDefault == null && simTwoDefault == null)) {
                            dualSimDialog.setOnDismissListener(dialog -> {
                                finish();
                                firstTimeInstallation();
                            });
                            dualSimDialog.show();
                            awaitingCallConfirmation = true;
                        } else {
                            // If both defaults are stored, SIM one wins because it is tested
                            // first. If neither branch matches, no dialog is pending and the
                            // activity finishes below.
                            if (simOneDefault != null) {
                                confirmCall(phoneNumber, simAccounts.get(0));
                                awaitingCallConfirmation = true;
                            } else if (simTwoDefault != null) {
                                confirmCall(phoneNumber, simAccounts.get(1));
                                awaitingCallConfirmation = true;
                            }
                        }
                    }

                    // A single SIM skips every SIM preference and goes straight to confirmation.
                    if (simAccounts.size() == 1) {
                        confirmCall(phoneNumber, simAccounts.get(0));
                        awaitingCallConfirmation = true;
                    } else if (simAccounts.isEmpty()) {
                        Toast.makeText(this, "No SIM card available", Toast.LENGTH_SHORT).show();
                    }
                }
                // While a confirmation or SIM choice dialog is pending, the activity stays alive
                // to host it. The dialog's dismiss listener later calls finish and
                // firstTimeInstallation, so the return skips the call below.
                if (awaitingCallConfirmation) {
                    elementsInitialization();
                    return;
                }
                // finish does not return, so elementsInitialization and firstTimeInstallation
                // below still run on this path.
                finish();
            }
        }

        // Must come first so that firstTimeInstallation finds mainButton assigned.
        elementsInitialization();
        firstTimeInstallation();
    }

    /**
     * Binds the views, opens both quick message databases and loads the preferences. It ends by
     * attaching the button listeners, which need those views.
     */
    private void elementsInitialization() {
        mainButton = findViewById(R.id.tutorialBackButton);
        closeButton = findViewById(R.id.tutorialCloseButton);
        quickMessagesDatabase = new QuickMessagesDatabase(this);
        quickMessagesOptionsDatabase = new QuickMessagesOptionsDatabase(this);

        sharedPreferences = getSharedPreferences("ContactsDatabase", Context.MODE_PRIVATE);
        sharedPreferencesForQuickMessages = getSharedPreferences("quickMessages", Context.MODE_PRIVATE);
        // Defaults to true when nothing has been stored yet.
        isQuickMessagingDefault = sharedPreferencesForQuickMessages.getBoolean("isQuickMessagingDefault", true);

        handlingButtons();
    }

    /**
     * Does nothing when roleManager is null. In the settings flow it only greys out the button
     * once the role is held and leaves it as laid out otherwise. Outside settings, holding the
     * role seeds the quick messages and moves on to CallLogs; not holding it readies the button to
     * request the role.
     */
    private void firstTimeInstallation(){
        if (checkingRequestFromSettings != null) {
            if (roleManager != null) {
                if (roleManager.isRoleHeld(RoleManager.ROLE_DIALER)) {
                    mainButton.setText("N Dial is now the default phone app");
                    mainButton.setEnabled(false);
                    mainButton.setAlpha(0.5f);
                }
            }
        } else {
            if (roleManager != null) {
                if (roleManager.isRoleHeld(RoleManager.ROLE_DIALER)) {
                    seedDefaultQuickMessages();
                    startActivity(new Intent(NDialGuide.this, CallLogs.class));
                    // The 0 means CallLogs appears with no enter animation while this screen fades
                    // out.
                    overridePendingTransition(0, R.anim.fade_out);
                    finish();
                } else {
                    mainButton.setText(R.string.tutorial_set_as_default_title);
                    mainButton.setEnabled(true);
                    mainButton.setAlpha(1f);
                }
            }
        }
    }

    /**
     * Can be called again, as onActivityResult does, because each call replaces the previous
     * listeners. Outside settings, close uses finishAffinity, which ends every activity of this
     * task rather than only this one.
     */
    private void handlingButtons() {
        closeButton.setOnClickListener(view -> {
            if (checkingRequestFromSettings != null) {
                onBackPressed();
            } else {
                finishAffinity();
            }
        });
        mainButton.setOnClickListener(view -> {
            // Clicking while the role is already held does nothing.
            if (roleManager != null && !roleManager.isRoleHeld(RoleManager.ROLE_DIALER)) {
                Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
                startActivityForResult(intent, REQUEST_ID);

                // Runs as soon as the request screen is launched, without waiting for the result.
                // The stored flag that seeding clears keeps later calls from writing the messages
                // a second time.
                seedDefaultQuickMessages();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the role was granted, firstTimeInstallation either leaves for CallLogs or greys out
        // the button in the settings flow. If it was declined, only a toast is shown and the
        // button stays active for another try.
        if (requestCode == REQUEST_ID) {
            if (roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_DIALER)) {
                firstTimeInstallation();
                handlingButtons();
            } else {
                Toast.makeText(this, "User declined to set N:Dial as default phone app", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * getSimState reports on the default SIM, so any state other than ready returns an empty list.
     * Otherwise the list holds every call-capable account known to the telecom service.
     */
    private List<PhoneAccountHandle> getSIMAccounts() {
        List<PhoneAccountHandle> simAccounts = new ArrayList<>();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                simAccounts = telecomManager.getCallCapablePhoneAccounts();
            }
        }
        return simAccounts;
    }

    /**
     * The dismiss listener fires after OK, Cancel or a back press alike, so the activity finishes
     * whichever way the dialog closes. OK places the call before that dismissal happens.
     */
    private void confirmCall(String phoneNumber, PhoneAccountHandle phoneAccountHandle) {
        new AlertDialog.Builder(this)
                .setMessage("Call " + phoneNumber + "?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> placeCall(phoneNumber, phoneAccountHandle))
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> {
                    finish();
                    firstTimeInstallation();
                })
                .show();
    }

    private void placeCall(String phoneNumber, PhoneAccountHandle phoneAccountHandle) {
        TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager != null) {
            // fromParts keeps the number as the URI's scheme-specific part instead of parsing it,
            // so characters such as '#' stay in the number.
            Uri uri = Uri.fromParts("tel", phoneNumber, null);
            Bundle extras = new Bundle();
            // The account handle tells the telecom service which SIM to place the call on.
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
            telecomManager.placeCall(uri, extras);
        }
    }

    /**
     * Reassigns the sharedPreferences field from "ContactsDatabase" to "quickMessages", so later
     * reads through that field use this file.
     */
    private void seedDefaultQuickMessages() {
        sharedPreferences = getSharedPreferences("quickMessages", Context.MODE_PRIVATE);
        boolean isQuickMessagingEnabled = sharedPreferences.getBoolean("isQuickMessagingDefault", true);
        if (isQuickMessagingEnabled) {
            String quickMessageGroup = "";
            for(int i=0; i<10; i++) {
                // Only the last generated UUID survives the loop, and all ten messages share that
                // single group id.
                quickMessageGroup = UUID.randomUUID().toString();
            }
            // The four dice-icon entries go to QuickMessagesDatabase, and the six plus-icon
            // entries below go to QuickMessagesOptionsDatabase.
            QuickMessagesModelClass quickMessageOne = new QuickMessagesModelClass(quickMessageGroup, R.string.quick_messages_one, R.drawable.dice_icon);
            QuickMessagesModelClass quickMessageTwo = new QuickMessagesModelClass(quickMessageGroup, R.string.quick_messages_two, R.drawable.dice_icon);
            QuickMessagesModelClass quickMessageThree = new QuickMessagesModelClass(quickMessageGroup, R.string.quick_messages_three, R.drawable.dice_icon);
            QuickMessagesModelClass quickMessageFour = new QuickMessagesModelClass(quickMessageGroup, R.string.quick_messages_four, R.drawable.dice_icon);

            quickMessagesDatabase.writeQuickResponsesToDatabase(quickMessageOne);
            quickMessagesDatabase.writeQuickResponsesToDatabase(quickMessageTwo);
            quickMessagesDatabase.writeQuickResponsesToDatabase(quickMessageThree);
            quickMessagesDatabase.writeQuickResponsesToDatabase(quickMessageFour);

            QuickMessagesModelClass quickMessagesFive = new QuickMessagesModelClass(quickMessageGroup, R.string.quick_messages_five, R.drawable.plus_icon_quick_messages);
            QuickMessagesModelClass quickMessagesSix = new QuickMessagesModelClass(quickMessageGroup, R.string.quick_messages_six, R.drawable.plus_icon_quick_messages);
            QuickMessagesModelClass quickMessagesSeven = new QuickMessagesModelClass(quickMessageGroup, R.string.quick_messages_seven, R.drawable.plus_icon_quick_messages);
            QuickMessagesModelClass quickMessagesEight = new QuickMessagesModelClass(quickMessageGroup, R.string.quick_messages_eight, R.drawable.plus_icon_quick_messages);
            QuickMessagesModelClass quickMessagesNine = new QuickMessagesModelClass(quickMessageGroup, R.string.quick_messages_nine, R.drawable.plus_icon_quick_messages);
            QuickMessagesModelClass quickMessageTen = new QuickMessagesModelClass(quickMessageGroup, R.string.quick_messages_ten, R.drawable.plus_icon_quick_messages);

            quickMessagesOptionsDatabase.writeQuickResponsesOptionToDatabase(quickMessagesFive);
            quickMessagesOptionsDatabase.writeQuickResponsesOptionToDatabase(quickMessagesSix);
            quickMessagesOptionsDatabase.writeQuickResponsesOptionToDatabase(quickMessagesSeven);
            quickMessagesOptionsDatabase.writeQuickResponsesOptionToDatabase(quickMessagesEight);
            quickMessagesOptionsDatabase.writeQuickResponsesOptionToDatabase(quickMessagesNine);
            quickMessagesOptionsDatabase.writeQuickResponsesOptionToDatabase(quickMessageTen);

            // Clearing the flag limits seeding to once for as long as these preferences are kept.
            sharedPreferences.edit().putBoolean("isQuickMessagingDefault", false).apply();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The 0 gives the returning screen no enter animation, while this one leaves with back_in.
        overridePendingTransition(0, R.anim.back_in);
    }
}
