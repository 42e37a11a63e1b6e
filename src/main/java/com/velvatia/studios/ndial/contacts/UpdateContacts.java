/*
 * Shows an edit form for one existing device contact, which arrives as the "contactsData"
 * parcelable extra, and writes the edited values back through ContactUpdater. onCreate picks a
 * layout from the saved theme or the system night mode. fetchingAdditionalContactDetails then
 * reads the extra fields synchronously and starts a background load of all contacts. After that,
 * updatingContacts fills the form and wires every button. The update button checks the name and
 * number, looks for other contacts with the same digits, saves each field and recreates the other
 * open contact screens. A new profile photo goes from the gallery through ProfileEditor and comes
 * back in onResume by way of shared preferences; it is copied into app storage, and its path rides
 * on this activity's own intent as "personProfileUri" until onDestroy deletes that file.
 */
package com.velvatia.studios.ndial.contacts;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.velvatia.studios.ndial.ContactFetcher;
import com.velvatia.studios.ndial.ContactUpdater;
import com.velvatia.studios.ndial.DeleteAContact;
import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.TestContactFetcher;
import com.velvatia.studios.ndial.customdialogs.ContactsAdditionalFields;
import com.velvatia.studios.ndial.customdialogs.DualNumbersDialog;
import com.velvatia.studios.ndial.customdialogs.DualSimDialog;
import com.velvatia.studios.ndial.editing.ProfileEditor;
import com.velvatia.studios.ndial.gestures.SwipeUp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Only contactsArrayList is written off the UI thread; every other field is read and written on
 * the UI thread by lifecycle methods and click listeners.
 */
public class UpdateContacts extends AppCompatActivity {
    /**
     * appTheme holds the saved "AppTheme" preference, or null when none was saved, and it takes
     * precedence over the system mode for layouts and colours. newProfileUri is re-read from the
     * "personProfileUri" intent extra at save time and again at destroy time.
     */
    String appTheme, newProfileUri;
    /**
     * The background task from fetchingAdditionalContactDetails fills this list and the update
     * button reads it on the UI thread. volatile makes the finished list visible across threads,
     * and null means the load has not finished yet.
     */
    volatile ArrayList<NewContactsModelClass> contactsArrayList;
    /**
     * isFavoriteContact starts from the contact's stored flag and the star button toggles it
     * locally. It reaches the contacts store only when the update button saves.
     */
    boolean isDarkModeEnabled, isFavoriteContact = false;
    /**
     * onActivityResult matches this request code to recognise the gallery pick.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    ImageView profileImage;
    TextView updatePhoto;
    /**
     * These extra details are read once per screen from ContactFetcher. additionalMobile stays
     * null when the contact has no second number, and it is an empty string when the second number
     * repeats the first.
     */
    private String contactProfileImageUri, additionalMobile, contactEmail, contactOccupation, contactNote,
            contactBirthday, contactAddress, contactRelationship;
    private boolean isUserRemovedTheCurrentProfilePhoto = false, isContactExists = false;
    /**
     * There is one public flag per optional field, and updatingContacts sets it to true when the
     * contact already has that value. isProfileUploaded also switches changingTextFieldColors to
     * white text while a photo is shown.
     */
    public boolean isAdditionalMobileFieldSelected = false, isEmailFieldSelected = false, isWorkFieldSelected = false,
            isRelationshipFieldSelected = false, isNoteFieldSelected = false, isBirthdayFieldSelected = false,
            isAddressFieldSelected = false, isProfileUploaded = false;
    // gesture detector variables
    private GestureDetector gestureDetector;
    private static UpdateContacts instance;
    /**
     * This returns the most recently created instance, or null before the first onCreate and after
     * that instance is destroyed.
     */
    public static UpdateContacts getInstance() {
        return instance;
    }
    /**
     * A single worker thread keeps the contacts load off the UI thread with no competing tasks. It
     * is shut down in onDestroy.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing lets content run under the system bars, which is why the insets
        // listener below pads the root view.
        EdgeToEdge.enable(this);
        // getting the saved theme
        SharedPreferences settingsPagePreferences = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
        // Any saved value other than "light" selects the dark layout, and only a missing value
        // falls back to the system night mode. For example, a saved "dark" wins even while the
        // system is in light mode.
        appTheme = settingsPagePreferences.getString("AppTheme", null);
        // checking the current mode
        isDarkModeEnabled = (getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // setting the content view based on the current and saved mode
        if (appTheme != null){
            if (appTheme.equals("light")) {
                setContentView(R.layout.activity_update_contacts_light_theme);
            } else {
                setContentView(R.layout.activity_update_contacts_dark_theme);
            }
        } else {
            if (isDarkModeEnabled) {
                setContentView(R.layout.activity_update_contacts_dark_theme);
            } else {
                setContentView(R.layout.activity_update_contacts_light_theme);
            }
        }
        // The root view "main" must exist in both layouts. Its padding is reset to the system bar
        // sizes on every insets pass, and the insets are returned unconsumed, so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // The instance is assigned only after setContentView, so code that reaches the activity
        // through getInstance finds its views already in place.
        instance = this;
        LinearLayout updateContactsLayout = findViewById(R.id.updateContactsLinearLayout);
        // SwipeUp receives the support fragment manager. The touch listener hands every event on
        // this layout to the detector and returns whether the detector consumed it.
        gestureDetector = new GestureDetector(this, new SwipeUp(getSupportFragmentManager()));
        updateContactsLayout.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
        handlingBottomBar();
        // getting the intent from the previous activity to update the contact data
        Intent intent = getIntent();
        // Without a "contactsData" extra the form stays empty and only the bottom bar gets
        // listeners. profileImage and updatePhoto also stay null.
        if (intent != null) {
            NewContactsModelClass contactsData = intent.getParcelableExtra("contactsData");
            if (contactsData != null){
                // getting the additional data of the provided contact
                fetchingAdditionalContactDetails(contactsData);
                // updating the contact details
                updatingContacts(contactsData);
            }
        }
    }
    /**
     * Re-reads the theme preference and resets the layout, then recreate() rebuilds the activity.
     * The new onCreate chooses and inflates the layout again and reloads the contact from the same
     * intent.
     */
    public void updateTheme(){
        // getting the saved theme
        SharedPreferences settingsPagePreferences = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
        appTheme = settingsPagePreferences.getString("AppTheme", null);
        // checking the current mode
        isDarkModeEnabled = (getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // setting the content view based on the current and saved mode
        if (appTheme != null){
            if (appTheme.equals("light")) {
                setContentView(R.layout.activity_update_contacts_light_theme);
            } else {
                setContentView(R.layout.activity_update_contacts_dark_theme);
            }
        } else {
            if (isDarkModeEnabled) {
                setContentView(R.layout.activity_update_contacts_dark_theme);
            } else {
                setContentView(R.layout.activity_update_contacts_light_theme);
            }
        }
        recreate();
    }
    /**
     * Recolours the header, text and underline of every form field in one pass. Call it after
     * isProfileUploaded or the theme changes, because nothing else updates these colours.
     */
    private void changingTextFieldColors(){
        // initializing the views
        TextView firstName = (TextView)findViewById(R.id.updateContactsPersonFirstNameHeaderTextView);
        EditText firstNameEditText = (EditText)findViewById(R.id.updateContactsPersonFirstNameEditText);
        TextView firstNameUnderline = (TextView)findViewById(R.id.updateContactsPersonFirstNameUnderlineTextView);
        TextView lastName = (TextView)findViewById(R.id.updateContactsPersonLastNameHeaderTextView);
        EditText lastNameEditText = (EditText)findViewById(R.id.updateContactsPersonLastNameEditText);
        TextView lastNameUnderline = (TextView)findViewById(R.id.updateContactsPersonLastNameUnderlineTextView);
        TextView mobile = (TextView)findViewById(R.id.updateContactsPersonMobileHeaderTextView);
        EditText mobileEditText = (EditText)findViewById(R.id.updateContactsPersonMobileEditText);
        TextView mobileUnderline = (TextView)findViewById(R.id.updateContactsPersonMobileUnderlineTextView);
        TextView additionalMobile = (TextView)findViewById(R.id.updateContactsPersonAdditionalMobileHeaderTextView);
        EditText additionalMobileEditText = (EditText)findViewById(R.id.updateContactsPersonAdditionalMobileEditText);
        TextView additionalMobileUnderline = (TextView)findViewById(R.id.updateContactsPersonAdditionalMobileUnderlineTextView);
        TextView email = (TextView)findViewById(R.id.updateContactsPersonEmailHeaderTextView);
        EditText emailEditText = (EditText)findViewById(R.id.updateContactsPersonEmailEditText);
        TextView emailUnderline = (TextView)findViewById(R.id.updateContactsPersonEmailUnderlineTextView);
        TextView work = (TextView)findViewById(R.id.updateContactsPersonOccupationHeaderTextView);
        EditText workEditText = (EditText)findViewById(R.id.updateContactsPersonOccupationEditText);
        TextView workUnderline = (TextView)findViewById(R.id.updateContactsPersonOccupationUnderlineTextView);
        TextView relationship = (TextView)findViewById(R.id.updateContactsPersonRelationshipHeaderTextView);
        EditText relationshipEditText = (EditText)findViewById(R.id.updateContactsPersonRelationshipEditText);
        TextView relationshipUnderline = (TextView)findViewById(R.id.updateContactsPersonRelationshipUnderlineTextView);
        TextView note = (TextView)findViewById(R.id.updateContactsPersonNoteHeaderTextView);
        EditText noteEditText = (EditText)findViewById(R.id.updateContactsPersonNoteEditText);
        TextView noteUnderline = (TextView)findViewById(R.id.updateContactsPersonNoteUnderlineTextView);
        TextView birthday = (TextView)findViewById(R.id.updateContactsPersonBirthdayHeaderTextView);
        EditText birthdayEditText = (EditText)findViewById(R.id.updateContactsPersonBirthdayEditText);
        TextView birthdayUnderline = (TextView)findViewById(R.id.updateContactsPersonBirthdayUnderlineTextView);
        TextView address = (TextView)findViewById(R.id.updateContactsPersonAddressHeaderTextView);
        EditText addressEditText = (EditText)findViewById(R.id.updateContactsPersonAddressEditText);
        TextView addressUnderline = (TextView)findViewById(R.id.updateContactsPersonAddressUnderlineTextView);
        // a shown profile photo always gets white text, otherwise the theme decides
        int textFieldColor;
        int underlineDrawableId;
        // Example: with a saved "light" theme and a photo shown, the text is still white and the
        // underline is the dark-theme one, because this check comes first.
        if (isProfileUploaded) {
            textFieldColor = getResources().getColor(R.color.white, null);
            underlineDrawableId = R.drawable.under_line_for_edit_texts;
        } else {
            // Check the theme and apply the corresponding color and underline drawable
            if (appTheme != null) {
                if (appTheme.equals("light")) {
                    textFieldColor = getResources().getColor(R.color.light_theme_text_color, null);
                    underlineDrawableId = R.drawable.under_line_for_edit_texts_light_theme;
                } else {
                    textFieldColor = getResources().getColor(R.color.white, null);
                    underlineDrawableId = R.drawable.under_line_for_edit_texts;
                }
            } else if (isDarkModeEnabled){
                textFieldColor = getResources().getColor(R.color.white, null);
                underlineDrawableId = R.drawable.under_line_for_edit_texts;
            } else {
                textFieldColor = getResources().getColor(R.color.light_theme_text_color, null);
                underlineDrawableId = R.drawable.under_line_for_edit_texts_light_theme;
            }
        }

        // Apply the text color and underline to the relevant views
        firstName.setTextColor(textFieldColor);
        firstNameEditText.setTextColor(textFieldColor);
        firstNameUnderline.setBackgroundResource(underlineDrawableId);
        lastName.setTextColor(textFieldColor);
        lastNameEditText.setTextColor(textFieldColor);
        lastNameUnderline.setBackgroundResource(underlineDrawableId);
        mobile.setTextColor(textFieldColor);
        mobileEditText.setTextColor(textFieldColor);
        mobileUnderline.setBackgroundResource(underlineDrawableId);
        additionalMobile.setTextColor(textFieldColor);
        additionalMobileEditText.setTextColor(textFieldColor);
        additionalMobileUnderline.setBackgroundResource(underlineDrawableId);
        email.setTextColor(textFieldColor);
        emailEditText.setTextColor(textFieldColor);
        emailUnderline.setBackgroundResource(underlineDrawableId);
        work.setTextColor(textFieldColor);
        workEditText.setTextColor(textFieldColor);
        workUnderline.setBackgroundResource(underlineDrawableId);
        relationship.setTextColor(textFieldColor);
        relationshipEditText.setTextColor(textFieldColor);
        relationshipUnderline.setBackgroundResource(underlineDrawableId);
        note.setTextColor(textFieldColor);
        noteEditText.setTextColor(textFieldColor);
        noteUnderline.setBackgroundResource(underlineDrawableId);
        birthday.setTextColor(textFieldColor);
        birthdayEditText.setTextColor(textFieldColor);
        birthdayUnderline.setBackgroundResource(underlineDrawableId);
        address.setTextColor(textFieldColor);
        addressEditText.setTextColor(textFieldColor);
        addressUnderline.setBackgroundResource(underlineDrawableId);
    }
    /**
     * Shows the additional mobile header, input and underline. The public show and hide methods
     * only change these views; none of them updates the matching isXFieldSelected flag.
     */
    public void updateAdditionalMobileField(){
        TextView additionalMobileHeaderTextView = (TextView) findViewById(R.id.updateContactsPersonAdditionalMobileHeaderTextView);
        EditText additionalMobileEditText = (EditText) findViewById(R.id.updateContactsPersonAdditionalMobileEditText);
        TextView additionalMobileUnderline = (TextView) findViewById(R.id.updateContactsPersonAdditionalMobileUnderlineTextView);
        additionalMobileHeaderTextView.setVisibility(View.VISIBLE);
        additionalMobileEditText.setVisibility(View.VISIBLE);
        additionalMobileUnderline.setVisibility(View.VISIBLE);
    }
    /**
     * Unlike the other hide methods, this one leaves the typed number in place. The update button
     * reads every input regardless of visibility, so a hidden additional number is still saved.
     */
    public void hideAdditionalMobileField(){
        TextView additionalMobileHeaderTextView = (TextView) findViewById(R.id.updateContactsPersonAdditionalMobileHeaderTextView);
        EditText additionalMobileEditText = (EditText) findViewById(R.id.updateContactsPersonAdditionalMobileEditText);
        TextView additionalMobileUnderline = (TextView) findViewById(R.id.updateContactsPersonAdditionalMobileUnderlineTextView);
        additionalMobileHeaderTextView.setVisibility(View.GONE);
        additionalMobileEditText.setVisibility(View.GONE);
        additionalMobileUnderline.setVisibility(View.GONE);
    }
    public void updateEmailField(){
        TextView emailHeaderTextView = (TextView) findViewById(R.id.updateContactsPersonEmailHeaderTextView);
        EditText emailEditText = (EditText) findViewById(R.id.updateContactsPersonEmailEditText);
        TextView emailUnderline = (TextView) findViewById(R.id.updateContactsPersonEmailUnderlineTextView);
        emailHeaderTextView.setVisibility(View.VISIBLE);
        emailEditText.setVisibility(View.VISIBLE);
        emailUnderline.setVisibility(View.VISIBLE);
    }
    /**
     * The text is cleared before hiding because the update button still reads the hidden email
     * input. Clearing it means the save passes an empty email to ContactUpdater.
     */
    public void hideEmailField(){
        TextView emailHeaderTextView = (TextView) findViewById(R.id.updateContactsPersonEmailHeaderTextView);
        EditText emailEditText = (EditText) findViewById(R.id.updateContactsPersonEmailEditText);
        TextView emailUnderline = (TextView) findViewById(R.id.updateContactsPersonEmailUnderlineTextView);
        emailEditText.getText().clear();
        emailHeaderTextView.setVisibility(View.GONE);
        emailEditText.setVisibility(View.GONE);
        emailUnderline.setVisibility(View.GONE);
    }
    public void updateWorkField(){
        TextView workFieldHeaderTextView = (TextView) findViewById(R.id.updateContactsPersonOccupationHeaderTextView);
        EditText workFieldEditText = (EditText) findViewById(R.id.updateContactsPersonOccupationEditText);
        TextView workFieldUnderline = (TextView) findViewById(R.id.updateContactsPersonOccupationUnderlineTextView);
        workFieldHeaderTextView.setVisibility(View.VISIBLE);
        workFieldEditText.setVisibility(View.VISIBLE);
        workFieldUnderline.setVisibility(View.VISIBLE);
    }
    /**
     * This follows the same pattern as hideEmailField: the occupation text is cleared, so a hidden
     * row is saved as empty.
     */
    public void hideWorkField(){
        TextView workFieldHeaderTextView = (TextView) findViewById(R.id.updateContactsPersonOccupationHeaderTextView);
        EditText workFieldEditText = (EditText) findViewById(R.id.updateContactsPersonOccupationEditText);
        TextView workFieldUnderline = (TextView) findViewById(R.id.updateContactsPersonOccupationUnderlineTextView);
        workFieldEditText.getText().clear();
        workFieldHeaderTextView.setVisibility(View.GONE);
        workFieldEditText.setVisibility(View.GONE);
        workFieldUnderline.setVisibility(View.GONE);
    }
    public void updateNoteField(){
        TextView noteFieldHeaderTextView = (TextView) findViewById(R.id.updateContactsPersonNoteHeaderTextView);
        EditText noteFieldEditText = (EditText) findViewById(R.id.updateContactsPersonNoteEditText);
        TextView noteFieldUnderline = (TextView) findViewById(R.id.updateContactsPersonNoteUnderlineTextView);
        noteFieldHeaderTextView.setVisibility(View.VISIBLE);
        noteFieldEditText.setVisibility(View.VISIBLE);
        noteFieldUnderline.setVisibility(View.VISIBLE);
    }
    public void hideNoteField(){
        TextView noteFieldHeaderTextView = (TextView) findViewById(R.id.updateContactsPersonNoteHeaderTextView);
        EditText noteFieldEditText = (EditText) findViewById(R.id.updateContactsPersonNoteEditText);
        TextView noteFieldUnderline = (TextView) findViewById(R.id.updateContactsPersonNoteUnderlineTextView);
        noteFieldEditText.getText().clear();
        noteFieldHeaderTextView.setVisibility(View.GONE);
        noteFieldEditText.setVisibility(View.GONE);
        noteFieldUnderline.setVisibility(View.GONE);
    }
    public void updateBirthdayField(){
        TextView birthdayFieldHeaderTextView = (TextView) findViewById(R.id.updateContactsPersonBirthdayHeaderTextView);
        EditText birthdayFieldEditText = (EditText) findViewById(R.id.updateContactsPersonBirthdayEditText);
        TextView birthdayFieldUnderline = (TextView) findViewById(R.id.updateContactsPersonBirthdayUnderlineTextView);
        birthdayFieldHeaderTextView.setVisibility(View.VISIBLE);
        birthdayFieldEditText.setVisibility(View.VISIBLE);
        birthdayFieldUnderline.setVisibility(View.VISIBLE);
    }
    public void hideBirthdayField(){
        TextView birthdayFieldHeaderTextView = (TextView) findViewById(R.id.updateContactsPersonBirthdayHeaderTextView);
        EditText birthdayFieldEditText = (EditText) findViewById(R.id.updateContactsPersonBirthdayEditText);
        TextView birthdayFieldUnderline = (TextView) findViewById(R.id.updateContactsPersonBirthdayUnderlineTextView);
        birthdayFieldEditText.getText().clear();
        birthdayFieldHeaderTextView.setVisibility(View.GONE);
        birthdayFieldEditText.setVisibility(View.GONE);
        birthdayFieldUnderline.setVisibility(View.GONE);
    }
    public void addAddressField(){
        TextView addressFieldHeaderTextView = (TextView) findViewById(R.id.updateContactsPersonAddressHeaderTextView);
        EditText addressFieldEditText = (EditText) findViewById(R.id.updateContactsPersonAddressEditText);
        TextView addressFieldUnderline = (TextView) findViewById(R.id.updateContactsPersonAddressUnderlineTextView);
        addressFieldHeaderTextView.setVisibility(View.VISIBLE);
        addressFieldEditText.setVisibility(View.VISIBLE);
        addressFieldUnderline.setVisibility(View.VISIBLE);
    }
    public void hideAddressField(){
        TextView addressFieldHeaderTextView = (TextView) findViewById(R.id.updateContactsPersonAddressHeaderTextView);
        EditText addressFieldEditText = (EditText) findViewById(R.id.updateContactsPersonAddressEditText);
        TextView addressFieldUnderline = (TextView) findViewById(R.id.updateContactsPersonAddressUnderlineTextView);
        addressFieldEditText.getText().clear();
        addressFieldHeaderTextView.setVisibility(View.GONE);
        addressFieldEditText.setVisibility(View.GONE);
        addressFieldUnderline.setVisibility(View.GONE);
    }
    public void updateRelationshipField(){
        TextView relationshipFieldHeaderTextView = (TextView) findViewById(R.id.updateContactsPersonRelationshipHeaderTextView);
        EditText relationshipFieldEditText = (EditText) findViewById(R.id.updateContactsPersonRelationshipEditText);
        TextView relationshipFieldUnderline = (TextView) findViewById(R.id.updateContactsPersonRelationshipUnderlineTextView);
        relationshipFieldHeaderTextView.setVisibility(View.VISIBLE);
        relationshipFieldEditText.setVisibility(View.VISIBLE);
        relationshipFieldUnderline.setVisibility(View.VISIBLE);
    }
    public void hideRelationshipField(){
        TextView relationshipFieldHeaderTextView = (TextView) findViewById(R.id.updateContactsPersonRelationshipHeaderTextView);
        EditText relationshipFieldEditText = (EditText) findViewById(R.id.updateContactsPersonRelationshipEditText);
        TextView relationshipFieldUnderline = (TextView) findViewById(R.id.updateContactsPersonRelationshipUnderlineTextView);
        relationshipFieldEditText.getText().clear();
        relationshipFieldHeaderTextView.setVisibility(View.GONE);
        relationshipFieldEditText.setVisibility(View.GONE);
        relationshipFieldUnderline.setVisibility(View.GONE);
    }
    /**
     * Both bottom bar buttons vibrate, open their screen with a fade and finish this one, so any
     * edits not yet saved are dropped.
     */
    private void handlingBottomBar(){
        ImageButton contact = (ImageButton) findViewById(R.id.updateContactsContactButton);
        ImageButton dialPad = (ImageButton) findViewById(R.id.updateContactsDialPadButton);

        contact.setOnClickListener(v -> {
            performHapticFeedback();
            startActivity(new Intent(this, Contacts.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        });
        dialPad.setOnClickListener(v -> {
            performHapticFeedback();
            startActivity(new Intent(this, Dialpad.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        });
    }
    /**
     * Runs on the UI thread, so every ContactFetcher query here finishes before the form is
     * filled. Only the full contacts list used by the duplicate check is loaded in the background.
     */
    private void fetchingAdditionalContactDetails(NewContactsModelClass contactsData){
        // getting the additional details of the provided contact
        ContactFetcher personalContactsDetailsFetcher = new ContactFetcher(this);
        contactProfileImageUri = personalContactsDetailsFetcher.getContactProfileImageUri(contactsData.getContactId());
        // Example: a first number "5550100" and a second "5550100" give additionalMobile "", which
        // keeps the additional row hidden. A different second number is kept as it is, and no
        // second number leaves the field null.
        if (contactsData.getSecondContactNumber() != null){
            if (contactsData.getContactPhoneNumber() != null
                    && contactsData.getContactPhoneNumber().equals(contactsData.getSecondContactNumber())){
                additionalMobile = "";
            } else {
                additionalMobile = contactsData.getSecondContactNumber();
            }
        }
        contactEmail = personalContactsDetailsFetcher.getContactEmail(contactsData.getContactId());
        contactOccupation = personalContactsDetailsFetcher.getContactOccupation(contactsData.getContactId());
        contactBirthday = personalContactsDetailsFetcher.getContactBirthday(contactsData.getContactId());
        contactAddress = personalContactsDetailsFetcher.getContactAddress(contactsData.getContactId());
        contactRelationship = personalContactsDetailsFetcher.getContactRelationship(contactsData.getContactId());
        contactNote = personalContactsDetailsFetcher.getContactNote(contactsData.getContactId());

        // fetching all the contacts to check if the new contact update number already exists
        TestContactFetcher testContactFetcher = new TestContactFetcher();
        // The lambda assigns the result to the volatile field when the load finishes. If the user
        // saves before that, the update button loads the list itself.
        executorService.submit(() -> contactsArrayList = testContactFetcher.getAllContacts(getContentResolver()));
    }
    /**
     * Binds the form to one contact and installs all listeners. The lambdas capture contactsData
     * and the local view references, so they keep working for the life of this layout.
     */
    private void updatingContacts(NewContactsModelClass contactsData){
        // initializing the views
        TextView contactNameHeaderTextView = (TextView) findViewById(R.id.updateContactsHeaderTextView);
        ImageButton callButton = (ImageButton) findViewById(R.id.updateContactsCallButton);
        // profileImage and updatePhoto are fields rather than locals because onResume and the
        // photo listener use them after this method returns.
        profileImage = (ImageView) findViewById(R.id.updateContactsProfileImageView);
        EditText firstNameEditText =(EditText) findViewById(R.id.updateContactsPersonFirstNameEditText);
        EditText lastNameEditText =(EditText) findViewById(R.id.updateContactsPersonLastNameEditText);
        EditText mobileEditText =(EditText) findViewById(R.id.updateContactsPersonMobileEditText);
        EditText additionalMobileEditText =(EditText) findViewById(R.id.updateContactsPersonAdditionalMobileEditText);
        EditText emailEditText =(EditText) findViewById(R.id.updateContactsPersonEmailEditText);
        EditText workEditText =(EditText) findViewById(R.id.updateContactsPersonOccupationEditText);
        EditText relationshipEditText =(EditText) findViewById(R.id.updateContactsPersonRelationshipEditText);
        EditText noteEditText =(EditText) findViewById(R.id.updateContactsPersonNoteEditText);
        EditText birthdayEditText =(EditText) findViewById(R.id.updateContactsPersonBirthdayEditText);
        EditText addressEditText =(EditText) findViewById(R.id.updateContactsPersonAddressEditText);
        ImageButton favoriteContactButton = (ImageButton) findViewById(R.id.updateContactsFavoriteContactOrNotButton);
        ImageButton deleteContactButton = (ImageButton) findViewById(R.id.updateContactsDeleteButton);
        ImageButton addFieldButton = (ImageButton) findViewById(R.id.updateContactsAddFieldButton);
        ImageButton favoriteButton = (ImageButton) findViewById(R.id.updateContactsFavoriteButton);
        updatePhoto = (TextView) findViewById(R.id.updateContactsUploadPhotoButton);
        TextView shareContact = (TextView) findViewById(R.id.updateContactsShareContactButton);
        ImageButton updateContact = (ImageButton) findViewById(R.id.updateContactsUpdateButton);
        // setting user data in the relevant views
        if (contactsData.getContactLastName() != null) {
            // A null last name shows the first name alone. An empty last name still gets the
            // joining space.
            contactNameHeaderTextView.setText(contactsData.getContactFirstName()+" "+contactsData.getContactLastName());
        } else {
            contactNameHeaderTextView.setText(contactsData.getContactFirstName());
        }
        // checking whether the user marked the current users as favorite or not
        if (contactsData.getIsContactFavorite() != null){
            // Only the exact string "true" marks a favourite. Any other value, and null, leaves
            // the star uncoloured.
            if (contactsData.getIsContactFavorite().equals("true")) {
                favoriteContactButton.setColorFilter(getResources().getColor(R.color.app_theme_color, null),
                        PorterDuff.Mode.SRC_ATOP);
                isFavoriteContact = true;
            } else {
                favoriteContactButton.setColorFilter(null);
                isFavoriteContact = false;
            }
        } else {
            favoriteContactButton.setColorFilter(null);
            isFavoriteContact = false;
        }
        // checking if the contact already has an uploaded profile
        if (!TextUtils.isEmpty(contactProfileImageUri)) {
            Uri uri = Uri.parse(contactProfileImageUri);
            profileImage.setImageURI(uri);
            updatePhoto.setText("Delete Photo");
            isProfileUploaded = true;
            changingTextFieldColors();
            // storing the image into the app's database
            copyImageToCustomDirectory(Uri.parse(contactProfileImageUri));
        }
        firstNameEditText.setText(contactsData.getContactFirstName());
        lastNameEditText.setText(contactsData.getContactLastName());
        mobileEditText.setText(contactsData.getContactPhoneNumber());
        // setText with null leaves the input empty, so missing details show as blank fields.
        additionalMobileEditText.setText(additionalMobile);
        emailEditText.setText(contactEmail);
        workEditText.setText(contactOccupation);
        noteEditText.setText(contactNote);
        birthdayEditText.setText(contactBirthday);
        addressEditText.setText(contactAddress);
        relationshipEditText.setText(contactRelationship);
        // The animation is loaded once and reused by the add-field button on each tap.
        Animation clickAnimation = AnimationUtils.loadAnimation(this, R.anim.button_click_animation);
        // The dual number check uses the contact's raw second number, not additionalMobile. A
        // second number equal to the first therefore still opens DualNumbersDialog.
        callButton.setOnClickListener(v -> {
            // checking if the current contact has two numbers or not
            if (contactsData.getSecondContactNumber() != null
                    && !TextUtils.isEmpty(contactsData.getSecondContactNumber())) {
                DualNumbersDialog dualNumbersDialog = new DualNumbersDialog(this,
                        contactsData.getContactPhoneNumber(), contactsData.getSecondContactNumber());
                dualNumbersDialog.show();
            } else {
                // checking the device is dual sim or not. And if dual sim then retrieving the setting
                // page saved data to place the call using the respective sim card
                SharedPreferences settingsPageSharedPreferences = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
                // Each preference sits in a one-element array, and any non-null value counts as
                // set, whatever it contains.
                String[] SimOneMarkedAsDefault = {settingsPageSharedPreferences.getString("setSimOneDefault", null)};
                String[] SimTwoMarkedAsDefault = {settingsPageSharedPreferences.getString("setSimTwoDefault", null)};
                String[] AlwaysASKMarkedAsDefault = {settingsPageSharedPreferences.getString("setSimAlwaysAsk", null)};
                // Check if airplane mode is enabled
                boolean isAirplaneModeOn = Settings.Global.getInt(this.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
                // Fetch SIM accounts
                List<PhoneAccountHandle> accounts = getSIMAccounts();
                // checking if airplane mode is on
                if (isAirplaneModeOn) {
                    // Airplane mode is tested before the SIM list, so the airplane toast is shown
                    // first whatever the SIM state.
                    Toast.makeText(instance, "Airplane mode is on!" , Toast.LENGTH_SHORT).show();
                } else if (accounts.isEmpty()) {
                    // checking if there is any available sims
                    Toast.makeText(this, "There is no sim available!" , Toast.LENGTH_SHORT).show();
                }  else {
                    // dialog for choosing the sim when no default is set to "always ask"
                    DualSimDialog alert = new DualSimDialog(this, contactsData.getContactPhoneNumber());
                    // marking sim as default if their is any; one SIM is always used, and with more
                    // and no default the sim is asked for
                    if (AlwaysASKMarkedAsDefault[0] != null && accounts.size() > 1) {
                        // Worked example: with two accounts and only "setSimTwoDefault" saved, the
                        // first two tests fail and the second account is used. With one account
                        // and "setSimTwoDefault" saved, that test fails on size and the single
                        // account is used. When both SIM defaults are saved, the first account
                        // wins, and "always ask" beats both when more than one account exists.
                        alert.show();
                    } else if (SimOneMarkedAsDefault[0] != null) {
                        placeCall(contactsData.getContactPhoneNumber(), accounts.get(0));
                    } else if (SimTwoMarkedAsDefault[0] != null && accounts.size() > 1) {
                        placeCall(contactsData.getContactPhoneNumber(), accounts.get(1));
                    } else if (accounts.size() == 1) {
                        // Place call with the only available SIM account
                        placeCall(contactsData.getContactPhoneNumber(), accounts.get(0));
                    } else if (accounts.isEmpty()) {
                        // If there is no SIM
                        Toast.makeText(this, "No SIM card available", Toast.LENGTH_SHORT).show();
                    } else {
                        alert.show();
                    }
                }
            }

        });
        // toggling the favorite state of the current contact and the colour of its button
        favoriteContactButton.setOnClickListener(v -> {
            // The state lives only in isFavoriteContact until the update button passes it to
            // updateFavoriteStatus. Leaving without saving drops the change.
            if(!isFavoriteContact) {
                favoriteContactButton.setColorFilter(getResources().getColor(R.color.app_theme_color, null),
                        PorterDuff.Mode.SRC_ATOP);
                isFavoriteContact = true;
            } else {
                favoriteContactButton.setColorFilter(null);
                isFavoriteContact = false;

            }
        });
        addFieldButton.setOnClickListener(v -> {
            addFieldButton.startAnimation(clickAnimation);
            ContactsAdditionalFields contactsAdditionalFields = new ContactsAdditionalFields();
            contactsAdditionalFields.show(getSupportFragmentManager(), "ContactsAdditionalFields");
            // Marks this intent with "updateContactsActive" each time the dialog opens. This class
            // never removes the flag, so it stays set for the rest of the activity.
            getIntent().putExtra("updateContactsActive", "true");
        });
        // Opens the favourites screen without finishing this one, so pressing back returns to the
        // unsaved form.
        favoriteButton.setOnClickListener(v -> {
            startActivity(new Intent(this, FavoriteContacts.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });
        updatePhoto.setOnClickListener(v -> {
            // The button label is the only record of whether a photo is shown. Both "Delete Photo"
            // and "Upload Photo" must therefore match exactly here, in updatingContacts and in
            // onResume.
            if (updatePhoto.getText().toString().equals("Delete Photo")) {
                isUserRemovedTheCurrentProfilePhoto = true;
                try {
                    // The update button later checks for this null drawable and removes the stored
                    // picture when it finds one.
                    profileImage.setImageDrawable(null);
                } catch (Exception ignored) {
                }
                updatePhoto.setText("Upload Photo");
                isProfileUploaded = false;
                // The click handler already runs on the UI thread, where runOnUiThread runs the
                // recolouring at once.
                runOnUiThread(this::changingTextFieldColors);
            } else {
                // Open file chooser
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The pick result arrives in onActivityResult with PICK_IMAGE_REQUEST.
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }
        });
        // assigning views to the additional contact details
        TextView additionalMobileHeader = (TextView) findViewById(R.id.updateContactsPersonAdditionalMobileHeaderTextView);
        TextView emailHeader = (TextView) findViewById(R.id.updateContactsPersonEmailHeaderTextView);
        TextView workHeader = (TextView) findViewById(R.id.updateContactsPersonOccupationHeaderTextView);
        TextView relationshipHeader = (TextView) findViewById(R.id.updateContactsPersonRelationshipHeaderTextView);
        TextView noteHeader = (TextView) findViewById(R.id.updateContactsPersonNoteHeaderTextView);
        TextView birthdayHeader = (TextView) findViewById(R.id.updateContactsPersonBirthdayHeaderTextView);
        TextView addressHeader = (TextView) findViewById(R.id.updateContactsPersonAddressHeaderTextView);
        TextView additionalMobileUnderline = (TextView) findViewById(R.id.updateContactsPersonAdditionalMobileUnderlineTextView);
        TextView emailUnderline = (TextView) findViewById(R.id.updateContactsPersonEmailUnderlineTextView);
        TextView workUnderline = (TextView) findViewById(R.id.updateContactsPersonOccupationUnderlineTextView);
        TextView relationshipUnderline = (TextView) findViewById(R.id.updateContactsPersonRelationshipUnderlineTextView);
        TextView noteUnderline = (TextView) findViewById(R.id.updateContactsPersonNoteUnderlineTextView);
        TextView birthdayUnderline = (TextView) findViewById(R.id.updateContactsPersonBirthdayUnderlineTextView);
        TextView addressUnderline = (TextView) findViewById(R.id.updateContactsPersonAddressUnderlineTextView);
        // showing the user added contact detail views
        if (!TextUtils.isEmpty(additionalMobile)){
            additionalMobileHeader.setVisibility(View.VISIBLE);
            additionalMobileEditText.setVisibility(View.VISIBLE);
            additionalMobileUnderline.setVisibility(View.VISIBLE);
            isAdditionalMobileFieldSelected = true;
        }
        if (!TextUtils.isEmpty(contactEmail)){
            emailHeader.setVisibility(View.VISIBLE);
            emailEditText.setVisibility(View.VISIBLE);
            emailUnderline.setVisibility(View.VISIBLE);
            isEmailFieldSelected = true;
        }
        if (!TextUtils.isEmpty(contactOccupation)){
            workHeader.setVisibility(View.VISIBLE);
            workEditText.setVisibility(View.VISIBLE);
            workUnderline.setVisibility(View.VISIBLE);
            isWorkFieldSelected = true;
        }
        if (!TextUtils.isEmpty(contactNote)){
            noteHeader.setVisibility(View.VISIBLE);
            noteEditText.setVisibility(View.VISIBLE);
            noteUnderline.setVisibility(View.VISIBLE);
            isNoteFieldSelected = true;
        }
        if (!TextUtils.isEmpty(contactBirthday)){
            birthdayHeader.setVisibility(View.VISIBLE);
            birthdayEditText.setVisibility(View.VISIBLE);
            birthdayUnderline.setVisibility(View.VISIBLE);
            isBirthdayFieldSelected = true;
        }
        if (!TextUtils.isEmpty(contactAddress)){
            addressHeader.setVisibility(View.VISIBLE);
            addressEditText.setVisibility(View.VISIBLE);
            addressUnderline.setVisibility(View.VISIBLE);
            isAddressFieldSelected = true;
        }
        if (!TextUtils.isEmpty(contactRelationship)){
            relationshipHeader.setVisibility(View.VISIBLE);
            relationshipEditText.setVisibility(View.VISIBLE);
            relationshipUnderline.setVisibility(View.VISIBLE);
            isRelationshipFieldSelected = true;
        }
        updateContact.setOnClickListener(v -> {
            // getting the stored path of the new profile image
            newProfileUri = getIntent().getStringExtra("personProfileUri");
            // getting the contact details from the editable views of the current activity
            String name = firstNameEditText.getText().toString();
            String lastName = lastNameEditText.getText().toString();
            String mobile = mobileEditText.getText().toString();
            String additionalMobile = additionalMobileEditText.getText().toString();
            String email = emailEditText.getText().toString();
            String work = workEditText.getText().toString();
            String relationship = relationshipEditText.getText().toString();
            String note = noteEditText.getText().toString();
            String birthday = birthdayEditText.getText().toString();
            String address = addressEditText.getText().toString();
            // checking the current contact data with the already existing contact list
            if (TextUtils.isEmpty(name.trim())){
                firstNameEditText.setError("Enter name!");
            }
            else if (TextUtils.isEmpty(mobile.trim())){
                mobileEditText.setError("Enter mobile number!");
            } else {
                // Verify if the updated contact number exists within all contacts
                isContactExists = false;
                // The duplicate check runs only when the number differs from the one the contact
                // was opened with, and skips the contact being edited, so only other contacts
                // count as duplicates.
                if (!mobile.equals(contactsData.getContactPhoneNumber())) {
                    // A tap before the background load has finished reads the contacts here.
                    if (contactsArrayList == null) {
                        contactsArrayList = new TestContactFetcher().getAllContacts(getContentResolver());
                    }
                    // Example: another contact stored as "+1 (555) 010-0100" strips to
                    // "15550100100", and typing "1-555-010-0100" strips to the same digits, so the
                    // save is refused with a toast. Contacts with a null or empty number, and the
                    // edited contact itself, are skipped.
                    for (NewContactsModelClass contact : contactsArrayList) {
                        if (contact.getContactPhoneNumber() != null && !contact.getContactId().equals(contactsData.getContactId())) {
                            if (!TextUtils.isEmpty(contact.getContactPhoneNumber())){
                                // Remove all non-digit characters from the phone number
                                String strippedNumber = contact.getContactPhoneNumber().replaceAll("\\D", "");
                                if (strippedNumber.equals(mobile.replaceAll("\\D", ""))) {
                                    // The handler is already on the UI thread, so the toast is
                                    // shown at once, and the break stops the search at the first
                                    // match.
                                    runOnUiThread(() -> Toast.makeText(UpdateContacts.this, "Contact already exists!", Toast.LENGTH_SHORT).show());
                                    isContactExists = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // checking if the current contact is not exists and then updating the data
                if (!isContactExists) {
                    // updating the current contacts data to the accordingly columns
                    ContactUpdater contactUpdater = new ContactUpdater(this);
                    // updating the NAME
                    contactUpdater.updateContactName(getContentResolver(), contactsData.getContactId(), name, lastName);
                    // updating the phone number
                    contactUpdater.updateContactPhoneNumbers(getContentResolver(), contactsData.getContactId(), mobile, additionalMobile);
                    // updating the email
                    contactUpdater.updateOrInsertEmail(getContentResolver(), contactsData.getContactId(), email);
                    // updating the work
                    contactUpdater.updateOrInsertWork(getContentResolver(), contactsData.getContactId(), work);
                    // updating the NOTE
                    contactUpdater.updateOrInsertNote(getContentResolver(), contactsData.getContactId(), note);
                    // updating the birthday
                    contactUpdater.updateOrInsertBirthday(getContentResolver(), contactsData.getContactId(), birthday);
                    // updating the address
                    contactUpdater.updateOrInsertAddress(getContentResolver(), contactsData.getContactId(), address);
                    // updating the relationship
                    contactUpdater.updateOrInsertRelationship(getContentResolver(), contactsData.getContactId(), relationship);
                    // updating the favoriteness
                    contactUpdater.updateFavoriteStatus(getContentResolver(), contactsData.getContactId(), isFavoriteContact);
                    // checking whether the user has uploaded any photo or not. if uploaded then store that into the app's database otherwise delete the existing photo
                    if (profileImage.getDrawable() != null) {
                        // newProfileUri is the path set by copyImageToCustomDirectory when a photo
                        // was loaded or cropped. Every ContactUpdater call above runs in turn on
                        // the UI thread with the same contact id.
                        contactUpdater.updateProfileImage(contactsData.getContactId(), newProfileUri);
                    } else {
                        // A cleared image view means the user deleted the photo, so the stored
                        // picture is removed.
                        contactUpdater.removeTheProfilePicture(contactsData.getContactId());
                    }
                    // recreating all the activities to reflect the changes
                    // Recreate Contacts activity
                    if (Contacts.getInstance() != null){
                        // Each of these screens that is still alive is recreated, so it rebuilds
                        // and shows the saved values.
                        Contacts.getInstance().recreate();
                    }
                    // Recreate FavoriteContacts activity
                    if (FavoriteContacts.getInstance() != null) {
                        FavoriteContacts.getInstance().recreate();
                    }
                    // Recreate CallLogsDetails activity
                    if (CallLogsDetails.getInstance() != null) {
                        CallLogsDetails.getInstance().recreate();
                    }
                    Toast.makeText(UpdateContacts.this, "Contact updated!", Toast.LENGTH_SHORT).show();
                    // Closing right after saving ends the activity. onDestroy then deletes the
                    // file named by "personProfileUri".
                    onBackPressed();
                }
            }
        });
        deleteContactButton.setOnClickListener(v -> {
            // Creating a new dialog object
            Dialog contactDeletingDialog = new Dialog(this);
            // assigning the created layout file to the dialog
            contactDeletingDialog.setContentView(R.layout.deleting_alert_dialog);
            //  Change dialog width and height according to the requirement.
            Objects.requireNonNull(contactDeletingDialog.getWindow()).setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // set background transparent
            contactDeletingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // set it on center
            contactDeletingDialog.getWindow().setGravity(Gravity.CENTER);
            // Show dialog
            contactDeletingDialog.create();
            contactDeletingDialog.show();
            // Setting onclick listeners to the dialog box
            TextView noDialogButton, yesDialogButton;
            // The views are looked up after show(). Only the card, the title and the yes button
            // are themed; the no button keeps its layout colour.
            CardView alertDialogCardView = (CardView) contactDeletingDialog.findViewById(R.id.contactDeletingAlertCardView);
            TextView alertDialogTitleTextView = (TextView) contactDeletingDialog.findViewById(R.id.contactDeletingAlertTitle);
            yesDialogButton = (TextView) contactDeletingDialog.findViewById(R.id.contactDeletingAlertYesButton);
            noDialogButton = (TextView) contactDeletingDialog.findViewById(R.id.contactDeletingAlertNoButton);
            // changing the views color based on the saved theme or the current mode
            if (appTheme != null) {
                // This uses the same theme rule as the layout choice: any saved theme other than
                // "light" gets black and white, and only when no theme is saved does the system
                // mode decide.
                if (appTheme.equals("light")) {
                    alertDialogCardView.setCardBackgroundColor(getResources().getColor(R.color.light_theme_view_background_color, null));
                    alertDialogTitleTextView.setTextColor(getResources().getColor(R.color.light_theme_text_color, null));
                    yesDialogButton.setTextColor(getResources().getColor(R.color.light_theme_text_color, null));
                } else {
                    alertDialogCardView.setCardBackgroundColor(getResources().getColor(R.color.black, null));
                    alertDialogTitleTextView.setTextColor(getResources().getColor(R.color.white, null));
                    yesDialogButton.setTextColor(getResources().getColor(R.color.white, null));
                }
            } else {
                if (isDarkModeEnabled){
                    alertDialogCardView.setCardBackgroundColor(getResources().getColor(R.color.black, null));
                    alertDialogTitleTextView.setTextColor(getResources().getColor(R.color.white, null));
                    yesDialogButton.setTextColor(getResources().getColor(R.color.white, null));
                } else {
                    alertDialogCardView.setCardBackgroundColor(getResources().getColor(R.color.light_theme_view_background_color, null));
                    alertDialogTitleTextView.setTextColor(getResources().getColor(R.color.light_theme_text_color, null));
                    yesDialogButton.setTextColor(getResources().getColor(R.color.light_theme_text_color, null));
                }
            }
            yesDialogButton.setOnClickListener(v1 -> {
                // Deletes by contact id, refreshes the open contacts list in place rather than
                // recreating it, and then closes this screen.
                DeleteAContact.deleteContact(UpdateContacts.this, contactsData.getContactId());
                contactDeletingDialog.dismiss();
                // refreshing the contacts list if it is open
                if (Contacts.getInstance() != null){
                    Contacts.getInstance().fetchingAndInitializingContactsAndElements();
                }
                onBackPressed();
            });
            noDialogButton.setOnClickListener(v1 -> contactDeletingDialog.dismiss());
        });
        // Shares only the name and the first number as plain text through the system chooser. A
        // null last name gives the first name alone, as in the header.
        shareContact.setOnClickListener(v -> {
            // Retrieve the contact details from the intent
            String contactName = contactsData.getContactLastName() != null
                    ? contactsData.getContactFirstName() +" "+ contactsData.getContactLastName()
                    : contactsData.getContactFirstName();
            String contactNumber = contactsData.getContactPhoneNumber();

            // Prepare the share content
            String shareContent = "Contact Name: " + contactName + "\nContact Number: " + contactNumber;

            // Create and start the share intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
            startActivity(Intent.createChooser(shareIntent, "Share Contact"));
        });
    }
    /**
     * Starts ProfileEditor with the picked URI string and does not wait for a result here.
     * onResume looks for a cropped image URI in shared preferences.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without data, does nothing and leaves the current photo
        // and button label unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                // Start the profile editor to crop the picked image
                Intent cropIntent = new Intent(this, ProfileEditor.class);
                cropIntent.putExtra("profileImageUri", imageUri.toString());
                startActivity(cropIntent);
            }
        }
    }
    @Override
    protected void onResume() {
        // Runs after onCreate as well as on every return, including from ProfileEditor. When a
        // cropped URI is present, it expects profileImage and updatePhoto to have been set by
        // updatingContacts.
        super.onResume();
        // Check if the cropped image URI is stored in shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences("croppedProfileImageUri", MODE_PRIVATE);
        String croppedImageUri = sharedPreferences.getString("profileUri", null);
        // The stored URI is used once. It is removed below, so the next resume does not load the
        // same image again.
        if (croppedImageUri != null) {
            // Load and display the cropped image
            profileImage.setImageURI(Uri.parse(croppedImageUri));
            // copyImageToCustomDirectory overwrites this extra right away with the path of the
            // app-storage copy, unless an IOException stops the copy.
            getIntent().putExtra("personProfileUri",croppedImageUri);
            copyImageToCustomDirectory(Uri.parse(croppedImageUri));
            // Clear shared preferences
            sharedPreferences.edit().remove("profileUri").apply();
            updatePhoto.setText("Delete Photo");
            isProfileUploaded = true;
            changingTextFieldColors();
        }
    }
    /**
     * Copies the image into a folder under the app's external files directory and stores the
     * copy's absolute path as "personProfileUri" on this intent. Save and onDestroy then work with
     * the copy, not the source. An IOException is logged and leaves the extra as it was.
     */
    private void copyImageToCustomDirectory(Uri uri) {
        try {
            // Define the custom directory path
            File directory = new File(getExternalFilesDir(null), "N_Dial_profile_images");

            // Create the directory if it doesn't exist
            if (!directory.exists()) {
                // A failed mkdirs is only logged. The copy is still attempted, and it then fails
                // with an IOException that the catch below logs.
                boolean directoryCreated = directory.mkdirs();
                if (!directoryCreated) {
                    // Handle the case where directory creation failed
                    Log.d("CreatingDirectory", "Failed to create the directory");
                }
            }

            // Generate a unique file name for the image
            String fileName = generateFileName();

            // Create a new file in the custom directory
            File imageFile = new File(directory, fileName);

            // Check if the file already exists
            if (imageFile.exists()) {
                // If the file exists, delete it before creating a new one
                if (imageFile.delete()) {
                    // Copy the image file to the destination directory
                    copyFile(uri, imageFile);
                }
            } else {
                // Copy the image file to the destination directory
                copyFile(uri, imageFile);
            }

            // Save the file path for future access
            String imageUri = imageFile.getAbsolutePath();
            // The path is stored even when an existing file could not be deleted and no copy was
            // made.
            getIntent().putExtra("personProfileUri", imageUri);
        } catch (IOException e) {
            // Handle the exception if the image file cannot be saved
            Log.d("UpdateContacts","Exception occurred while storing the image file into app's database: "+uri.getPath(), e);
        }
    }

    /**
     * Example: a clock reading of 12345 ms gives "cropped_image_12345.png". Two calls in the same
     * millisecond give the same name, which copyImageToCustomDirectory handles by deleting the
     * older file first.
     */
    private String generateFileName() {
        // Generate a file name from the current timestamp
        String timestamp = String.valueOf(System.currentTimeMillis());
        return "cropped_image_" + timestamp + ".png";
    }
    /**
     * Streams the source in 1024-byte chunks until read returns -1, and try-with-resources closes
     * both streams even when a read or write throws. The destination is opened, and so created or
     * truncated, before the null check, so a null input stream leaves an empty file.
     */
    private void copyFile(Uri sourceUri, File destinationFile) throws IOException {
        try (InputStream inputStream = getContentResolver().openInputStream(sourceUri);
             OutputStream outputStream = Files.newOutputStream(destinationFile.toPath())) {
            if (inputStream != null) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                Log.d("Copying Image: ", "Image copied successfully!");
                Log.d("Image URI: ", String.valueOf(sourceUri));
            }
        }
    }
    /**
     * Expects a plain file path, such as the absolute path stored by copyImageToCustomDirectory,
     * which Uri.parse keeps as the URI path. A null path throws inside the try, so every failure
     * ends up only in the log.
     */
    private void deleteImageFromStorage(Uri profileImageUri){

        try {
            // Get the file from the URI path
            File imageFile = new File(Objects.requireNonNull(profileImageUri.getPath()));
            // Check if the file exists
            if (imageFile.exists()) {
                // Delete the file
                boolean deleted = imageFile.delete();
                if (!deleted) {
                    // Handle the case where file deletion failed
                    Log.e("DeleteImage", "Failed to delete the image file");
                }
                else {
                    Log.e("DeleteImage", "Image deleted");
                }
            }
        } catch (Exception e) {
            // Handle any exceptions
            Log.d("UpdateContacts","Error occurred while deleting the image from the app's database: "+profileImageUri.getPath(), e);
        }

    }
    /**
     * Returns the call-capable phone accounts only when the default SIM reports SIM_STATE_READY.
     * Otherwise, or when the system services are missing, it returns an empty list, which the call
     * button treats as no SIM.
     */
    private List<PhoneAccountHandle> getSIMAccounts() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                return telecomManager.getCallCapablePhoneAccounts();
            }
        }
        return new ArrayList<>();
    }
    /**
     * Places the call through TelecomManager on the given SIM account instead of opening the
     * dialler.
     */
    private void placeCall(String number, PhoneAccountHandle phoneAccountHandle) {
        // Whitespace and parentheses are stripped only for the validity check, and the tel URI keeps
        // the number as given. For example, "(555) 0100" is checked as "5550100" but dialled as given.
        String cleanedNumber = number.replaceAll("[\\s()]", "");
        if (PhoneNumberUtils.isGlobalPhoneNumber(cleanedNumber)) {
            TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                Uri uri = Uri.fromParts("tel", number, null);
                Bundle extras = new Bundle();
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
                telecomManager.placeCall(uri, extras);
            }
        } else {
            Toast.makeText(this, "Invalid phone number", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plays a 40 ms one-shot pulse at the default strength. The bottom bar buttons call it before
     * they switch screens.
     */
    private void performHapticFeedback(){
        // Getting the system service object to perform haptic feedback
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // if the device has a vibrator, a short one-shot vibration is played
        if (vibrator != null && vibrator.hasVibrator()){
            vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }
    /**
     * The explicit finish() follows super.onBackPressed, and the transition uses no enter
     * animation and back_in for the exit. Both the update and the delete flows call this method to
     * close the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(0,R.anim.back_in);
    }
    // Avoid memory leaks
    @Override
    protected void onDestroy() {
        // The executor is shut down so its worker thread ends after any running load. A load that
        // is still running may assign contactsArrayList after this point.
        super.onDestroy();
        if (!executorService.isShutdown()) {
            executorService.shutdown();
        }
        // The reference is compared first so that destroying an older instance does not clear the
        // reference to a newer one.
        if (instance == this) instance = null;
        // deleting the user selected image from the app's database
        newProfileUri = getIntent().getStringExtra("personProfileUri");
        if (newProfileUri != null) {
            deleteImageFromStorage(Uri.parse(newProfileUri));
        } else {
            Log.d("Update Contacts: ", "Profile uri is null");
        }
    }
}
