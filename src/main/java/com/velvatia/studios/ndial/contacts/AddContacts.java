/*
 * Runs a screen for entering a new contact. It picks a light or dark layout, fills the first-name
 * and mobile fields from the launching intent's extras, and wires the buttons for favourite, extra
 * fields, photo, share and save. Device contacts load on a single background thread into
 * contactsArrayList, and the bottom bar is wired on the UI thread once that load ends. Save checks
 * the typed mobile, with non-digits removed, against that list before passing an
 * AddContactsModelClass to ContactAdder. A chosen photo goes from the picker to ProfileEditor, and
 * onResume then reads the cropped URI back from shared preferences and keeps it on this activity's
 * intent as personProfileUri.
 */
package com.velvatia.studios.ndial.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.velvatia.studios.ndial.ContactAdder;
import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.TestContactFetcher;
import com.velvatia.studios.ndial.customdialogs.ContactsAdditionalFields;
import com.velvatia.studios.ndial.editing.ProfileEditor;
import com.velvatia.studios.ndial.gestures.SwipeUp;
import com.velvatia.studios.ndial.modelclasses.AddContactsModelClass;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddContacts extends AppCompatActivity {
    /**
     * Written in onCreate and cleared in onDestroy, so other code can reach the live screen and
     * call its public show and hide methods.
     */
    private static AddContacts instance;
    /**
     * Null means no theme has been stored. The value "light" selects the light layout, and any
     * other non-null value selects the dark one.
     */
    String appTheme;
    boolean isDarkModeEnabled;
    ImageView profileImageView;
    TextView uploadPhoto;
    /**
     * Request code for the gallery picker. onActivityResult acts only on results that carry this
     * code.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    /**
     * Assigned on the executor thread and read on the UI thread by the save button. It stays null
     * until getAllContacts returns.
     */
    ArrayList<NewContactsModelClass> contactsArrayList;
    private GestureDetector gestureDetector;
    /**
     * Flipped by the favourite toggle button and passed to the model as the string "true" or
     * "false".
     */
    boolean isFavoriteContact = false;
    boolean contactExists = false;
    /**
     * In this file isProfileUploaded becomes true when onResume applies a cropped image and false
     * when the photo is deleted. changingTextFieldColors reads it to force white text.
     */
    public boolean isAdditionalMobileFieldSelected = false, isEmailFieldSelected = false, isWorkFieldSelected = false, isRelationshipFieldSelected = false, isNoteFieldSelected = false, isBirthdayFieldSelected = false, isAddressFieldSelected = false, isProfileUploaded = false;
    /**
     * A single worker thread runs submitted tasks one at a time, in the order they were submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Returns null until the first onCreate. After that it holds the most recently created
     * AddContacts, until that one is destroyed.
     */
    public static AddContacts getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        // The settings file and key are shared with updateTheme. getString returns null when no
        // theme was ever saved.
        SharedPreferences sp = getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);
        appTheme = sp.getString("AppTheme", null);

        // The mask keeps only the night-mode bits of uiMode, so the comparison ignores the other
        // configuration flags.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        isDarkModeEnabled = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);

        // A stored preference overrides the system setting. For example, "dark" on a device in day
        // mode gives the dark layout, and null on a device in night mode also gives the dark
        // layout.
        if (appTheme != null) {
            if (appTheme.equals("light")) {
                setContentView(R.layout.activity_add_contacts_light_theme);
            } else {
                setContentView(R.layout.activity_add_contacts_dark_theme);
            }
        } else {
            if (isDarkModeEnabled) {
                setContentView(R.layout.activity_add_contacts_dark_theme);
            } else {
                setContentView(R.layout.activity_add_contacts_light_theme);
            }
        }
        // With edge-to-edge enabled, content would draw under the status and navigation bars.
        // Padding the root by the system-bar insets keeps it inside them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // Assigned after setContentView, so a caller that reaches the instance can already find
        // its views.
        instance = this;
        //getting the root layout reference
        LinearLayout rootLayout = findViewById(R.id.addContactsLinearLayout);

        //getting the gesture detector
        gestureDetector = new GestureDetector(this, new SwipeUp(getSupportFragmentManager()));

        //touch listener for swipe up action
        rootLayout.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        //loading animation for the root layout
        Animation animFromBottom = AnimationUtils.loadAnimation(this, R.anim.from_bottom);
        rootLayout.startAnimation(animFromBottom);

        String contactByIntentName = getIntent().getStringExtra("contactNameByIntent");
        String mobileNumberByIntent = getIntent().getStringExtra("contactNumberByIntent");

        // With both extras present, the first call fills the number and an empty name, and the
        // second overwrites the name and sets new listeners. Example: name "Ann" and number "555"
        // end as first name "Ann", mobile "555". A name without a number is ignored, and both
        // fields start empty.
        if (mobileNumberByIntent != null) {
            handlingMainUIElements("", mobileNumberByIntent);
            if (contactByIntentName != null) {
                handlingMainUIElements(contactByIntentName, mobileNumberByIntent);
            }
        } else {
            handlingMainUIElements("", "");
        }
        // Runs after the views and listeners are set up. The bottom-bar buttons have no click
        // listeners until the contact load completes.
        backgroundTasks();
    }

    /**
     * Reads the same preference as onCreate and inflates the matching layout. It then recreates
     * the activity.
     */
    public void updateTheme() {
        SharedPreferences sp = getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);
        appTheme = sp.getString("AppTheme", null);
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        isDarkModeEnabled = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);

        if (appTheme != null) {
            if (appTheme.equals("light")) {
                setContentView(R.layout.activity_add_contacts_light_theme);
            } else {
                setContentView(R.layout.activity_add_contacts_dark_theme);
            }
        } else {
            if (isDarkModeEnabled) {
                setContentView(R.layout.activity_add_contacts_dark_theme);
            } else {
                setContentView(R.layout.activity_add_contacts_light_theme);
            }
        }
        // recreate destroys and rebuilds the activity, so onCreate runs again with the same intent
        // and chooses the layout again.
        AddContacts.this.recreate();
    }

    /**
     * Looks up each header, edit text and underline trio, then gives them all one text colour and
     * one underline drawable.
     */
    private void changingTextFieldColors() {
        TextView addContactsPersonFirstNameHeaderTextView = findViewById(R.id.addContactsPersonFirstNameHeaderTextView);
        EditText addContactsPersonFirstNameEditText = findViewById(R.id.addContactsPersonFirstNameEditText);
        TextView addContactsPersonFirstNameUnderlineTextView = findViewById(R.id.addContactsPersonFirstNameUnderlineTextView);

        TextView addContactsPersonLastNameHeaderTextView = findViewById(R.id.addContactsPersonLastNameHeaderTextView);
        EditText addContactsPersonLastNameEditText = findViewById(R.id.addContactsPersonLastNameEditText);
        TextView addContactsPersonLastNameUnderlineTextView = findViewById(R.id.addContactsPersonLastNameUnderlineTextView);

        TextView addContactsPersonMobileHeaderTextView = findViewById(R.id.addContactsPersonMobileHeaderTextView);
        EditText addContactsPersonMobileEditText = findViewById(R.id.addContactsPersonMobileEditText);
        TextView addContactsPersonMobileUnderlineTextView = findViewById(R.id.addContactsPersonMobileUnderlineTextView);

        TextView addContactsPersonAdditionalMobileHeaderTextView = findViewById(R.id.addContactsPersonAdditionalMobileHeaderTextView);
        EditText addContactsPersonAdditionalMobileEditText = findViewById(R.id.addContactsPersonAdditionalMobileEditText);
        TextView addContactsPersonAdditionalMobileUnderlineTextView = findViewById(R.id.addContactsPersonAdditionalMobileUnderlineTextView);

        TextView addContactsPersonEmailHeaderTextView = findViewById(R.id.addContactsPersonEmailHeaderTextView);
        EditText addContactsPersonEmailEditText = findViewById(R.id.addContactsPersonEmailEditText);
        TextView addContactsPersonEmailUnderlineTextView = findViewById(R.id.addContactsPersonEmailUnderlineTextView);

        TextView addContactsPersonOccupationHeaderTextView = findViewById(R.id.addContactsPersonOccupationHeaderTextView);
        EditText addContactsPersonOccupationEditText = findViewById(R.id.addContactsPersonOccupationEditText);
        TextView addContactsPersonOccupationUnderlineTextView = findViewById(R.id.addContactsPersonOccupationUnderlineTextView);

        TextView addContactsPersonRelationshipHeaderTextView = findViewById(R.id.addContactsPersonRelationshipHeaderTextView);
        EditText addContactsPersonRelationshipEditText = findViewById(R.id.addContactsPersonRelationshipEditText);
        TextView addContactsPersonRelationshipUnderlineTextView = findViewById(R.id.addContactsPersonRelationshipUnderlineTextView);

        TextView addContactsPersonPronounsHeaderTextView = findViewById(R.id.addContactsPersonPronounsHeaderTextView);
        EditText addContactsPersonNoteEditText = findViewById(R.id.addContactsPersonNoteEditText);
        TextView addContactsPersonPronounsUnderlineTextView = findViewById(R.id.addContactsPersonPronounsUnderlineTextView);

        TextView addContactsPersonBirthdayHeaderTextView = findViewById(R.id.addContactsPersonBirthdayHeaderTextView);
        EditText addContactsPersonBirthdayEditText = findViewById(R.id.addContactsPersonBirthdayEditText);
        TextView addContactsPersonBirthdayUnderlineTextView = findViewById(R.id.addContactsPersonBirthdayUnderlineTextView);

        TextView addContactsPersonAddressHeaderTextView = findViewById(R.id.addContactsPersonAddressHeaderTextView);
        EditText addContactsPersonAddressEditText = findViewById(R.id.addContactsPersonAddressEditText);
        TextView addContactsPersonAddressUnderlineTextView = findViewById(R.id.addContactsPersonAddressUnderlineTextView);

        int textColor, textDrawable;
        // An uploaded photo takes priority over the theme. For example, appTheme "light" with a
        // photo still gives white text and the underline from the dark path. Without a photo the
        // choice follows the same rules as the layout choice in onCreate.
        if (isProfileUploaded) {
            textColor = getResources().getColor(R.color.white, null);
            textDrawable = R.drawable.under_line_for_edit_texts;
        } else {
            if (appTheme != null) {
                if (appTheme.equals("light")) {
                    textColor = getResources().getColor(R.color.light_theme_text_color, null);
                    textDrawable = R.drawable.under_line_for_edit_texts_light_theme;
                } else {
                    textColor = getResources().getColor(R.color.white, null);
                    textDrawable = R.drawable.under_line_for_edit_texts;
                }
            } else {
                if (isDarkModeEnabled) {
                    textColor = getResources().getColor(R.color.white, null);
                    textDrawable = R.drawable.under_line_for_edit_texts;
                } else {
                    textColor = getResources().getColor(R.color.light_theme_text_color, null);
                    textDrawable = R.drawable.under_line_for_edit_texts_light_theme;
                }
            }
        }


        // All ten trios are recoloured, hidden ones included, so a field shown later already
        // matches the current colours.
        addContactsPersonFirstNameHeaderTextView.setTextColor(textColor);
        addContactsPersonFirstNameEditText.setTextColor(textColor);
        addContactsPersonFirstNameUnderlineTextView.setBackgroundResource(textDrawable);

        addContactsPersonLastNameHeaderTextView.setTextColor(textColor);
        addContactsPersonLastNameEditText.setTextColor(textColor);
        addContactsPersonLastNameUnderlineTextView.setBackgroundResource(textDrawable);

        addContactsPersonMobileHeaderTextView.setTextColor(textColor);
        addContactsPersonMobileEditText.setTextColor(textColor);
        addContactsPersonMobileUnderlineTextView.setBackgroundResource(textDrawable);

        addContactsPersonAdditionalMobileHeaderTextView.setTextColor(textColor);
        addContactsPersonAdditionalMobileEditText.setTextColor(textColor);
        addContactsPersonAdditionalMobileUnderlineTextView.setBackgroundResource(textDrawable);

        addContactsPersonEmailHeaderTextView.setTextColor(textColor);
        addContactsPersonEmailEditText.setTextColor(textColor);
        addContactsPersonEmailUnderlineTextView.setBackgroundResource(textDrawable);

        addContactsPersonOccupationHeaderTextView.setTextColor(textColor);
        addContactsPersonOccupationEditText.setTextColor(textColor);
        addContactsPersonOccupationUnderlineTextView.setBackgroundResource(textDrawable);

        addContactsPersonRelationshipHeaderTextView.setTextColor(textColor);
        addContactsPersonRelationshipEditText.setTextColor(textColor);
        addContactsPersonRelationshipUnderlineTextView.setBackgroundResource(textDrawable);

        // The pronouns header and underline frame the note EditText. Its text is saved as the
        // note, and addNoteField and hideNoteField show and hide this same trio.
        addContactsPersonPronounsHeaderTextView.setTextColor(textColor);
        addContactsPersonNoteEditText.setTextColor(textColor);
        addContactsPersonPronounsUnderlineTextView.setBackgroundResource(textDrawable);

        addContactsPersonBirthdayHeaderTextView.setTextColor(textColor);
        addContactsPersonBirthdayEditText.setTextColor(textColor);
        addContactsPersonBirthdayUnderlineTextView.setBackgroundResource(textDrawable);

        addContactsPersonAddressHeaderTextView.setTextColor(textColor);
        addContactsPersonAddressEditText.setTextColor(textColor);
        addContactsPersonAddressUnderlineTextView.setBackgroundResource(textDrawable);
    }

    /**
     * The fetcher is built on the UI thread, but getAllContacts runs on the executor, so the
     * contacts query stays off the main thread.
     */
    private void backgroundTasks() {
        TestContactFetcher testContactFetcher = new TestContactFetcher();
        executorService.submit(() -> {
            contactsArrayList = testContactFetcher.getAllContacts(getContentResolver());
            // handlingBottomBar touches views, so it is posted back to the UI thread after the
            // list is assigned.
            runOnUiThread(this::handlingBottomBar);
        });
    }

    /**
     * Sets the additional-mobile trio to VISIBLE. Each add method below follows this pattern for
     * its own field.
     */
    public void addAdditionalMobileField() {
        TextView addContactsPersonAdditionalMobileHeaderTextView = findViewById(R.id.addContactsPersonAdditionalMobileHeaderTextView);
        EditText addContactsPersonAdditionalMobileEditText = findViewById(R.id.addContactsPersonAdditionalMobileEditText);
        TextView addContactsPersonAdditionalMobileUnderlineTextView = findViewById(R.id.addContactsPersonAdditionalMobileUnderlineTextView);

        addContactsPersonAdditionalMobileHeaderTextView.setVisibility(View.VISIBLE);
        addContactsPersonAdditionalMobileEditText.setVisibility(View.VISIBLE);
        addContactsPersonAdditionalMobileUnderlineTextView.setVisibility(View.VISIBLE);
    }

    /**
     * GONE removes the trio from the layout, so the fields below move up into its space.
     */
    public void hideAdditionalMobileField() {
        TextView addContactsPersonAdditionalMobileHeaderTextView = findViewById(R.id.addContactsPersonAdditionalMobileHeaderTextView);
        EditText addContactsPersonAdditionalMobileEditText = findViewById(R.id.addContactsPersonAdditionalMobileEditText);
        TextView addContactsPersonAdditionalMobileUnderlineTextView = findViewById(R.id.addContactsPersonAdditionalMobileUnderlineTextView);

        addContactsPersonAdditionalMobileHeaderTextView.setVisibility(View.GONE);
        addContactsPersonAdditionalMobileEditText.setVisibility(View.GONE);
        addContactsPersonAdditionalMobileUnderlineTextView.setVisibility(View.GONE);
    }

    public void addEmailField() {
        TextView addContactsPersonEmailHeaderTextView = findViewById(R.id.addContactsPersonEmailHeaderTextView);
        EditText addContactsPersonEmailEditText = findViewById(R.id.addContactsPersonEmailEditText);
        TextView addContactsPersonEmailUnderlineTextView = findViewById(R.id.addContactsPersonEmailUnderlineTextView);

        addContactsPersonEmailHeaderTextView.setVisibility(View.VISIBLE);
        addContactsPersonEmailEditText.setVisibility(View.VISIBLE);
        addContactsPersonEmailUnderlineTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing the text first matters because save reads every edit text whether or not it is
     * visible. A hidden email is then saved as an empty string.
     */
    public void hideEmailField() {
        TextView addContactsPersonEmailHeaderTextView = findViewById(R.id.addContactsPersonEmailHeaderTextView);
        EditText addContactsPersonEmailEditText = findViewById(R.id.addContactsPersonEmailEditText);
        TextView addContactsPersonEmailUnderlineTextView = findViewById(R.id.addContactsPersonEmailUnderlineTextView);

        addContactsPersonEmailEditText.getText().clear();
        addContactsPersonEmailHeaderTextView.setVisibility(View.GONE);
        addContactsPersonEmailEditText.setVisibility(View.GONE);
        addContactsPersonEmailUnderlineTextView.setVisibility(View.GONE);
    }

    /**
     * Shows the occupation trio, whose text is saved as occupation.
     */
    public void addWorkField() {
        TextView addContactsPersonOccupationHeaderTextView = findViewById(R.id.addContactsPersonOccupationHeaderTextView);
        EditText addContactsPersonOccupationEditText = findViewById(R.id.addContactsPersonOccupationEditText);
        TextView addContactsPersonOccupationUnderlineTextView = findViewById(R.id.addContactsPersonOccupationUnderlineTextView);

        addContactsPersonOccupationHeaderTextView.setVisibility(View.VISIBLE);
        addContactsPersonOccupationEditText.setVisibility(View.VISIBLE);
        addContactsPersonOccupationUnderlineTextView.setVisibility(View.VISIBLE);
    }

    public void hideWorkField() {
        TextView addContactsPersonOccupationHeaderTextView = findViewById(R.id.addContactsPersonOccupationHeaderTextView);
        EditText addContactsPersonOccupationEditText = findViewById(R.id.addContactsPersonOccupationEditText);
        TextView addContactsPersonOccupationUnderlineTextView = findViewById(R.id.addContactsPersonOccupationUnderlineTextView);

        // Cleared before hiding so a hidden occupation is saved as empty.
        addContactsPersonOccupationEditText.getText().clear();
        addContactsPersonOccupationHeaderTextView.setVisibility(View.GONE);
        addContactsPersonOccupationEditText.setVisibility(View.GONE);
        addContactsPersonOccupationUnderlineTextView.setVisibility(View.GONE);
    }

    public void addRelationshipField() {
        TextView addContactsPersonRelationshipHeaderTextView = findViewById(R.id.addContactsPersonRelationshipHeaderTextView);
        EditText addContactsPersonRelationshipEditText = findViewById(R.id.addContactsPersonRelationshipEditText);
        TextView addContactsPersonRelationshipUnderlineTextView = findViewById(R.id.addContactsPersonRelationshipUnderlineTextView);

        addContactsPersonRelationshipHeaderTextView.setVisibility(View.VISIBLE);
        addContactsPersonRelationshipEditText.setVisibility(View.VISIBLE);
        addContactsPersonRelationshipUnderlineTextView.setVisibility(View.VISIBLE);
    }

    public void hideRelationshipField() {
        TextView addContactsPersonRelationshipHeaderTextView = findViewById(R.id.addContactsPersonRelationshipHeaderTextView);
        EditText addContactsPersonRelationshipEditText = findViewById(R.id.addContactsPersonRelationshipEditText);
        TextView addContactsPersonRelationshipUnderlineTextView = findViewById(R.id.addContactsPersonRelationshipUnderlineTextView);

        // Cleared before hiding so a hidden relationship is saved as empty.
        addContactsPersonRelationshipEditText.getText().clear();
        addContactsPersonRelationshipHeaderTextView.setVisibility(View.GONE);
        addContactsPersonRelationshipEditText.setVisibility(View.GONE);
        addContactsPersonRelationshipUnderlineTextView.setVisibility(View.GONE);
    }

    public void addNoteField() {
        TextView addContactsPersonPronounsHeaderTextView = findViewById(R.id.addContactsPersonPronounsHeaderTextView);
        EditText addContactsPersonNoteEditText = findViewById(R.id.addContactsPersonNoteEditText);
        TextView addContactsPersonPronounsUnderlineTextView = findViewById(R.id.addContactsPersonPronounsUnderlineTextView);

        addContactsPersonPronounsHeaderTextView.setVisibility(View.VISIBLE);
        addContactsPersonNoteEditText.setVisibility(View.VISIBLE);
        addContactsPersonPronounsUnderlineTextView.setVisibility(View.VISIBLE);
    }

    public void hideNoteField() {
        TextView addContactsPersonPronounsHeaderTextView = findViewById(R.id.addContactsPersonPronounsHeaderTextView);
        EditText addContactsPersonNoteEditText = findViewById(R.id.addContactsPersonNoteEditText);
        TextView addContactsPersonPronounsUnderlineTextView = findViewById(R.id.addContactsPersonPronounsUnderlineTextView);

        // Cleared before hiding so a hidden note is saved as empty.
        addContactsPersonNoteEditText.getText().clear();
        addContactsPersonPronounsHeaderTextView.setVisibility(View.GONE);
        addContactsPersonNoteEditText.setVisibility(View.GONE);
        addContactsPersonPronounsUnderlineTextView.setVisibility(View.GONE);
    }

    public void addBirthdayField() {
        TextView addContactsPersonBirthdayHeaderTextView = findViewById(R.id.addContactsPersonBirthdayHeaderTextView);
        EditText addContactsPersonBirthdayEditText = findViewById(R.id.addContactsPersonBirthdayEditText);
        TextView addContactsPersonBirthdayUnderlineTextView = findViewById(R.id.addContactsPersonBirthdayUnderlineTextView);

        addContactsPersonBirthdayHeaderTextView.setVisibility(View.VISIBLE);
        addContactsPersonBirthdayEditText.setVisibility(View.VISIBLE);
        addContactsPersonBirthdayUnderlineTextView.setVisibility(View.VISIBLE);
    }

    public void hideBirthdayField() {
        TextView addContactsPersonBirthdayHeaderTextView = findViewById(R.id.addContactsPersonBirthdayHeaderTextView);
        EditText addContactsPersonBirthdayEditText = findViewById(R.id.addContactsPersonBirthdayEditText);
        TextView addContactsPersonBirthdayUnderlineTextView = findViewById(R.id.addContactsPersonBirthdayUnderlineTextView);

        // Cleared before hiding so a hidden birthday is saved as empty.
        addContactsPersonBirthdayEditText.getText().clear();
        addContactsPersonBirthdayHeaderTextView.setVisibility(View.GONE);
        addContactsPersonBirthdayEditText.setVisibility(View.GONE);
        addContactsPersonBirthdayUnderlineTextView.setVisibility(View.GONE);
    }

    public void addAddressField() {
        TextView addContactsPersonAddressHeaderTextView = findViewById(R.id.addContactsPersonAddressHeaderTextView);
        EditText addContactsPersonAddressEditText = findViewById(R.id.addContactsPersonAddressEditText);
        TextView addContactsPersonAddressUnderlineTextView = findViewById(R.id.addContactsPersonAddressUnderlineTextView);

        addContactsPersonAddressHeaderTextView.setVisibility(View.VISIBLE);
        addContactsPersonAddressEditText.setVisibility(View.VISIBLE);
        addContactsPersonAddressUnderlineTextView.setVisibility(View.VISIBLE);
    }

    public void hideAddressField() {
        TextView addContactsPersonAddressHeaderTextView = findViewById(R.id.addContactsPersonAddressHeaderTextView);
        EditText addContactsPersonAddressEditText = findViewById(R.id.addContactsPersonAddressEditText);
        TextView addContactsPersonAddressUnderlineTextView = findViewById(R.id.addContactsPersonAddressUnderlineTextView);

        // Cleared before hiding so a hidden address is saved as empty.
        addContactsPersonAddressEditText.getText().clear();
        addContactsPersonAddressHeaderTextView.setVisibility(View.GONE);
        addContactsPersonAddressEditText.setVisibility(View.GONE);
        addContactsPersonAddressUnderlineTextView.setVisibility(View.GONE);
    }

    /**
     * Fills the first-name and mobile fields from the passed values and attaches every form button
     * listener. profileImageView and uploadPhoto are stored in fields because onResume and the
     * photo listener use them later.
     */
    private void handlingMainUIElements(String contactNameByIntent, String mobileNumberByIntent) {
        profileImageView = findViewById(R.id.addContactsProfileImageView);
        EditText addContactsPersonFirstNameEditText = findViewById(R.id.addContactsPersonFirstNameEditText);
        addContactsPersonFirstNameEditText.setText(contactNameByIntent);
        EditText addContactsPersonLastNameEditText = findViewById(R.id.addContactsPersonLastNameEditText);
        EditText addContactsPersonMobileEditText = findViewById(R.id.addContactsPersonMobileEditText);
        addContactsPersonMobileEditText.setText(mobileNumberByIntent);
        EditText addContactsPersonAdditionalMobileEditText = findViewById(R.id.addContactsPersonAdditionalMobileEditText);
        EditText addContactsPersonEmailEditText = findViewById(R.id.addContactsPersonEmailEditText);
        EditText addContactsPersonOccupationEditText = findViewById(R.id.addContactsPersonOccupationEditText);
        EditText addContactsPersonRelationshipEditText = findViewById(R.id.addContactsPersonRelationshipEditText);
        EditText addContactsPersonNoteEditText = findViewById(R.id.addContactsPersonNoteEditText);
        EditText addContactsPersonBirthdayEditText = findViewById(R.id.addContactsPersonBirthdayEditText);
        EditText addContactsPersonAddressEditText = findViewById(R.id.addContactsPersonAddressEditText);
        uploadPhoto = findViewById(R.id.addContactsUploadPhotoButton);
        ImageButton addContactsFavoriteContactOrNotButton = findViewById(R.id.addContactsFavoriteContactOrNotButton);
        ImageButton addContactsFavoriteButton = findViewById(R.id.addContactsFavoriteButton);
        ImageButton addContactsAddFieldButton = findViewById(R.id.addContactsAddFieldButton);
        TextView addContactsShareContactButton = findViewById(R.id.addContactsShareContactButton);
        ImageButton addContactsSaveButton = findViewById(R.id.addContactsSaveButton);


        // One Animation object is shared by the favourite toggle and the add-field button.
        Animation clickAnimation = AnimationUtils.loadAnimation(this, R.anim.button_click_animation);

        // The tint only shows the state. The isFavoriteContact flag is what save passes on, so
        // both change together on each tap.
        addContactsFavoriteContactOrNotButton.setOnClickListener(v -> {
            addContactsFavoriteContactOrNotButton.startAnimation(clickAnimation);
            if (!isFavoriteContact) {
                addContactsFavoriteContactOrNotButton.setColorFilter(getResources().getColor(R.color.app_theme_color, null), PorterDuff.Mode.SRC_ATOP);
                isFavoriteContact = true;
            } else {
                addContactsFavoriteContactOrNotButton.setColorFilter(null);
                isFavoriteContact = false;
            }
        });

        // Opens FavoriteContacts without finishing this screen, so back returns to the form.
        addContactsFavoriteButton.setOnClickListener(v -> {
            startActivity(new Intent(this, FavoriteContacts.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });

        // Shows the extra-fields dialog. It also sets addContactsActive to "true" on this
        // activity's own intent, where it stays for the life of the activity.
        addContactsAddFieldButton.setOnClickListener(v -> {
            addContactsAddFieldButton.startAnimation(clickAnimation);
            ContactsAdditionalFields contactsAdditionalFields = new ContactsAdditionalFields();
            contactsAdditionalFields.show(getSupportFragmentManager(), "ContactsAdditionalFields");
            getIntent().putExtra("addContactsActive", "true");
        });

        // The button label serves as the photo state. onResume sets it to "Delete Photo" after a
        // cropped image arrives, and any other label opens the picker.
        uploadPhoto.setOnClickListener(v -> {
            if (uploadPhoto.getText().toString().equals("Delete Photo")) {
                // Removing the extra makes save fall back to a contact with a null profile URI.
                if (getIntent().getStringExtra("personProfileUri") != null) {
                    getIntent().removeExtra("personProfileUri");
                }
                try {
                    profileImageView.setImageDrawable(null);
                } catch (Exception ignored) {
                }
                uploadPhoto.setText("Upload Photo");
                isProfileUploaded = false;
                // isProfileUploaded is false again, so the colours return to the theme's text
                // colour and underline.
                changingTextFieldColors();
            } else {
                // The picked image comes back through onActivityResult under PICK_IMAGE_REQUEST.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }
        });

        addContactsShareContactButton.setOnClickListener(v -> {
            // The concatenation only serves the emptiness check, so the missing space does not
            // matter. The check is not trimmed, so a name of spaces counts as data. Sharing is
            // refused only when both the name and the mobile number are empty.
            String fullName = addContactsPersonFirstNameEditText.getText().toString() + addContactsPersonLastNameEditText.getText().toString();
            String mobileNumber = addContactsPersonMobileEditText.getText().toString();
            if (TextUtils.isEmpty(fullName) && TextUtils.isEmpty(mobileNumber)) {
                Toast.makeText(this, "Invalid data", Toast.LENGTH_SHORT).show();
            } else {
                // Example: first "Ann", last "Lee" and mobile "555" give "Contact Name: Ann Lee"
                // and "Contact Number: 555" on two lines.
                String contactDetails = "Contact Name: " + addContactsPersonFirstNameEditText.getText().toString() + " " + addContactsPersonLastNameEditText.getText().toString() +
                        "\nContact Number: " + addContactsPersonMobileEditText.getText().toString();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, contactDetails);
                startActivity(Intent.createChooser(shareIntent, "Share Contact"));
            }
        });

        addContactsSaveButton.setOnClickListener(v -> {
            String profileUri;
            // The photo URI lives on this activity's intent, where onResume puts it and the delete
            // branch removes it.
            profileUri = getIntent().getStringExtra("personProfileUri");

            String firstName = addContactsPersonFirstNameEditText.getText().toString();
            String lastName = addContactsPersonLastNameEditText.getText().toString();
            String mobile = addContactsPersonMobileEditText.getText().toString();
            String additionalMobile = addContactsPersonAdditionalMobileEditText.getText().toString();
            String email = addContactsPersonEmailEditText.getText().toString();
            String occupation = addContactsPersonOccupationEditText.getText().toString();
            String note = addContactsPersonNoteEditText.getText().toString();
            String birthday = addContactsPersonBirthdayEditText.getText().toString();
            String address = addContactsPersonAddressEditText.getText().toString();
            String relationship = addContactsPersonRelationshipEditText.getText().toString();
            AddContactsModelClass addContactsModelClass;


            // Trimming rejects a name made only of spaces, but the saved value keeps the untrimmed
            // text. The mobile check below works the same way.
            if (TextUtils.isEmpty(firstName.trim())) {
                addContactsPersonFirstNameEditText.setError("Enter name!");
                return;
            }
            if (TextUtils.isEmpty(mobile.trim())) {
                addContactsPersonMobileEditText.setError("Enter mobile number!");
                return;
            }

            // Reset on every tap, so a match found on an earlier tap does not block a later save
            // with a different number.
            contactExists = false;
            // the contact list is loaded in the background and may not be ready yet
            if (contactsArrayList != null) {
                for (NewContactsModelClass contact : contactsArrayList) {
                    // Both numbers are reduced to digits before comparing. For example, "+1 (555)
                    // 010" and "1555010" both become "1555010" and count as the same contact.
                    if (contact.getContactPhoneNumber() != null && !TextUtils.isEmpty(contact.getContactPhoneNumber()) && contact.getContactPhoneNumber().replaceAll("\\D", "").equals(mobile.replaceAll("\\D", ""))) {
                        // The click listener already runs on the UI thread, so runOnUiThread runs
                        // the toast at once.
                        runOnUiThread(() -> Toast.makeText(this, "Contact already exists!", Toast.LENGTH_SHORT).show()
                        );
                        contactExists = true;
                        break;
                    }
                }
            }

            if (contactExists) {
                return;
            }

            // The two branches differ only in the profile argument. It is null without a photo and
            // the stored URI string with one, and the favourite flag maps to "true" or "false" the
            // same way in both.
            if (profileUri == null || TextUtils.isEmpty(profileUri)) {
                addContactsModelClass = new AddContactsModelClass("", firstName, lastName, mobile, additionalMobile, null, email, (isFavoriteContact ? "true" : "false"), occupation, note, birthday, address, relationship);

                ContactAdder contactadder = new ContactAdder(this);
                contactadder.addContact(addContactsModelClass);
            } else {
                addContactsModelClass = new AddContactsModelClass("", firstName, lastName, mobile, additionalMobile, profileUri, email, (!isFavoriteContact ? "false" : "true"), occupation, note, birthday, address, relationship);
                ContactAdder contactadder = new ContactAdder(this);
                contactadder.addContact(addContactsModelClass);
            }
            // Rebuilds a live Contacts screen so that it shows the new entry when the user returns
            // to it.
            if(Contacts.getInstance() != null){
                Contacts.getInstance().recreate();
            }
            Toast.makeText(this, "Contact saved successfully!", Toast.LENGTH_SHORT).show();
            // Leaves through the overridden onBackPressed, which finishes this screen with a
            // fade-out.
            onBackPressed();
        });
    }

    /**
     * Called only after the background contact load finishes. Each button vibrates, opens its
     * screen with a fade, then finishes this one, so the form does not stay on the back stack.
     */
    private void handlingBottomBar() {
        ImageButton addContactsContactButton = findViewById(R.id.addContactsContactButton);
        ImageButton addContactsDialPadButton = findViewById(R.id.addContactsDialPadButton);

        addContactsContactButton.setOnClickListener((View view) -> {
            performHapticFeedback();
            startActivity(new Intent(AddContacts.this, Contacts.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        });

        addContactsDialPadButton.setOnClickListener((View view) -> {
            performHapticFeedback();
            startActivity(new Intent(AddContacts.this, Dialpad.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        });
    }

    private void performHapticFeedback() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // A 40 ms one-shot pulse at the default strength. Nothing happens on devices without a
            // vibrator.
            vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks, other request codes and results without data are ignored. The image is
        // not shown here: its URI string goes to ProfileEditor as profileImageUri, and onResume
        // picks up the result.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                Intent intent = new Intent(this, ProfileEditor.class);
                intent.putExtra("profileImageUri", imageUri.toString());
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on first start. The preference is absent then, so nothing changes.
        SharedPreferences sharedPreferences = getSharedPreferences("croppedProfileImageUri", Context.MODE_PRIVATE);
        String croppedImageUriString = sharedPreferences.getString("profileUri", null);

        if (croppedImageUriString != null) {
            Uri croppedImageUri = Uri.parse(croppedImageUriString);
            // profileImageView was assigned in onCreate through handlingMainUIElements, which runs
            // before the first onResume.
            profileImageView.setImageURI(croppedImageUri);
            // Storing the URI on the intent is what lets save attach the photo.
            getIntent().putExtra("personProfileUri", croppedImageUriString);
            // The key is removed after use so a later resume does not apply the same crop again.
            // The intent extra keeps the URI.
            sharedPreferences.edit().remove("profileUri").apply();
            uploadPhoto.setText("Delete Photo");
            isProfileUploaded = true;
            changingTextFieldColors();
        }
    }

    @Override
    public void onBackPressed() {
        // finish comes after the default back handling. The transition then uses no enter
        // animation and fades this screen out.
        super.onBackPressed();
        finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a queued contact load finish but accepts no new tasks.
        executorService.shutdown();
        // Clears the static only if it still points here. A newer AddContacts that has since
        // replaced it keeps its reference.
        if (instance == this) instance = null;
    }
}
