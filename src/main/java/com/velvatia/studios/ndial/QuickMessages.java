/*
 * Shows two vertical lists, up to four quick responses that can be dragged into a new order and a
 * pool of further options, after choosing bar colours from the saved app theme or the system night
 * mode. onCreate must find the views and open the databases, then load both lists into their
 * adapters, then wire the Edit button, in that order. The Edit button toggles edit mode, swapping
 * every response icon between dash and dice; leaving edit mode, and every pause, rewrites both
 * database tables from the in-memory lists. The public methods let other code ask about edit mode
 * and the four-item limit and add entries to either list.
 */
package com.velvatia.studios.ndial;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatia.studios.ndial.adapters.QuickMessagesAdapter;
import com.velvatia.studios.ndial.adapters.QuickMessagesOptionsAdapter;
import com.velvatia.studios.ndial.database.QuickMessagesDatabase;
import com.velvatia.studios.ndial.database.QuickMessagesOptionsDatabase;
import com.velvatia.studios.ndial.helper.ItemTouchHelperCallback;
import com.velvatia.studios.ndial.modelclasses.QuickMessagesModelClass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class QuickMessages extends AppCompatActivity implements QuickMessagesAdapter.OnStartDragListener{

    /**
     * isEditClicked is the edit-mode flag that both the button handler and
     * isAllowedToEditResponses read.
     */
    boolean isEditClicked = false, isQuickMessagingDefault = true, isDarkModeEnabled;
    RecyclerView quickMessagesRecyclerView;
    TextView quickMessagesEditButton;
    RecyclerView quickMessagesOptionsRecyclerView;
    ArrayList<QuickMessagesModelClass> quickMessagesModelArrayList, quickMessagesModelOptionsArrayList;
    QuickMessagesAdapter quickMessagesAdapter;
    QuickMessagesOptionsAdapter quickMessagesOptionsAdapter;
    QuickMessagesDatabase quickMessagesDatabase;
    QuickMessagesOptionsDatabase quickMessagesOptionsDatabase;
    /**
     * Holds the "quickMessages" store; the local variable of the same name in onCreate shadows it
     * and reads the "NDialSettingsPage" store instead.
     */
    SharedPreferences sharedPreferences;
    String appTheme;
    private ItemTouchHelper itemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the app theme from shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE);
        // Null when no theme has been saved, which sends control to the night-mode branch below.
        appTheme = sharedPreferences.getString("AppTheme", null);

        // Check if the device is in dark mode
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Masks uiMode down to its night bits; this value is only consulted when no app theme is
        // saved.
        isDarkModeEnabled = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);

        // Handle the theme configuration
        if (appTheme != null) {
            // Every branch inflates the same layout; only the status and navigation bar colours
            // differ, black for dark and the light background colour for light.
            switch (appTheme) {
                case "light":
                    setContentView(R.layout.activity_quick_messages);
                    getWindow().setNavigationBarColor(getResources().getColor(R.color.light_theme_background_color, null));
                    getWindow().setStatusBarColor(getResources().getColor(R.color.light_theme_background_color, null));
                    break;
                case "dark":
                    setContentView(R.layout.activity_quick_messages);
                    getWindow().setNavigationBarColor(getResources().getColor(R.color.black, null));
                    getWindow().setStatusBarColor(getResources().getColor(R.color.black, null));
                    break;
            }
        } else {
            // No app theme set: follow the system night mode
            if (isDarkModeEnabled) {
                setContentView(R.layout.activity_quick_messages);
                getWindow().setNavigationBarColor(getResources().getColor(R.color.black, null));
                getWindow().setStatusBarColor(getResources().getColor(R.color.black, null));
            } else {
                setContentView(R.layout.activity_quick_messages);
                getWindow().setNavigationBarColor(getResources().getColor(R.color.light_theme_background_color, null));
                getWindow().setStatusBarColor(getResources().getColor(R.color.light_theme_background_color, null));
            }
        }

        // Must run before the next two calls, which use the views, lists and database objects it
        // creates.
        initializingElements();

        fetchingQuickMessages();

        handlingUI();

    }

    private void initializingElements() {
        quickMessagesEditButton = findViewById(R.id.quickMessagesEditButton);
        quickMessagesRecyclerView = findViewById(R.id.quickMessagesRecyclerView);
        quickMessagesOptionsRecyclerView = findViewById(R.id.quickMessagesOptionsRecyclerView);

        quickMessagesModelArrayList = new ArrayList<>();
        quickMessagesModelOptionsArrayList = new ArrayList<>();

        quickMessagesDatabase = new QuickMessagesDatabase(this);
        quickMessagesOptionsDatabase = new QuickMessagesOptionsDatabase(this);

        sharedPreferences = getSharedPreferences("quickMessages", MODE_PRIVATE);
        isQuickMessagingDefault = sharedPreferences.getBoolean("isQuickMessagingDefault", true);

    }

    private void fetchingQuickMessages() {

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(this);
        linearLayoutManager2.setOrientation(RecyclerView.VERTICAL);

        // Replaces the empty list made in initializingElements, so the adapter and the save
        // methods all share this list object.
        quickMessagesModelArrayList = quickMessagesDatabase.getQuickMessagesFromDatabase();
        quickMessagesDatabase.close();
        // Passing this as the drag listener routes drag starts to onStartDrag.
        quickMessagesAdapter = new QuickMessagesAdapter(this, quickMessagesModelArrayList, this);
        quickMessagesRecyclerView.setLayoutManager(linearLayoutManager);
        quickMessagesRecyclerView.setAdapter(quickMessagesAdapter);

        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(quickMessagesAdapter);
        // Kept in a field so onStartDrag can start a drag on the same helper that is attached
        // here.
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(quickMessagesRecyclerView);

        quickMessagesModelOptionsArrayList = quickMessagesOptionsDatabase.getQuickMessagesOptionsFromDatabase();
        quickMessagesOptionsDatabase.close();
        quickMessagesOptionsAdapter = new QuickMessagesOptionsAdapter(this, quickMessagesModelOptionsArrayList);
        quickMessagesOptionsRecyclerView.setLayoutManager(linearLayoutManager2);
        quickMessagesOptionsRecyclerView.setAdapter(quickMessagesOptionsAdapter);

    }

    private void handlingUI() {

        quickMessagesEditButton.setOnClickListener(view -> {

            // Entering edit mode: each response gets the dash icon; setting the message to its own
            // value leaves the text unchanged.
            if (!isEditClicked) {
                quickMessagesEditButton.setText(R.string.quick_messages_edit_done_title);
                Iterator<QuickMessagesModelClass> modelClassIterator = quickMessagesModelArrayList.iterator();
                while (modelClassIterator.hasNext()) {
                    QuickMessagesModelClass quickMessagesModelClass = modelClassIterator.next();
                    quickMessagesModelClass.setQuickMessage(quickMessagesModelClass.getQuickMessage());
                    quickMessagesModelClass.setIcon(R.drawable.dash_icon);
                    quickMessagesAdapter.notifyDataSetChanged();
                }
                isEditClicked = true;
            } else {
                // Leaving edit mode: icons go back to dice, then both tables are rewritten from
                // the lists.
                quickMessagesEditButton.setText(R.string.quick_messages_edit_title);
                Iterator<QuickMessagesModelClass> modelClassIterator = quickMessagesModelArrayList.iterator();
                while (modelClassIterator.hasNext()) {
                    QuickMessagesModelClass quickMessagesModelClass = modelClassIterator.next();
                    quickMessagesModelClass.setQuickMessage(quickMessagesModelClass.getQuickMessage());
                    quickMessagesModelClass.setIcon(R.drawable.dice_icon);
                    quickMessagesAdapter.notifyDataSetChanged();
                }
                saveQuickMessages();
                saveQuickMessagesOptions();
                isEditClicked = false;
            }
        });

    }

    public boolean isAllowedToEditResponses() {
        if (isEditClicked) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true exactly when the list holds four entries, showing a toast in that case; three
     * entries give false, and so would five, since only equality with four is tested.
     */
    public boolean areQuickResponsesMoreThanFour() {
        boolean areQuickResponsesMoreThanFour = false;
        if (quickMessagesModelArrayList.size() == 4) {
            areQuickResponsesMoreThanFour = false;
            Toast.makeText(this, "Can't add more then four!", Toast.LENGTH_SHORT).show();
        }
        // Checking if Quick Responses size is 4
        if (quickMessagesModelArrayList.size() == 4) {
            areQuickResponsesMoreThanFour = true;
        }
        return areQuickResponsesMoreThanFour;
    }

    /**
     * The four-entry cap is checked here; otherwise the new entry gets a random UUID and the icon
     * that matches the current mode. It reaches the database only on leaving edit mode or on
     * pause.
     */
    public void addItemToResponses(int stringResourceId) {
        if (quickMessagesModelArrayList.size() == 4) {
            Toast.makeText(this, "Can't add more then four!", Toast.LENGTH_SHORT).show();
        } else {
            String id = UUID.randomUUID().toString();
            if (isAllowedToEditResponses()) {
                quickMessagesModelArrayList.add(new QuickMessagesModelClass(id, stringResourceId, R.drawable.dash_icon));
            } else {
                quickMessagesModelArrayList.add(new QuickMessagesModelClass(id, stringResourceId, R.drawable.dice_icon));
            }
            quickMessagesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The options list has no cap, and every entry added here carries the plus icon.
     */
    public void addResponsesToExcuses(int stringResourceId) {
        String id = UUID.randomUUID().toString();
        quickMessagesModelOptionsArrayList.add(new QuickMessagesModelClass(id, stringResourceId, R.drawable.plus_icon_quick_messages));
        quickMessagesOptionsAdapter.notifyDataSetChanged();
    }

    /**
     * Rewrites the whole table by clearing it and then writing each entry in current list order,
     * so drag reordering is what gets saved. Each entry is stored with the dice icon, the one
     * shown outside edit mode.
     */
    private void saveQuickMessages() {
        quickMessagesDatabase.clearDatabase();
        Iterator<QuickMessagesModelClass> modelClassIterator = quickMessagesModelArrayList.iterator();
        while (modelClassIterator.hasNext()) {
            QuickMessagesModelClass quickMessagesModelClass = modelClassIterator.next();
            quickMessagesDatabase.writeQuickResponsesToDatabase(new QuickMessagesModelClass(quickMessagesModelClass.getUuid(), quickMessagesModelClass.getQuickMessage(), R.drawable.dice_icon));
        }
        quickMessagesDatabase.close();
    }

    /**
     * Unlike saveQuickMessages, entries are written as they are, icons included, in current list
     * order after the table is cleared.
     */
    private void saveQuickMessagesOptions() {
        quickMessagesOptionsDatabase.clearDatabase();
        Iterator<QuickMessagesModelClass> modelClassIterator = quickMessagesModelOptionsArrayList.iterator();
        while (modelClassIterator.hasNext()) {
            QuickMessagesModelClass quickMessagesModelClass = modelClassIterator.next();
            quickMessagesOptionsDatabase.writeQuickResponsesOptionToDatabase(quickMessagesModelClass);
        }
        quickMessagesOptionsDatabase.close();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Starts the drag on the helper attached to the responses list in fetchingQuickMessages.
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Both lists are saved on pause, so a message moved outside edit mode, or while still in it,
     * is stored in exactly one of them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saves even outside edit mode, so entries added without pressing Edit are still kept.
        saveQuickMessages();
        saveQuickMessagesOptions();
    }

}
