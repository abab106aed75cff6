package com.calmenia.mbc.gui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Placeholder for the screen that creates and modifies catalogs, sublevels and objects (written
 * with the editing issue); the object detail page only names it.
 */
public class AddModifyElementActivity extends AppCompatActivity {
}
