/*
 * Shows each call of a conference as a row with the caller's name, a contact photo and an end-call
 * button. The constructor starts loading every contact on a single-thread executor. Later photo
 * lookups are queued on that same executor, so they run only after the load has finished. Both the
 * load and each lookup lock the shared contact list while they use it, and the executor is shut
 * down when the adapter is detached.
 */
package com.velvatia.studios.ndial.handlingcalls;

import android.net.Uri;
import android.telecom.Call;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.TestContactFetcher;
import com.velvatia.studios.ndial.services.CallService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OngoingConferenceCallsAdapter extends RecyclerView.Adapter<OngoingConferenceCallsAdapter.ViewHolder>
{
    /**
     * Used as the context for the content resolver, toasts and UI-thread posts, and asked to
     * refresh its call list after a call is ended here.
     */
    private final OngoingCall ongoingCall;
    /**
     * Held by reference, not copied, so position and count always reflect the owner's current
     * list.
     */
    private final List<Call> callList;
    TestContactFetcher testContactFetcher;
    /**
     * Filled once by the background load and read by photo lookups; every access is synchronized
     * on this list.
     */
    private final ArrayList<NewContactsModelClass> contactsArrayList = new ArrayList<>();
    /**
     * Has one thread, so tasks run in the order they were submitted. A lookup therefore never
     * scans the list before the contact load has run.
     */
    private final ExecutorService executorService;

    public OngoingConferenceCallsAdapter(OngoingCall ongoingCall, List<Call> callList)
    {
        this.ongoingCall = ongoingCall;
        this.callList = callList;
        testContactFetcher = new TestContactFetcher();
        executorService = Executors.newSingleThreadExecutor();
        executorService.submit(() -> {
            ArrayList<NewContactsModelClass> allContacts = testContactFetcher.getAllContacts(ongoingCall.getContentResolver());
            synchronized (contactsArrayList) {
                contactsArrayList.addAll(allContacts);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
       // attachToRoot is false because RecyclerView adds the row to the parent itself.
       View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_recycler_item_designs, parent, false);
       return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position)
    {
        Call call = callList.get(position);
        viewHolder.bindCalls(call);
    }

    @Override
    public int getItemCount()
    {
        return callList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout conferenceCallsView;
        ImageView profileImage;
        TextView callerName;
        ImageButton endCall;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            conferenceCallsView = itemView.findViewById(R.id.incomingConferenceCallsLinearLayout);
            profileImage = itemView.findViewById(R.id.ongoingConferenceCallsProfileImageView);
            callerName = itemView.findViewById(R.id.incomingConferenceCallerNameTextView);
            endCall = itemView.findViewById(R.id.incomingConferenceCallsEndCallButton);
        }

        public void bindCalls(Call call)
        {
            // Holders are recycled and a previous bind may have hidden this row or set another
            // caller's photo, so it is made visible and given the default image again first. The
            // tag marks the call this row shows now.
            conferenceCallsView.setVisibility(View.VISIBLE);
            profileImage.setImageResource(R.mipmap.profile_icon);
            profileImage.setTag(call);

            // A call without a handle has no number to show or match, so its row is collapsed
            // instead.
            Uri phoneNumberUri = call.getDetails().getHandle();
            if(phoneNumberUri != null)
            {
                // For a handle such as tel:+15551234567 this yields "+15551234567".
                String callNumber = phoneNumberUri.getSchemeSpecificPart();
                // A null or empty name from the service falls back to the raw number.
                String callerContactName = CallService.getInstance().getContactNameFromNumber(callNumber);
                if(!TextUtils.isEmpty(callerContactName))
                {
                    callerName.setText(callerContactName);
                }else
                {
                    callerName.setText(callNumber);
                }
                setProfileImage(callNumber);

            }else
            {
                // GONE collapses the row, but it still occupies its position in the adapter.
                conferenceCallsView.setVisibility(View.GONE);
            }
            // Set again on every bind so a recycled holder ends the call it shows now, not an
            // earlier one.
            endCall.setOnClickListener(view -> {
                // Only an active call is disconnected; for a held or ringing call the user just
                // gets the toast.
                if(call.getDetails().getState() == Call.STATE_ACTIVE)
                {
                    call.disconnect();
                    ongoingCall.updateOngoingCalls();
                }else
                {
                    Toast.makeText(ongoingCall, "There is no call to end", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Looks up the caller among the loaded contacts in the background and shows their photo
        private void setProfileImage(String callerNumber)
        {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            String normalizedCallerNumber = normalizePhoneNumber(phoneNumberUtil, callerNumber);
            // Read here on the binding thread, before the task is queued, so the UI post can later
            // check by identity whether the row still shows this call.
            Object boundCall = profileImage.getTag();
            executorService.submit(() ->
            {
                synchronized (contactsArrayList)
                {
                    for (NewContactsModelClass contact : contactsArrayList)
                    {
                        // Contacts with neither a first nor a second number are skipped without
                        // being normalized.
                        if ((contact.getContactPhoneNumber() != null && !TextUtils.isEmpty(contact.getContactPhoneNumber()))
                                || (contact.getSecondContactNumber() != null && !TextUtils.isEmpty(contact.getSecondContactNumber())))
                        {
                            // A missing number normalizes to an empty string, which can never
                            // match because empty caller numbers are excluded.
                            String contactPhoneNumber = normalizePhoneNumber(phoneNumberUtil, contact.getContactPhoneNumber());
                            String secondContactPhoneNumber = normalizePhoneNumber(phoneNumberUtil, contact.getSecondContactNumber());

                            // The first contact whose number matches wins. A number without digits
                            // (hidden, empty) matches none, not even a missing second number.
                            if (!normalizedCallerNumber.isEmpty() && (normalizedCallerNumber.equals(contactPhoneNumber) || normalizedCallerNumber.equals(secondContactPhoneNumber)))
                            {
                                Uri uri = Uri.parse(contact.getContactProfileUri());
                                if(uri != null)
                                {
                                    // Views may only be touched on the UI thread, so the image is
                                    // posted there, unless the row has since been bound to another call.
                                    ongoingCall.runOnUiThread(() -> {
                                        if (profileImage.getTag() == boundCall) {
                                            profileImage.setImageURI(uri);
                                        }
                                    });
                                }
                                // The scan stops at the first match, and the list stays locked for
                                // the whole scan.
                                break;
                            }
                        }
                    }
                }
            });
        }
    }
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        // Queued lookups still finish, but new tasks are rejected afterwards, so no row may be
        // bound again once this has run.
        executorService.shutdown();
    }

    // Formats a number as E.164, falling back to its bare digits if it can't be parsed
    private String normalizePhoneNumber(PhoneNumberUtil phoneNumberUtil, String phoneNumber)
    {
        String defaultCountryCode = "";
        Locale defaultLocale = Locale.getDefault();
        if(phoneNumber != null && !TextUtils.isEmpty(phoneNumber))
        {
            // The region comes from the device locale. In a US locale, "(555) 123-4567" and "555
            // 123 4567" both become "+15551234567", so differently written numbers still compare
            // equal.
            defaultCountryCode = defaultLocale.getCountry();
            try
            {
                Phonenumber.PhoneNumber number = phoneNumberUtil.parse(phoneNumber, defaultCountryCode);
                return phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
            }catch (NumberParseException e)
            {
                try
                {
                    // Without a region the library parses only numbers that start with a plus and
                    // a country code.
                    Phonenumber.PhoneNumber number = phoneNumberUtil.parse(phoneNumber, null);
                    return phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
                }catch (NumberParseException e1)
                {
                    // Keeps only the digits, so "12-34" becomes "1234". This value is not in E.164
                    // form, so it can only equal a contact number that also failed to parse and
                    // has the same digits.
                    return phoneNumber.replaceAll("\\D", "");
                }
            }
        }else return "";
    }
}
