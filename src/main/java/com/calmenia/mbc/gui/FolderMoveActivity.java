package com.calmenia.mbc.gui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.mbc_collection.R;

import app.dialogs.ChoiceClickListener;
import app.dialogs.DialogDismissClickListener;
import androidx.appcompat.app.AppCompatActivity;
import move.DownloadTaskManager;
import move.MoveTask;

/**
 * FolderMoveActivity screen.
 */
public class FolderMoveActivity extends AppCompatActivity implements
		DownloadTaskManager.MoveListener {


	/** The move to text. */
	public TextView moveToText;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.folder_move_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Only the cancel item is handled here; any other item falls through to the superclass so
		// that AppCompatActivity can handle it.
		if (item.getItemId() == R.id.menu_cancel_id) {
			// special case for cancel copy part
			if (DownloadTaskManager.getInstance().task.state == DownloadTaskManager.MoveState.COPYING) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.ic_stop);
				builder.setTitle(this.getString(R.string.app_name));
				builder.setMessage(this.getString(R.string.confirm_stop_move));
				builder.setNegativeButton(R.string.no, new ChoiceClickListener(0));
				// The positive button uses a DialogDismissClickListener built with code 4, while
				// the negative button only passes choice 0.
				builder.setPositiveButton(R.string.yes,
						new DialogDismissClickListener(4));
				builder.show();
			} else {
				Toast.makeText(this.getApplicationContext(), R.string.cancel_moving_impossible, Toast.LENGTH_LONG).show();
			}
			// Returning true consumes the event whether the dialog or the toast was shown.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_folder_move);
		this.setTitle(R.string.please_wait_while_moving);
		final androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setElevation(2.0F);
		}
		final String fromFolderPath = this.getIntent().getStringExtra(
				"com.calmenia.mbc.MESSAGE_FROM_FOLDER");
		final String toFolderPath = this.getIntent().getStringExtra(
				"com.calmenia.mbc.MESSAGE_TO_FOLDER");
		this.moveToText = this.findViewById(R.id.tv_move_to);
		this.moveToText.setText(this.getString(R.string.move_to, toFolderPath));
		// check if move folder task has already be created
		if (!DownloadTaskManager.getInstance().isRunning()) {
			final DownloadTaskManager manager = DownloadTaskManager.getInstance();
			final MoveTask task = manager.task;
			// a missing, finished or pending task is replaced by a new one
			if (task == null || task.state == DownloadTaskManager.MoveState.FINISHED
					|| task.state == DownloadTaskManager.MoveState.PENDING) {
				// The folder paths come straight from the intent extras and may be null if the
				// caller left them out.
				manager.task = new MoveTask(fromFolderPath, toFolderPath);
				manager.task.execute();
			}
			// This reads manager.task after it may have been replaced above, so the listener goes
			// on the current task.
			DownloadTaskManager.getInstance().task.listener = this;
		}
	}

	/* (non-Javadoc)
	 * @see androidx.appcompat.app.AppCompatActivity#onSupportNavigateUp()
	 */
	@Override
	public boolean onSupportNavigateUp() {
		// The up action just closes this screen.
		this.finish();
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Rebinding on resume lets a task that was already running report to this instance, for
		// example after the activity was recreated.
		if (DownloadTaskManager.getInstance().isRunning()) {
			DownloadTaskManager.getInstance().task.listener = this;
			this.updateStatusText();
		}
	}

	/* (non-Javadoc)
	 * @see move.DownloadTaskManager.MoveListener#onMoveStateChanged()
	 */
	@Override
	public void onMoveStateChanged() {
		this.updateStatusText();
	}

	/* (non-Javadoc)
	 * @see move.DownloadTaskManager.MoveListener#onMoveUpdate()
	 */
	@Override
	public void onMoveUpdate() {
		// do nothing
	}

	/* (non-Javadoc)
	 * @see move.DownloadTaskManager.MoveListener#onMoveFinished(boolean)
	 */
	@Override
	public void onMoveFinished(final boolean bFinalResult) {
		final String toastMsg = this.getString(bFinalResult ? R.string.folder_moved : R.string.folder_not_moved);
		Toast.makeText(this.getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
		// The screen closes once the move ends, whether or not it succeeded.
		this.finish();
	}

	/**
	 * Update status text.
	 */
	public void updateStatusText() {
		// This reads the task directly, so it assumes a task exists whenever a status update can
		// happen.
		final DownloadTaskManager.MoveState status = DownloadTaskManager.getInstance().task.state;
		// Only the CANCELING and REMOVING states change the text; any other state keeps the "move
		// to" text set in onCreate.
		if (DownloadTaskManager.MoveState.CANCELING == status) {
			this.moveToText.setText(this.getString(R.string.cancel_after_copy));
		} else if (DownloadTaskManager.MoveState.REMOVING == status) {
			this.moveToText.setText(this.getString(R.string.remove_after_copy));
		}
	}
}
