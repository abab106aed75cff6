package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.FinishActivityClickListener;
import app.files.FileUtils;

import com.calmenia.mbc_collection.R;

/**
 * Shows one picture of an object on the whole screen, titled with the object's name; a tap on
 * the picture closes it.
 */
public class ObjectFullScreen extends AppCompatActivity {

    public ImageView pictureView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_object_full_screen);
        setTitle(getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_OBJECT_NAME"));
        pictureView = findViewById(R.id.img_full_screen);
        String pictureFile = getIntent().getStringExtra("com.calmenia.mbc.PICTURE_FILE");
        // Without a picture file the screen stays empty.
        if (pictureFile != null) {
            // The picture is decoded through FileUtils.decodeSampledBitmap with a requested size
            // of 1200 on each side.
            pictureView.setImageBitmap(FileUtils.decodeSampledBitmap(1200, 1200, pictureFile));
        }
        // Any tap on the picture finishes this activity.
        pictureView.setOnClickListener(new FinishActivityClickListener(this));
    }
}
