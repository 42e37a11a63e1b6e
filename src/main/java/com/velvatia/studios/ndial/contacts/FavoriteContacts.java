/*
 * Shows the user's favorite phone contacts in a grid, leaving out any contact whose first or
 * second number is on the blacklist, and lets the user filter them by name or number. onCreate
 * picks a light or dark layout, wires the views and hands loading to a single background thread.
 * fetchingFavoriteContacts fills favoriteContactsArrayList there, and only afterwards, on the UI
 * thread, are the grid adapter, the bottom bar and the search listeners attached. The search
 * watcher filters that same favorites list and pushes each result to the adapter.
 * contactsSearchFiltering switches between the header and the search field using
 * isUserSearchingContacts, and a static instance gives other code access to the live screen.
 */
package com.velvatia.studios.ndial.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.TestContactFetcher;
import com.velvatia.studios.ndial.adapters.FavoriteContactsAdapter;
import com.velvatia.studios.ndial.database.BlacklistDatabase;
import com.velvatia.studios.ndial.gestures.SwipeUp;
import com.velvatia.studios.ndial.modelclasses.BlacklistModelClass;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FavoriteContacts extends AppCompatActivity {

   FavoriteContactsAdapter favoriteContactsAdapter;
   GridView favoriteContactsGridView;
   /**
    * Every contact read from the device; each fetch replaces it with a new list rather than
    * clearing it.
    */
   ArrayList<NewContactsModelClass> contactsArrayList;
   /**
    * Favorites after blacklist filtering and sorting. The adapter is given this same list, and the
    * search watcher reads it as the unfiltered source for every query, so it must keep its full
    * contents while the user is searching.
    */
   ArrayList<NewContactsModelClass> favoriteContactsArrayList;
   ArrayList<BlacklistModelClass> blacklistedContactsArrayList;
   BlacklistDatabase blacklistDatabase;
   TextView headerTextView;
   TextView emptyHintTextView;
   ImageButton searchContactsButton;
   EditText searchFilteringEditText;
   /**
    * True while the search field is shown in place of the header; only contactsSearchFiltering
    * reads and flips it.
    */
   boolean isUserSearchingContacts = false;
   Animation fadeIn, fadeOut;
   private GestureDetector gestureDetector;
   /**
    * Set in onCreate, so getInstance returns null until the first onCreate and afterwards returns
    * the most recently created screen, until that screen is destroyed.
    */
   private static FavoriteContacts instance;
   /**
    * A single thread, so fetches run one at a time and in the order they were submitted.
    */
   private final ExecutorService executorService = Executors.newSingleThreadExecutor();

   public static FavoriteContacts getInstance() {
      return instance;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      EdgeToEdge.enable(this);

      // A saved AppTheme of "light" picks the light layout and any other saved value picks the
      // dark one. With nothing saved, the system night-mode bit decides, so UI_MODE_NIGHT_YES
      // gives the dark layout.
      SharedPreferences getSharedPrefs = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
      String currentThemeMode = getSharedPrefs.getString("AppTheme", null);
      int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

      if (currentThemeMode != null) {
         if (currentThemeMode.equals("light")) {
            setContentView(R.layout.activity_favorite_contacts_light_theme);
         }
         else {
            setContentView(R.layout.activity_favorite_contacts_dark_theme);
         }
      }
      else {
         if ((currentNightMode == Configuration.UI_MODE_NIGHT_YES)) {
            setContentView(R.layout.activity_favorite_contacts_dark_theme);
         }
         else {
            setContentView(R.layout.activity_favorite_contacts_light_theme);
         }
      }

      // EdgeToEdge lets content draw under the status and navigation bars, so the root layout is
      // padded by their insets to keep the controls clear of them.
      ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.favoriteContactsLinearLayout), (v, insets) -> {
         Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
         v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
         return insets;
      });

      instance = this;

      LinearLayout favoriteContactsLayout = findViewById(R.id.favoriteContactsLinearLayout);
      gestureDetector = new GestureDetector(this, new SwipeUp(getSupportFragmentManager()));
      // Touches on the root layout go to the gesture detector with a SwipeUp listener, and its
      // return value tells the layout whether the event was consumed.
      favoriteContactsLayout.setOnTouchListener((view, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));

      contactsArrayList = new ArrayList<>();
      favoriteContactsArrayList = new ArrayList<>();
      blacklistedContactsArrayList = new ArrayList<>();

      blacklistDatabase = new BlacklistDatabase(this);
      headerTextView = findViewById(R.id.favoriteContactsHeaderTextView);
      emptyHintTextView = findViewById(R.id.favoriteContactsNoMatchHintTextView);
      favoriteContactsGridView = findViewById(R.id.favoriteContactsGridView);
      searchFilteringEditText = findViewById(R.id.favoriteContactsSearchEditText);
      searchContactsButton = findViewById(R.id.favoriteContactsSearchButton);
      fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
      fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

      // Must run last: the background task reads blacklistDatabase and, back on the UI thread,
      // uses the grid, search field, header and button fields assigned above.
      fetchFavoriteContactsData();
   }

   private void fetchingFavoriteContacts() {
      TestContactFetcher phoneContacts = new TestContactFetcher();
      // Runs on the executor thread because it queries the contacts provider through the content
      // resolver.
      contactsArrayList = phoneContacts.getAllContacts(getContentResolver());

      List<BlacklistModelClass> fetchBlacklistedContactsList = blacklistDatabase.getBlacklistedContacts();
      // The numbers go into a hash set so that each contact's two numbers are checked in constant
      // time instead of rescanning the blacklist.
      Set<String> blacklistedNumbers = new HashSet<>();
      for (BlacklistModelClass blacklistedContact : fetchBlacklistedContactsList) {
         String blacklistedNumber = blacklistedContact.getContactNumber();
         blacklistedNumbers.add(blacklistedNumber);
      }

      // Cleared before refilling so that a repeated fetch does not duplicate entries in the list
      // the adapter holds.
      favoriteContactsArrayList.clear();
      for (NewContactsModelClass contact : contactsArrayList) {
         // The favorite flag is a string, so only an exact "true" counts; a null or any other
         // value skips the contact.
         if (contact.getIsContactFavorite() != null && contact.getIsContactFavorite().equals("true") &&
                 !blacklistedNumbers.contains(contact.getContactPhoneNumber()) &&
                 !blacklistedNumbers.contains(contact.getSecondContactNumber())) {
            // If list has "true" value and no match found from blacklisted contacts then add it to the main list
            favoriteContactsArrayList.add(contact);
         }
      }

      // Sort in alphabetical order
      favoriteContactsArrayList.sort((contact1, contact2) -> contact1.getContactFirstName().compareToIgnoreCase(contact2.getContactFirstName()));
   }

   private void handlingGridView() {
      // The adapter is built over favoriteContactsArrayList itself, so it is created only after
      // the fetch has filled that list.
      favoriteContactsAdapter = new FavoriteContactsAdapter(this, favoriteContactsArrayList);
      favoriteContactsGridView.setAdapter(favoriteContactsAdapter);
   }

   private void handlingBottomBar() {
      ImageButton contactsButton = findViewById(R.id.favoriteContactsContactButton);
      ImageButton dialPadButton = findViewById(R.id.favoriteContactsDialPadButton);
      ImageButton recentButton = findViewById(R.id.favoriteContactsRecentButton);

      // Each navigation button starts its screen with a fade and then finishes this one, so the
      // favorites screen does not stay under it in the back stack.
      contactsButton.setOnClickListener(v -> {
         performHapticFeedback();
         startActivity(new Intent(FavoriteContacts.this, Contacts.class));
         overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
         finish();
      });

      dialPadButton.setOnClickListener(v -> {
         performHapticFeedback();
         startActivity(new Intent(FavoriteContacts.this, Dialpad.class));
         overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
         finish();
      });

      recentButton.setOnClickListener(view -> {
         performHapticFeedback();
         startActivity(new Intent(FavoriteContacts.this, CallLogs.class).putExtra("directAccessForRecents", "true"));
         overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
         finish();
      });

      // Contacts search filtering feature
      searchFilteringEditText.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The query is lowercased and matched against the lowercased first name, while the two
            // phone numbers are compared with it as stored.
            String searchText = s.toString().toLowerCase();
            ArrayList<NewContactsModelClass> newList = new ArrayList<>();

            // Filters from the full favorites list on every keystroke, so deleting characters
            // widens the result again. With the query "an" over [Bob, Anna], Bob fails while
            // newList is still empty, so the grid hides and the hint shows. Anna then matches, the
            // hint hides, the grid returns and newList becomes [Anna]. If nothing matches, the
            // hint stays visible.
            for (NewContactsModelClass contact : favoriteContactsArrayList) {
               if (contact.getContactFirstName().toLowerCase().contains(searchText) ||
                       (contact.getContactPhoneNumber() != null && contact.getContactPhoneNumber().contains(searchText)) ||
                       (contact.getSecondContactNumber() != null && contact.getSecondContactNumber().contains(searchText))) {
                  if (emptyHintTextView.getVisibility() == View.VISIBLE) {
                     emptyHintTextView.setVisibility(View.GONE);
                     favoriteContactsGridView.setVisibility(View.VISIBLE);
                  }
                  newList.add(contact);
               }
               else {
                  // Show the empty hint while no contact has matched yet
                  if (newList.isEmpty() && emptyHintTextView.getVisibility() != View.VISIBLE) {
                     favoriteContactsGridView.setVisibility(View.GONE);
                     emptyHintTextView.setVisibility(View.VISIBLE);
                  }
               }
               // The adapter is handed the partial list after each contact is checked, so it holds
               // the full match list once the loop ends. With an empty favorites list the loop
               // body never runs and the adapter is not updated.
               favoriteContactsAdapter.updateList(newList);
            }

         }

         @Override
         public void afterTextChanged(Editable s) { }
      });

      // The search button works only after loading finishes, because this listener is attached
      // from the UI callback that runs after the fetch.
      searchContactsButton.setOnClickListener(v -> contactsSearchFiltering());
   }

   private void contactsSearchFiltering() {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      if (!isUserSearchingContacts) {
         // Entering search: tint the button with the theme color, fade the header out and the
         // field in, then focus the field.
         searchContactsButton.setColorFilter(
                 getResources().getColor(R.color.app_theme_color, null),
                 PorterDuff.Mode.SRC_ATOP
         );
         headerTextView.startAnimation(fadeOut);
         headerTextView.setVisibility(View.GONE);
         searchFilteringEditText.startAnimation(fadeIn);
         searchFilteringEditText.setVisibility(View.VISIBLE);
         searchFilteringEditText.requestFocus();

         // The keyboard is requested after 250 ms and posted back to the UI thread, because a
         // TimerTask runs on the timer's own thread. Cancelling the timer after its one run ends
         // that thread.
         Timer timer = new Timer();
         timer.schedule(new TimerTask() {
            @Override
            public void run() {
               runOnUiThread(() -> {
                  imm.showSoftInput(searchFilteringEditText, InputMethodManager.SHOW_IMPLICIT);
                  timer.cancel();
               });
            }
         }, 250);
         isUserSearchingContacts = true;
      }
      else {
         // Leaving search: restore the button tint, the header and the field, hide the keyboard,
         // then clear the text.
         searchContactsButton.setColorFilter(null);
         headerTextView.startAnimation(fadeIn);
         headerTextView.setVisibility(View.VISIBLE);
         searchFilteringEditText.startAnimation(fadeOut);
         searchFilteringEditText.setVisibility(View.GONE);
         runOnUiThread(() -> imm.hideSoftInputFromWindow(searchFilteringEditText.getWindowToken(), 0));
         isUserSearchingContacts = false;
         // Clearing fires onTextChanged once more, so the adapter is rebuilt from the emptied
         // query.
         searchFilteringEditText.getText().clear();
      }
   }

   private void performHapticFeedback() {
      Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
      if (vibrator != null && vibrator.hasVibrator()) {
         // A 40 ms one-shot vibration at default strength, skipped on devices without a vibrator.
         vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
      }
   }

   private void fetchFavoriteContactsData() {
      // Loading runs off the UI thread; views and listeners are touched only inside runOnUiThread.
      executorService.submit(() -> {
         fetchingFavoriteContacts();
         runOnUiThread(() -> {
            handlingGridView();
            handlingBottomBar();
         });
      });
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      finish();
      // No enter animation for the screen underneath, and a fade-out as this one leaves.
      overridePendingTransition(0, R.anim.fade_out);
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Stops any ongoing task
      if (!executorService.isShutdown()) {
         executorService.shutdown();
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Cleared only if it still points at this screen, so destroying an older screen does not
      // wipe the reference to a newer one.
      if (instance == this) instance = null;
   }

}
