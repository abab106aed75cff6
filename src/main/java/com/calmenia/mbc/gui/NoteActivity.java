package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.catalog.NoteRecord;

import com.calmenia.mbc_collection.R;

import java.util.ArrayList;

/**
 * Edits the note of a catalog, a sublevel or an object (empty references for the levels below)
 * for the current mode: a new text adds the note, a changed text modifies it, an emptied text
 * removes it.
 */
public class NoteActivity extends AppCompatActivity {

    public EditText noteText;
    public String catalogRef;
    public String sublevelRef;
    public String objectRef;
    /** The stored note row of the element, or null when it has none. */
    public NoteRecord note;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        setTitle(R.string.note);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(2.0F);
        }

        catalogRef = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_NOTE_CATALOG_REFERENCE");
        sublevelRef = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_NOTE_SUBLEVEL_REFERENCE");
        objectRef = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_NOTE_OBJECT_REFERENCE");

        noteText = findViewById(R.id.edt_note);
        // Notes are found by all three references together; only the first match is edited, and
        // with no match note stays null, so validating inserts a new row.
        ArrayList<NoteRecord> notes = NoteRecord.findNotes(catalogRef, sublevelRef, objectRef);
        if (notes.size() > 0) {
            note = notes.get(0);
            // Each mode keeps its own text in the note row
            noteText.setText(switch (Session.currentMode) {
                case 3 -> note.collectionDescription;
                case 6 -> note.toBuyDescription;
                case 4 -> note.soldDescription;
                case 5 -> note.exchangeDescription;
                default -> note.description;
            });
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.validate_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_validate_id) {
            String text = noteText.getText().toString();
            // Without a stored row the text is inserted for the current mode even when it is
            // blank; the blank check applies only to an existing note.
            if (note == null) {
                NoteRecord.insertTypedNote(catalogRef, sublevelRef, objectRef, text, Session.currentMode);
            } else if (text.trim().isEmpty()) {
                NoteRecord.clearNoteById(note.rowId, Session.currentMode);
            } else {
                NoteRecord.updateNote(note.rowId, catalogRef, sublevelRef, objectRef, text, Session.currentMode);
                // Session.noteRecords is reloaded after an update only; inserting and clearing
                // leave it as it was.
                Session.noteRecords = NoteRecord.findAll();
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
