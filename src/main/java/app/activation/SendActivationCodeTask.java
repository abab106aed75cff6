/*
 * Asks a web endpoint, in the background, to e-mail the activation code to the session's user,
 * then shows a toast on the listener's activity saying whether it worked. doInBackground builds a
 * query URL from string resources and the encoded user e-mail, reads the whole reply and treats
 * exactly "OK" as success. The status field moves from 1 to 2 when work starts and to 3 when the
 * task finishes or is cancelled.
 */
package app.activation;

import android.content.Context;
import android.widget.Toast;

import com.calmenia.mbc.gui.EnterActivationCodeActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import asynctask.BackgroundTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Background task that asks the web site to send the activation code by e-mail.
 */

public final class SendActivationCodeTask extends BackgroundTask<Void, Void, Boolean> {
	
	public ActivationHolder.SendCodeListener listener;

	/**
	 * Progress marker: 1 before running, 2 once doInBackground starts, 3 after completion or
	 * cancellation.
	 */
	public int status = 1;

	public SendActivationCodeTask() {
	}
	
	@Override
	public final Boolean doInBackground() {
		status = 2;
		
		try {
			// String.valueOf turns a null e-mail into the text "null" instead of throwing; only
			// the e-mail is URL-encoded (UTF-8), the software value is appended unchanged.
			String urlString = Session.appContext.getString(R.string.urlSendActivationCodeByEmail) + 
							   "?email=" + URLEncoder.encode(String.valueOf(Session.getUserEmail()), "UTF-8") + 
							   "&software=" + Session.appContext.getString(R.string.folder_catalog);
	        URL url = new URL(urlString);
	        URLConnection urlConnection = url.openConnection();
	        urlConnection.setDoOutput(true);
	        urlConnection.setDoInput(true);
	        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	        StringBuilder stringBuilder = new StringBuilder();
	        String row = "";
	        
	        // Lines are joined without separators, so "OK" followed by a line break still matches,
	        // while any other reply counts as failure.
	        while ((row = bufferedReader.readLine()) != null) {
	            stringBuilder.append(row);
	        }
	        bufferedReader.close();
	        
	        if (stringBuilder.toString().equals("OK")) {
	        	return true;
	        } else {
	        	return false;
	        }
		} catch (Exception e) {
			// Any failure, such as a malformed URL or network error, is reported as false, just
			// like a reply other than OK.
			return false;
		}
	}
	
	@Override
	public final void onPostExecute() {
		status = 3;
		
		// No toast when cancellation has cleared the listener; the listener is cast to the
		// activity, so it must be an EnterActivationCodeActivity.
		if (listener != null && result != null) {
			EnterActivationCodeActivity activity = (EnterActivationCodeActivity)listener;
			
			if (result.booleanValue()) {
				Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.code_send_by_email, Session.getUserEmail()), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.no_code, Session.getUserEmail()), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public final void onCancelled() {
		status = 3;
		// With the listener cleared, any later onPostExecute shows nothing.
		listener = null;
	}
}
