/*
 * Lists blocked contacts by name and lets the user mark several of them for unblocking on the
 * BlockedContacts screen. Each tap flips that row's flag in isContactSelectedList and rebinds the
 * row, so its selector card turns red or back to the theme colour. The tap also adds the contact
 * to selectedBlockedContacts or removes it. The screen's unblock button is shown while that list
 * has entries and hidden once it is empty, and the screen reads the picks through
 * getSelectedBlockedContacts.
 */
package com.velvatia.studios.ndial.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.BlockedContacts;
import com.velvatia.studios.ndial.modelclasses.BlacklistModelClass;

import java.util.ArrayList;

public class BlockedContactsAdapter extends RecyclerView.Adapter<BlockedContactsAdapter.ViewHolder> {
    /**
     * This is the hosting screen. It serves as the Context for inflation, resources and
     * preferences, and it receives the show and hide unblock calls.
     */
    BlockedContacts blockedContacts;
    ArrayList<BlacklistModelClass> blockedContactsArrayList;
    /**
     * Holds the contacts currently marked, in tap order. The row click listener keeps it in step
     * with isContactSelectedList.
     */
    ArrayList<BlacklistModelClass> selectedBlockedContacts;
    /**
     * One flag per row, in the same order as blockedContactsArrayList. It is filled only in the
     * constructor, so both lists must stay the same length or get(position) will throw.
     */
    ArrayList<Boolean> isContactSelectedList;

    public BlockedContactsAdapter(BlockedContacts blockedContacts, ArrayList<BlacklistModelClass> blockedContactsArrayList) {
        this.blockedContacts = blockedContacts;
        this.blockedContactsArrayList = blockedContactsArrayList;

        selectedBlockedContacts = new ArrayList<>();
        isContactSelectedList = new ArrayList<>();

        // Every row starts unselected, so a new adapter shows no red selectors and has no picks.
        for(int i=0; i<blockedContactsArrayList.size(); i++) {
            isContactSelectedList.add(false);
        }
    }

    @NonNull
    @Override
    public BlockedContactsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(blockedContacts).
                inflate(R.layout.custom_recycler_item_designs, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BlockedContactsAdapter.ViewHolder holder, int position) {
        // The selection flag is passed in so that a recycled view shows the selection state of its
        // current position, not the colour of the row it showed before.
        holder.bindBlockedContactsData(blockedContactsArrayList.get(position), isContactSelectedList.get(position));
    }

    @Override
    public int getItemCount() {
        return blockedContactsArrayList.size();
    }

    /**
     * Returns the field itself, not a copy. The caller sees later taps, and any change the caller
     * makes also reaches this adapter.
     */
    public ArrayList<BlacklistModelClass> getSelectedBlockedContacts() {
        return selectedBlockedContacts;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout blockedContactsView;
        TextView personName;
        CardView selector;


        public ViewHolder(View itemView) {
            super(itemView);

            blockedContactsView = itemView.findViewById(R.id.blockedContactsRecyclerItemsLinearLayoutView);
            personName = itemView.findViewById(R.id.blockedContactsPersonNameTextView);
            selector = itemView.findViewById(R.id.blockedContactsSelectorCardView);
        }

        public void bindBlockedContactsData(BlacklistModelClass blockedContactsData, Boolean isContactSelected) {
            blockedContactsView.setVisibility(View.VISIBLE);
            String currentAppTheme;
            SharedPreferences preferences = blockedContacts.getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);

            //method to check if it's the device's dark/light mode
            int uiMode = this.blockedContactsView.getResources().getConfiguration().uiMode;
            int currentThemeMode = uiMode & Configuration.UI_MODE_NIGHT_MASK;
            boolean isDarkMode = (currentThemeMode == Configuration.UI_MODE_NIGHT_YES);

            int red = blockedContacts.getResources().getColor(R.color.red, null);
            int whiteColor = blockedContacts.getResources().getColor(R.color.white, null);
            int lightThemeTextColor = blockedContacts.getResources().getColor(R.color.light_theme_text_color, null);

            if(blockedContactsData != null) {
                currentAppTheme = preferences.getString("AppTheme", null);

                if(currentAppTheme != null) {
                    if(currentAppTheme.equals("light")) {
                        personName.setTextColor(lightThemeTextColor);
                        personName.setText(blockedContactsData.getContactName());
                        // A selected row's card is red. An unselected card matches the text
                        // colour: the light text colour in the light branches and white in the
                        // dark ones.
                        selector.setCardBackgroundColor(isContactSelected ? red : lightThemeTextColor);
                    } else {
                        personName.setTextColor(whiteColor);
                        personName.setText(blockedContactsData.getContactName());
                        selector.setCardBackgroundColor(isContactSelected ? red : whiteColor);
                    }
                } else {
                    if(isDarkMode) {
                        personName.setTextColor(whiteColor);
                        personName.setText(blockedContactsData.getContactName());
                        selector.setCardBackgroundColor(isContactSelected ? red : whiteColor);
                    } else {
                        personName.setTextColor(lightThemeTextColor);
                        personName.setText(blockedContactsData.getContactName());
                        selector.setCardBackgroundColor(isContactSelected ? red : lightThemeTextColor);
                    }
                }

                // Example: tapping an unselected row flips its flag to true and adds the contact;
                // if it is the first pick, the unblock button is shown. Tapping the row again
                // flips the flag back and removes the contact; when no picks remain, the button is
                // hidden.
                blockedContactsView.setOnClickListener(view -> {
                    int position = getAdapterPosition();
                    boolean isSelected = !isContactSelectedList.get(position);
                    isContactSelectedList.set(position, isSelected);

                    // The flag is written before this call, so the rebind it triggers reads the
                    // new value and recolours the selector.
                    notifyItemChanged(position);

                    if(isSelected) {
                        selectedBlockedContacts.add(blockedContactsData);
                    } else {
                        // This removes the first entry equal to this row's model.
                        selectedBlockedContacts.remove(blockedContactsData);
                    }

                    if(selectedBlockedContacts.isEmpty()) {
                        blockedContacts.hideUnblockButton();
                    } else {
                        blockedContacts.showUnblockButton();
                    }
                });
            }
        }
    }
}
