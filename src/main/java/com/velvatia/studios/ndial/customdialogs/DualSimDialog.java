/*
 * Lets the user pick which of two SIM accounts places a call to one number, and can save that pick
 * as the default that DualNumbersDialog reads. The constructor picks a layout by theme, reads the
 * three SIM preference keys into fields, then wires the two SIM rows and a remember toggle.
 * Tapping a SIM row dials on that account and dismisses the dialog. If the toggle was switched on
 * first, the row also writes its own key and removes the other keys that were present at
 * construction.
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
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.velvatia.studios.ndial.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DualSimDialog extends Dialog{

    /**
     * This is the number to dial; it is passed unchanged to placeCall from either SIM row.
     */
    String phoneNumber;
    /**
     * These hold the three preference keys as they were read once in initializingElements; null
     * means the key was absent then. The SIM handlers use them only to decide which other keys to
     * remove.
     */
    String simOneChoice, simTwoChoice, simAlwaysAskChoice;
    SharedPreferences sharedPreferences;
    /**
     * The flag belongs to each instance and starts off, so a new dialog never inherits an earlier
     * toggle; only the remember button changes it.
     */
    private boolean isRememberMyChoiceEnabled = false;

    public DualSimDialog(@NonNull Context context, String phoneNumber) {
        super(context);
        this.phoneNumber = phoneNumber;
        init();
    }

    private void init() {

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);
        String theme = sharedPreferences.getString("AppTheme", null);
        int currentNightMode = (getContext().getResources().getConfiguration().uiMode) & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDarkThemeOn = (currentNightMode == Configuration.UI_MODE_NIGHT_YES);

        // Any stored AppTheme other than "light" selects the dark layout; when nothing is stored,
        // the system night mode decides.
        if(theme != null){
            if(theme.equals("light")){
                setContentView(R.layout.dual_sim_dialog_light_theme);
            }
            else{
                setContentView(R.layout.dual_sim_dialog);
            }
        }
        else{
            if(isDarkThemeOn){
                setContentView(R.layout.dual_sim_dialog);
            }
            else{
                setContentView(R.layout.dual_sim_dialog_light_theme);
            }
        }
        Objects.requireNonNull(getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.CENTER);
        // Creating the dialog here lets the preference reads and listener setup below run inside
        // the constructor.
        create();

        // This must run before handleUIElements, because its click handlers use sharedPreferences
        // and the three choice fields.
        initializingElements();
        handleUIElements();
    }

    private void initializingElements(){

        sharedPreferences = getContext().getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);
        simOneChoice = sharedPreferences.getString("setSimOneDefault", null);
        simTwoChoice = sharedPreferences.getString("setSimTwoDefault", null);
        simAlwaysAskChoice = sharedPreferences.getString("setSimAlwaysAsk", null);

    }

    private void handleUIElements() {
        // app_theme_color marks the toggle or the chosen SIM as on, and white marks the toggle as
        // off.
        int colorEnabled = getContext().getResources().getColor(R.color.app_theme_color, null);
        int colorDisabled = getContext().getResources().getColor(R.color.white, null);

        LinearLayout dialogSimSelectionSIMOneLayout = findViewById(R.id.simSelectionIDOne);
        LinearLayout dialogSimSelectionSIMTwoLayout = findViewById(R.id.simSelectionIDTwo);
        LinearLayout dialogSimRememberChoiceButton = findViewById(R.id.simRememberChoiceButton);

        TextView sim0Text = findViewById(R.id.simOneTextView);
        TextView sim1Text = findViewById(R.id.simTwoTextView);

        CardView dialogSimSelectionSimOneSelector = findViewById(R.id.dialogSimSelectionSimOneSelector);
        CardView dialogSimSelectionSimTwoSelector = findViewById(R.id.dialogSimSelectionSimTwoSelector);
        CardView rememberChoiceSelector = findViewById(R.id.dialogSimSelectionAlwaysAskSelector);

        List<PhoneAccountHandle> simAccounts = getSIMAccounts();
        // With fewer than two call-capable accounts, the SIM rows get no listeners and keep their
        // layout text, so only the remember toggle responds.
        if(simAccounts.size() > 1){
            sim0Text.setText(getSIMLabel(simAccounts.get(0)));
            sim1Text.setText(getSIMLabel(simAccounts.get(1)));
            dialogSimSelectionSIMOneLayout.setOnClickListener(view -> {
                if(isRememberMyChoiceEnabled){
                    dialogSimSelectionSimOneSelector.setCardBackgroundColor(colorEnabled);
                    // Only whether the key is present matters to DualNumbersDialog, so "true" is
                    // just a marker. For example, if setSimAlwaysAsk was stored at construction
                    // and remember is on, tapping SIM one saves setSimOneDefault and removes
                    // setSimAlwaysAsk, so the next call from DualNumbersDialog goes straight out
                    // on the first account.
                    sharedPreferences.edit().putString("setSimOneDefault", "true").apply();

                    if(simTwoChoice != null){
                        sharedPreferences.edit().remove("setSimTwoDefault").apply();
                    }
                    if(simAlwaysAskChoice != null){
                        sharedPreferences.edit().remove("setSimAlwaysAsk").apply();
                    }
                }
                // The call is placed whether or not remember is on; the card colour above only
                // shows that the choice was saved.
                placeCall(phoneNumber, simAccounts.get(0));
                dismiss();
            });

            dialogSimSelectionSIMTwoLayout.setOnClickListener(view -> {
                if(isRememberMyChoiceEnabled){
                    dialogSimSelectionSimTwoSelector.setCardBackgroundColor(colorEnabled);
                    // This mirrors the SIM one branch: it saves the second account as the default
                    // and removes the other keys found at construction.
                    sharedPreferences.edit().putString("setSimTwoDefault", "true").apply();

                    if(simOneChoice != null){
                        sharedPreferences.edit().remove("setSimOneDefault").apply();
                    }
                    if(simAlwaysAskChoice != null){
                        sharedPreferences.edit().remove("setSimAlwaysAsk").apply();
                    }
                }
                // Index 1 is in range because these listeners are attached only when there are at
                // least two accounts.
                placeCall(phoneNumber, simAccounts.get(1));
                dismiss();
            });
        }

        // Toggles whether the next SIM tap is saved. rememberChoiceSelector shows the
        // state in colorEnabled or colorDisabled.
        dialogSimRememberChoiceButton.setOnClickListener(view -> {
            if(!isRememberMyChoiceEnabled) {
                rememberChoiceSelector.setCardBackgroundColor(colorEnabled);
                isRememberMyChoiceEnabled = true;
            }
            else{
                rememberChoiceSelector.setCardBackgroundColor(colorDisabled);
                isRememberMyChoiceEnabled = false;
            }
        });
    }

    @SuppressLint("HardwareIds")
    private CharSequence getSIMLabel(PhoneAccountHandle phoneAccountHandle){
        // Returns the account's label for the row text, or the fixed text "SIM" when the telecom
        // service is unavailable.
        TelecomManager telecomManager = (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
        if(telecomManager != null){
            PhoneAccount phoneAccount = telecomManager.getPhoneAccount(phoneAccountHandle);
            return phoneAccount.getLabel();
        }
        return "SIM";
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private List<PhoneAccountHandle> getSIMAccounts(){
        // This list is not filtered by SIM state; it returns every call-capable account, or a new
        // empty list when the service is missing.
        TelecomManager telecomManager = (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
        if(telecomManager != null){
            return telecomManager.getCallCapablePhoneAccounts();
        }
        return new ArrayList<>();
    }

    @SuppressLint("MissingPermission")
    private void placeCall(String phoneNumber, PhoneAccountHandle phoneAccountHandle) {
        // Whitespace and parentheses are removed only for the check; the tel: URI keeps the
        // number exactly as passed in.
        String sanitizedNo = phoneNumber.replaceAll("[\\s()]","");
        // Only a number that passes the global-number check is dialled, through the telecom
        // service with the chosen account in the extras; if the service is missing, the tap does
        // nothing and shows no message.
        if(PhoneNumberUtils.isGlobalPhoneNumber(sanitizedNo)){
            TelecomManager telecomManager = (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
            if(telecomManager != null){
                Uri uri = Uri.fromParts(PhoneAccount.SCHEME_TEL, phoneNumber, null);
                Bundle extras = new Bundle();
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
                telecomManager.placeCall(uri, extras);
            }
        }
        else{
            Toast.makeText(getContext(), "Invalid phone number", Toast.LENGTH_SHORT).show();
        }
    }
}
