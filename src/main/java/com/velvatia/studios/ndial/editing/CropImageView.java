package com.velvatia.studios.ndial.editing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.velvatia.studios.ndial.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * An image view that draws a dashed crop rectangle with corner and edge handles over its image.
 * The user can drag or resize the rectangle, and on request the view crops the bitmap, shows the
 * result and saves it as a PNG. All crop coordinates are in view pixels.
 */
public class CropImageView extends AppCompatImageView {

    /**
     * Stays empty (all zero) until the view gets a size while a drawable is set, or until a crop
     * preset or reset is called.
     */
    private Rect cropRect;
    private Paint paint;
    private float lastTouchX, lastTouchY;
    private boolean isResizing = false; // Flag to determine if resizing is happening
    private ResizeCorner resizeCorner; // Stores which corner is being resized
    /**
     * Always one of 0, 90, 180 or 270. It is applied when drawing and again when cropping, and
     * undone on touches. A crop turns the bitmap itself, so it sets the angle back to 0.
     */
    private int rotationAngle = 0; // Rotation angle of the image

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A stored "AppTheme" of "light" picks the light color, any other stored value picks white,
     * and with nothing stored the system night mode decides. onDraw repeats this choice with its
     * own colors, so the color set here is replaced on the first draw.
     */
    private void init() {

        //values for the app theme
        String appTheme = getContext().getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE).getString("AppTheme", null);
        boolean isDarkModeEnabled = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        cropRect = new Rect(); // Initialize crop rectangle

        // Configure paint for drawing the rectangle
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f); // Line width for the border
        if (appTheme != null) {
            if (appTheme.equals("light")) {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.light_theme_background_color));
            }else{
                paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
            }
        }else{
            if (isDarkModeEnabled) {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
            }else{
                paint.setColor(ContextCompat.getColor(getContext(), R.color.light_theme_background_color));
            }
        }

        // Set up dashed pattern for the border
        float[] intervals = new float[]{5f, 5f}; // Dash pattern: 5px drawn, 5px skipped
        DashPathEffect dashPathEffect = new DashPathEffect(intervals, 0);
        paint.setPathEffect(dashPathEffect);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save(); // Save the current canvas state

        // Rotate the canvas around the image's center
        float pivotX = getWidth() / 2f;
        float pivotY = getHeight() / 2f;
        // The image and the crop overlay are drawn on the same rotated canvas, so the rectangle
        // turns with the image on screen.
        canvas.rotate(rotationAngle, pivotX, pivotY); // Rotate by the current rotation angle

        // Must come after the rotate so the image itself is drawn rotated.
        super.onDraw(canvas); // Draw the image


        //draw the crop
        try {
            // Fill the crop area with a fully transparent overlay
            paint.setStyle(Paint.Style.FILL);
            // The shared paint still holds the previous draw's stroke settings. Filling with a
            // transparent color leaves the image underneath unchanged.
            paint.setColor(Color.TRANSPARENT); // Fully transparent
            canvas.drawRect(cropRect, paint);

            // Switch back to stroke before the border, otherwise this call would fill the whole
            // rectangle with the theme color.
            paint.setStyle(Paint.Style.STROKE);
            // Get the current theme setting
            String appTheme = getContext().getSharedPreferences("NDialSettingsPage", Context.MODE_PRIVATE).getString("AppTheme", null);
            boolean isDarkModeEnabled = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

            // Set paint color based on the theme
            if (appTheme != null) {
                if (appTheme.equals("light")) {
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.light_theme_text_color));
                } else {
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
                }
            } else {
                if (isDarkModeEnabled) {
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.light_theme_text_color));
                }
            }
            canvas.drawRect(cropRect, paint); // Draw the border around the cropping area

            // Draw "handlers" for resizing at each corner
            paint.setStyle(Paint.Style.FILL);
            // Radius in pixels. Each handle is centered on the rectangle's edge, so half of it
            // lies outside the rectangle.
            float handleSize = 10f; // Size of the handlers
            canvas.drawCircle(cropRect.left, cropRect.top, handleSize, paint); // Top-left corner
            canvas.drawCircle(cropRect.right, cropRect.top, handleSize, paint); // Top-right corner
            canvas.drawCircle(cropRect.left, cropRect.bottom, handleSize, paint); // Bottom-left corner
            canvas.drawCircle(cropRect.right, cropRect.bottom, handleSize, paint); // Bottom-right corner

            // Draw the middle handles
            float middleX = cropRect.left + (cropRect.right - cropRect.left) / 2f; // Horizontal middle
            float middleY = cropRect.top + (cropRect.bottom - cropRect.top) / 2f; // Vertical middle
            // The four middle handles are only drawn. isTouchInsideCorner checks the corners
            // alone, so a touch near a middle handle moves the rectangle instead of resizing it.
            canvas.drawCircle(middleX, cropRect.top, handleSize, paint); // Top-middle
            canvas.drawCircle(cropRect.right, middleY, handleSize, paint); // Right-middle
            canvas.drawCircle(middleX, cropRect.bottom, handleSize, paint); // Bottom-middle
            canvas.drawCircle(cropRect.left, middleY, handleSize, paint); // Left-middle

        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shrinks the given space to the image's proportions, so the crop, which maps the whole view
     * onto the whole bitmap, keeps the frame's shape.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getDrawable() != null) {
            float aspect = (float) getDrawable().getIntrinsicWidth() / getDrawable().getIntrinsicHeight();
            int width = Math.min(getMeasuredWidth(), Math.round(getMeasuredHeight() * aspect));
            setMeasuredDimension(width, Math.min(getMeasuredHeight(), Math.round(width / aspect)));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Check if the image is fully loaded when onSizeChanged is called
        if (getDrawable() != null) {
            // Without a drawable the rectangle stays empty here and is only filled by a preset or
            // reset.
            cropRect.set(0, 0, w, h); // Initialize the crop rectangle to match the view size
        }

    }

    //values for different cropping sizes
    public Rect getCropRect() {
        return cropRect;
    }

    /**
     * Free size covers the whole view, the same as resetCropRect.
     */
    public void setCropToFree() {
        // Set the crop rectangle to match the view's bounds
        cropRect.set(0, 0, getWidth(), getHeight());
        invalidate(); // Redraw the view
    }

    /**
     * Largest centered square. For example, a 1080x1920 view gives side 1080 with top (1920 -
     * 1080) / 2 = 420.
     */
    public void setCropRect1To1() {
        int width = getWidth();
        int height = getHeight();

        // Determine the largest possible square that fits within the view
        int squareSize = Math.min(width, height);

        // Calculate the position to center the square
        int left = (width - squareSize) / 2;
        int top = (height - squareSize) / 2;
        int right = left + squareSize;
        int bottom = top + squareSize;

        // Set the crop rectangle
        cropRect.set(left, top, right, bottom);
        invalidate(); // Redraw the view
    }

    /**
     * The rectangle always comes out taller than wide, with height : width = 16 : 9. For example,
     * a 900x1800 view gives 900x1600 at top 100, and a 1080x1080 view gives 607x1080 (1080 /
     * 1.777… truncated) at left 236.
     */
    public void setCropRect16To9() {
        int width = getWidth();
        int height = getHeight();

        // Calculate the maximum width and height for a 16:9 rectangle
        float aspectRatio = 16f / 9f;
        int newWidth, newHeight;

        // Fit based on the view's bounds
        if ((float) height / width > aspectRatio) {
            // View is taller than 16:9 ratio; limit by width
            newWidth = width;
            newHeight = (int) (width * aspectRatio);
        } else {
            // View is wider than 16:9 ratio; limit by height
            newHeight = height;
            newWidth = (int) (height / aspectRatio);
        }

        // Center the crop rectangle
        int left = (width - newWidth) / 2;
        int top = (height - newHeight) / 2;
        int right = left + newWidth;
        int bottom = top + newHeight;

        // Set the crop rectangle
        cropRect.set(left, top, right, bottom);
        invalidate(); // Redraw the view
    }

    //method to control the crop image rotation
    public void rotateImage() {
        // Rotate the image by 90 degrees
        rotationAngle = (rotationAngle + 90) % 360;
        // Cycles 0 → 90 → 180 → 270 → 0. Only the drawing changes here; the bitmap itself is
        // rotated when cropping.
        invalidate(); // Redraw the view with the new rotation
    }

    /**
     * Cuts the crop rectangle out of the displayed bitmap, rotates the piece by the current angle,
     * shows it in place of the original and saves it. A drawable that isn't a BitmapDrawable, or a
     * crop with zero width or height, ends in the same "Out of bounds" toast.
     */
    public void cropImageInsideBounds() {
        try {
            // Retrieve the original bitmap from the ImageView
            Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // Get the view's dimensions (where the image is displayed)
            int viewWidth = getWidth();
            int viewHeight = getHeight();

            // Calculate scaling factors between the bitmap and view
            float scaleX = (float) bitmapWidth / viewWidth;
            // The mapping treats the whole view as the whole bitmap, so it is exact only when the
            // image is drawn stretched across the view's bounds. For example, a 2000x1000 bitmap
            // in a 1000x500 view gives scale 2, and crop (100, 50, 600, 450) becomes (200, 100,
            // 1200, 900).
            float scaleY = (float) bitmapHeight / viewHeight;

            // Ensure cropRect is within view bounds
            int left = Math.max(cropRect.left, 0);
            // Clamped to the view first so the scaled values stay inside the bitmap. The second
            // clamp after scaling absorbs float rounding.
            int top = Math.max(cropRect.top, 0);
            int right = Math.min(cropRect.right, viewWidth);
            int bottom = Math.min(cropRect.bottom, viewHeight);

            // Map the crop rectangle from view coordinates to bitmap coordinates
            left = Math.max((int) (left * scaleX), 0);
            top = Math.max((int) (top * scaleY), 0);
            right = Math.min((int) (right * scaleX), bitmapWidth);
            bottom = Math.min((int) (bottom * scaleY), bitmapHeight);

            // Create a Matrix to handle the rotation during cropping
            Matrix matrix = new Matrix();
            matrix.postRotate(-rotationAngle);

            // A counter-rotated copy is created but not used
            Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);

            // Crop the original bitmap using the calculated coordinates
            bitmap = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);

            // Reset matrix to 0 for new application
            matrix.reset();

            // Rotate the cropped image
            matrix.postRotate(rotationAngle);
            // Rotation applies to the cropped piece only, so a 90 or 270 angle swaps its sides;
            // for example, 400x300 becomes 300x400.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            // Set the cropped, rotated bitmap back to the ImageView
            setImageBitmap(bitmap);
            // The piece is already turned, so it is drawn and cropped unturned from now on.
            rotationAngle = 0;

            // Copy the cropped image to a custom directory
            copyImageToCustomDirectory(bitmap);

        } catch (Exception e) {
            Toast.makeText(getContext(), "Cannot crop image: Out of bounds", Toast.LENGTH_SHORT).show();
        }
    }


    // Method to copy the cropped image to a custom directory
    private void copyImageToCustomDirectory(Bitmap croppedBitmap) {
        // Each save writes a new file, named by the current millisecond, into the app's external
        // files folder, and earlier files stay on disk. The absolute file path, not a content URI,
        // is stored under "profileUri" in "croppedProfileImageUri".
        try {
            // Define the custom directory
            File customDir = new File(getContext().getExternalFilesDir(null), "N_Dial_profile_images");

            // Create the directory if it doesn't exist
            if (!customDir.exists()) {
                customDir.mkdirs();
            }

            // Create the file to save the cropped image
            String fileName = generateFileName();  // Generate a unique file name
            File outputFile = new File(customDir, fileName);

            // Write the bitmap to the file
            try (OutputStream outputStream = Files.newOutputStream(outputFile.toPath())) {
                // PNG is lossless, so the quality value 100 has no effect.
                croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            }

            // Get the path of the saved file
            String imagePath = outputFile.getAbsolutePath();


            // Acquire the shared preference page
            SharedPreferences profileUriPage = getContext().getSharedPreferences("croppedProfileImageUri", Context.MODE_PRIVATE);

            //store the value in this directory.
            profileUriPage.edit()
                    .putString("profileUri",imagePath)
                    .apply();

        } catch (IOException e) {
            // Only write errors are caught here, and in that case the stored path is not updated.
            e.printStackTrace();
            Toast.makeText(getContext(), "Cannot save image", Toast.LENGTH_SHORT).show();
        }
    }

    // Generate a unique file name for the cropped image
    private String generateFileName() {
        return "cropped_image_" + System.currentTimeMillis() + ".png";
    }

    //reset the crop rect to default state
    public void resetCropRect() {
        // Reset the crop rectangle to cover the entire image or view bounds
        cropRect.set(0, 0, getWidth(), getHeight());

        // Invalidate the view to trigger a redraw with the updated crop rect
        invalidate();
    }


    /**
     * A touch within 50 px of a corner starts a resize of that corner. Any other touch drags the
     * whole rectangle until the finger lifts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The rectangle is drawn on the canvas turned by rotationAngle, so the touch is turned
        // back the same way to meet the rectangle where it is drawn.
        float[] touch = {event.getX(), event.getY()};
        Matrix unturn = new Matrix();
        unturn.setRotate(-rotationAngle, getWidth() / 2f, getHeight() / 2f);
        unturn.mapPoints(touch);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Check if the touch is within the bounds of any corner
                if (isTouchInsideCorner(touch[0], touch[1])) {
                    // Determine which corner to resize based on the initial touch
                    determineResizeCorner(touch[0], touch[1]);
                    isResizing = true; // Start resizing
                } else {
                    // Only the drag path needs the previous point, because resizing works from
                    // absolute finger positions.
                    lastTouchX = touch[0];
                    lastTouchY = touch[1];
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (isResizing) {
                    resizeCropRect(touch[0], touch[1]); // Resize the crop rectangle
                } else {
                    // Calculate new position, ensuring it stays within bounds
                    int deltaX = (int) (touch[0] - lastTouchX);
                    int deltaY = (int) (touch[1] - lastTouchY);

                    // Each axis is checked on its own, so a rectangle held against one edge still
                    // slides along the other. A move that would cross an edge is dropped for that
                    // axis rather than shortened.
                    int newLeft = cropRect.left + deltaX;
                    int newTop = cropRect.top + deltaY;
                    int newRight = cropRect.right + deltaX;
                    int newBottom = cropRect.bottom + deltaY;

                    // Check if new position is within the view bounds
                    if (newLeft >= 0 && newRight <= getWidth()) {
                        cropRect.left = newLeft;
                        cropRect.right = newRight;
                    }
                    if (newTop >= 0 && newBottom <= getHeight()) {
                        cropRect.top = newTop;
                        cropRect.bottom = newBottom;
                    }

                    // Updated even when the move was refused, so the next delta starts from the
                    // finger and not from where the rectangle stopped.
                    lastTouchX = touch[0];
                    lastTouchY = touch[1];
                }
                invalidate();
                return true;

            // A parent taking the gesture ends it as a lift does.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isResizing = false; // Stop resizing
                // A corner dragged past the opposite one leaves the rectangle inside out.
                cropRect.sort();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isTouchInsideCorner(float touchX, float touchY) {
        // The check is a box per axis, not a circle. A touch up to 50 px away both horizontally
        // and vertically counts, giving each corner a 100x100 px target.
        float tolerance = 50; // Adjust tolerance as needed

        // Check if touch is near each corner
        return isTouchNearPoint(touchX, touchY, cropRect.left, cropRect.top, tolerance) || // Top-left
                isTouchNearPoint(touchX, touchY, cropRect.right, cropRect.top, tolerance) || // Top-right
                isTouchNearPoint(touchX, touchY, cropRect.left, cropRect.bottom, tolerance) || // Bottom-left
                isTouchNearPoint(touchX, touchY, cropRect.right, cropRect.bottom, tolerance); // Bottom-right
    }

    // Helper method to check if the touch is near a point
    private boolean isTouchNearPoint(float touchX, float touchY, float pointX, float pointY, float tolerance) {
        return Math.abs(touchX - pointX) <= tolerance && Math.abs(touchY - pointY) <= tolerance;
    }

    // Method to determine which corner is being resized
    private void determineResizeCorner(float touchX, float touchY) {
        float topLeftDistance = calculateDistance(touchX, touchY, cropRect.left, cropRect.top);
        float topRightDistance = calculateDistance(touchX, touchY, cropRect.right, cropRect.top);
        float bottomLeftDistance = calculateDistance(touchX, touchY, cropRect.left, cropRect.bottom);
        float bottomRightDistance = calculateDistance(touchX, touchY, cropRect.right, cropRect.bottom);

        // Find the closest corner
        float minDistance = Math.min(Math.min(topLeftDistance, topRightDistance), Math.min(bottomLeftDistance, bottomRightDistance));

        // Ties go to the first corner in this order, so a rectangle collapsed to one point always
        // resizes from TOP_LEFT.
        if (minDistance == topLeftDistance) {
            resizeCorner = ResizeCorner.TOP_LEFT;
        } else if (minDistance == topRightDistance) {
            resizeCorner = ResizeCorner.TOP_RIGHT;
        } else if (minDistance == bottomLeftDistance) {
            resizeCorner = ResizeCorner.BOTTOM_LEFT;
        } else {
            resizeCorner = ResizeCorner.BOTTOM_RIGHT;
        }
    }

    // Helper method to calculate the distance between two points
    private float calculateDistance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    // Enum to represent which corner is being resized
    private enum ResizeCorner {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    /**
     * Moves the two edges that meet at the chosen corner to the finger position, clamped into the
     * view; for example, x = -30 becomes 0.
     */
    private void resizeCropRect(float touchX, float touchY) {
        int maxWidth = getWidth();   // Get the current view width
        int maxHeight = getHeight();  // Get the current view height

        // Clamp the touch coordinates to be within the bounds of the image
        touchX = Math.max(0, Math.min(touchX, maxWidth));
        touchY = Math.max(0, Math.min(touchY, maxHeight));

        // Update the crop rectangle based on which corner is being resized
        if (resizeCorner == ResizeCorner.TOP_LEFT) {
            cropRect.left = (int) touchX;
            cropRect.top = (int) touchY;
        } else if (resizeCorner == ResizeCorner.TOP_RIGHT) {
            cropRect.right = (int) touchX;
            cropRect.top = (int) touchY;
        } else if (resizeCorner == ResizeCorner.BOTTOM_LEFT) {
            cropRect.left = (int) touchX;
            cropRect.bottom = (int) touchY;
        } else if (resizeCorner == ResizeCorner.BOTTOM_RIGHT) {
            cropRect.right = (int) touchX;
            cropRect.bottom = (int) touchY;
        }

        // Ensure the new rectangle doesn't exceed the bounds of the view
        if (cropRect.left < 0) cropRect.left = 0;
        if (cropRect.right > maxWidth) cropRect.right = maxWidth;

        if (cropRect.top < 0) cropRect.top = 0;
        if (cropRect.bottom > maxHeight) cropRect.bottom = maxHeight;

        invalidate();
    }


}
