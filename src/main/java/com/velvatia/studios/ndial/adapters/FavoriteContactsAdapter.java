package com.velvatia.studios.ndial.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.FavoriteContacts;
import com.velvatia.studios.ndial.contacts.UpdateContacts;
import com.velvatia.studios.ndial.customdialogs.DualNumbersDialog;
import com.velvatia.studios.ndial.customdialogs.DualSimDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for favorite contacts. Tapping the card opens the contact for editing, and the call
 * button dials using the same SIM rules as the dial pad.
 */
public class FavoriteContactsAdapter extends BaseAdapter
{
    FavoriteContacts favoriteContacts;
    ArrayList<NewContactsModelClass> favoriteContactsArraylist;

    //Method to update the favorite contact data when the contacts data are updated...
    public void updateList(ArrayList<NewContactsModelClass> newList)
    {
        // A null list is ignored and the current one is kept. Otherwise the new list replaces the
        // old one by reference and the grid redraws.
        if (newList != null)
        {
            favoriteContactsArraylist = newList;
            notifyDataSetChanged();
        }
    }

    //Constructor...
    public FavoriteContactsAdapter(FavoriteContacts favoriteContacts, ArrayList<NewContactsModelClass> favoriteContactsArraylist)
    {
        this.favoriteContacts = favoriteContacts;
        this.favoriteContactsArraylist = favoriteContactsArraylist;
    }

    @Override
    public int getCount()
    {
        return favoriteContactsArraylist.size();
    }

    @Override
    public Object getItem(int pos)
    {
        return favoriteContactsArraylist.get(pos);
    }

    @Override
    public long getItemId(int pos)
    {
        // The position doubles as the ID, so an ID does not follow a contact when the list
        // changes.
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        // Views are reused, so every field and listener below is set again for the current
        // contact. That keeps a recycled cell from showing or acting on the previous contact.
        if (convertView == null)
        {
            //inflate custom layout for favorite contacts grid view item...
            LayoutInflater layoutInflater = (LayoutInflater) favoriteContacts.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.favorite_contacts_grid_view_items_layout, parent, false);

        }

        CardView favContactView = convertView.findViewById(R.id.favoriteContactsGridViewItemButton);
        ImageView favContactProfile = convertView.findViewById(R.id.favoriteContactsProfileImageView);
        TextView favContactName = convertView.findViewById(R.id.favoriteContactsNameTextView);
        ImageButton favContactCallButton = convertView.findViewById(R.id.favoriteContactsCallButton);


        //Set the data to the views...

        NewContactsModelClass favoriteContact = favoriteContactsArraylist.get(pos);
        // A null entry leaves a reused cell showing and acting on the previous contact, and leaves
        // a fresh cell unfilled.
        if (favoriteContact != null)
        {
            // The card background is set in both branches so a reused cell never keeps the
            // previous contact's color. It is transparent behind a photo and grey behind the
            // placeholder icon.
            if (favoriteContact.getContactProfileUri() != null && !TextUtils.isEmpty(favoriteContact.getContactProfileUri()))
            {
                favContactProfile.setImageURI(Uri.parse(favoriteContact.getContactProfileUri()));

                //Also, set the background to this card view...
                favContactView.setCardBackgroundColor(this.favoriteContacts.getResources().getColor(R.color.transparent_color, null));
            }
            else
            {
                favContactProfile.setImageResource(R.mipmap.profile_icon);

                //Also, set the background to this card view...
                favContactView.setCardBackgroundColor(this.favoriteContacts.getResources().getColor(R.color.grey_text_color, null));
            }

            //Set the name...
            favContactName.setText(favoriteContact.getContactFirstName());

            //Get saved sim preferences...
            SharedPreferences sharedPreferences = this.favoriteContacts.getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);

            //Quick call action...
            favContactCallButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {


                    //Call favorite contact under the contact name...
                    String setSimOneDefault = sharedPreferences.getString("setSimOneDefault", null);
                    String setSimTwoDefault = sharedPreferences.getString("setSimTwoDefault", null);
                    String setSimAlwaysAsk = sharedPreferences.getString("setSimAlwaysAsk", null);

                    //Check for airplane mode...
                    boolean isAirplaneModeOn = Settings.Global.getInt(favoriteContacts.getContentResolver(),
                            Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

                    //Get the availability of sims...
                    List<PhoneAccountHandle> sim = getSIMAccounts();

                    // Airplane mode is checked first, so its toast wins even when accounts exist.
                    if (isAirplaneModeOn)
                    {
                        Toast.makeText(FavoriteContactsAdapter.this.favoriteContacts, "Airplane mode is on!", Toast.LENGTH_SHORT).show();
                    }
                    else if(sim.isEmpty())
                    {
                        Toast.makeText(FavoriteContactsAdapter.this.favoriteContacts, "There is no sim available!", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // Numbers are compared by digits only, so "555 0100" and "5550100" count
                        // as one number and skip the choice dialog. Matching numbers and a null
                        // primary fall to the last branch, which dials the second number. A
                        // contact with neither number dials nothing.
                        if (favoriteContact.getContactPhoneNumber() != null && favoriteContact.getSecondContactNumber() != null && !favoriteContact.getContactPhoneNumber().replaceAll("\\D", "").equals(favoriteContact.getSecondContactNumber().replaceAll("\\D", "")))
                        {
                            DualNumbersDialog dualNumbersDialog = new DualNumbersDialog(FavoriteContactsAdapter.this.favoriteContacts, favoriteContact.getContactPhoneNumber(), favoriteContact.getSecondContactNumber());
                            dualNumbersDialog.show();
                        }

                        else if (favoriteContact.getContactPhoneNumber() != null && favoriteContact.getSecondContactNumber() == null)
                        {
                            DualSimDialog dualSimDialog = new DualSimDialog(FavoriteContactsAdapter.this.favoriteContacts, favoriteContact.getContactPhoneNumber());



                            //directly ask for sim to choose...
                            if (setSimAlwaysAsk != null && sim.size() > 1)
                            {
                                dualSimDialog.show();
                            }

                            //check if first sim has been set default...
                            else if (setSimOneDefault != null)
                            {
                                //call using sim 1
                                placeCall(favoriteContact.getContactPhoneNumber(), sim.get(0));

                            }

                            //check second sim has been set default...
                            else if (setSimTwoDefault != null && sim.size() > 1)
                            {
                                //use sim 2
                                placeCall(favoriteContact.getContactPhoneNumber(), sim.get(1));

                            }


                            //There is only one sim available in the device...
                            else if (sim.size() == 1)
                            {
                                placeCall(favoriteContact.getContactPhoneNumber(), sim.get(0));
                            }

                            //Several sims and no sim preference set: ask for the sim...
                            else
                            {
                                dualSimDialog.show();
                            }

                        }
                        else if (favoriteContact.getSecondContactNumber() != null)
                        {
                            DualSimDialog dualSimDialog = new DualSimDialog(FavoriteContactsAdapter.this.favoriteContacts, favoriteContact.getSecondContactNumber());


                            //directly ask for sim to choose...
                            if (setSimAlwaysAsk != null && sim.size() > 1)
                            {
                                dualSimDialog.show();
                            }

                            //check if first sim has been set default...
                            else if (setSimOneDefault != null)
                            {
                                //call using sim 1
                                placeCall(favoriteContact.getSecondContactNumber(), sim.get(0));

                            }

                            //check second sim has been set default...
                            else if (setSimTwoDefault != null && sim.size() > 1)
                            {
                                //use sim 2
                                placeCall(favoriteContact.getSecondContactNumber(), sim.get(1));

                            }


                            //There is only one sim available in the device...
                            else if (sim.size() == 1)
                            {
                                placeCall(favoriteContact.getSecondContactNumber(), sim.get(0));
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


            //Open edit contact page by single clicking the favorite contact...
            favContactView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent updateContactIntent = new Intent(FavoriteContactsAdapter.this.favoriteContacts, UpdateContacts.class);
                    // This putExtra overload requires the model to stay Parcelable or
                    // Serializable. The contact travels under the key "contactsData".
                    updateContactIntent.putExtra("contactsData", favoriteContact);
                    FavoriteContactsAdapter.this.favoriteContacts.startActivity(updateContactIntent);
                    // The slide animation applies to the page being opened. The 0 gives the
                    // closing page no exit animation.
                    FavoriteContactsAdapter.this.favoriteContacts.overridePendingTransition(R.anim.slide_left_to_right, 0);

                }
            });
        }
        return convertView;
    }


    //Check if there is present sim cards...
    private List<PhoneAccountHandle> getSIMAccounts()
    {
        TelephonyManager manager = (TelephonyManager) this.favoriteContacts.getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null)
        {
            // Only the default SIM's state is checked. If it is not ready, the list is empty and
            // the call button shows the no-SIM toast.
            if (manager.getSimState() == TelephonyManager.SIM_STATE_READY)
            {
                TelecomManager telecomManager = (TelecomManager) this.favoriteContacts.getSystemService(Context.TELECOM_SERVICE);
                if (telecomManager != null)
                {
                    return telecomManager.getCallCapablePhoneAccounts();
                }
            }
        }
        // This never returns null, because callers index into the result after only an isEmpty
        // check.
        return new ArrayList<>();
    }

    private void placeCall(String number, PhoneAccountHandle phoneAccountHandle)
    {
        // Whitespace and parentheses are removed only for the check, and the dialed URI keeps the
        // stored form. An invalid number gets a toast and no call.
        if (PhoneNumberUtils.isGlobalPhoneNumber(number.replaceAll("[\\s()]", "")))
        {
            TelecomManager telecomManager = (TelecomManager) this.favoriteContacts.getSystemService(Context.TELECOM_SERVICE);

            if (telecomManager != null)
            {
                Uri uri = Uri.fromParts("tel", number, null);
                Bundle extras = new Bundle();
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
                telecomManager.placeCall(uri, extras);
            }

        }
        else
        {

            Toast.makeText(this.favoriteContacts, "Invalid phone number", Toast.LENGTH_SHORT).show();
        }
    }
}
