/*
 * Lists call-log entries in a RecyclerView and groups them under day headers. onBindViewHolder
 * first fills the row through ViewHolder.bindCallLogsData. It then works out the row's day label
 * ("Today", "Yesterday" or a dd/MM/yyyy string) and shows the header only when that label differs
 * from the one getCategoryForPosition gives for the row above. The call button reads the
 * SIM-choice keys from the "NDialSettingsPage" preferences and checks airplane mode and
 * getSIMAccounts, then either dials through placeCall or shows DualSimDialog. The details button
 * opens CallLogsDetails with the entry and the name shown on the row.
 */
package com.velvatia.studios.ndial.adapters;

import static android.content.Context.MODE_PRIVATE;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.CallLogsDetails;
import com.velvatia.studios.ndial.customdialogs.DualSimDialog;
import com.velvatia.studios.ndial.modelclasses.CallLogsModelClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CallLogsAdapter extends RecyclerView.Adapter<CallLogsAdapter.ViewHolder> {
    /**
     * Activity used as the Context for inflating rows, reading resources and preferences, getting
     * system services, showing toasts and starting CallLogsDetails.
     */
    AppCompatActivity callLogs;
    /**
     * Row positions index straight into this list, and headers compare each row only with the row
     * above. A list whose entries for one day are not next to each other therefore shows that
     * day's header more than once.
     */
    public ArrayList<CallLogsModelClass> callLogsArrayList;

    /**
     * Keeps the caller's list by reference and rebinds every row, so all day headers are worked
     * out again against the new order.
     */
    public void updateList(ArrayList<CallLogsModelClass> newList) {
        callLogsArrayList = newList;
        notifyDataSetChanged(); // Notify the adapter that the data has changed
    }

    public CallLogsAdapter(AppCompatActivity callLogs, ArrayList<CallLogsModelClass> callLogsArrayList) {
        this.callLogs = callLogs;
        this.callLogsArrayList = callLogsArrayList;
    }

    @NonNull
    @Override
    public CallLogsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(callLogs).inflate(R.layout.call_log_recycler_items, parent, false);

        return new CallLogsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CallLogsAdapter.ViewHolder holder, int position) {
        // The entry is passed to the holder before the header logic, so the row content is set
        // even when the header is hidden.
        CallLogsModelClass callLogsData = callLogsArrayList.get(position);

        holder.bindCallLogsData(callLogsData);

        // getCallDateMillis must hold epoch milliseconds as decimal digits; anything else makes
        // parseLong throw NumberFormatException. A null entry falls back to time 0.
        long logTimeMillis = (callLogsData != null) ? Long.parseLong(callLogsData.getCallDateMillis()) : 0;

        String header;
        // logTime is built in the default time zone, so the day boundaries below follow the
        // device's local midnight.
        Calendar logTime = Calendar.getInstance();
        logTime.setTimeInMillis(logTimeMillis);

        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add carries into the year, so on the first day of a year "yesterday" is the
        // last day of the previous year and isSameDay still matches it.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        boolean isToday = isSameDay(logTime, today);
        boolean isYesterday = isSameDay(logTime, yesterday);

        if (isToday) {
            header = "Today";
        } else if (isYesterday) {
            header = "Yesterday";
        } else {
            // Entries older than yesterday get a zero-padded day/month/four-digit-year label. Two
            // entries from the same older day produce equal strings and so share one header.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            header = dateFormat.format(logTime.getTime());
        }

        // Position 0 always shows its header. For any later row, the label of the row above is
        // rebuilt and compared as a string. For example, rows 3 and 4 both from today give "Today"
        // twice, so row 4 hides its header.
        if (position != 0 && getCategoryForPosition(callLogsArrayList, position - 1).equals(header)) {
            holder.header.setVisibility(View.GONE);
        } else {
            // Both branches set visibility because holders are recycled. A holder whose header was
            // hidden for one row must be made visible again when it is reused for the first row of
            // a day.
            holder.header.setVisibility(View.VISIBLE);

            holder.header.setText(header);
        }
    }

    /**
     * Compares both year and day of year, so the same day of year in a different year does not
     * count as the same day.
     */
    private boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Repeats the label rules of onBindViewHolder so that both produce identical strings for the
     * same entry. If one set of rules changes without the other, the equals check in
     * onBindViewHolder fails and a header appears on every row.
     */
    private String getCategoryForPosition(List<CallLogsModelClass> callLogsArrayList, int position) {
        CallLogsModelClass item = callLogsArrayList.get(position);

        long timeMillis = Long.parseLong(item.getCallDateMillis());
        Calendar logTime = Calendar.getInstance();
        logTime.setTimeInMillis(timeMillis);

        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        boolean isToday = isSameDay(logTime, today);
        boolean isYesterday = isSameDay(logTime, yesterday);

        if (isToday) {
            return "Today";
        } else if (isYesterday) {
            return "Yesterday";
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            return dateFormat.format(logTime.getTime());
        }
    }


    @Override
    public int getItemCount() {
        return callLogsArrayList.size();
    }

    /**
     * Inner, non-static class, so its click handlers can reach callLogs and the adapter's
     * getSIMAccounts and placeCall.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout callLogView;
        ImageButton arrow;
        TextView personName;
        TextView callTypeAndTiming;
        LinearLayout callLogsCallButton;
        LinearLayout openCallLogsDetailsButton;
        /**
         * Day label above the row; onBindViewHolder decides whether it is shown.
         */
        TextView header;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            callLogView = itemView.findViewById(R.id.recyclerCallLogsLinearLayout);
            arrow = itemView.findViewById(R.id.callLogsArrowTowardsCallLogsDetailsButton);
            personName = itemView.findViewById(R.id.callLogsCallFromPersonNameTextView);
            callTypeAndTiming = itemView.findViewById(R.id.callLogsCallTypeAndTiming);
            callLogsCallButton = itemView.findViewById(R.id.callLogsCallButton);
            openCallLogsDetailsButton = itemView.findViewById(R.id.callLogsOpenCallDetailsScreenButton);
            header = itemView.findViewById(R.id.callLogsHeaderTextView12);
        }

        @SuppressLint({"SetTextI18n", "ResourceAsColor"})
        public void bindCallLogsData(CallLogsModelClass callLogsData) {
            if (callLogsData != null) {
                String phoneName = callLogsData.getContactName();
                String callType = callLogsData.getCallType();
                // The second line of the row is the call type and the last-call timing joined by
                // ", ".
                String callingDetails = callLogsData.getCallType() + ", " + callLogsData.getLastCallTiming();

                callLogView.setVisibility(View.VISIBLE);

                // Entries with a null or empty contact name show the number instead. The details
                // screen later receives this same displayed text.
                if (TextUtils.isEmpty(phoneName)) {
                    phoneName = callLogsData.getContactNumber();
                }
                personName.setText(phoneName);
                callTypeAndTiming.setText(callingDetails);

                int errorColor = callLogs.getResources().getColor(R.color.red, null);
                int textColor = callLogs.getResources().getColor(R.color.white, null);
                int hintColor = callLogs.getResources().getColor(R.color.hint_color, null);

                // Only the exact type "Missed Call" turns the arrow and both texts red. Any other
                // value, including null, takes the theme branch.
                if ("Missed Call".equals(callType)) {
                    arrow.setColorFilter(errorColor, PorterDuff.Mode.SRC_ATOP);
                    personName.setTextColor(errorColor);
                    callTypeAndTiming.setTextColor(errorColor);
                } else {
                    // A stored "AppTheme" value decides over the system setting: "light" colors
                    // all three views with the light-theme text color, and any other stored value
                    // gives white text with hint-colored details. Only when the key is absent does
                    // the system night-mode flag choose between these two schemes.
                    SharedPreferences sharedPreferences = callLogs.getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
                    String appTheme = sharedPreferences.getString("AppTheme", null);

                    boolean isDarkTheme = (callLogs.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

                    if (appTheme != null) {
                        if (appTheme.equals("light")) {
                            arrow.setColorFilter(callLogs.getResources().getColor(R.color.light_theme_text_color, null), PorterDuff.Mode.SRC_ATOP);
                            personName.setTextColor(callLogs.getResources().getColor(R.color.light_theme_text_color, null));
                            callTypeAndTiming.setTextColor(callLogs.getResources().getColor(R.color.light_theme_text_color, null));
                        } else {
                            arrow.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                            personName.setTextColor(textColor);
                            callTypeAndTiming.setTextColor(hintColor);
                        }
                    } else {
                        if (isDarkTheme) {
                            arrow.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                            personName.setTextColor(textColor);
                            callTypeAndTiming.setTextColor(hintColor);
                        } else {
                            arrow.setColorFilter(callLogs.getResources().getColor(R.color.light_theme_text_color, null), PorterDuff.Mode.SRC_ATOP);
                            personName.setTextColor(callLogs.getResources().getColor(R.color.light_theme_text_color, null));
                            callTypeAndTiming.setTextColor(callLogs.getResources().getColor(R.color.light_theme_text_color, null));
                        }
                    }
                }
            }

            // Set on every bind so a recycled holder dials the entry it currently shows. The
            // lambda captures this call's callLogsData.
            callLogsCallButton.setOnClickListener(view -> {
                SharedPreferences sharedPreferences = callLogs.getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);

                String simOneData = sharedPreferences.getString("setSimOneDefault", null);
                String simTwoData = sharedPreferences.getString("setSimTwoDefault", null);
                String simAlwaysAsk = sharedPreferences.getString("setSimAlwaysAsk", null);

                // Read on each tap; a missing setting defaults to 0, which counts as airplane mode
                // off.
                int airplaneModeState = Settings.Global.getInt(callLogs.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);

                boolean isAirplaneModeOn = airplaneModeState != 0;

                // Queried before the null check, so the SIM state is read even for a null entry.
                List<PhoneAccountHandle> callCapableAccounts = getSIMAccounts();

                if (callLogsData != null) {
                    if (isAirplaneModeOn) {
                        // Airplane mode is checked before the account list, so with both
                        // conditions true only this message appears.
                        Toast.makeText(callLogs, "Airplane mode is on!", Toast.LENGTH_SHORT).show();
                    } else if (callCapableAccounts.isEmpty()) {
                        Toast.makeText(callLogs, "There is no sim available!", Toast.LENGTH_SHORT).show();
                    } else {
                        // The dialog is built with the entry's number on every tap, but it is
                        // shown only in the two branches below that call show.
                        @SuppressLint("MissingInflatedId") DualSimDialog dualSimDialog = new DualSimDialog(callLogs, callLogsData.getContactNumber());

                        // The SIM keys are checked only for presence, not value. setSimAlwaysAsk
                        // wins over setSimOneDefault, which wins over setSimTwoDefault. Index 0
                        // and 1 follow the order getCallCapablePhoneAccounts returns. One account
                        // is always used; with more and no key set the SIM choice is shown.
                        if (simAlwaysAsk != null && callCapableAccounts.size() > 1) {
                            dualSimDialog.show();
                        } else {
                            if (simOneData != null) {
                                placeCall(callLogsData.getContactNumber(), callCapableAccounts.get(0));
                            } else if (simTwoData != null && callCapableAccounts.size() > 1) {
                                placeCall(callLogsData.getContactNumber(), callCapableAccounts.get(1));
                            } else if (callCapableAccounts.size() == 1) {
                                placeCall(callLogsData.getContactNumber(), callCapableAccounts.get(0));
                            } else {
                                dualSimDialog.show();
                            }
                        }
                    }
                }
            });

            // Passes the entry and the displayed name. Any exception while starting the activity
            // is caught and its message is shown as a toast instead.
            openCallLogsDetailsButton.setOnClickListener(view -> {
                try {
                    Intent intent = new Intent(callLogs, CallLogsDetails.class);
                    intent.putExtra("callLogsData", callLogsData);
                    intent.putExtra("ContactName", personName.getText().toString());

                    callLogs.startActivity(intent);

                    // Applies the slide animation to the entering screen and no animation to the
                    // leaving one.
                    callLogs.overridePendingTransition(R.anim.slide_left_to_right, 0);
                } catch (Exception e) {
                    Toast.makeText(callLogs, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns the call-capable accounts only when TelephonyManager reports the SIM state as READY.
     * In every other case it returns a new empty list, which the call button reports as "There is
     * no sim available!".
     */
    private List<PhoneAccountHandle> getSIMAccounts() {
        TelephonyManager telephonyManager = (TelephonyManager) callLogs.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            TelecomManager telecomManager = (TelecomManager) callLogs.getSystemService(Context.TELECOM_SERVICE);

            if (telecomManager != null) {
                return telecomManager.getCallCapablePhoneAccounts();
            }
        }

        return new ArrayList<>();
    }

    /**
     * Checks that the number is valid, then asks TelecomManager to dial through the chosen
     * account. For example, "(12) 34" is reduced to "1234" for the check, while the URI still
     * carries "(12) 34".
     */
    private void placeCall(String phoneNumber, PhoneAccountHandle sim) {
        // Whitespace and parentheses are removed only for the validity check. The tel URI is
        // built from the number exactly as passed.
        String number = phoneNumber.replaceAll("[\\s()]+", "");
        if (PhoneNumberUtils.isGlobalPhoneNumber(number)) {
            TelecomManager telecomManager = (TelecomManager) callLogs.getSystemService(Context.TELECOM_SERVICE);

            if (telecomManager != null) {
                // fromParts takes the number as the scheme-specific part of a "tel" URI; no
                // fragment is added.
                Uri phoneURI = Uri.fromParts("tel", phoneNumber, null);
                Bundle telephonyData = new Bundle();
                telephonyData.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, sim);

                telecomManager.placeCall(phoneURI, telephonyData);
            }
        } else {
            // An invalid number only produces this toast; no call is placed.
            Toast.makeText(callLogs, "Invalid phone number", Toast.LENGTH_SHORT).show();
        }
    }
}
