/*
 * Handles three unrelated confirmations behind one action code. Code 0 makes a
 * CatalogCloudDownloaderActivity run its check in "IMPORT_UPDATE" mode. Code 1 sends the
 * EmailActivity's title and message by mail on a background thread, shows a toast naming the
 * recipient and closes the screen. Any other code wipes the collection data and the list-specific
 * note texts in one database transaction. The host must be the class its code expects, or the cast
 * throws.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.calmenia.mbc.gui.CatalogCloudDownloaderActivity;
import com.calmenia.mbc.gui.EmailActivity;
import com.calmenia.mbc.gui.ManageCollectionActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import app.files.MailSender;

import javax.mail.MessagingException;

public final class MultiActionClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AppCompatActivity host;

    public MultiActionClickListener(AppCompatActivity host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        switch (action) {
            case 0:
                ((CatalogCloudDownloaderActivity) host).runCheckAction("IMPORT_UPDATE");
                dialog.dismiss();
                break;
            case 1:
                EmailActivity emailActivity = (EmailActivity) host;
                dialog.dismiss();
                // Both texts are read on the UI thread before the worker starts, so the worker
                // uses fixed strings and never touches the views.
                String title = emailActivity.titleField.getText().toString();
                String message = emailActivity.messageField.getText().toString();
                // The mail is sent off the main thread because Android does not allow network
                // access on it; a MessagingException is only printed.
                new Thread(() -> {
                    try {
                        new MailSender().sendMail(title, message, emailActivity.senderEmail, emailActivity.recipientEmail);
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                }).start();
                // The toast appears and the activity finishes right after the thread starts,
                // without waiting for the send to end.
                Toast.makeText(emailActivity.getApplicationContext(),
                        emailActivity.getString(R.string.email_sent_to_recipient, emailActivity.recipientPseudo),
                        Toast.LENGTH_LONG).show();
                emailActivity.finish();
                break;
            default: // confirm choice to reset collections
                Context context = (ManageCollectionActivity) host;
                dialog.dismiss();
                SQLiteDatabase writableDatabase = Session.databaseHelper.getWritableDatabase();
                // The statements below commit together, so the reset is never left half done.
                writableDatabase.beginTransaction();
                // Every collection row is removed, and each note is then stripped of its four
                // list-specific texts.
                writableDatabase.execSQL("DELETE FROM collection_table");
                writableDatabase.execSQL("UPDATE note_table SET note_description_collection='';");
                writableDatabase.execSQL("UPDATE note_table SET note_description_to_buy='';");
                writableDatabase.execSQL("UPDATE note_table SET note_description_to_sold='';");
                writableDatabase.execSQL("UPDATE note_table SET note_description_to_exchange='';");
                // Notes left with all five descriptions empty are deleted. Example: a note whose
                // note_description reads "rare" survives with only that text, while a note that
                // held only a to-buy text is removed.
                writableDatabase.execSQL("DELETE FROM note_table WHERE note_description='' AND note_description_collection='' AND note_description_to_buy='' AND note_description_to_sold='' AND note_description_to_exchange='';");
                writableDatabase.setTransactionSuccessful();
                writableDatabase.endTransaction();
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.reset_done),
                        Toast.LENGTH_LONG).show();
                break;
        }
    }
}
