/*
 * Shows the settings as a full-screen dialog fragment, inflating the layout that matches the
 * stored theme, then wires the buttons and paints the selection markers. Each choice button runs
 * its change through onSettingClick, which writes to the shared preferences and then calls
 * showSelections, so the markers follow what was just stored. Choices that exclude each other go
 * through chooseOne with a key group. A theme change also asks each screen that is still alive to
 * refresh. sharedPreferences and settingsLayout are set in onCreateView and must exist before
 * handlingUIElements and showSelections run.
 */
package com.velvatia.studios.ndial.customdialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.velvatia.studios.ndial.QuickMessages;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.AddContacts;
import com.velvatia.studios.ndial.contacts.BlockedContacts;
import com.velvatia.studios.ndial.contacts.CallForwarding;
import com.velvatia.studios.ndial.contacts.CallLogs;
import com.velvatia.studios.ndial.contacts.CallLogsDetails;
import com.velvatia.studios.ndial.contacts.Contacts;
import com.velvatia.studios.ndial.contacts.Dialpad;
import com.velvatia.studios.ndial.contacts.FavoriteContacts;
import com.velvatia.studios.ndial.contacts.UpdateContacts;
import com.velvatia.studios.ndial.ndialguide.NDialGuide;

/**
 * The settings page, opened by an upward swipe. It writes every setting the screens read from
 * "NDialSettingsPage" and links to the pages that only settings open. Keys of one group are set
 * one at a time: choosing one removes the others.
 */
public class SettingsPage extends DialogFragment {

    /**
     * FirstToLast is stored, but the markers test only for LastToFirst, so an empty group also
     * shows first-to-last as chosen.
     */
    private static final String[] SORT_ORDER_KEYS = {"FirstToLast", "LastToFirst"};
    // No key set means the recents page opens first.
    private static final String[] DEFAULT_PAGE_KEYS = {"DefaultContacts", "DefaultFavorites", "DefaultDialpad"};
    /**
     * The markers have no case for an empty SIM group, so before any choice no SIM marker is lit.
     */
    private static final String[] SIM_KEYS = {"setSimOneDefault", "setSimTwoDefault", "setSimAlwaysAsk"};

    /**
     * Opened in onCreateView. Every click handler reads and writes through it.
     */
    private SharedPreferences sharedPreferences;
    /**
     * The inflated root. Every findViewById in this class goes through it, so wiring has to follow
     * inflation.
     */
    private View settingsLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        sharedPreferences = requireContext().getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);

        // Same rule as the screens: a stored "light" picks the light layout, any other stored
        // value the dark one, and with nothing stored the system night mode decides.
        String appTheme = sharedPreferences.getString("AppTheme", null);
        // The mask keeps only the night bits, since uiMode also carries the device type bits.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Examples: "dark" or any unknown value gives dark, "light" gives light, and no stored
        // value while the system is in night mode gives dark.
        boolean isDarkTheme = appTheme != null ? !appTheme.equals("light") : currentNightMode == Configuration.UI_MODE_NIGHT_YES;
        settingsLayout = inflater.inflate(isDarkTheme ? R.layout.settings_page_dark_theme : R.layout.settings_page_light_theme, container, false);

        // Listeners are wired before showSelections paints the markers. Both need settingsLayout
        // already set.
        handlingUIElements();
        showSelections();
        return settingsLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the window is null, the full-screen size, transparent background and bottom-up
        // animation are all skipped.
        Window window = requireDialog().getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getAttributes().windowAnimations = R.style.DialogFromBottomTop;
        }
    }

    private void handlingUIElements() {
        // Each section is a collapsible panel with an arrow that turns to show whether it is open.
        toggleSection(R.id.settingsPreferencesButton, R.id.settingsPreferencesView, R.id.settingsPreferencesArrow);
        toggleSection(R.id.settingsCallControlsButton, R.id.settingsCallControlsView, R.id.settingsCallControlsArrow);

        onSettingClick(R.id.settingsSetThemeLightButton, () -> setAppTheme("light"));
        onSettingClick(R.id.settingsSetThemeDarkButton, () -> setAppTheme("dark"));
        // null removes AppTheme, so the screens fall back to the system night mode.
        onSettingClick(R.id.settingsSetThemeSystemButton, () -> setAppTheme(null));

        onSettingClick(R.id.settingsSortOrderFirstToLastButton, () -> chooseOne(SORT_ORDER_KEYS, "FirstToLast"));
        onSettingClick(R.id.settingsSortOrderLastToFirstButton, () -> chooseOne(SORT_ORDER_KEYS, "LastToFirst"));

        // Recents has no key of its own, so choosing it clears the whole page group.
        onSettingClick(R.id.settingsSetDefaultRecentsButton, () -> chooseOne(DEFAULT_PAGE_KEYS, null));
        onSettingClick(R.id.settingsSetDefaultContactsButton, () -> chooseOne(DEFAULT_PAGE_KEYS, "DefaultContacts"));
        onSettingClick(R.id.settingsSetDefaultFavoritesButton, () -> chooseOne(DEFAULT_PAGE_KEYS, "DefaultFavorites"));
        onSettingClick(R.id.settingsSetDefaultDialpadButton, () -> chooseOne(DEFAULT_PAGE_KEYS, "DefaultDialpad"));

        onSettingClick(R.id.settingsSimSelectionSimOneButton, () -> chooseOne(SIM_KEYS, "setSimOneDefault"));
        onSettingClick(R.id.settingsSimSelectionSimTwoButton, () -> chooseOne(SIM_KEYS, "setSimTwoDefault"));
        onSettingClick(R.id.settingsSimSelectionAlwaysAskButton, () -> chooseOne(SIM_KEYS, "setSimAlwaysAsk"));

        // The banner is on while the key holds any string.
        onSettingClick(R.id.settingsCallBannerButton, () -> {
            // The check is on whether the key exists, not on its value, so removing the key is
            // what turns the banner off.
            if (sharedPreferences.contains("callBannerEnabled")) {
                sharedPreferences.edit().remove("callBannerEnabled").apply();
            } else {
                sharedPreferences.edit().putString("callBannerEnabled", "true").apply();
            }
        });
        // The ongoing call reads this with getBoolean and a default of true.
        onSettingClick(R.id.settingsQuickNoteEnableButton, () -> sharedPreferences.edit()
                .putBoolean("isQuickNoteEnabled", !sharedPreferences.getBoolean("isQuickNoteEnabled", true)).apply());

        // These buttons change no setting, so they are wired directly rather than through
        // onSettingClick, and the markers are not repainted.
        settingsLayout.findViewById(R.id.settingsQuickMessagesButton).setOnClickListener(view ->
                startActivity(new Intent(requireContext(), QuickMessages.class)));
        settingsLayout.findViewById(R.id.settingsCallsCallForwardingButton).setOnClickListener(view ->
                startActivity(new Intent(requireContext(), CallForwarding.class)));
        settingsLayout.findViewById(R.id.settingsCallsBlockedContactsButton).setOnClickListener(view ->
                startActivity(new Intent(requireContext(), BlockedContacts.class)));
        settingsLayout.findViewById(R.id.settingsNDialGuideButton).setOnClickListener(view -> {
            Intent guideIntent = new Intent(requireContext(), NDialGuide.class);
            guideIntent.putExtra("accessRequestFromSettings", "true");
            startActivity(guideIntent);
        });
        settingsLayout.findViewById(R.id.settingsAboutUIButton).setOnClickListener(view ->
                new SettingsAboutPageDialog(requireContext()).show());
    }

    /**
     * The views are looked up once and captured by the listener. The next state is decided from
     * visibility, so INVISIBLE counts as closed just as GONE does.
     */
    private void toggleSection(int buttonId, int sectionId, int arrowId) {
        View section = settingsLayout.findViewById(sectionId);
        View arrow = settingsLayout.findViewById(arrowId);
        settingsLayout.findViewById(buttonId).setOnClickListener(view -> {
            // A closed section becomes VISIBLE with the arrow at 90 degrees, and an open one
            // becomes GONE with the arrow back at 0.
            boolean isOpening = section.getVisibility() != View.VISIBLE;
            section.setVisibility(isOpening ? View.VISIBLE : View.GONE);
            arrow.setRotation(isOpening ? 90 : 0);
        });
    }

    /**
     * The change runs before showSelections. Because apply updates the in-memory preferences at
     * once, the repaint already sees the new value.
     */
    private void onSettingClick(int buttonId, Runnable change) {
        settingsLayout.findViewById(buttonId).setOnClickListener(view -> {
            change.run();
            showSelections();
        });
    }

    /**
     * Removes every key of the group, then stores chosenKey as "true"; a null chosenKey leaves the
     * group empty.
     */
    private void chooseOne(String[] groupKeys, String chosenKey) {
        // One editor per group, so the removals and the new key are applied together in a single
        // apply.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (String key : groupKeys) {
            editor.remove(key);
        }
        if (chosenKey != null) {
            editor.putString(chosenKey, "true");
        }
        editor.apply();
    }

    /**
     * Stores "light" or "dark", or removes the key to follow the system, then lets every open
     * screen inflate its layout again.
     */
    private void setAppTheme(String appTheme) {
        if (appTheme != null) {
            sharedPreferences.edit().putString("AppTheme", appTheme).apply();
        } else {
            sharedPreferences.edit().remove("AppTheme").apply();
        }
        // Each screen is reached through its static getInstance. A screen never opened or already
        // destroyed is skipped, and FavoriteContacts is recreated instead of having updateTheme
        // called.
        if (isOpen(CallLogs.getInstance())) CallLogs.getInstance().updateTheme();
        if (isOpen(Contacts.getInstance())) Contacts.getInstance().updateTheme();
        if (isOpen(Dialpad.getInstance())) Dialpad.getInstance().updateTheme();
        if (isOpen(CallLogsDetails.getInstance())) CallLogsDetails.getInstance().updateTheme();
        if (isOpen(AddContacts.getInstance())) AddContacts.getInstance().updateTheme();
        if (isOpen(UpdateContacts.getInstance())) UpdateContacts.getInstance().updateTheme();
        if (isOpen(FavoriteContacts.getInstance())) FavoriteContacts.getInstance().recreate();
    }

    /**
     * A null activity counts as closed, and isDestroyed rules out an instance whose screen has
     * already ended.
     */
    private static boolean isOpen(Activity activity) {
        return activity != null && !activity.isDestroyed();
    }

    /**
     * Every marker is recomputed from storage, so the result does not depend on which button was
     * tapped.
     */
    private void showSelections() {
        String appTheme = sharedPreferences.getString("AppTheme", null);
        showSelected(R.id.settingsSetThemeLightSelector, "light".equals(appTheme));
        showSelected(R.id.settingsSetThemeDarkSelector, "dark".equals(appTheme));
        // A stored theme other than "light" or "dark" lights none of the three theme markers.
        showSelected(R.id.settingsSetThemeSystemSelector, appTheme == null);

        showSelected(R.id.settingsSortOrderFirstToLastSelector, !sharedPreferences.contains("LastToFirst"));
        showSelected(R.id.settingsSortOrderLastToFirstSelector, sharedPreferences.contains("LastToFirst"));

        // Recents is lit only when none of the three page keys is present, since it has no key of
        // its own.
        showSelected(R.id.settingsSetDefaultRecentsSelector, !sharedPreferences.contains("DefaultContacts")
                && !sharedPreferences.contains("DefaultFavorites") && !sharedPreferences.contains("DefaultDialpad"));
        showSelected(R.id.settingsSetDefaultContactsSelector, sharedPreferences.contains("DefaultContacts"));
        showSelected(R.id.settingsSetDefaultFavoritesSelector, sharedPreferences.contains("DefaultFavorites"));
        showSelected(R.id.settingsSetDefaultDialpadSelector, sharedPreferences.contains("DefaultDialpad"));

        showSelected(R.id.settingsSimSelectionSimOneSelector, sharedPreferences.contains("setSimOneDefault"));
        showSelected(R.id.settingsSimSelectionSimTwoSelector, sharedPreferences.contains("setSimTwoDefault"));
        showSelected(R.id.settingsSimSelectionAlwaysAskSelector, sharedPreferences.contains("setSimAlwaysAsk"));

        showSelected(R.id.settingsCallBannerSelector, sharedPreferences.contains("callBannerEnabled"));
        // The default of true matches the toggle's default, so a quick note that was never set
        // shows as enabled.
        showSelected(R.id.settingsQuickNoteButtonEnableSelector, sharedPreferences.getBoolean("isQuickNoteEnabled", true));
    }

    private void showSelected(int selectorId, boolean isSelected) {
        CardView selector = settingsLayout.findViewById(selectorId);
        // getColor with a null theme resolves the color from resources alone. Selected markers
        // take the app color and the others the hint color.
        selector.setCardBackgroundColor(getResources().getColor(isSelected ? R.color.app_theme_color : R.color.hint_color, null));
    }
}
