/*
 * Fills the ongoing call's add-call picker with contacts. Each row shows the contact's name in a
 * color chosen for the app theme and hides the layout's favorite and arrow buttons. Tapping a row
 * asks CallService to dial that contact as an extra call and then hides the picker through the
 * OngoingCall passed to the constructor. updateList swaps in a new list and redraws every row.
 */
package com.velvatia.studios.ndial.handlingcalls;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.services.CallService;

import java.util.ArrayList;

public class OngoingCallContactsAdapter extends RecyclerView.Adapter<OngoingCallContactsAdapter.ViewHolder> {

    ArrayList<NewContactsModelClass> contactsArrayList;
    OngoingCall ongoingCall;

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show up at
     * the next redraw.
     */
    public void updateList(ArrayList<NewContactsModelClass> newList) {
        this.contactsArrayList = newList;
        notifyDataSetChanged();
    }


    public OngoingCallContactsAdapter(OngoingCall ongoingCall, ArrayList<NewContactsModelClass> contactsArrayList) {
        this.ongoingCall = ongoingCall;
        this.contactsArrayList = contactsArrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows reuse the shared contact item layout. attachToRoot is false because the
        // RecyclerView adds the row itself.
        View view = LayoutInflater.from(ongoingCall).inflate(R.layout.custom_recycler_item_designs, parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindContactsData(contactsArrayList.get(position));
        // These two buttons have no use in this picker, so they are hidden on every bind.
        holder.favoriteContactOrNot.setVisibility(View.GONE);
        holder.contactsArrow.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return contactsArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

         TextView name;
         LinearLayout contactsView;
         ImageButton favoriteContactOrNot;
         ImageButton contactsArrow;
        public ViewHolder(View itemView) {
            super(itemView);
            contactsView = itemView.findViewById(R.id.recyclerContactsLinearLayout);
            name = itemView.findViewById(R.id.contactsNameTextView);
            favoriteContactOrNot = itemView.findViewById(R.id.contactsFavoriteOrNormalButton);
            contactsArrow = itemView.findViewById(R.id.contactsArrowButton);
        }

        public void bindContactsData(NewContactsModelClass contactsData) {
            // Visibility is reset first because a recycled holder may still be GONE from an
            // earlier contact that had no primary number.
            contactsView.setVisibility(View.VISIBLE);
            SharedPreferences sharedPreferences = ongoingCall.getSharedPreferences("NDialSettingsPage",
                    Context.MODE_PRIVATE);

            // A saved AppTheme overrides the system night mode. "light" gives the light text color
            // and any other saved value gives white. With nothing saved, a dark system mode gives
            // white and a light one gives the light text color.
            String appTheme = sharedPreferences.getString("AppTheme", null);
            Configuration configuration = ongoingCall.getResources().getConfiguration();
            boolean isDarkMode = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

            // A contact without a primary number is hidden, even if it has a second number.
            if (contactsData.getContactPhoneNumber() == null) {
                contactsView.setVisibility(View.GONE);
            }

            // The last name is appended only when it is non-null and non-empty, so a contact with
            // only a first name shows no trailing space.
            if (contactsData.getContactLastName() != null && !TextUtils.isEmpty(contactsData.getContactLastName())) {
                name.setText(contactsData.getContactFirstName() + " " + contactsData.getContactLastName());
            } else {
                name.setText(contactsData.getContactFirstName());
            }

            if (appTheme != null) {
                if (appTheme.equals("light")) {
                    name.setTextColor(ongoingCall.getResources().getColor(R.color.light_theme_text_color, null));
                } else {
                    name.setTextColor(ongoingCall.getResources().getColor(R.color.white, null));
                }
            } else {

                if (isDarkMode) {
                    name.setTextColor(ongoingCall.getResources().getColor(R.color.white, null));
                } else {
                    name.setTextColor(ongoingCall.getResources().getColor(R.color.light_theme_text_color, null));
                }
            }

            contactsView.setOnClickListener(view -> {
                CallService callService = CallService.getInstance();
                try {
                    if (callService != null) {

                        // If both numbers are present, the primary is dialed. If only the second
                        // number is present, that one is dialed. Every other case dials the
                        // primary.
                        if (contactsData.getContactPhoneNumber() != null && contactsData.getSecondContactNumber() != null) {
                            callService.addAnotherCall(contactsData.getContactPhoneNumber());
                        } else if (contactsData.getContactPhoneNumber() == null && contactsData.getSecondContactNumber() != null) {
                            callService.addAnotherCall(contactsData.getSecondContactNumber());
                        } else {
                            callService.addAnotherCall(contactsData.getContactPhoneNumber());
                        }
                        // The picker closes only after a dial request succeeds. An exception from
                        // addAnotherCall is swallowed and skips this step. With no CallService, a
                        // toast is shown and the picker stays open.
                        ongoingCall.hideAddCallView();
                    } else {
                        Toast.makeText(ongoingCall, "Some technical error occurred", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Ignored.
                }
            });
        }
    }
}
