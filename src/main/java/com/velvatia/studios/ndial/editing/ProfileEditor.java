/*
 * Loads an image named by a URI string from the launching intent into a CropImageView and wires
 * the crop-shape, rotate, save and back controls around it. The layout, and the text colour of
 * unselected shape buttons, come from the saved "AppTheme" value, falling back to the system night
 * mode when none is stored. Three flags track which shape button is highlighted, and each shape
 * listener keeps exactly one of them true. Saving asks the view to crop, which also writes the
 * result to a file and stores its path, then resets the rectangle and closes the activity.
 */
package com.velvatia.studios.ndial.editing;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.velvatia.studios.ndial.R;

import java.io.InputStream;

public class ProfileEditor extends AppCompatActivity {
    ImageButton profileRotationButton;
    /**
     * Exactly one of these is true at a time. Free size starts selected, matching the view's
     * rectangle, which covers the whole view once it is sized.
     */
    private boolean isFreeSizeSelected = true, isOneRatioOneSizeSelected = false, isSixteenRatioNineSizeSelected = false;
    /**
     * Read once in onCreate and reused by every click listener: "light", any other stored string
     * (treated as dark), or null, meaning follow the system.
     */
    String appTheme;

    /**
     * Only consulted when appTheme is null.
     */
    boolean isDarkModeEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws behind the system bars; the insets listener below pads the root view back out so
        // the controls stay clear of them.
        EdgeToEdge.enable(this);

        //set the app theme
        appTheme = getSharedPreferences("NDialSettingsPage", MODE_PRIVATE)
                .getString("AppTheme", null);
        //get the current theme of the system
        isDarkModeEnabled = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Same rule used for the button colours: "light" gives the light layout, any other stored
        // value the dark one, and no value defers to night mode. For example, a stored "dark"
        // picks the dark layout even when the system is in day mode.
        if (appTheme != null) {
            if (appTheme.equals("light")) {
                setContentView(R.layout.activity_profile_editor_light_theme);
            } else {
                setContentView(R.layout.activity_profile_editor_dark_theme);
            }
        } else {
            if (isDarkModeEnabled) {
                setContentView(R.layout.activity_profile_editor_dark_theme);
            } else {
                setContentView(R.layout.activity_profile_editor_light_theme);
            }
        }
        // Both layouts must contain a view with this id. The padding is replaced on each insets
        // pass, not added to.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        //get the profile image uri passed with the intent
        String profileURI = getIntent().getStringExtra("profileImageUri");
        //make sure the string is not null
        if (profileURI != null) {
            // Without the extra no listeners are attached, so every button, back included, does
            // nothing.
            handlingProfileCropper(profileURI);
        }
    }

    /**
     * Every id looked up here must exist in whichever layout onCreate chose, since the results are
     * used without null checks.
     */
    private void handlingProfileCropper(String profileURI) {
        //find the profile cropper view
        CropImageView profileCropper = findViewById(R.id.profileCropperImageView);

        //identify the buttons
        Button cropFreeSizeButton, cropOneRatioOneSizeButton, cropSixteenRatioNineSizeButton;
        ImageButton profileCropperBackButton, profileCropperSaveButton;

        //initialise the buttons.
        cropFreeSizeButton = findViewById(R.id.profileCropperCropFreeSizeButton);
        cropOneRatioOneSizeButton = findViewById(R.id.profileCropperCropOneRatioOneSizeButton);
        cropSixteenRatioNineSizeButton = findViewById(R.id.profileCropperCropSixteenRatioNineSizeButton);

        profileCropperBackButton = findViewById(R.id.profileCropperBackButton);
        profileCropperSaveButton = findViewById(R.id.profileCropperSaveButton);
        profileRotationButton = findViewById(R.id.profileCropperRotationButton);

        // May receive null when the image cannot be opened or decoded.
        profileCropper.setImageBitmap(resizeProfileBitmap(Uri.parse(profileURI)));

        //set the initial condition for our selector
        int selectedColor= getResources().getColor(R.color.red,null);
        int unSelectedColor = getResources().getColor(R.color.white, null);
        int NDialTextColor = getResources().getColor(R.color.light_theme_text_color,null);

        // Each shape listener does the same thing. If it is not already selected, it turns red,
        // restores whichever other button was selected to its theme colour, and marks itself. The
        // rectangle is re-applied even when the shape was already selected, so a second tap throws
        // away any dragging or resizing.
        cropFreeSizeButton.setOnClickListener(cropFreeSizeButtonView -> {
            if (!isFreeSizeSelected) {
                cropFreeSizeButton.setTextColor(selectedColor);
                if (appTheme != null) {
                    if (appTheme.equals("light")) {
                        // Only a button that was selected is recoloured. The others already show
                        // the unselected colour.
                        if (isOneRatioOneSizeSelected) {
                            cropOneRatioOneSizeButton.setTextColor(NDialTextColor);
                            isOneRatioOneSizeSelected = false;
                        }
                        if (isSixteenRatioNineSizeSelected) {
                            cropSixteenRatioNineSizeButton.setTextColor(NDialTextColor);
                            isSixteenRatioNineSizeSelected = false;
                        }
                    } else {
                        if (isOneRatioOneSizeSelected) {
                            cropOneRatioOneSizeButton.setTextColor(unSelectedColor);
                            isOneRatioOneSizeSelected = false;
                        }

                        if (isSixteenRatioNineSizeSelected) {
                            cropSixteenRatioNineSizeButton.setTextColor(unSelectedColor);
                            isSixteenRatioNineSizeSelected = false;
                        }

                    }
                } else {
                    if (isDarkModeEnabled) {
                        if (isOneRatioOneSizeSelected) {
                            cropOneRatioOneSizeButton.setTextColor(unSelectedColor);
                            isOneRatioOneSizeSelected = false;
                        }
                        if (isSixteenRatioNineSizeSelected) {
                            cropSixteenRatioNineSizeButton.setTextColor(unSelectedColor);
                            isSixteenRatioNineSizeSelected = false;
                        }
                    } else {
                        if (isOneRatioOneSizeSelected) {
                            cropOneRatioOneSizeButton.setTextColor(NDialTextColor);
                            isOneRatioOneSizeSelected = false;
                        }

                        if (isSixteenRatioNineSizeSelected) {
                            cropSixteenRatioNineSizeButton.setTextColor(NDialTextColor);
                            isSixteenRatioNineSizeSelected = false;
                        }
                    }
                }
                isFreeSizeSelected = true;
            }

            // Resets the rectangle to the whole view, undoing any drag.
            profileCropper.setCropToFree();
        });

        cropOneRatioOneSizeButton.setOnClickListener(cropOneRatioOneSizeButtonView -> {
            if (!isOneRatioOneSizeSelected) {
                cropOneRatioOneSizeButton.setTextColor(selectedColor);
                if (appTheme != null) {
                    if (appTheme.equals("light")) {
                        if (isFreeSizeSelected) {
                            cropFreeSizeButton.setTextColor(NDialTextColor);
                            isFreeSizeSelected = false;
                        }
                        if (isSixteenRatioNineSizeSelected) {
                            cropSixteenRatioNineSizeButton.setTextColor(NDialTextColor);
                            isSixteenRatioNineSizeSelected = false;
                        }
                    } else {
                        if (isFreeSizeSelected) {
                            cropFreeSizeButton.setTextColor(unSelectedColor);
                            isFreeSizeSelected = false;
                        }

                        if (isSixteenRatioNineSizeSelected) {
                            cropSixteenRatioNineSizeButton.setTextColor(unSelectedColor);
                            isSixteenRatioNineSizeSelected = false;
                        }
                    }
                } else {
                    if (isDarkModeEnabled) {
                        if (isFreeSizeSelected) {
                            cropFreeSizeButton.setTextColor(unSelectedColor);
                            isFreeSizeSelected = false;
                        }
                        if (isSixteenRatioNineSizeSelected) {
                            cropSixteenRatioNineSizeButton.setTextColor(unSelectedColor);
                            isSixteenRatioNineSizeSelected = false;
                        }
                    } else {
                        if (isFreeSizeSelected) {
                            cropFreeSizeButton.setTextColor(NDialTextColor);
                            isFreeSizeSelected = false;
                        }

                        if (isSixteenRatioNineSizeSelected) {
                            cropSixteenRatioNineSizeButton.setTextColor(NDialTextColor);
                            isSixteenRatioNineSizeSelected = false;
                        }
                    }
                }

                isOneRatioOneSizeSelected = true;

            }

            // The view centres the largest square that fits its current size.
            profileCropper.setCropRect1To1();
        });

        cropSixteenRatioNineSizeButton.setOnClickListener(cropSixteenRatioNineSizeButtonView -> {
            if (!isSixteenRatioNineSizeSelected) {
                cropSixteenRatioNineSizeButton.setTextColor(selectedColor);
                if (appTheme != null) {
                    if (appTheme.equals("light")) {
                        if (isFreeSizeSelected) {
                            cropFreeSizeButton.setTextColor(NDialTextColor);
                            isFreeSizeSelected = false;
                        }
                        if (isOneRatioOneSizeSelected) {
                            cropOneRatioOneSizeButton.setTextColor(NDialTextColor);
                            isOneRatioOneSizeSelected = false;
                        }
                    } else {
                        if (isFreeSizeSelected) {
                            cropFreeSizeButton.setTextColor(unSelectedColor);
                            isFreeSizeSelected = false;
                        }

                        if (isOneRatioOneSizeSelected) {
                            cropOneRatioOneSizeButton.setTextColor(unSelectedColor);
                            isOneRatioOneSizeSelected = false;
                        }
                    }
                } else {
                    if (isDarkModeEnabled) {
                        if (isFreeSizeSelected) {
                            cropFreeSizeButton.setTextColor(unSelectedColor);
                            isFreeSizeSelected = false;
                        }
                        if (isOneRatioOneSizeSelected) {
                            cropOneRatioOneSizeButton.setTextColor(unSelectedColor);
                            isOneRatioOneSizeSelected = false;
                        }
                    } else {
                        if (isFreeSizeSelected) {
                            cropFreeSizeButton.setTextColor(NDialTextColor);
                            isFreeSizeSelected = false;
                        }

                        if (isOneRatioOneSizeSelected) {
                            cropOneRatioOneSizeButton.setTextColor(NDialTextColor);
                            isOneRatioOneSizeSelected = false;
                        }
                    }
                }
                isSixteenRatioNineSizeSelected = true;
            }

            // The view fits and centres its fixed-ratio rectangle within its current size.
            profileCropper.setCropRect16To9();
        });

        // Adds 90 degrees to the view's angle, wrapping at 360. The turn is only baked into the
        // bitmap when the crop is saved.
        profileRotationButton.setOnClickListener(profileRotationButtonView -> {
            profileCropper.rotateImage();
        });

        // The steps run in order: crop, reset the rectangle, close. cropImageInsideBounds catches
        // its own failures and shows a toast, so the activity still closes after a failed crop and
        // no new path is stored.
        profileCropperSaveButton.setOnClickListener(profileCropperSaveButtonView -> {
            try {

                //show user the cropping of the image is in process
                Toast.makeText(this, "Processing...", Toast.LENGTH_SHORT).show();

                //perform operations of cropping.
                profileCropper.cropImageInsideBounds();

                //reset crop view to default value after cropping is done and keep in background for next use.
                profileCropper.resetCropRect();

                //close the image cropper
                finish();

                //show smooth transition while closing the intent
                overridePendingTransition(0, R.anim.fade_out);
            } catch (Exception e) {
                // The click already runs on the UI thread, so the toast is shown at once.
                runOnUiThread(() -> Toast.makeText(ProfileEditor.this, e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        });

        // Leaves without cropping, so no file is written and the stored profile path is unchanged.
        profileCropperBackButton.setOnClickListener(profileCropperBackButtonView -> {
            //close the image cropper
            finish();

            //show smooth transition while closing the intent
            overridePendingTransition(0, R.anim.fade_out);
        });
    }

    /**
     * Decodes the full image, then halves both sides once, with integer division, when either side
     * is over 4000 pixels. For example, 6000x3000 becomes 3000x1500, while 9000x9000 becomes
     * 4500x4500, still above the limit. An unreadable URI, or a stream that does not decode so
     * that getWidth fails on null, is caught, and null is returned.
     */
    @Nullable
    private Bitmap resizeProfileBitmap(Uri profileURI) {
        //resize the dimension of bitmap for performance boost
        try (InputStream inputStream = getContentResolver().openInputStream(profileURI)) {

            //get our src bitmap
            Bitmap originalProfileBitmap = BitmapFactory.decodeStream(inputStream);

            //resize our bitmap
            Bitmap resizedProfileBitmap;
            if (originalProfileBitmap.getWidth() > 4000 || originalProfileBitmap.getHeight() > 4000) {
                resizedProfileBitmap = Bitmap.createScaledBitmap(originalProfileBitmap,
                        originalProfileBitmap.getWidth() / 2,
                        originalProfileBitmap.getHeight() / 2, true);
            } else {
                // Images within the limit are passed through unscaled.
                resizedProfileBitmap = originalProfileBitmap;
            }
            return resizedProfileBitmap;
        } catch (Exception e) {
            // The same toast is shown for every failure, and the cause is not reported.
            runOnUiThread(() -> Toast.makeText(ProfileEditor.this, "An error occurred while processing the image", Toast.LENGTH_SHORT).show());
        }
        return null;
    }

}
