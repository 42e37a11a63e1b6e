/*
 * Shows a full-screen about page with four link buttons, each opening a fixed web address in
 * whichever app handles it. The constructor picks the light or dark layout, sizes and animates the
 * window, looks up the buttons and then attaches their handlers. The handlers catch any failure to
 * start an app and show the exception message in a toast.
 */
package com.velvatia.studios.ndial.customdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.velvatia.studios.ndial.R;

import java.util.Objects;

public class SettingsAboutPageDialog extends Dialog {

    ImageButton discordButton, twitterButton, websiteButton, kofiButton;
    Context context;

    public SettingsAboutPageDialog(@NonNull Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE);

        String theme = sharedPreferences.getString("AppTheme", null);
        int currentNightMode = (getContext().getResources().getConfiguration().uiMode) & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDarkThemeOn = (currentNightMode == Configuration.UI_MODE_NIGHT_YES);

        // A stored "light" selects the light layout and any other stored value the dark one; when
        // nothing is stored, the system night mode decides.
        if(theme != null){
            if(theme.equals("light")){
                setContentView(R.layout.settings_about_ui_page_light_theme);
            }
            else {
                setContentView(R.layout.settings_about_ui_page_dark_theme);
            }
        }
        else{
            if(isDarkThemeOn){
                setContentView(R.layout.settings_about_ui_page_dark_theme);
            }
            else {
                setContentView(R.layout.settings_about_ui_page_light_theme);
            }
        }
        // Unlike the call dialogs, this window fills the whole screen and is anchored to the top,
        // opening with the DialogFromBottomTop animation style set on its attributes.
        Objects.requireNonNull(getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.DialogFromBottomTop;
        getWindow().setGravity(Gravity.TOP);
        create();

        // The lookups must come first, because handleUIElements sets listeners on these fields and
        // would fail on null views.
        initializingElements();

        handleUIElements();
    }

    private void initializingElements(){
        discordButton = findViewById(R.id.aboutDiscordButton);
        twitterButton = findViewById(R.id.aboutXButton);
        websiteButton = findViewById(R.id.aboutWebsiteButton);
        kofiButton = findViewById(R.id.aboutKofiButton);
    }

    private void handleUIElements(){
        discordButton.setOnClickListener(view -> {
            try{
                // ACTION_VIEW lets the system choose the app. If starting it throws, for example
                // when no app can handle the link, the exception message is shown in a toast
                // instead of crashing.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://discord.com/invite/exampleinvite"));
                getContext().startActivity(intent);
            }
            catch (Exception exception){
                Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // The remaining buttons follow the same pattern and differ only in the address they open.
        twitterButton.setOnClickListener(view -> {
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/exampleuser"));
                getContext().startActivity(intent);
            }
            catch (Exception exception){
                Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        websiteButton.setOnClickListener(view -> {
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example"));
                getContext().startActivity(intent);
            }
            catch (Exception exception){
                Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        kofiButton.setOnClickListener(view -> {
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ko-fi.com/examplestudio/goal?g=1"));
                getContext().startActivity(intent);
            }
            catch (Exception exception){
                Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

}
