/*
 * Presents the contacts as a multi-select list for blocking. isContactSelectedList runs parallel
 * to contactsArrayList and holds each row's selected flag by position. A tap flips the flag,
 * rebinds the row and adds or removes the contact in selectedToBeBlockedContacts, which
 * getSelectedToBeBlockedContacts returns. The selector card turns red when selected and otherwise
 * matches the name colour. That colour comes from the "AppTheme" preference, or from the system
 * night mode when no preference is stored.
 */
package com.velvatia.studios.ndial.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.BlockedContacts;

import java.util.ArrayList;

public class ToBeBlockedContactsAdapter extends RecyclerView.Adapter<ToBeBlockedContactsAdapter.ViewHolder>
{
    BlockedContacts blockedContacts;
    /**
     * Holds the chosen contacts in the order they were tapped.
     */
    ArrayList<NewContactsModelClass> selectedToBeBlockedContacts;
    ArrayList<NewContactsModelClass> contactsArrayList;
    /**
     * Index i holds the selection state of contact i. The list is sized once in the constructor,
     * so positions stay valid only while contactsArrayList keeps its length from construction.
     */
    ArrayList<Boolean> isContactSelectedList;

    public ToBeBlockedContactsAdapter(BlockedContacts blockedContacts, ArrayList<NewContactsModelClass> contactsArrayList)
    {
        this.blockedContacts=blockedContacts;
        this.contactsArrayList=contactsArrayList;
        selectedToBeBlockedContacts=new ArrayList<>();

        isContactSelectedList=new ArrayList<>();
        // Every contact starts unselected.
        for(int i=0;i<contactsArrayList.size();i++)
        {
            isContactSelectedList.add(false);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view= LayoutInflater.from(blockedContacts).inflate(R.layout.custom_recycler_item_designs,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        NewContactsModelClass contactsData=contactsArrayList.get(position);
        Boolean isContactSelected=isContactSelectedList.get(position);
        holder.bindContactsData(contactsData,isContactSelected);

    }

    @Override
    public int getItemCount()
    {
        return contactsArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout blockedContactsView;
        TextView personName;
        CardView selector;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            blockedContactsView=itemView.findViewById(R.id.blockedContactsRecyclerItemsLinearLayoutView);
            personName=itemView.findViewById(R.id.blockedContactsPersonNameTextView);
            selector=itemView.findViewById(R.id.blockedContactsSelectorCardView);

        }

        public void bindContactsData(NewContactsModelClass contactsData, Boolean isContactSelected)
        {
            // Recycled rows are made visible on every bind.
            blockedContactsView.setVisibility(View.VISIBLE);

            int redColor=blockedContacts.getResources().getColor(R.color.red,null);
            int whiteColor=blockedContacts.getResources().getColor(R.color.white,null);
            int lightThemeTextColor=blockedContacts.getResources().getColor(R.color.light_theme_text_color,null);

            if(contactsData!=null)
            {
                // The first name is used alone unless the last name is non-null and non-empty, in
                // which case a space and the last name are appended.
                String name=contactsData.getContactFirstName();

                if(contactsData.getContactLastName() != null && !TextUtils.isEmpty(contactsData.getContactLastName()))
                    name=contactsData.getContactFirstName()+" "+contactsData.getContactLastName();

                // A stored "light" theme gives dark text, any other stored value gives white, and
                // no stored value falls back to the system night mode.
                String appTheme= blockedContacts.getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE).getString("AppTheme",null);
                int nightModeFlags = blockedContactsView.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

                if(appTheme!=null)
                {
                    if(appTheme.equals("light"))
                    {
                        personName.setTextColor(lightThemeTextColor);
                        personName.setText(name);
                        selector.setCardBackgroundColor(isContactSelected ? redColor: lightThemeTextColor);
                    }
                    else
                    {
                        personName.setTextColor(whiteColor);
                        personName.setText(name);
                        selector.setCardBackgroundColor(isContactSelected ? redColor: whiteColor);
                    }
                }
                else
                {
                    if(nightModeFlags==Configuration.UI_MODE_NIGHT_YES)
                    {
                        personName.setTextColor(whiteColor);
                        personName.setText(name);
                        selector.setCardBackgroundColor(isContactSelected ? redColor: whiteColor);
                    }
                    else
                    {
                        personName.setTextColor(lightThemeTextColor);
                        personName.setText(name);
                        selector.setCardBackgroundColor(isContactSelected ? redColor: lightThemeTextColor);
                    }
                }

                blockedContactsView.setOnClickListener(view->{

                    // The position is read at click time rather than captured at bind time, so it
                    // reflects where the row currently sits.
                    int currentPosition= getAdapterPosition();
                    boolean currentStatus= isContactSelectedList.get(currentPosition);

                    currentStatus=!currentStatus;
                    isContactSelectedList.set(currentPosition,currentStatus);
                    // Rebinding the row repaints the selector with the new state.
                    notifyItemChanged(currentPosition);

                    if(currentStatus)
                    {
                        selectedToBeBlockedContacts.add(contactsData);
                    }
                    else
                    {
                        selectedToBeBlockedContacts.remove(contactsData);
                    }
                });
            }

        }
    }

    /**
     * Returns the live list, so later taps change what the caller holds.
     */
    public ArrayList<NewContactsModelClass> getSelectedToBeBlockedContacts()
    {
        return selectedToBeBlockedContacts;
    }
}
