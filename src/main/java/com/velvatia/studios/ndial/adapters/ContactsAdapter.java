/*
 * Lists contacts in a RecyclerView with a letter header above the first contact of each initial.
 * Each bind resets and fills the row: name order from the "FirstToLast"/"LastToFirst" preferences,
 * the favorite star, and one theme color for name, arrow and header. The adapter then decides the
 * header through isFirstInCategory and hides rows whose two numbers are both null. Tapping the
 * name picks which number to dial: two numbers that differ in their digits open DualNumbersDialog,
 * while a single usable number goes through the SIM-preference rules to placeCall or
 * DualSimDialog. The details area opens UpdateContacts with the contact.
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

import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.UpdateContacts;
import com.velvatia.studios.ndial.customdialogs.DualNumbersDialog;
import com.velvatia.studios.ndial.customdialogs.DualSimDialog;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {
    /**
     * Activity used as the Context for inflating rows, reading preferences and resources, getting
     * telecom services, showing dialogs and toasts, and starting UpdateContacts.
     */
    AppCompatActivity contacts;
    /**
     * Headers compare each contact only with the one above. Contacts sharing an initial must be
     * next to each other, or that letter's header appears more than once.
     */
    public ArrayList<NewContactsModelClass> contactsArrayList;

    /**
     * Keeps the caller's list by reference and rebinds all rows, so headers and row visibility are
     * worked out again.
     */
    public void updateList(ArrayList<NewContactsModelClass> newList) {
        contactsArrayList = newList;
        notifyDataSetChanged(); // Notify the adapter that the data has changed
    }

    public ContactsAdapter(AppCompatActivity contacts, ArrayList<NewContactsModelClass> contactsArrayList) {
        this.contacts = contacts;
        this.contactsArrayList = contactsArrayList;
    }

    @NonNull
    @Override
    public ContactsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(contacts).inflate(R.layout.custom_recycler_item_designs, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactsAdapter.ViewHolder holder, int position) {
        NewContactsModelClass contactsData = contactsArrayList.get(position);

        // Binding runs first because bindContactsData makes the row visible again. The hide check
        // further down must run after it to take effect.
        holder.bindContactsData(contactsData, position);

        String contactFirstName = contactsData.getContactFirstName();
        // A null or empty first name leaves the initial as "", which isFirstInCategory can still
        // treat as a new group.
        String firstAlphabet = "";

        if (contactFirstName != null && !contactFirstName.isEmpty()) {
            // Only the first character is taken and upper-cased, so "alice" and "Anna" both fall
            // under "A".
            firstAlphabet = contactFirstName.substring(0, 1).toUpperCase();
        }

        if (isFirstInCategory(position, firstAlphabet)) {
            holder.contactHeader.setVisibility(View.VISIBLE);
            holder.contactHeader.setText(firstAlphabet);
        } else {
            holder.contactHeader.setVisibility(View.GONE);
        }

        // Each side needs the number to be null, so the row is hidden only when both numbers are
        // null. A contact whose number is an empty string stays visible.
        if (contactsData.getContactPhoneNumber() == null && TextUtils.isEmpty(contactsData.getContactPhoneNumber()) &&
        contactsData.getSecondContactNumber() == null && TextUtils.isEmpty(contactsData.getSecondContactNumber())) {
            holder.recyclerContactsView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true for the first row, and when the previous contact's first name is null or empty.
     * Otherwise it compares the previous upper-cased initial with the current one. For example,
     * "bob" above "Bert" gives "B" and "B", so no header is shown.
     */
    private boolean isFirstInCategory(int position, String currentFirstAlphabet) {
        if (position == 0) {
            return true;
        }

        String previousContactFirstName = contactsArrayList.get(position - 1).getContactFirstName();

        if (previousContactFirstName != null && !previousContactFirstName.isEmpty()) {
            String previousFirstAlphabet = previousContactFirstName.substring(0, 1).toUpperCase();
            return !previousFirstAlphabet.equals(currentFirstAlphabet);
        }

        return true;
    }

    @Override
    public int getItemCount() {
        return contactsArrayList.size();
    }

    /**
     * Inner, non-static class, so its handlers can use contacts and the adapter's getSIMAccounts
     * and placeCall.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView contactName;
        LinearLayout contactsDetails;
        LinearLayout recyclerContactsView;
        ImageButton favoriteStar;
        ImageButton contactArrow;
        TextView contactHeader;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            contactName = itemView.findViewById(R.id.contactsNameTextView);
            contactsDetails = itemView.findViewById(R.id.contactsOpenContactsDetailsButton);
            recyclerContactsView = itemView.findViewById(R.id.recyclerContactsLinearLayout);
            favoriteStar = itemView.findViewById(R.id.contactsFavoriteOrNormalButton);
            contactArrow = itemView.findViewById(R.id.contactsArrowButton);
            contactHeader = itemView.findViewById(R.id.contactsHeaderTextView);
        }

        @SuppressLint({"ResourceAsColor", "SetTextI18n"})
        public void bindContactsData(NewContactsModelClass contactsData, int position) {
            // Holders are recycled, so a row hidden for a contact with no numbers must be shown
            // again before the new contact is bound.
            recyclerContactsView.setVisibility(View.VISIBLE);

            SharedPreferences sharedPreferences = contacts.getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);

            // Only the presence of each key matters. "FirstToLast" takes precedence, "LastToFirst"
            // applies only without it, and with neither key the first name comes first. A null
            // last name always shows the first name alone.
            String firstToLast = sharedPreferences.getString("FirstToLast", null);
            String lastToFirst = sharedPreferences.getString("LastToFirst", null);


            if (contactsData.getContactLastName() != null) {
                if (firstToLast != null) {
                    contactName.setText(contactsData.getContactFirstName() + " " + contactsData.getContactLastName());
                } else if (lastToFirst != null) {
                    contactName.setText(contactsData.getContactLastName() + " " + contactsData.getContactFirstName());
                } else {
                    contactName.setText(contactsData.getContactFirstName() + " " + contactsData.getContactLastName());

                }
            } else {
                contactName.setText(contactsData.getContactFirstName());
            }

            // Only the exact string "true" shows the star. Null or any other value hides it, which
            // also clears a star left from a recycled row.
            if (contactsData.getIsContactFavorite() != null) {
                if (contactsData.getIsContactFavorite().equals("true")) {
                    favoriteStar.setVisibility(View.VISIBLE);
                } else {
                    favoriteStar.setVisibility(View.GONE);
                }
            } else {
                favoriteStar.setVisibility(View.GONE);
            }

            // Same precedence as elsewhere: a stored "AppTheme" of "light" gives the light-theme
            // text color and any other stored value gives white. With no stored value, the system
            // night-mode flag decides.
            String appTheme = sharedPreferences.getString("AppTheme", null);

            boolean isDarkTheme = (contacts.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

            int textColor;

            if (appTheme != null) {
                if (appTheme.equals("light")) {
                    textColor = contacts.getResources().getColor(R.color.light_theme_text_color, null);
                } else {
                    textColor = contacts.getResources().getColor(R.color.white, null);
                }
            } else {
                if (isDarkTheme) {
                    textColor = contacts.getResources().getColor(R.color.white, null);
                } else {
                    textColor = contacts.getResources().getColor(R.color.light_theme_text_color, null);
                }
            }

            contactName.setTextColor(textColor);
            contactArrow.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
            contactHeader.setTextColor(textColor);

            // Chooses the number by which fields are non-null: both numbers present, only the
            // second, or only the first. Both null means the tap does nothing.
            contactName.setOnClickListener(view -> {
                if (contactsData.getContactPhoneNumber() != null && contactsData.getSecondContactNumber() != null) {
                    // Compares digits only, so "+1 23" and "123" count as the same number. The
                    // first number is then dialled exactly as stored, without the choice dialog.
                    String firstNumber = contactsData.getContactPhoneNumber().replaceAll("\\D", "");
                    String secondNumber = contactsData.getSecondContactNumber().replaceAll("\\D", "");

                    if (!firstNumber.equals(secondNumber)) {
                        // Two numbers with different digits let the user pick one in
                        // DualNumbersDialog; SIM choice is not handled in this adapter on this
                        // path.
                        DualNumbersDialog dualNumbersDialog = new DualNumbersDialog(contacts, contactsData.getContactPhoneNumber(), contactsData.getSecondContactNumber());
                        dualNumbersDialog.show();
                    } else {
                        String data = contactsData.getContactPhoneNumber();

                        // setSimAlwaysAsk wins over setSimOneDefault, which wins over
                        // setSimTwoDefault; only the presence of each key matters. A single
                        // account is always used directly, and with several accounts and no key
                        // set DualSimDialog is shown.
                        String simOneData = sharedPreferences.getString("setSimOneDefault", null);
                        String simTwoData = sharedPreferences.getString("setSimTwoDefault", null);
                        String simAlwaysAsk = sharedPreferences.getString("setSimAlwaysAsk", null);

                        List<PhoneAccountHandle> callCapableAccounts = getSIMAccounts();

                        if (callCapableAccounts.isEmpty()) {
                            Toast.makeText(contacts, "There is no sim available!", Toast.LENGTH_SHORT).show();
                        } else {
                            DualSimDialog dualSimDialog = new DualSimDialog(contacts, data);

                            // setSimAlwaysAsk wins over setSimOneDefault, which wins over
                            // setSimTwoDefault. Only the presence of each key matters. One
                            // account is always used; with more and no key set the SIM choice
                            // is shown.
                            if (simAlwaysAsk != null && callCapableAccounts.size() > 1) {
                                dualSimDialog.show();
                            } else {
                                if (simOneData != null) {
                                    placeCall(data, callCapableAccounts.get(0));
                                } else if (simTwoData != null && callCapableAccounts.size() > 1) {
                                    placeCall(data, callCapableAccounts.get(1));
                                } else if (callCapableAccounts.size() == 1) {
                                    placeCall(data, callCapableAccounts.get(0));
                                } else {
                                    dualSimDialog.show();
                                }
                            }
                        }
                    }
                } else if (contactsData.getContactPhoneNumber() == null && contactsData.getSecondContactNumber() != null) {
                    // Reached when only the second number is present; it is dialled with the same
                    // SIM-preference rules as above.
                    String secondNumber = contactsData.getSecondContactNumber();

                    String simOneData = sharedPreferences.getString("setSimOneDefault", null);
                    String simTwoData = sharedPreferences.getString("setSimTwoDefault", null);
                    String simAlwaysAsk = sharedPreferences.getString("setSimAlwaysAsk", null);

                    List<PhoneAccountHandle> callCapableAccounts = getSIMAccounts();

                    if (callCapableAccounts.isEmpty()) {
                        Toast.makeText(contacts, "There is no sim available!", Toast.LENGTH_SHORT).show();
                    } else {
                        DualSimDialog dualSimDialog = new DualSimDialog(contacts, secondNumber);

                        if (simAlwaysAsk != null && callCapableAccounts.size() > 1) {
                            dualSimDialog.show();
                        } else {
                            if (simOneData != null) {
                                placeCall(secondNumber, callCapableAccounts.get(0));
                            } else if (simTwoData != null && callCapableAccounts.size() > 1) {
                                placeCall(secondNumber, callCapableAccounts.get(1));
                            } else if (callCapableAccounts.size() == 1) {
                                placeCall(secondNumber, callCapableAccounts.get(0));
                            } else {
                                dualSimDialog.show();
                            }
                        }
                    }
                } else if (contactsData.getContactPhoneNumber() != null) {
                    // This branch dials the first number; a contact with no number dials nothing.
                    String data = contactsData.getContactPhoneNumber();

                    String simOneData = sharedPreferences.getString("setSimOneDefault", null);
                    String simTwoData = sharedPreferences.getString("setSimTwoDefault", null);
                    String simAlwaysAsk = sharedPreferences.getString("setSimAlwaysAsk", null);

                    List<PhoneAccountHandle> callCapableAccounts = getSIMAccounts();

                    if (callCapableAccounts.isEmpty()) {
                        Toast.makeText(contacts, "There is no sim available!", Toast.LENGTH_SHORT).show();
                    } else {
                        DualSimDialog dualSimDialog = new DualSimDialog(contacts, data);

                        if (simAlwaysAsk != null && callCapableAccounts.size() > 1) {
                            dualSimDialog.show();
                        } else {
                            if (simOneData != null) {
                                placeCall(data, callCapableAccounts.get(0));
                            } else if (simTwoData != null && callCapableAccounts.size() > 1) {
                                placeCall(data, callCapableAccounts.get(1));
                            } else if (callCapableAccounts.size() == 1) {
                                placeCall(data, callCapableAccounts.get(0));
                            } else {
                                dualSimDialog.show();
                            }
                        }
                    }
                }
            });

            // Sends the contact in the "contactsData" extra. A failure to start the activity is
            // caught and its message shown as a toast.
            contactsDetails.setOnClickListener(view -> {
                try {
                    Intent intent = new Intent(contacts, UpdateContacts.class);
                    intent.putExtra("contactsData", contactsData);

                    contacts.startActivity(intent);

                    // Slides the new screen in; the leaving screen gets no animation.
                    contacts.overridePendingTransition(R.anim.slide_left_to_right, 0);
                } catch (Exception e) {
                    Toast.makeText(contacts, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The account list is non-empty only when the SIM state reads READY and TelecomManager is
     * available. The empty list otherwise leads to the "There is no sim available!" toast.
     */
    private List<PhoneAccountHandle> getSIMAccounts() {
        TelephonyManager telephonyManager = (TelephonyManager) contacts.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            TelecomManager telecomManager = (TelecomManager) contacts.getSystemService(Context.TELECOM_SERVICE);

            if (telecomManager != null) {
                return telecomManager.getCallCapablePhoneAccounts();
            }
        }

        return new ArrayList<>();
    }

    /**
     * Places the call through the given account after a validity check. For example, "(12) 34"
     * becomes "1234" for the check, while the tel URI keeps "(12) 34".
     */
    private void placeCall(String phoneNumber, PhoneAccountHandle sim) {
        // Whitespace and parentheses are removed only for the validity check. The call uses the
        // number as passed.
        String number = phoneNumber.replaceAll("[\\s()]", "");

        if (PhoneNumberUtils.isGlobalPhoneNumber(number)) {
            TelecomManager telecomManager = (TelecomManager) contacts.getSystemService(Context.TELECOM_SERVICE);

            if (telecomManager != null) {
                Uri phoneURI = Uri.fromParts("tel", phoneNumber, null);
                Bundle telephonyData = new Bundle();
                // The account handle is passed under EXTRA_PHONE_ACCOUNT_HANDLE so the chosen SIM
                // places the call instead of the system default.
                telephonyData.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, sim);

                telecomManager.placeCall(phoneURI, telephonyData);
            }
        } else {
            // An invalid number is only reported in this toast; nothing is dialled.
            Toast.makeText(contacts, "Invalid phone number", Toast.LENGTH_SHORT).show();
        }
    }
}
