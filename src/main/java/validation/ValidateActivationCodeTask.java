package validation;

import android.widget.Toast;

import com.calmenia.mbc.gui.EnterActivationCodeActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import asynctask.BackgroundTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * Background task that sends the activation code and the user's e-mail to the licence server.
 * Only the server's answer "OK" makes the user premium.
 */
public final class ValidateActivationCodeTask extends BackgroundTask<Void, Void, Boolean> {

	public ValidationHolder.ValidateCodeListener listener;

	/**
	 * Status moves from 1 on creation to 2 while running and 3 when finished or cancelled.
	 */
	public int status = 1;

	public final String code;

	/** Set when the server could not be reached. */
	public boolean unreachable = false;

	public ValidateActivationCodeTask(String code) {
		this.code = code;
	}

	@Override
	public final Boolean doInBackground() {
		status = 2;
		// An empty code is refused without asking the server.
		if (code.length() == 0) {
			return false;
		}
		try {
			// Both user values are URL-encoded; the software name is appended exactly as the
			// string resource holds it.
			String urlString = Session.appContext.getString(R.string.urlValidateActivationCode) +
							   "?email=" + URLEncoder.encode(Session.getUserEmail(), "UTF-8") +
							   "&code=" + URLEncoder.encode(code, "UTF-8") +
							   "&software=" + Session.appContext.getString(R.string.folder_catalog);
			URLConnection urlConnection = new URL(urlString).openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			StringBuilder stringBuilder = new StringBuilder();
			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
				String row;
				while ((row = bufferedReader.readLine()) != null) {
					// Lines are joined without separators, so a body of "OK" followed by a line
					// break still reads as "OK".
					stringBuilder.append(row);
				}
			}
			// As for the resend task, only a body of exactly "OK" accepts the code.
			if (!stringBuilder.toString().equals("OK")) {
				return false;
			}
			// The answer carries no end date: the access runs for one year from today.
			Calendar end = Calendar.getInstance();
			end.add(Calendar.YEAR, 1);
			Session.setCodeDateValidity(end.getTime());
			Session.setPremium();
			return true;
		} catch (IOException e) {
			// Only an I/O failure marks the server unreachable; a refused code leaves the flag
			// false.
			unreachable = true;
			return false;
		}
	}

	@Override
	public final void onPostExecute() {
		status = 3;

		// result is read only when a listener is set, and that listener must be an
		// EnterActivationCodeActivity.
		if (listener != null && result != null) {
			EnterActivationCodeActivity activity = (EnterActivationCodeActivity) listener;
			// Checked in this order: an empty code wins over the network state, and the network
			// state wins over the server's answer.
			int message = code.length() == 0 ? R.string.activation_code_empty
					: unreachable ? R.string.internet_not_available
					: result ? R.string.activation_code_accepted : R.string.activation_code_refused;
			Toast.makeText(activity.getApplicationContext(), activity.getString(message), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onCancelled() {
		status = 3;
		listener = null;
	}
}
