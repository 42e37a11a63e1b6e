/*
 * Fills a RecyclerView with contact suggestions on the dial pad and turns a tap on a row into a
 * call. The adapter passes each NewContactsModelClass to its ViewHolder. The holder sets the row
 * text color from the "AppTheme" value in the "NDialSettingsPage" preferences, or from the system
 * night mode when that value is unset, then fills in the name and number and attaches a click
 * handler. On a tap, the handler reads the SIM preferences from the same file, checks airplane
 * mode and the accounts returned by getSIMAccounts, and then opens DualNumbersDialog or
 * DualSimDialog or calls placeCall with one account.
 */
package com.velvatia.studios.ndial.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.Dialpad;
import com.velvatia.studios.ndial.customdialogs.DualNumbersDialog;
import com.velvatia.studios.ndial.customdialogs.DualSimDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The list is index-based, so the list passed in and the positions RecyclerView asks for must stay
 * in step.
 */
public class DialPadPredictiveContactsAdapter extends RecyclerView.Adapter<DialPadPredictiveContactsAdapter.ViewHolder>
{
    /**
     * The Dialpad activity is the Context for inflation, resources, preferences, system services
     * and toasts, and the owner passed to both dialogs.
     */
    Dialpad dialPad;
    /**
     * The adapter keeps the caller's list reference, not a copy, and getItemCount and
     * onBindViewHolder read it directly, so a null list fails on the first count.
     */
    ArrayList<NewContactsModelClass> dialpadPredictiveContactsArrayList;


    /**
     * Stores both references unchanged and does no other work.
     */
    public DialPadPredictiveContactsAdapter(Dialpad dialPad, ArrayList<NewContactsModelClass> dialpadPredictiveContactsArrayList) {
        this.dialPad = dialPad;
        this.dialpadPredictiveContactsArrayList = dialpadPredictiveContactsArrayList;
    }

    @NonNull
    @Override
    public DialPadPredictiveContactsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params of the root resolve.
        View v = LayoutInflater.from(dialPad).inflate(R.layout.custom_recycler_item_designs,parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull DialPadPredictiveContactsAdapter.ViewHolder holder, int position)
    {
        // The holder does all the work, so a rebind of a recycled holder replaces its text, colors
        // and click listener with those of the new position.
        holder.bindDialpadPredictiveContacts(dialpadPredictiveContactsArrayList.get(position));
    }

    @Override
    public int getItemCount()
    {
        // The row count is the list size read at call time, so an empty list shows no rows.
        return dialpadPredictiveContactsArrayList.size();
    }


    /**
     * The holder is a non-static inner class so that bind and its listener can reach dialPad,
     * getSIMAccounts and placeCall on the outer adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout contactsView;
        TextView personName,personNumber;
        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);

            // The three views are looked up once per holder and reused on every later bind.
            contactsView = itemView.findViewById(R.id.dialpadPredictiveContactsLinearLayout);
            personName = itemView.findViewById(R.id.dialpadPredictiveContactsPersonName);
            personNumber = itemView.findViewById(R.id.dialpadPredictiveContactsPersonNumber);
        }

        /**
         * Picks a text color, shows the name and one number, then attaches the call handler; the
         * same name and number steps repeat in each of the four color branches.
         */
        public void bindDialpadPredictiveContacts(NewContactsModelClass dialpadPredictiveContact)
        {
            // The row is made visible on every bind. With a null contact nothing below runs, so a
            // recycled row keeps the text and listener from its earlier bind.
            contactsView.setVisibility(View.VISIBLE);
            if(dialpadPredictiveContact != null)
            {
                // The preferences object is captured by the click listener below, which reads the
                // SIM keys only at tap time, so SIM setting changes apply without a rebind.
                SharedPreferences sharedPreferences = dialPad.getSharedPreferences("NDialSettingsPage",Context.MODE_PRIVATE);
                String appTheme = sharedPreferences.getString("AppTheme",null);
                // Masking uiMode keeps only the night bits; this value is used only when no
                // AppTheme is saved.
                int nightModeFlags = (dialPad.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

                // Any saved value other than "light" takes the white-text branch; for example
                // "dark" gives white text.
                if(appTheme!=null)
                {
                    if(appTheme.equals("light"))
                    {
                        personName.setTextColor(dialPad.getResources().getColor(R.color.light_theme_text_color,null));
                        personNumber.setTextColor(dialPad.getResources().getColor(R.color.light_theme_text_color,null));


                        //Check contact last name not null...
                        if(dialpadPredictiveContact.getContactLastName() !=null && !TextUtils.isEmpty(dialpadPredictiveContact.getContactLastName()))
                        {
                            // Example: first "Ana" and last "Ruiz" give "Ana Ruiz". Java string
                            // concatenation turns a null first name into "null", as in "null
                            // Ruiz".
                            String contactName = dialpadPredictiveContact.getContactFirstName() +" "+dialpadPredictiveContact.getContactLastName();
                            personName.setText(contactName);

                        }
                        else
                        {
                            personName.setText(dialpadPredictiveContact.getContactFirstName());
                        }

                        // The primary number is shown unless it is null and a second exists. If
                        // both are null, setText receives null and the row shows empty text.
                        if(dialpadPredictiveContact.getContactPhoneNumber() == null && dialpadPredictiveContact.getSecondContactNumber()!=null)
                        {
                            personNumber.setText(dialpadPredictiveContact.getSecondContactNumber());
                        }
                        else
                        {
                            personNumber.setText(dialpadPredictiveContact.getContactPhoneNumber());
                        }



                    }
                    else
                    {
                        // White text is used for every saved theme except "light".
                        personName.setTextColor(dialPad.getResources().getColor(R.color.white,null));
                        personNumber.setTextColor(dialPad.getResources().getColor(R.color.white,null));


                        //Check contact last name not null...
                        if(dialpadPredictiveContact.getContactLastName() !=null && !TextUtils.isEmpty(dialpadPredictiveContact.getContactLastName()))
                        {
                            String contactName = dialpadPredictiveContact.getContactFirstName() +" "+dialpadPredictiveContact.getContactLastName();
                            personName.setText(contactName);

                        }
                        else
                        {
                            personName.setText(dialpadPredictiveContact.getContactFirstName());
                        }

                        if(dialpadPredictiveContact.getContactPhoneNumber() == null && dialpadPredictiveContact.getSecondContactNumber()!=null)
                        {
                            personNumber.setText(dialpadPredictiveContact.getSecondContactNumber());
                        }
                        else
                        {
                            personNumber.setText(dialpadPredictiveContact.getContactPhoneNumber());
                        }
                    }
                }
                else
                {
                    // With no saved theme, the system night mode decides, and only
                    // UI_MODE_NIGHT_YES gives white text.
                    if(nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
                    {
                        //App Theme is in dark mode...
                        personName.setTextColor(dialPad.getResources().getColor(R.color.white,null));
                        personNumber.setTextColor(dialPad.getResources().getColor(R.color.white,null));



                        //Check contact last name not null...
                        if(dialpadPredictiveContact.getContactLastName() !=null && !TextUtils.isEmpty(dialpadPredictiveContact.getContactLastName()))
                        {
                            String contactName = dialpadPredictiveContact.getContactFirstName() +" "+dialpadPredictiveContact.getContactLastName();
                            personName.setText(contactName);

                        }
                        else
                        {
                            personName.setText(dialpadPredictiveContact.getContactFirstName());
                        }

                        if(dialpadPredictiveContact.getContactPhoneNumber() == null && dialpadPredictiveContact.getSecondContactNumber()!=null)
                        {
                            personNumber.setText(dialpadPredictiveContact.getSecondContactNumber());
                        }
                        else
                        {
                            personNumber.setText(dialpadPredictiveContact.getContactPhoneNumber());
                        }
                    }
                    else
                    {
                        // Both "not night" and "undefined" night modes land here and use the light
                        // theme color.
                        personName.setTextColor(dialPad.getResources().getColor(R.color.light_theme_text_color,null));
                        personNumber.setTextColor(dialPad.getResources().getColor(R.color.light_theme_text_color,null));


                        //Check contact last name not null...
                        if(dialpadPredictiveContact.getContactLastName() !=null && !TextUtils.isEmpty(dialpadPredictiveContact.getContactLastName()))
                        {
                            String contactName = dialpadPredictiveContact.getContactFirstName() +" "+dialpadPredictiveContact.getContactLastName();
                            personName.setText(contactName);

                        }
                        else
                        {
                            personName.setText(dialpadPredictiveContact.getContactFirstName());
                        }

                        if(dialpadPredictiveContact.getContactPhoneNumber() == null && dialpadPredictiveContact.getSecondContactNumber()!=null)
                        {
                            personNumber.setText(dialpadPredictiveContact.getSecondContactNumber());
                        }
                        else
                        {
                            personNumber.setText(dialpadPredictiveContact.getContactPhoneNumber());
                        }
                    }
                }

                //Dial Contact person by dual number dialer...
                contactsView.setOnClickListener(new View.OnClickListener()
                {
                    // Runs once per tap, so airplane mode, the SIM list and the preferences are
                    // all checked fresh on each click.
                    @Override
                    public void onClick(View view)
                    {
                        // Each key is only tested for null, and the stored string itself is never
                        // read, so any saved value counts as set.
                        String setSimOneDefault = sharedPreferences.getString("setSimOneDefault",null);
                        String setSimTwoDefault = sharedPreferences.getString("setSimTwoDefault",null);
                        String setSimAlwaysAsk = sharedPreferences.getString("setSimAlwaysAsk",null);

                        //Check for airplane mode...
                        boolean isAirplaneModeOn = Settings.Global.getInt(dialPad.getContentResolver(),
                                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
                        //Get the availability of sims...
                        List<PhoneAccountHandle> sim = getSIMAccounts();


                        // Airplane mode is checked before the SIM list, so with both conditions
                        // only the airplane toast appears.
                        if (isAirplaneModeOn)
                        {
                            Toast.makeText(dialPad, "Airplane mode is on!", Toast.LENGTH_SHORT).show();
                        }
                        else if(sim.isEmpty())
                        {
                            // An empty list comes from getSIMAccounts when the SIM is not ready or
                            // a service is missing, not only when no card is inserted.
                            Toast.makeText(dialPad, "There is no sim available!", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // Numbers are compared by digits only, so "+1 555-0100" and "15550100"
                            // both reduce to "15550100" and count as one number. The choice dialog
                            // appears only when the two numbers still differ after this stripping.
                            // Matching numbers and a null primary fall to the last branch, which
                            // dials the second number. A contact with neither number dials nothing.
                            if(dialpadPredictiveContact.getContactPhoneNumber() !=null && dialpadPredictiveContact.getSecondContactNumber() != null && !dialpadPredictiveContact.getContactPhoneNumber().replaceAll("\\D", "").equals(dialpadPredictiveContact.getSecondContactNumber().replaceAll("\\D", "")))
                            {
                                // Both numbers go to the dialog in their stored form, not the
                                // digit-only form used for the comparison.
                                DualNumbersDialog dualNumbersDialog = new DualNumbersDialog(dialPad,dialpadPredictiveContact.getContactPhoneNumber(), dialpadPredictiveContact.getSecondContactNumber());
                                dualNumbersDialog.show();
                            }

                            else if(dialpadPredictiveContact.getContactPhoneNumber() != null  && dialpadPredictiveContact.getSecondContactNumber()==null)
                            {
                                // The dialog is built before the ladder below but shown only in
                                // the ask branches. Trace: two accounts with only setSimTwoDefault
                                // set calls sim.get(1). One account with setSimTwoDefault set
                                // skips that branch, reaches size == 1 and calls sim.get(0).
                                DualSimDialog dualSimDialog = new DualSimDialog(dialPad,dialpadPredictiveContact.getContactPhoneNumber());



                                //directly ask for sim to choose...
                                if(setSimAlwaysAsk!=null && sim.size() > 1)
                                {
                                    // Always-ask needs more than one account. With one account it
                                    // falls through, so a saved SIM one default or the
                                    // single-account branch dials directly.
                                    dualSimDialog.show();
                                }

                                //check if first sim has been set default...
                                else if(setSimOneDefault!=null)
                                {
                                    //call using sim 1
                                    placeCall(dialpadPredictiveContact.getContactPhoneNumber(), sim.get(0));

                                }

                                //check second sim has been set default...
                                else if(setSimTwoDefault!=null && sim.size() > 1)
                                {
                                    //use sim 2
                                    placeCall(dialpadPredictiveContact.getContactPhoneNumber(),sim.get(1));

                                }


                                //There is only one sim available in the device...
                                else if(sim.size() == 1)
                                {
                                    placeCall(dialpadPredictiveContact.getContactPhoneNumber(),sim.get(0));
                                }

                                //Several sims and no sim preference set: ask for the sim...
                                else
                                {
                                    dualSimDialog.show();
                                }

                            }
                            else if (dialpadPredictiveContact.getSecondContactNumber() != null)
                            {
                                // This branch repeats the SIM ladder of the branch above for the
                                // second number, so a change to one ladder must be made in the
                                // other too.
                                DualSimDialog dualSimDialog = new DualSimDialog(dialPad,dialpadPredictiveContact.getSecondContactNumber());


                                //directly ask for sim to choose...
                                if(setSimAlwaysAsk != null && sim.size() > 1)
                                {
                                    dualSimDialog.show();
                                }

                                //check if first sim has been set default...
                                else if(setSimOneDefault!=null)
                                {
                                    //call using sim 1
                                    placeCall(dialpadPredictiveContact.getSecondContactNumber(), sim.get(0));

                                }

                                //check second sim has been set default...
                                else if(setSimTwoDefault!=null && sim.size() > 1)
                                {
                                    //use sim 2
                                    placeCall(dialpadPredictiveContact.getSecondContactNumber(),sim.get(1));

                                }

                                //There is only one sim available in the device...
                                else if(sim.size() == 1)
                                {
                                    placeCall(dialpadPredictiveContact.getSecondContactNumber(),sim.get(0));
                                }

                                //Several sims and no sim preference set: ask for the sim...
                                else
                                {
                                    dualSimDialog.show();
                                }

                            }
                        }
                    }
                });
            }
        }
    }
    //Check if there is present sim cards...
    private List<PhoneAccountHandle> getSIMAccounts()
    {
        // Call-capable accounts are returned only when getSimState, which reports the default SIM,
        // is READY. The click handler treats index 0 as SIM one and index 1 as SIM two, so that
        // mapping follows the order of this list.
        TelephonyManager manager = (TelephonyManager) dialPad.getSystemService(Context.TELEPHONY_SERVICE);

        if(manager!=null)
        {
            if(manager.getSimState() == TelephonyManager.SIM_STATE_READY)
            {
                TelecomManager telecomManager = (TelecomManager) dialPad.getSystemService(Context.TELECOM_SERVICE);
                if (telecomManager != null)
                {
                    return telecomManager.getCallCapablePhoneAccounts();
                }
            }
        }
        // An empty list is returned instead of null so that callers can use isEmpty and size
        // without a null check.
        return new ArrayList<>();
    }
    /**
     * Callers pass only numbers they have already tested as non-null. A null here would throw at
     * replaceAll before any check.
     */
    private void placeCall(String number, PhoneAccountHandle phoneAccountHandle)
    {
        // Whitespace and parentheses are removed only for the validity check, and the tel URI
        // keeps the number as stored. So "+1 (555) 0100" is checked as "+15550100" but dialed as
        // stored. An invalid number gets a toast and no call.
        if (PhoneNumberUtils.isGlobalPhoneNumber(number.replaceAll("[\\s()]", "")))
        {
            TelecomManager telecomManager = (TelecomManager) dialPad.getSystemService(Context.TELECOM_SERVICE);

            if (telecomManager != null)
            {
                // Uri.fromParts encodes the number as the scheme-specific part, so characters such
                // as '#' stay part of the number instead of starting a URI fragment.
                Uri uri = Uri.fromParts("tel", number, null);
                Bundle extras = new Bundle();
                // The extra carries the account chosen in the click handler, which is how the call
                // is tied to a given SIM.
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
                telecomManager.placeCall(uri, extras);
            }

        }
        else
        {
            Toast.makeText(dialPad, "Invalid phone number", Toast.LENGTH_SHORT).show();
        }
    }
}
