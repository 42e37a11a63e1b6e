/*
 * Manages a screen that lists blacklisted contacts and lets the user unblock them or pick device
 * contacts to add to the blacklist. onCreate picks a layout from the stored theme. A single
 * background thread then reads the blacklist from BlacklistDatabase, loads and sorts the device
 * contacts, and drops any whose number is already blocked. Only after that, back on the UI thread,
 * are the two adapters built and the button listeners attached. The selection panel for new blocks
 * slides in over the list; confirming it writes new rows and recreates this screen, and the
 * Contacts screen when one exists.
 */
package com.velvatia.studios.ndial.contacts;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.TestContactFetcher;
import com.velvatia.studios.ndial.adapters.BlockedContactsAdapter;
import com.velvatia.studios.ndial.adapters.ToBeBlockedContactsAdapter;
import com.velvatia.studios.ndial.database.BlacklistDatabase;
import com.velvatia.studios.ndial.modelclasses.BlacklistModelClass;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlockedContacts extends AppCompatActivity {

    /**
     * One worker thread runs the database read and the contact load, so onCreate returns without
     * waiting for them; it is shut down in onDestroy.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Replaced by the database result on the worker thread; the empty list set in onCreate only
     * stands until that load finishes.
     */
    ArrayList<BlacklistModelClass> blacklistedContactsArrayList;
    BlockedContactsAdapter blockedContactsAdapter;
    ToBeBlockedContactsAdapter toBeBlockedContactsAdapter;

    /**
     * Device contacts sorted by first name with blocked numbers removed. It stays null until the
     * background load assigns it, so it is read only from the UI callback that follows that load.
     */
    ArrayList<NewContactsModelClass> contactsArrayList;

    RecyclerView blockedContactsRecyclerView, toBeBlockedContactsRecyclerView;
    ImageButton openContactsToBlockButton, addContactsToBlocListButton;
    TextView backButton, unblockButton;
    LinearLayout addContactsToBlockListLinearLayout;
    BlacklistDatabase blacklistDatabase;

    TestContactFetcher testContactFetcher;

    Animation slideIn, slideOut;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        // A stored "AppTheme" of "light" gives the light layout and any other non-null value gives
        // the dark one. With no stored value the system night mode decides, so a dark system with
        // nothing stored gets the dark layout.
        SharedPreferences settingsPreferences = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
        String theme = settingsPreferences.getString("AppTheme", null);

        int systemDarkMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;


        if (theme != null) {
            if (theme.equals("light")) {
                setContentView(R.layout.activity_blocked_contacts_light_theme);
            } else {
                setContentView(R.layout.activity_blocked_contacts_dark_theme);
            }
        } else {
            if (systemDarkMode == Configuration.UI_MODE_NIGHT_YES) {
                setContentView(R.layout.activity_blocked_contacts_dark_theme);
            } else {
                setContentView(R.layout.activity_blocked_contacts_light_theme);
            }
        }

        // Pads the root view by the system bar insets, because edge-to-edge drawing would
        // otherwise place content under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        blacklistedContactsArrayList = new ArrayList<>();
        initializeUIElements();
        // Must run after initializeUIElements. The background task uses blacklistDatabase and
        // testContactFetcher, and the UI callback uses the views and layout managers that are
        // assigned there.
        fetchingBlockedContactsAndHandlingUIElements();

    }

    LinearLayoutManager linearLayoutManagerForBlockedContactsRecyclerView, linearLayoutManagerForToBeBlockedContactsRecyclerView;

    private void initializeUIElements() {
        openContactsToBlockButton = findViewById(R.id.blockedContactsOpenContactsToBlockButton);
        addContactsToBlocListButton = findViewById(R.id.blockedContactsAddContactsToBlockListButton);

        blockedContactsRecyclerView = findViewById(R.id.blockedContactsRecyclerView);
        toBeBlockedContactsRecyclerView = findViewById(R.id.toBeBlockedContactsRecyclerView);

        backButton = findViewById(R.id.blockedContactsBackButton);
        unblockButton = findViewById(R.id.blockedContactsUnblockButton);

        addContactsToBlockListLinearLayout = findViewById(R.id.addingBlockedContactsView);

        linearLayoutManagerForBlockedContactsRecyclerView = new LinearLayoutManager(this);
        linearLayoutManagerForToBeBlockedContactsRecyclerView = new LinearLayoutManager(this);

        slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in);
        slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out);

        blacklistDatabase = new BlacklistDatabase(this);
        testContactFetcher = new TestContactFetcher();
    }

    private void fetchingBlockedContactsAndHandlingUIElements() {
        // The blacklist is read first because filterOutBlockedContacts needs it, and sorting
        // before filtering keeps the remaining contacts in order. Views are touched only inside
        // runOnUiThread.
        executorService.submit(() -> {
            blacklistedContactsArrayList = blacklistDatabase.getBlacklistedContacts();
            blacklistDatabase.close();

            contactsArrayList = testContactFetcher.getAllContacts(getContentResolver());
            // Sorts by first name ignoring case, so "anna" and "Ben" order as anna, Ben rather
            // than by character code.
            contactsArrayList.sort((o1, o2) -> o1.getContactFirstName().compareToIgnoreCase(o2.getContactFirstName()));
            filterOutBlockedContacts();

            runOnUiThread(() -> {
                handlingRecyclerView();
                handlingUIElements();
            });
        });
    }

    private void handlingRecyclerView() {
        linearLayoutManagerForBlockedContactsRecyclerView.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManagerForToBeBlockedContactsRecyclerView.setOrientation(LinearLayoutManager.VERTICAL);

        // Both adapters get the lists loaded in the background; the listeners below later ask them
        // for the user's selections.
        blockedContactsAdapter = new BlockedContactsAdapter(this, blacklistedContactsArrayList);
        toBeBlockedContactsAdapter = new ToBeBlockedContactsAdapter(this, contactsArrayList);

        blockedContactsRecyclerView.setLayoutManager(linearLayoutManagerForBlockedContactsRecyclerView);
        blockedContactsRecyclerView.setAdapter(blockedContactsAdapter);

        toBeBlockedContactsRecyclerView.setLayoutManager(linearLayoutManagerForToBeBlockedContactsRecyclerView);
        toBeBlockedContactsRecyclerView.setAdapter(toBeBlockedContactsAdapter);

    }

    private void handlingUIElements() {
        // Plays the slide-in animation before making the panel visible; the add button or the back
        // key hides it again.
        openContactsToBlockButton.setOnClickListener(v -> {
            addContactsToBlockListLinearLayout.startAnimation(slideIn);
            addContactsToBlockListLinearLayout.setVisibility(View.VISIBLE);
        });

        backButton.setOnClickListener(v -> {
            performHapticFeedback();
            finish();
            overridePendingTransition(0, R.anim.fade_out);
        });

        // With no blocked contact selected, the button only vibrates. Otherwise each selected row
        // is deleted by its unique id, the Contacts screen is recreated if getInstance returns
        // one, and this screen closes.
        unblockButton.setOnClickListener(v -> {
            performHapticFeedback();

            ArrayList<BlacklistModelClass> selectedBlockedContact = blockedContactsAdapter.getSelectedBlockedContacts();
            if (selectedBlockedContact != null && !selectedBlockedContact.isEmpty()) {
                for (BlacklistModelClass blacklistModelClass : selectedBlockedContact) {
                    blacklistDatabase.removeFromBlacklist(blacklistModelClass.getBlacklistUniqueId());
                    blacklistDatabase.close();
                }
                if (Contacts.getInstance() != null) {
                    Contacts.getInstance().recreate();
                }

                Toast.makeText(this, "Unblocked", Toast.LENGTH_SHORT).show();
                finish();
                overridePendingTransition(0, R.anim.fade_out);
            }
        });

        // Every selected contact becomes a new blacklist row with a fresh random UUID, so nothing
        // is merged with rows already stored. With nothing selected the loop is skipped, but the
        // panel still closes, the toast still shows and the screen still recreates.
        addContactsToBlocListButton.setOnClickListener(v -> {
            ArrayList<NewContactsModelClass> selectedToBeBlockedContacts = toBeBlockedContactsAdapter.getSelectedToBeBlockedContacts();

            for (NewContactsModelClass newContactsModelClass : selectedToBeBlockedContacts) {
                String uniqueId = UUID.randomUUID().toString();
                String contactName = newContactsModelClass.getContactFirstName();
                // The name is the first name alone unless there is a non-empty last name: "Ada"
                // and "Lee" give "Ada Lee", while "Ada" with an empty last name gives "Ada".
                if (newContactsModelClass.getContactLastName() != null && !TextUtils.isEmpty(newContactsModelClass.getContactLastName())) {
                    contactName = newContactsModelClass.getContactFirstName() + " " + newContactsModelClass.getContactLastName();
                }
                String contactNumber = newContactsModelClass.getContactPhoneNumber();

                BlacklistModelClass blacklistModelClass = new BlacklistModelClass(uniqueId, contactName, contactNumber);
                blacklistDatabase.addToBlacklist(blacklistModelClass);
            }
            blacklistDatabase.close();

            addContactsToBlockListLinearLayout.startAnimation(slideOut);
            addContactsToBlockListLinearLayout.setVisibility(View.GONE);

            Toast.makeText(this, "Updated Blocked Contacts List!", Toast.LENGTH_SHORT).show();

            // recreate reruns onCreate, which loads the blacklist and the filtered contacts again
            // with the new rows included.
            recreate();
            if (Contacts.getInstance() != null) {
                Contacts.getInstance().recreate();
            }
        });

    }


    /**
     * Public so that callers outside this activity can toggle the unblock button. Each of the two
     * methods changes visibility only when the button is in the opposite state.
     */
    public void hideUnblockButton() {
        if (unblockButton.getVisibility() == View.VISIBLE) {
            unblockButton.setVisibility(View.GONE);
        }
    }

    public void showUnblockButton() {
        if (unblockButton.getVisibility() == View.GONE) {
            unblockButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Removes device contacts whose number string exactly equals a blacklisted number. Numbers are
     * not normalized, so a blocked "555-0100" does not remove a contact stored as "5550100".
     * Contacts with a null number are always kept.
     */
    private void filterOutBlockedContacts() {
        for (BlacklistModelClass contact : blacklistedContactsArrayList) {
            contactsArrayList.removeIf(contactModelClass -> contactModelClass.getContactPhoneNumber() != null && contactModelClass.getContactPhoneNumber().equals(contact.getContactNumber()));
        }
    }


    /**
     * Plays a 40 ms one-shot vibration at default strength, and skips it when the device has no
     * vibrator.
     */
    private void performHapticFeedback() {
        Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses an open selection panel, without animation. Only when the panel is
        // hidden does back leave the screen, using the back_in transition.
        if(addContactsToBlockListLinearLayout.getVisibility() == View.VISIBLE) {
            addContactsToBlockListLinearLayout.setVisibility(View.GONE);
        } else{
            super.onBackPressed();
            finish();
            overridePendingTransition(0, R.anim.back_in);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a running load finish but refuses new tasks; the guard skips the call once
        // the executor is already shut down.
        if (!executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}
