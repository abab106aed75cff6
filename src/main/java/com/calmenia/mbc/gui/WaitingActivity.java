/*
 * Sets the waiting layout as content and calls finish() in onCreate, so the activity closes right
 * after being created.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;

import com.calmenia.mbc_collection.R;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the waiting layout and finishes at once.
 */
public class WaitingActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting);
        finish();

    }
}
