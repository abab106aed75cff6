/*
 * Edits the stored user account: e-mail, pseudo and avatar picture. onCreate fills the fields from
 * Session and shows the saved avatar. A picked picture is copied over the avatar file, either from
 * a resolved path through onFileSelected or from a content Uri through handleAvatarResult, and
 * both set avatarChanged. The validate action writes the account to the user table, the shared
 * preferences and Session.user, and uploads the avatar on a background thread only when it
 * changed, then closes the screen.
 */
package com.calmenia.mbc.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc_collection.R;

import app.dialogs.ActivityResultHandler;
import picker.FilePickerHelper;
import picker.FileSelectionListener;
import app.files.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The user's account: the e-mail (also the user's id on the server), the pseudo and the avatar,
 * which is picked among the pictures and uploaded when the account is saved.
 */
public class MyAccountActivity extends AppCompatActivity implements FileSelectionListener {

    public FilePickerHelper fileHandler;

    public EditText emailField;
    public EditText pseudoField;
    public ImageView avatarView;
    /**
     * Set only after a picked picture has been written to the avatar file; save uploads the avatar
     * only when this is true.
     */
    public boolean avatarChanged;
    /**
     * Registered in a field initializer, which runs before the activity starts, as the Activity
     * Result API requires.
     */
    public final ActivityResultLauncher<Intent> avatarLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 1));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        setTitle(R.string.menu_account);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        fileHandler = new FilePickerHelper(this, this, this);
        emailField = findViewById(R.id.edt_email);
        pseudoField = findViewById(R.id.edt_pseudo);
        avatarView = findViewById(R.id.imageView_avatar);
        emailField.setText(Session.getUserEmail());
        pseudoField.setText(Session.getUserPseudo());
        showAvatar();
        avatarView.setOnClickListener(v -> avatarLauncher.launch(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")));
        // the shared collections, once the user has a pseudo that the other users see
        if (!Session.getUserPseudo().isEmpty()) {
            View share = findViewById(R.id.tv_share_collection);
            share.setVisibility(View.VISIBLE);
            share.setOnClickListener(v -> startActivity(new Intent(this, ShareCollectionActivity.class)));
        }
    }

    public void showAvatar() {
        File avatar = Session.getExistingAvatarFile();
        if (avatar != null) {
            // Decoded downsampled for a 100 by 100 view; with no avatar file the view is left
            // unchanged.
            avatarView.setImageBitmap(FileUtils.decodeSampledBitmap(100, 100, avatar.getPath()));
        }
    }

    /**
     * The picked picture becomes the avatar file.
     */
    @Override
    public void onFileSelected(String realPath, boolean isLocalFile) {
        try {
            // On a failed copy the method returns before setting avatarChanged, so save does not
            // upload the avatar.
            FileUtils.copyFile(new File(realPath), Session.getAvatarFile());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        avatarChanged = true;
        showAvatar();
    }

    /**
     * A picture returned as a Uri becomes the avatar file.
     */
    public static void handleAvatarResult(MyAccountActivity activity, ActivityResult result) {
        Intent data = result.getData();
        // A cancelled pick, or a result without a Uri, leaves the avatar file untouched.
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) return;
        // Both streams are closed by try-with-resources, and the content is copied 8 KB at a time
        // until read returns -1 at end of stream.
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(Session.getAvatarFile())) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        activity.avatarChanged = true;
        activity.showAvatar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.validate_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_validate_id) return super.onOptionsItemSelected(item);
        String email = emailField.getText().toString().trim();
        // The only check on the e-mail is that it contains an @: "a@b" passes, while "ab" keeps
        // the screen open with a warning.
        if (!email.contains("@")) {
            Toast.makeText(getApplicationContext(), R.string.warning_user_email_not_valid, Toast.LENGTH_LONG).show();
            return true;
        }
        // The table holds a single account: existing rows are deleted before the new one is
        // inserted with bound arguments, so quotes in the pseudo need no escaping.
        Session.databaseHelper.getWritableDatabase().execSQL("DELETE FROM user_table");
        Session.databaseHelper.getWritableDatabase().execSQL("INSERT INTO user_table(user_email, user_pseudo) VALUES (?, ?)",
                new Object[] {email, pseudoField.getText().toString().trim()});
        // the e-mail is the user's id: the archives, the cloud restore and the avatar are named after it
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putString("idUser", email)
                .putString("pseudoUser", pseudoField.getText().toString().trim()).apply();
        Session.user = email;
        if (avatarChanged) {
            // The thread captures only the application context, and the screen finishes without
            // waiting for the upload.
            Context context = getApplicationContext();
            new Thread(() -> FileUtils.uploadAvatar(context)).start();
        }
        Toast.makeText(getApplicationContext(), R.string.account_saved, Toast.LENGTH_LONG).show();
        finish();
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
