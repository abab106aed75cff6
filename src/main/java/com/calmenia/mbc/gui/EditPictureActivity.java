/*
 * Lets the user pan, pinch-zoom, rotate and step-zoom a picture file shown in a square ImageView,
 * then overwrites that file with what the view shows as a 400 by 400 JPEG. Rotation and zoom
 * change the view's image matrix around pivotX and pivotY, while panning scrolls the view itself;
 * saving draws the view into a bitmap, so both kinds of change are captured. The pivot starts at
 * the view centre and moves to the midpoint of the fingers after each pinch step, so later button
 * rotations and zooms turn around that point. Pressing OK saves and closes the screen; navigating
 * up closes it without saving.
 */
package com.calmenia.mbc.gui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.calmenia.mbc_collection.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import app.files.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditPictureActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Path of the picture being edited; it is read for display and overwritten on save.
     */
    public String filePath = "";
    /**
     * Side of the square view in pixels, derived from the screen in onCreate and kept in the saved
     * state under "size".
     */
    public int imageSize;

    public ImageView imageView;
    public Matrix matrix;
    /**
     * Centre for rotations and button zooms, in view pixels.
     */
    public float pivotX, pivotY;

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the OK item saves; every other item goes to the default handling.
        if (id == R.id.menu_ok_id) {
            try {
                // Create a new Bitmap
                // The bitmap is taken from the view's own rendering, so the saved picture is
                // exactly what is on screen, including pan, zoom and rotation, cropped to the
                // square view.
                Bitmap mainBitmap = Bitmap.createBitmap(imageView.getWidth(),
                        imageView.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas mainCanvas = new Canvas(mainBitmap);
                // The pan scrolls the view: its parent draws it shifted by the scroll, and so does
                // this canvas.
                mainCanvas.translate(-imageView.getScrollX(), -imageView.getScrollY());
                // Draw the image bitmap into the cache bitmap
                imageView.draw(mainCanvas);

                try (FileOutputStream out = new FileOutputStream(filePath)) {
                    // The capture is squashed to 400 by 400 without filtering, at JPEG quality
                    // 100; for example, a 1064 px view shrinks by a factor of about 2.66 on each
                    // side.
                    Bitmap.createScaledBitmap(mainBitmap, 400,
                            400, false).compress(
                            Bitmap.CompressFormat.JPEG, 100, out);
                }

                // Resize picture and save again
                Bitmap src = FileUtils.decodeSampledBitmap(400,
                        400, filePath);
                try (FileOutputStream out2 = new FileOutputStream(filePath)) {
                    src.compress(Bitmap.CompressFormat.JPEG, 100, out2);
                    out2.flush();
                }
                // The decoded copy has already replaced the file a second time; it is recycled
                // after its stream closes to free its pixel memory.
                src.recycle();
            } catch (IOException e) {

            }
            // An IOException is swallowed, so the screen closes the same way after a failed save.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_picture_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The rotation is appended to the current matrix, so turns add up: three presses of the right
     * button give 3 degrees about the pivot; invalidate redraws the view with the new matrix.
     */
    public final void rotateImage(float angle) {
        matrix = imageView.getImageMatrix();
        matrix.postRotate(angle, pivotX, pivotY);
        imageView.setImageMatrix(matrix);
        imageView.invalidate();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_picture);

        filePath = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_CROP_PICTURE_FILENAME");

        setTitle(R.string.modify_picture);

        // This restored size is replaced by the value computed below from the display.
        if (savedInstanceState != null) {
            imageSize = savedInstanceState.getInt("size");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(2.0F);
        }

        final DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        final int orientation = getResources().getConfiguration().orientation;
        final int padding = 16;
        final int w = displaymetrics.widthPixels;
        int h = displaymetrics.heightPixels;
        // In landscape 150 px is taken off the height before the smaller side is chosen; for
        // example, 1920 by 1080 gives min(1920, 930) - 16 = 914 px, while portrait 1080 by 1920
        // gives 1080 - 16 = 1064 px.
        final int nh = h - 150;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            h = nh;
        }

        imageSize = Math.min(w, h) - padding; // Picture size

        imageView = (ImageView) findViewById(R.id.imageViewCrop);

        ImageView iv_rotate_90 = (ImageView) findViewById(R.id.imageView_rotate_90);
        ImageView iv_rotate_left = (ImageView) findViewById(R.id.imageView_rotate_left);
        ImageView iv_rotate_right = (ImageView) findViewById(R.id.imageView_rotate_right);
        ImageView iv_zoom_plus = (ImageView) findViewById(R.id.imageView_zoom_plus);
        ImageView iv_zoom_minus = (ImageView) findViewById(R.id.imageView_zoom_minus);

        iv_rotate_90.setOnClickListener(this);
        iv_rotate_left.setOnClickListener(this);
        iv_rotate_right.setOnClickListener(this);
        iv_zoom_plus.setOnClickListener(this);
        iv_zoom_minus.setOnClickListener(this);

        imageView.getLayoutParams().width = imageSize;
        imageView.getLayoutParams().height = imageSize;
        // The pivot starts at the centre of the square view, for example 532 for a 1064 px view.
        pivotX = pivotY = (float) (imageSize / 2.0);

        Uri uri = Uri.fromFile(new File(filePath));
        imageView.setImageURI(uri);
        imageView.setOnTouchListener(new View.OnTouchListener() {

            public float startDistance;
            public float lastX, lastY;
            public boolean zooming = false;
            public float scale;

            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Masking leaves only the action code, so pointer-down and pointer-up events for
                // any finger index land in their cases.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // Falls through to the shared update below, which records where the first
                    // finger landed so that the first move pans from there.
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        zooming = true;
                        // Distance at the moment the second finger lands; each move compares
                        // against the last distance to find the zoom.
                        startDistance = (float) Math.sqrt(Math.pow((lastX - event.getX(1)), 2)
                                + Math.pow((lastY - event.getY(1)), 2));
                        return true;

                    case MotionEvent.ACTION_POINTER_UP:
                        zooming = false;
                        // The finger that stays pans on from where it is now.
                        int staying = event.getActionIndex() == 0 ? 1 : 0;
                        lastX = event.getX(staying);
                        lastY = event.getY(staying);
                        return true;

                    case MotionEvent.ACTION_UP:
                        zooming = false;
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        if (!zooming) {
                            // Move picture
                            int dx = (int) (lastX - event.getX());
                            int dy = (int) (lastY - event.getY());
                            // The scroll runs opposite to the finger's movement, so the picture
                            // follows the finger: moving right 30 px gives dx = -30 and the
                            // content shifts right.
                            imageView.scrollBy(dx, dy);
                        } else {
                            // Zooming picture
                            matrix = imageView.getImageMatrix();
                            // The distance is measured from the first finger's last recorded
                            // point, which is not updated while zooming, to the second finger.
                            float endDistance = (float) Math.sqrt(Math.pow((lastX - event.getX(1)),
                                    2) + Math.pow((lastY - event.getY(1)), 2));
                            // Each move scales by 1 plus 0.0005 per pixel of spread change since
                            // the last move; for example 200 px wider gives 1.1 in all.
                            scale = ((endDistance - startDistance) * 0.0005f) + 1;
                            startDistance = endDistance;

                            // The pinch midpoint becomes the pivot for this scale step and for
                            // later rotations and button zooms.
                            pivotX = (lastX + event.getX(1)) * 0.5f;
                            pivotY = (lastY + event.getY(1)) * 0.5f;
                            matrix.postScale(scale, scale, pivotX, pivotY);
                            imageView.setImageMatrix(matrix);
                            imageView.invalidate();
                            // Returning here skips the update of lastX and lastY below.
                            return true;
                        }
                        break;

                    default:
                        // Other actions are consumed without changing the recorded position.
                        return true;
                }
                // This is reached only after a down event or a pan step; the next move measures
                // from this point.
                lastX = event.getX();
                lastY = event.getY();
                return true;
            }
        });
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the computed square size so that a recreated activity gets it back in onCreate.
        savedInstanceState.putInt("size", imageSize);
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View iv) {
        int id = iv.getId();
        if (id == R.id.imageView_rotate_90) {
            rotateImage(90);
        } else if (id == R.id.imageView_rotate_left) {
            // The left and right buttons turn the picture by one degree per press, and the other
            // rotate button by a quarter turn.
            rotateImage(-1);
        } else if (id == R.id.imageView_rotate_right) {
            rotateImage(+1);
        } else if (id == R.id.imageView_zoom_plus) {
            matrix = imageView.getImageMatrix();
            // A plus press followed by a minus press gives 1.05 × 0.95 = 0.9975, so the two zoom
            // buttons do not cancel exactly.
            matrix.postScale(1.05f, 1.05f, pivotX, pivotY);
            imageView.setImageMatrix(matrix);
            imageView.invalidate();
        } else if (id == R.id.imageView_zoom_minus) {
            matrix = imageView.getImageMatrix();
            matrix.postScale(0.95f, 0.95f, pivotX, pivotY);
            imageView.setImageMatrix(matrix);
            imageView.invalidate();
        }
    }
}
