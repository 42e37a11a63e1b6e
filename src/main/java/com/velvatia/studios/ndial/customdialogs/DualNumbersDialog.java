/*
 * Shows a dialog that offers two phone numbers for one contact and calls the one the user taps,
 * choosing the SIM account from settings stored in the NDialSettingsPage preferences. The
 * constructor picks a light or dark layout, sizes the window, finds the views and wires both rows.
 * Each tap lists the call-capable accounts, then either dials at once through the telecom service
 * or hands the number to DualSimDialog so the user can pick a SIM. This dialog dismisses itself
 * after every tap, including when no SIM is found.
 */
package com.velvatia.studios.ndial.customdialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.velvatia.studios.ndial.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DualNumbersDialog extends Dialog {

    /**
     * These views are looked up in initializeElements and stay null until it runs, so
     * handlingUIElements must be called after it.
     */
    TextView firstNumber, secondNumber;
    /**
     * These are the numbers passed to the constructor; each one is shown in its row and dialled
     * exactly as given when that row is tapped.
     */
    String firstNumberText, secondNumberText;
    LinearLayout firstMobileButton, secondMobileButton;

    /**
     * All setup happens inside the constructor, so the dialog is ready for show() as soon as
     * construction returns.
     */
    public DualNumbersDialog(@NonNull Context context, String firstNumberText, String secondNumberText) {
        super(context);
        this.firstNumberText = firstNumberText;
        this.secondNumberText = secondNumberText;
        init();
    }

    private void init() {

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);
        String theme = sharedPreferences.getString("AppTheme", null);
        // Masking uiMode keeps only its night bits; the system night state is used only when no
        // AppTheme value is stored.
        int currentNightMode = (getContext().getResources().getConfiguration().uiMode) & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDarkThemeOn = (currentNightMode == Configuration.UI_MODE_NIGHT_YES);

        // A stored AppTheme takes priority over the system mode: "light" selects the light layout
        // and "dark" the dark one.
        if(theme != null){
            if(theme.equals("light")){
                setContentView(R.layout.dual_numbers_call_layout_light_theme);
            }
            else if(theme.equals("dark")){
                setContentView(R.layout.dual_numbers_call_layout);
            }
        }
        else{
            if(isDarkThemeOn){
                setContentView(R.layout.dual_numbers_call_layout);
            }
            else{
                setContentView(R.layout.dual_numbers_call_layout_light_theme);
            }
        }

        // The window is full width, as tall as its content and centred; the transparent background
        // lets the layout's own shape show, and requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.CENTER);
        // Building the dialog up front lets the view lookups that follow run inside the
        // constructor instead of waiting for show().
        create();
        initializeElements();
    }

    private void initializeElements() {
        firstMobileButton = findViewById(R.id.dualNumberDialogFirstMobileButton);
        secondMobileButton = findViewById(R.id.dualNumberDialogSecondMobileButton);
        firstNumber = findViewById(R.id.dualNumberDialogFirstMobileTextView);
        secondNumber = findViewById(R.id.dualNumberDialogSecondMobileTextView);
        handlingUIElements();
    }

    private void handlingUIElements(){
        firstNumber.setText(firstNumberText);
        secondNumber.setText(secondNumberText);

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);

        firstMobileButton.setOnClickListener(view -> {
            // The preferences are read on each tap rather than at construction, so a default saved
            // through DualSimDialog's remember option applies to the next call. Only whether each
            // key is present is tested, not its value.
            String simOneDefaultPreference = sharedPreferences.getString("setSimOneDefault", null);
            String simTwoDefaultPreference = sharedPreferences.getString("setSimTwoDefault", null);
            String simAlwaysAskPreference = sharedPreferences.getString("setSimAlwaysAsk", null);

            // The list is empty when the SIM is not ready or the telecom service is missing.
            List<PhoneAccountHandle> simList = getSIMAccounts();

            // This dialog is built on every tap even when it is never shown; its constructor
            // inflates a layout and reads the same preferences.
            DualSimDialog dualSimDialog = new DualSimDialog(getContext(), firstNumberText);
            if(!simList.isEmpty()){
                // A single SIM is used directly; otherwise the stored SIM preference decides,
                // and with none stored the SIM choice is shown
                if(simList.size() == 1){
                    placeCall(firstNumberText, simList.get(0));
                }
                else if(simAlwaysAskPreference != null){
                    // Always-ask takes priority over both defaults. For example, with
                    // setSimAlwaysAsk and setSimOneDefault both stored and two accounts, the SIM
                    // choice is shown instead of dialling on the first account.
                    dualSimDialog.show();
                }
                else if(simOneDefaultPreference != null){
                    placeCall(firstNumberText, simList.get(0));
                }
                else if(simTwoDefaultPreference != null){
                    // Index 1 is in range because this branch is reached only when the list has at
                    // least two entries.
                    placeCall(firstNumberText, simList.get(1));
                }
                else{
                    dualSimDialog.show();
                }
            }
            else{
                Toast.makeText(getContext(), "No SIM card available", Toast.LENGTH_SHORT).show();
            }
            // This runs on every path, so this dialog closes even when DualSimDialog opens on top
            // of it or no SIM was found.
            dismiss();
        });

        // This uses the same decision chain as the first row, with secondNumberText passed to
        // every call and to DualSimDialog.
        secondMobileButton.setOnClickListener(view -> {
            String simOneDefaultPreference = sharedPreferences.getString("setSimOneDefault", null);
            String simTwoDefaultPreference = sharedPreferences.getString("setSimTwoDefault", null);
            String simAlwaysAskPreference = sharedPreferences.getString("setSimAlwaysAsk", null);

            List<PhoneAccountHandle> simList = getSIMAccounts();

            DualSimDialog dualSimDialog = new DualSimDialog(getContext(), secondNumberText);
            if(!simList.isEmpty()){
                if(simList.size() == 1){
                    placeCall(secondNumberText, simList.get(0));
                }
                else if(simAlwaysAskPreference != null){
                    dualSimDialog.show();
                }
                else if(simOneDefaultPreference != null){
                    placeCall(secondNumberText, simList.get(0));
                }
                else if(simTwoDefaultPreference != null){
                    placeCall(secondNumberText, simList.get(1));
                }
                else{
                    dualSimDialog.show();
                }
            }
            else{
                Toast.makeText(getContext(), "No SIM card available", Toast.LENGTH_SHORT).show();
            }
            dismiss();
        });
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private List<PhoneAccountHandle> getSIMAccounts(){
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Accounts are listed only when the default SIM reports SIM_STATE_READY; a missing service
        // or any other state returns a new empty list, which the click handlers treat as no SIM.
        if(telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY){
            TelecomManager telecomManager = (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
            if(telecomManager != null){
                return telecomManager.getCallCapablePhoneAccounts();
            }
        }
        return new ArrayList<>();
    }

    @SuppressLint("MissingPermission")
    private void placeCall(String phoneNumber, PhoneAccountHandle phoneAccountHandle) {
        // Whitespace and parentheses are stripped only for the validity check. The URI still
        // carries the number as given, so "+1 (555) 0100" is checked as "+15550100" but dialled
        // as given.
        String sanitizedNo = phoneNumber.replaceAll("[\\s()]","");
        if(PhoneNumberUtils.isGlobalPhoneNumber(sanitizedNo)){
            // The call is placed through the telecom service directly; if the service is missing,
            // nothing is dialled and no message is shown.
            TelecomManager telecomManager = (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
            if(telecomManager != null){
                Uri uri = Uri.fromParts(PhoneAccount.SCHEME_TEL, phoneNumber, null);
                Bundle extras = new Bundle();
                // This extra makes the call go out on the given SIM account rather than the system
                // default.
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
                telecomManager.placeCall(uri, extras);
            }
        }
        else{
            Toast.makeText(getContext(), "Invalid phone number", Toast.LENGTH_SHORT).show();
        }
    }

}
