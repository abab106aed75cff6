/*
 * Screen for entering a premium activation code, with two clickable texts: one asks for the code
 * to be sent again, and one submits the typed code for validation. Each click first checks the
 * network. It then starts a background task stored in a shared holder (ActivationHolder or
 * ValidationHolder, reached through getInstance) only when no task of that kind is running, and
 * registers this activity as the task's listener. Because the task is held by the holder rather
 * than by the activity, a new instance of the screen reuses a running task instead of starting a
 * second one.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.mbc_collection.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.ActivationKeyListener;

import app.files.FileUtils;

import app.activation.ActivationHolder;
import app.activation.SendActivationCodeTask;

import validation.ValidationHolder;
import validation.ValidateActivationCodeTask;

public class EnterActivationCodeActivity extends AppCompatActivity implements View.OnClickListener,
		ActivationHolder.SendCodeListener, ValidationHolder.ValidateCodeListener
{
	public static final int DEFAULT_VALUE = 0;

	// ------------------------------------------------
	public TextView forgottenCodeView;
	public TextView validateView;

	public EditText codeField;

	// ------------------------------------------------

	public EnterActivationCodeActivity()
	{
	}

	// ------------------------------------------------

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_enter_activation_code);
		setTitle(R.string.activation_code_for_premium);

		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);

			ab.setElevation(2.0F);

		}

		forgottenCodeView = findViewById(R.id.tv_code_forgotten);
		validateView = findViewById(R.id.tv_validate);

		forgottenCodeView.setOnClickListener(this);
		validateView.setOnClickListener(this);

		codeField = findViewById(R.id.edt_activation_code);
		codeField.setOnKeyListener(new ActivationKeyListener(this));
	}

	// ------------------------------------------------

	@Override
	public final void onResume()
	{
		super.onResume();
	}

	// ------------------------------------------------

	@Override
	public void onClick(View v)
	{
		// Clicks from any other view fall to the default branch and are ignored.
		switch (v.getId())
		{
			case R.id.tv_code_forgotten :
				// -- 1) we first check for internet connection
				if (FileUtils.isNetworkAvailable())
				{
					// -- 2) if dedicated service is not running, we start it
					// -- (a status of 1 or 3 means the task is not running)
					boolean startTask = false;

					// If a task exists with any status other than 1 or 3, nothing is started and
					// its listener is not reassigned.
					if (ActivationHolder.getInstance().sendCodeTask != null)
					{
						if (ActivationHolder.getInstance().sendCodeTask.status == 3)
						{
							startTask = true;
						}
						else if (ActivationHolder.getInstance().sendCodeTask.status == 1)
						{
							startTask = true;
						}
					}
					else
					{
						startTask = true;
					}

					if (startTask)
					{
						if (ActivationHolder.getInstance().sendCodeTask == null
								|| ActivationHolder.getInstance().sendCodeTask.status == 3
								|| ActivationHolder.getInstance().sendCodeTask.status == 1)
						{
							// A new task object is created for every run instead of re-executing
							// the previous one.
							ActivationHolder.getInstance().sendCodeTask = new SendActivationCodeTask();
							ActivationHolder.getInstance().sendCodeTask.execute();
						}

						// -- 3) register activity as listener
						ActivationHolder.getInstance()
								.sendCodeTask.listener = this;
					}
				} else
				{
					String message = getString(R.string.internet_not_available);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.tv_validate :
				// -- 1) we first check for internet connection to launch sending code to server.
				if (FileUtils.isNetworkAvailable())
				{
					// -- 2) if dedicated inner service is not running, we start it
					// -- (a status of 2 means the task is running)
					boolean startTask = true;

					// Validation uses the opposite test: only status 2 blocks it. A task with a
					// status other than 1, 2 or 3 is therefore kept without a new run, and simply
					// gets this activity as its listener.
					if (ValidationHolder.getInstance().task != null)
					{
						if (ValidationHolder.getInstance().task.status == 2)
						{
							startTask = false;
						}
					}

					if (startTask)
					{
						if (ValidationHolder.getInstance().task == null
								|| ValidationHolder.getInstance().task.status == 3
								|| ValidationHolder.getInstance().task.status == 1)
						{
							// The code is read from the field at click time and handed to the new
							// task; later edits do not reach a task that is already running.
							ValidationHolder.getInstance().task = new ValidateActivationCodeTask(codeField
									.getText()
									.toString());
							ValidationHolder.getInstance().task.execute();
						}

						// -- 3) register activity as listener
						ValidationHolder.getInstance().task.listener = this;
					}
				} else
				{
					String message = getString(R.string.internet_not_available);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
				break;
			default :
				break;
		}
	}

	// ------------------------------------------------

	// -- navigate up: close the screen
	@Override
	public final boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	// ------------------------------------------------
}
