/*
 * Shows a dialpad with a card of matching device contacts that slides in while digits are entered.
 * onCreate picks a light or dark layout and bar colours, then a background thread loads all
 * contacts. The UI callback builds the adapter first and wires the keys after that, because the
 * key handlers rely on the adapter and the card view. Each key appends a character, and
 * updateButtonVisibility then shows or hides backspace and refilters contacts by comparing digits
 * only. The adapter holds filteredPredictiveContactsArrayList itself, so matches are written into
 * that same list rather than into a new one.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.NewContactsModelClass;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.TestContactFetcher;
import com.velvatia.studios.ndial.adapters.CallForwardingAdapter;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CallForwarding extends AppCompatActivity {

    /**
     * Single worker thread for the contact load, shut down in onDestroy.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * predictiveContactsArrayList holds every loaded contact. The filtered list is the instance
     * given to the adapter, so it is cleared and refilled in place; assigning a new list would
     * leave the adapter holding the old one.
     */
    private ArrayList<NewContactsModelClass> predictiveContactsArrayList, filteredPredictiveContactsArrayList;
    private CallForwardingAdapter callForwardingAdapter;
    private CardView callForwardingPredictiveCardView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settingsPreferences = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
        String theme = settingsPreferences.getString("AppTheme", null);

        int systemDarkMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // A stored "light" gives the light layout with background-coloured bars. Any other
        // non-null value gives the dark layout with black bars. With no stored value, the system
        // night mode chooses between the two.
        if (theme != null) {
            if (theme.equals("light")) {
                setContentView(R.layout.activity_call_forwarding_light_theme);
                getWindow().setStatusBarColor(getResources().getColor(R.color.light_theme_background_color, null));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.light_theme_background_color, null));
            } else {
                setContentView(R.layout.activity_call_forwarding_dark_theme);
                getWindow().setStatusBarColor(getResources().getColor(R.color.black, null));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.black, null));
            }
        } else {
            if (systemDarkMode == Configuration.UI_MODE_NIGHT_YES) {
                setContentView(R.layout.activity_call_forwarding_dark_theme);
                getWindow().setStatusBarColor(getResources().getColor(R.color.black, null));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.black, null));
            } else {
                setContentView(R.layout.activity_call_forwarding_light_theme);
                getWindow().setStatusBarColor(getResources().getColor(R.color.light_theme_background_color, null));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.light_theme_background_color, null));
            }
        }

        // Both lists start empty so the key handlers always have lists to clear and iterate; the
        // full list is replaced when the load finishes.
        predictiveContactsArrayList = new ArrayList<>();
        filteredPredictiveContactsArrayList = new ArrayList<>();

        fetchingContactsAndHandlingUIElements();
    }

    private void fetchingContactsAndHandlingUIElements() {
        TestContactFetcher testContactFetcher = new TestContactFetcher();

        // Contacts load off the UI thread. initializingRecyclerView must run before
        // handlingDialpad, because appendNumber and updateButtonVisibility dereference the adapter
        // and card view that it assigns.
        executorService.submit(()-> {
            predictiveContactsArrayList = testContactFetcher.getAllContacts(getContentResolver());
            runOnUiThread(()->{
                initializingRecyclerView();
                handlingDialpad();
            });
        });

    }

    private void initializingRecyclerView() {
        RecyclerView callForwardingPredictiveRecyclerView = findViewById(R.id.callForwardingPredictiveContactsRecyclerView);
        callForwardingPredictiveCardView = findViewById(R.id.callForwardingPredictiveContactsCardView);

        callForwardingAdapter = new CallForwardingAdapter(this, filteredPredictiveContactsArrayList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        callForwardingPredictiveRecyclerView.setLayoutManager(linearLayoutManager);
        callForwardingPredictiveRecyclerView.setAdapter(callForwardingAdapter);
    }

    private void handlingDialpad() {
        TextView callForwardingDialedNumberTextView = findViewById(R.id.callForwardingDialedTextView);

        SharedPreferences preferences = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
        // A stored forwarding destination is shown as the hint with the text size reduced to 18.
        // Like any TextView hint, it is hidden once a key adds text.
        String callForwardingDestination = preferences.getString("forwardCallsTo", null);

        if (callForwardingDestination != null) {
            callForwardingDialedNumberTextView.setTextSize(18);
            callForwardingDialedNumberTextView.setHint("All incoming calls will forward to this number: " + callForwardingDestination);
        }

        ImageButton backspaceButton = findViewById(R.id.callForwardingBackspaceButton);
        TextView dialOneButton = findViewById(R.id.callForwardingDialNumberOneButton);
        TextView dialTwoButton = findViewById(R.id.callForwardingDialNumberTwoButton);
        TextView dialThreeButton = findViewById(R.id.callForwardingDialNumberThreeButton);
        TextView dialFourButton = findViewById(R.id.callForwardingDialNumberFourButton);
        TextView dialFiveButton = findViewById(R.id.callForwardingDialNumberFiveButton);
        TextView dialSixButton = findViewById(R.id.callForwardingDialNumberSixButton);
        TextView dialSevenButton = findViewById(R.id.callForwardingDialNumberSevenButton);
        TextView dialEightButton = findViewById(R.id.callForwardingDialNumberEightButton);
        TextView dialNineButton = findViewById(R.id.callForwardingDialNumberNineButton);
        ImageButton dialStarButton = findViewById(R.id.callForwardingDialNumberStarButton);
        TextView dialZeroAndPlusButton = findViewById(R.id.callForwardingDialNumberZeroAndPlusSignButton);
        TextView dialHashButton = findViewById(R.id.callForwardingDialNumberHashButton);

        // Set click listeners for number buttons
        dialOneButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(callForwardingDialedNumberTextView, "1");
            updateButtonVisibility(backspaceButton, callForwardingDialedNumberTextView);
        });
        dialTwoButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(callForwardingDialedNumberTextView, "2");
            updateButtonVisibility(backspaceButton, callForwardingDialedNumberTextView);
        });
        dialThreeButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(callForwardingDialedNumberTextView, "3");
            updateButtonVisibility(backspaceButton, callForwardingDialedNumberTextView);
        });
        dialFourButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(callForwardingDialedNumberTextView, "4");
            updateButtonVisibility(backspaceButton, callForwardingDialedNumberTextView);
        });
        dialFiveButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(callForwardingDialedNumberTextView, "5");
            updateButtonVisibility(backspaceButton, callForwardingDialedNumberTextView);
        });
        dialSixButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(callForwardingDialedNumberTextView, "6");
            updateButtonVisibility(backspaceButton, callForwardingDialedNumberTextView);
        });
        dialSevenButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(callForwardingDialedNumberTextView, "7");
            updateButtonVisibility(backspaceButton, callForwardingDialedNumberTextView);
        });
        dialEightButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(callForwardingDialedNumberTextView, "8");
            updateButtonVisibility(backspaceButton, callForwardingDialedNumberTextView);
        });
        dialNineButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(callForwardingDialedNumberTextView, "9");
            updateButtonVisibility(backspaceButton, callForwardingDialedNumberTextView);
        });
        dialStarButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(callForwardingDialedNumberTextView, "*");
            updateButtonVisibility(backspaceButton, callForwardingDialedNumberTextView);
        });
        // A tap enters 0 and a long press enters +. The long-click handler returns true, so the
        // press is consumed and no 0 is appended as well.
        dialZeroAndPlusButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(callForwardingDialedNumberTextView, "0");
            updateButtonVisibility(backspaceButton, callForwardingDialedNumberTextView);
        });
        dialZeroAndPlusButton.setOnLongClickListener(v -> {
            performHapticFeedback();
            appendNumber(callForwardingDialedNumberTextView, "+");
            updateButtonVisibility(backspaceButton, callForwardingDialedNumberTextView);
            return true;
        });
        dialHashButton.setOnClickListener(v -> {
            performHapticFeedback();
            appendNumber(callForwardingDialedNumberTextView, "#");
            updateButtonVisibility(backspaceButton, callForwardingDialedNumberTextView);
        });

        // Handle backspace functionality and visibility
        backspaceButton.setOnClickListener(v -> {
            performHapticFeedback();
            // Removes one trailing character, so "12#" becomes "12". On an empty field the text is
            // unchanged, but visibility and filtering still refresh.
            String dialedNumber = callForwardingDialedNumberTextView.getText().toString();
            if (!dialedNumber.isEmpty()) {
                callForwardingDialedNumberTextView.setText(
                        dialedNumber.substring(0, dialedNumber.length() - 1));
            }
            updateButtonVisibility(backspaceButton, callForwardingDialedNumberTextView);
        });
        // A long press clears the whole number at once, which also hides backspace and the contact
        // card through updateButtonVisibility.
        backspaceButton.setOnLongClickListener(v -> {
            callForwardingDialedNumberTextView.setText("");
            updateButtonVisibility(backspaceButton, callForwardingDialedNumberTextView);
            return true;
        });

    }
    // Utility method to append number to TextView
    private void appendNumber(TextView textView, String number) {
        // Appends to the current text: "55" plus "1" gives "551".
        textView.setText(textView.getText().toString() + number);

        // Slides the card in only when it is hidden. If it is already visible, clearAnimation
        // stops any slide still running so the card stays in place.
        if (callForwardingPredictiveCardView.getVisibility() == View.VISIBLE) {
            callForwardingPredictiveCardView.clearAnimation();
        } else {
            Animation slideAnimation = AnimationUtils.loadAnimation(this, R.anim.top_to_bottom);
            callForwardingPredictiveCardView.startAnimation(slideAnimation);
            callForwardingPredictiveCardView.setVisibility(View.VISIBLE);
        }

        // Stripping every non-digit lets typed and stored numbers match despite formatting. Typing
        // "+1 55" searches for "155", which is found inside "(155) 123" normalized to "155123". If
        // only *, # or + were typed, the search string is empty, and since every string contains
        // the empty string, all contacts with a number match.
        String normalizedNumber = textView.getText().toString().replaceAll("\\D", "");

        // The filtered list is rebuilt from scratch on each key. updateButtonVisibility, which
        // every key handler calls right after, clears it and rebuilds it again with the same
        // containment test.
        filteredPredictiveContactsArrayList.clear();
        for (NewContactsModelClass contact : predictiveContactsArrayList) {
            if (contact.getContactPhoneNumber() != null && !TextUtils.isEmpty(contact.getContactPhoneNumber())) {
                String contactNumber = contact.getContactPhoneNumber().replaceAll("\\D", "");
                if (contactNumber.contains(normalizedNumber)) {
                    filteredPredictiveContactsArrayList.add(contact);

                }
            }

            callForwardingAdapter.notifyDataSetChanged();
        }
    }

    // Utility method to manage backspace visibility and refresh the predictive contacts
    private void updateButtonVisibility(ImageButton backspaceButton, TextView dialedNumberTextView) {
        // When the field is empty, the list is emptied, backspace is hidden and the card slides
        // away with bottom_to_top. Otherwise the list is refilled with contacts whose digit-only
        // number contains the digit-only input.
        boolean isEmpty = TextUtils.isEmpty(dialedNumberTextView.getText());
        backspaceButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        // The animation is loaded on every call but started only in the empty case.
        Animation slideAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_to_top);
        filteredPredictiveContactsArrayList.clear();

        if (isEmpty) {
            callForwardingAdapter.notifyDataSetChanged();
            callForwardingPredictiveCardView.startAnimation(slideAnimation);
            callForwardingPredictiveCardView.setVisibility(View.GONE);

        } else {
            String normalizedSearchNumber = dialedNumberTextView.getText().toString()
                    .replaceAll("\\D", "");

            for (NewContactsModelClass contact : predictiveContactsArrayList) {
                if (contact.getContactPhoneNumber() != null && !TextUtils.isEmpty(contact.getContactPhoneNumber())) {
                    String normalizedContactNumber = contact.getContactPhoneNumber().replaceAll("\\D", "");
                    if (normalizedContactNumber.contains(normalizedSearchNumber)) {
                        filteredPredictiveContactsArrayList.add(contact);
                    }
                }
                callForwardingAdapter.notifyDataSetChanged();
            }

        }


    }

    /**
     * Plays a 40 ms one-shot vibration at default strength, and skips it on devices without a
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
        // Leaves the screen with the back_in transition in place of the default one.
        super.onBackPressed();
        finish();
        overridePendingTransition(0, R.anim.back_in);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a queued contact load finish but accepts no new tasks.
        executorService.shutdown();
    }

}
