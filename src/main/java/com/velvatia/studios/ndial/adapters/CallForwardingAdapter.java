/*
 * Lists contacts as name and number rows on the CallForwarding screen. Binding colours the text
 * from the stored "AppTheme" value, or from the system night mode when none is stored, and builds
 * the display name from the first and last names. A tap first checks for a TelephonyManager and
 * the CALL_PHONE permission, then sends the forwarding request. The USSD callbacks run on the main
 * thread: one saves the number under "forwardCallsTo" and closes the screen, and the other shows a
 * failure toast.
 */
package com.velvatia.studios.ndial.adapters;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.CallForwarding;

import java.util.ArrayList;

/**
 * Shows contacts to pick a call-forwarding target. A tap sends the forwarding code to the network
 * and saves the number once the network accepts it.
 */
public class CallForwardingAdapter extends RecyclerView.Adapter<CallForwardingAdapter.ViewHolder> {
    /**
     * This is the hosting Activity. It supplies inflation, resources, preferences, the telephony
     * service and permission checks, and it is finished once forwarding succeeds.
     */
    CallForwarding callForwarding;
    /**
     * Rows to choose from, read by position. The adapter holds the caller's list reference.
     */
    ArrayList<NewContactsModelClass> predictiveContactsArrayList;

    public CallForwardingAdapter(CallForwarding callForwarding, ArrayList<NewContactsModelClass> predictiveContactsArrayList) {
        this.callForwarding = callForwarding;
        this.predictiveContactsArrayList = predictiveContactsArrayList;
    }

    @NonNull
    @Override
    public CallForwardingAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(callForwarding).
                inflate(R.layout.custom_recycler_item_designs, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CallForwardingAdapter.ViewHolder holder, int position) {
        holder.bindPredictiveContacts(predictiveContactsArrayList.get(position));
    }

    @Override
    public int getItemCount() {
        return predictiveContactsArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout contactsView;
        TextView personName;
        TextView personNumber;

        public ViewHolder(View itemView) {
            super(itemView);

            // The views are looked up by the dialpad predictive-contacts ids, so the shared
            // custom_recycler_item_designs layout must contain those ids.
            contactsView = itemView.findViewById(R.id.dialpadPredictiveContactsLinearLayout);
            personName = itemView.findViewById(R.id.dialpadPredictiveContactsPersonName);
            personNumber = itemView.findViewById(R.id.dialpadPredictiveContactsPersonNumber);
        }

        /**
         * The four theme branches differ only in text colour. The light colour is used for a
         * stored "light", or for a light system mode when nothing is stored, and white otherwise.
         * Name and number are filled the same way in every branch.
         */
        public void bindPredictiveContacts(NewContactsModelClass predictiveContactsData) {
            contactsView.setVisibility(View.VISIBLE);
            String currentAppTheme;
            SharedPreferences preferences = callForwarding.getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);

            //method to check if it's the device's dark/light mode
            int uiMode = callForwarding.getResources().getConfiguration().uiMode;
            // Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits, so the test
            // ignores the other mode flags.
            int currentThemeMode = uiMode & Configuration.UI_MODE_NIGHT_MASK;
            boolean isDarkMode = (currentThemeMode == Configuration.UI_MODE_NIGHT_YES);

            if (predictiveContactsData != null) {
                currentAppTheme = preferences.getString("AppTheme", null);

                if (currentAppTheme != null) {
                    if (currentAppTheme.equals("light")) {
                        personName.setTextColor(callForwarding.getResources().getColor(R.color.light_theme_text_color, null));
                        personNumber.setTextColor(callForwarding.getResources().getColor(R.color.light_theme_text_color, null));

                        // A last name that is null or empty gives the first name alone. Otherwise
                        // the two names are joined with one space, so first "Ana" and last "Ruiz"
                        // show as "Ana Ruiz".
                        if(predictiveContactsData.getContactLastName() != null && !TextUtils.isEmpty(predictiveContactsData.getContactLastName())) {
                            String fullName = predictiveContactsData.getContactFirstName() + " " + predictiveContactsData.getContactLastName();
                            personName.setText(fullName);
                        } else {
                            personName.setText(predictiveContactsData.getContactFirstName());
                        }

                        personNumber.setText(predictiveContactsData.getContactPhoneNumber());
                    } else {
                        personName.setTextColor(callForwarding.getResources().getColor(R.color.white, null));
                        personNumber.setTextColor(callForwarding.getResources().getColor(R.color.white, null));

                        if(predictiveContactsData.getContactLastName() != null && !TextUtils.isEmpty(predictiveContactsData.getContactLastName())) {
                            String fullName = predictiveContactsData.getContactFirstName() + " " + predictiveContactsData.getContactLastName();
                            personName.setText(fullName);
                        } else {
                            personName.setText(predictiveContactsData.getContactFirstName());
                        }

                        personNumber.setText(predictiveContactsData.getContactPhoneNumber());
                    }
                } else {
                    if (isDarkMode) {
                        personName.setTextColor(callForwarding.getResources().getColor(R.color.white, null));
                        personNumber.setTextColor(callForwarding.getResources().getColor(R.color.white, null));

                        if(predictiveContactsData.getContactLastName() != null && !TextUtils.isEmpty(predictiveContactsData.getContactLastName())) {
                            String fullName = predictiveContactsData.getContactFirstName() + " " + predictiveContactsData.getContactLastName();
                            personName.setText(fullName);
                        } else {
                            personName.setText(predictiveContactsData.getContactFirstName());
                        }

                        personNumber.setText(predictiveContactsData.getContactPhoneNumber());
                    } else {
                        personName.setTextColor(callForwarding.getResources().getColor(R.color.light_theme_text_color, null));
                        personNumber.setTextColor(callForwarding.getResources().getColor(R.color.light_theme_text_color, null));

                        if(predictiveContactsData.getContactLastName() != null && !TextUtils.isEmpty(predictiveContactsData.getContactLastName())) {
                            String fullName = predictiveContactsData.getContactFirstName() + " " + predictiveContactsData.getContactLastName();
                            personName.setText(fullName);
                        } else {
                            personName.setText(predictiveContactsData.getContactFirstName());
                        }

                        personNumber.setText(predictiveContactsData.getContactPhoneNumber());
                    }
                }

                // The listener captures the contact bound at this time, and each rebind replaces
                // it, so a recycled row forwards to its current contact.
                contactsView.setOnClickListener(view -> {
                    // The service is fetched on each tap. If it is unavailable, the tap does
                    // nothing.
                    TelephonyManager telephonyManager = (TelephonyManager) callForwarding.getSystemService(Context.TELEPHONY_SERVICE);

                    if (telephonyManager != null) {
                        // sendUssdRequest needs CALL_PHONE. Without it the tap returns quietly
                        // without saving the number, and the screen stays open.
                        if (ActivityCompat.checkSelfPermission(callForwarding, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }

                        // A main-looper Handler makes the USSD callbacks, which finish the screen
                        // and show the Toast, run on the UI thread.
                        Handler handler = new Handler(Looper.getMainLooper());

                        // "*21*<number>#" is the USSD code that enables unconditional call forwarding
                        telephonyManager.sendUssdRequest("*21*" + predictiveContactsData.getContactPhoneNumber() + "#", new TelephonyManager.UssdResponseCallback() {
                            // The response text is not inspected. Any reply stores the number in
                            // the same NDialSettingsPage preferences that the theme is read from,
                            // and apply() writes it in the background.
                            @Override
                            public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                                super.onReceiveUssdResponse(telephonyManager, request, response);
                                // The number is saved only when the network accepts the request.
                                preferences.edit().putString("forwardCallsTo", predictiveContactsData.getContactPhoneNumber()).apply();

                                // Finishing returns to the previous screen. The transition call
                                // right after it plays no enter animation and fades the closing
                                // screen out.
                                callForwarding.finish();
                                callForwarding.overridePendingTransition(0, R.anim.fade_out);
                            }

                            // failureCode is not inspected, so every failure shows the same short
                            // toast.
                            @Override
                            public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
                                super.onReceiveUssdResponseFailed(telephonyManager, request, failureCode);
                                // Nothing is saved and the screen stays open, so another contact
                                // can be tried.
                                Toast.makeText(callForwarding, "Call forwarding failed!", Toast.LENGTH_SHORT).show();
                            }
                        }, handler);
                    }
                });
            }
        }
    }
}
