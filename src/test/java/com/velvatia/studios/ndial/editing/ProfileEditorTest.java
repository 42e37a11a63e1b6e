/*
 * Drives the profile-photo editor on its own and from the add and edit contact screens. A gallery
 * pick on a contact screen opens the editor, which shows the picture in a crop view, frames it
 * free, square or 9:16 tall, can turn it a quarter and saves a PNG. The saved path goes under
 * "profileUri" in the "croppedProfileImageUri" preferences, where the contact screens find it on
 * resume before storing the bytes with the contact. Other tests check frame geometry against the
 * view size, how drags move a turned frame, deselected button colours in light themes, and saved
 * shapes on a phone-sized screen.
 */
package com.velvatia.studios.ndial.editing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatia.studios.ndial.ContactFetcher;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.contacts.AddContacts;
import com.velvatia.studios.ndial.contacts.ContactsKit;
import com.velvatia.studios.ndial.contacts.UpdateContacts;
import com.velvatia.studios.ndial.contacts.UpdateContactsTest;
import com.velvatia.studios.ndial.stubs.NDialStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditorTest {
    /**
     * The editor's saved path is read back from this application's preferences below.
     */
    private final Context app = NDialStart.application();
    private final SharedPreferences cropped = app.getSharedPreferences("croppedProfileImageUri", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        ContactsKit.fresh();
    }

    /** Picks a 300x200 picture in the gallery, turns it once in the editor and saves it; returns the saved path. */
    private String pickRotateAndSave(Activity screen, int photoButton) throws IOException {
        screen.findViewById(photoButton).performClick();
        // The photo button must start a gallery pick for a result with request code 1.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);
        // Hands back a 300x200 PNG as the picked picture; the screen then starts the editor, which
        // is launched from that next started intent.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(UpdateContactsTest.png(300, 200))));
        ProfileEditor editor = (ProfileEditor) NDialStart.start(shadowOf(screen).getNextStartedActivity());
        // One turn makes the 300x200 picture 200 wide and 300 tall, which the size checks below
        // allow one pixel either way.
        editor.findViewById(R.id.profileCropperRotationButton).performClick();
        editor.findViewById(R.id.profileCropperSaveButton).performClick();
        assertTrue(editor.isFinishing());

        // With no stored path the default is empty, so the directory and name checks fail instead
        // of throwing.
        File saved = new File(cropped.getString("profileUri", ""));
        assertEquals(new File(app.getExternalFilesDir(null), "N_Dial_profile_images"), saved.getParentFile());
        // Names are cropped_image_ followed by digits and .png, and the file sits in
        // N_Dial_profile_images under the app's external files directory.
        assertTrue(saved.getName(), saved.getName().matches("cropped_image_\\d+\\.png"));
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(200, picture.getWidth(), 1);
        assertEquals(300, picture.getHeight(), 1);
        return saved.getPath();
    }

    private byte[] storedPhoto(String firstName) throws IOException {
        // Finds the contact by first name, gets its photo URI through ContactFetcher and reads the
        // whole stream, so callers can compare the stored photo byte for byte with the saved file.
        String uri = new ContactFetcher(app).getContactProfileImageUri(ContactsKit.find(firstName).getContactId());
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(uri))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void addScreenSavesTheCroppedPhotoWithTheNewContact() throws IOException {
        ActivityController<AddContacts> controller = Robolectric.buildActivity(AddContacts.class,
                new Intent(app, AddContacts.class).putExtra("contactNumberByIntent", "+15550150")).setup();
        AddContacts add = controller.get();
        // The saved file's bytes are read now, so the contact's stored photo can be compared with
        // them after saving.
        byte[] picture = Files.readAllBytes(new File(pickRotateAndSave(add, R.id.addContactsUploadPhotoButton)).toPath());
        // Returning from the editor is played as a pause and resume, which is when the screen
        // picks up the saved path.
        controller.pause().resume();

        assertEquals("Delete Photo", ((TextView) add.findViewById(R.id.addContactsUploadPhotoButton)).getText().toString());
        assertNotNull(((ImageView) add.findViewById(R.id.addContactsProfileImageView)).getDrawable());
        // The add screen removes the stored path once it has taken the photo, so the next editor
        // run starts without one.
        assertNull(cropped.getString("profileUri", null));
        ((EditText) add.findViewById(R.id.addContactsPersonFirstNameEditText)).setText("Asha");
        // A first name alone is enough for the contact to be saved along with the photo.
        add.findViewById(R.id.addContactsSaveButton).performClick();
        assertArrayEquals(picture, storedPhoto("Asha"));
    }

    @Test
    public void editScreenSavesTheCroppedPhotoWithTheContact() throws IOException {
        NDialStart.addContact("Asha", "Rao", "+15550100");
        ActivityController<UpdateContacts> controller = Robolectric.buildActivity(UpdateContacts.class,
                new Intent(app, UpdateContacts.class).putExtra("contactsData", ContactsKit.find("Asha"))).setup();
        UpdateContacts edit = controller.get();
        String path = pickRotateAndSave(edit, R.id.updateContactsUploadPhotoButton);
        byte[] picture = Files.readAllBytes(new File(path).toPath());
        // Android finds no provider for a bare path; Robolectric's stream would throw on read instead.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.parse(path), () -> new InputStream() {
            @Override
            public int read() throws IOException {
                // Every read fails the way a device would for a bare path, so the edit screen's
                // saved photo must still match the file's bytes.
                throw new FileNotFoundException("No content provider: " + path);
            }
        });
        controller.pause().resume();

        assertEquals("Delete Photo", ((TextView) edit.findViewById(R.id.updateContactsUploadPhotoButton)).getText().toString());
        // Updating writes the cropped photo to the existing contact.
        edit.findViewById(R.id.updateContactsUpdateButton).performClick();
        assertArrayEquals(picture, storedPhoto("Asha"));
    }

    @Test
    public void framesFitTheViewAndARotatedSaveKeepsTheFramedPart() throws IOException {
        ProfileEditor editor = (ProfileEditor) NDialStart.start(new Intent(app, ProfileEditor.class)
                .putExtra("profileImageUri", Uri.fromFile(UpdateContactsTest.png(300, 200)).toString()));
        CropImageView crop = editor.findViewById(R.id.profileCropperImageView);
        // The crop view's size after layout; every frame below is measured against it.
        int w = crop.getWidth();
        int h = crop.getHeight();
        // A new editor frames the whole view.
        assertEquals(new Rect(0, 0, w, h), crop.getCropRect());

        editor.findViewById(R.id.profileCropperCropOneRatioOneSizeButton).performClick();
        Rect square = new Rect(crop.getCropRect());
        // The square takes the view's smaller side and is centred: in a 400x300 view it would be
        // 300 wide, with left 50 and right 350, which add up to the width of 400.
        assertEquals(Math.min(w, h), square.width());
        assertEquals(square.width(), square.height());
        assertEquals(w, square.left + square.right, 1);
        assertEquals(h, square.top + square.bottom, 1);
        editor.findViewById(R.id.profileCropperCropFreeSizeButton).performClick();
        // Going back to free framing restores the whole view.
        assertEquals(new Rect(0, 0, w, h), crop.getCropRect());
        editor.findViewById(R.id.profileCropperCropSixteenRatioNineSizeButton).performClick();
        Rect tall = new Rect(crop.getCropRect());
        // The tall frame is 9 wide for every 16 high, is centred, and fills the view in one
        // direction.
        assertEquals(16 / 9f, tall.height() / (float) tall.width(), 0.01);
        assertTrue(tall.width() == w || tall.height() == h);
        assertEquals(w, tall.left + tall.right, 1);
        assertEquals(h, tall.top + tall.bottom, 1);

        editor.findViewById(R.id.profileCropperRotationButton).performClick();
        editor.findViewById(R.id.profileCropperSaveButton).performClick();
        Bitmap picture = BitmapFactory.decodeFile(cropped.getString("profileUri", ""));
        // The crop maps through the picture before the turn: view height h covers the picture's
        // 200 pixels and view width w its 300. After the turn, the frame's height gives the saved
        // width and its width gives the saved height. In a 300x200 view, a 112x200 frame would
        // save 200 wide and about 112 high.
        assertEquals(tall.height() * 200f / h, picture.getWidth(), 1);
        assertEquals(tall.width() * 300f / w, picture.getHeight(), 1);
        // The shown piece is already turned: a second save keeps it as it stands.
        editor.findViewById(R.id.profileCropperSaveButton).performClick();
        Bitmap again = BitmapFactory.decodeFile(cropped.getString("profileUri", ""));
        // Saving again gives the same size, so the turn is not applied a second time.
        assertEquals(picture.getWidth(), again.getWidth());
        assertEquals(picture.getHeight(), again.getHeight());
    }

    /**
     * Opens the editor straight on a generated PNG of the given size through the profileImageUri
     * extra, without a contact screen.
     */
    private ProfileEditor open(int width, int height) throws IOException {
        return (ProfileEditor) NDialStart.start(new Intent(app, ProfileEditor.class)
                .putExtra("profileImageUri", Uri.fromFile(UpdateContactsTest.png(width, height)).toString()));
    }

    /**
     * Sends a down, one move and an up, shifting the touch from (x, y) by (dx, dy) in view
     * coordinates.
     */
    private static void drag(View view, float x, float y, float dx, float dy) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void aTurnedFrameFollowsTheFinger() throws IOException {
        ProfileEditor editor = open(300, 200);
        CropImageView crop = editor.findViewById(R.id.profileCropperImageView);
        // The turn comes before the square is chosen, so the frame is set on a picture lying on
        // its side.
        editor.findViewById(R.id.profileCropperRotationButton).performClick();
        editor.findViewById(R.id.profileCropperCropOneRatioOneSizeButton).performClick();
        Rect square = new Rect(crop.getCropRect());

        // The picture lies on its side, so the corner shown top left is the frame's bottom left,
        // and the frame's free room, to its sides in the picture, runs up and down on screen.
        drag(crop, square.left, square.top, 20, 20);
        // Dragging the top-left corner by 20 and 20 raises the frame's bottom by 20 and moves its
        // left edge 20 right, so it shrinks by 20 each way.
        assertEquals(new Rect(square.left + 20, square.top, square.right, square.bottom - 20), crop.getCropRect());
        // A drag from the view's centre, inside the frame, by 20 down the screen moves the whole
        // frame 20 along x, keeping its size.
        drag(crop, crop.getWidth() / 2f, crop.getHeight() / 2f, 0, 20);
        assertEquals(new Rect(square.left + 40, square.top, square.right + 20, square.bottom - 20), crop.getCropRect());
    }

    @Test
    public void lightLayoutsGiveDeselectedFramesTheTextColour() throws IOException {
        // Expected colour of each deselected frame button.
        int text = app.getColor(R.color.light_theme_text_color);
        // A stored light theme, and no stored theme in a day-mode system.
        for (String theme : new String[]{"light", null}) {
            // commit writes at once, so the editor opened next reads this theme.
            app.getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE).edit().putString("AppTheme", theme).commit();
            ProfileEditor editor = open(300, 200);
            Button free = editor.findViewById(R.id.profileCropperCropFreeSizeButton);
            Button square = editor.findViewById(R.id.profileCropperCropOneRatioOneSizeButton);
            Button tall = editor.findViewById(R.id.profileCropperCropSixteenRatioNineSizeButton);
            // Each pair of clicks selects one frame after another; the button just deselected must
            // show the text colour, and all three buttons are checked this way.
            square.performClick();
            assertEquals(text, free.getCurrentTextColor());
            tall.performClick();
            free.performClick();
            assertEquals(text, tall.getCurrentTextColor());
            square.performClick();
            free.performClick();
            assertEquals(text, square.getCurrentTextColor());
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void squareAndTallFramesSaveThoseShapesOnAPhone() throws IOException {
        // Each frame's button with the width and height of its shape.
        int[][] frames = {{R.id.profileCropperCropOneRatioOneSizeButton, 1, 1}, {R.id.profileCropperCropSixteenRatioNineSizeButton, 9, 16}};
        for (int[] frame : frames) {
            ProfileEditor editor = (ProfileEditor) NDialStart.start(new Intent(app, ProfileEditor.class)
                    .putExtra("profileImageUri", Uri.fromFile(UpdateContactsTest.png(1600, 1200)).toString()));
            editor.findViewById(frame[0]).performClick();
            editor.findViewById(R.id.profileCropperSaveButton).performClick();
            Bitmap picture = BitmapFactory.decodeFile(cropped.getString("profileUri", ""));
            // The saved width must be the height times the shape's ratio: a square saves equal
            // sides, and a tall save 1200 high must be 675 wide.
            assertEquals(picture.getHeight() * frame[1] / (float) frame[2], picture.getWidth(), 1);
        }
    }
}
