/*
 * Builds a prefilled email title and body describing the buy, sell and exchange quantities passed
 * in the launching Intent for one catalog / category / object path. It shows both strings in two
 * editable fields and asks for confirmation before sending. onCreate reads every extra once,
 * assembles both strings and fills the fields. The sender and recipient fields it stores are read
 * again by onOptionsItemSelected when the send menu item is chosen. The send action reaches the
 * confirmation dialog only after the network and address checks, and the dialog's buttons pass
 * control to the listener objects it is given.
 */
package com.calmenia.mbc.gui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.calmenia.mbc_collection.R;

import app.files.FileUtils;

import app.dialogs.DialogDismissListener;
import app.dialogs.MultiActionClickListener;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class EmailActivity extends AppCompatActivity
{

	/////////////////////////////////////////////////////////////////////////

	public EditText messageField;
	public EditText titleField;
	/**
	 * Threshold that each count, or sum of counts, must exceed to be mentioned; with 0, only
	 * positive quantities appear in the title and message.
	 */
	public static final int DEFAULT_VALUE = 0;


	/**
	 * These four fields start empty but are overwritten in onCreate with the Intent extras; the
	 * sender and recipient addresses are checked for "@" again when sending.
	 */
	public String senderEmail	 = "";
	public String senderPseudo  = "";
	public String recipientEmail	 = "";
	public String recipientPseudo	 = "";

	/////////////////////////////////////////////////////////////////////////

	public EmailActivity()
	{
	}

	/////////////////////////////////////////////////////////////////////////

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_email);

		// we get back collection subobject info...
		Intent emailIntent;
		emailIntent = getIntent();

		senderEmail		= emailIntent.getStringExtra("com.calmenia.mbc.EMAIL_SENDER");
		senderPseudo	= emailIntent.getStringExtra("com.calmenia.mbc.PSEUDO_SENDER");
		recipientEmail	= emailIntent.getStringExtra("com.calmenia.mbc.EMAIL_RECIPIENT");
		recipientPseudo = emailIntent.getStringExtra("com.calmenia.mbc.PSEUDO_RECIPIENT");

		String catalogName	= getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME");
		String categoryName = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_NAME");
		String subobjectName = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_OBJECT_NAME");
		// Each quantity arrives as a string extra, and the launching screen must supply all
		// twelve: a missing one makes requireNonNull throw NullPointerException, and a non-numeric
		// one makes parseInt throw NumberFormatException. Suffixes T1 to T4 line up with
		// Session.priceNames[0] to [3] below.
		int	nbToBuy1		= Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_BUY_T1")));
		int nbToBuy2		= Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_BUY_T2")));
		int nbToBuy3		= Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_BUY_T3")));
		int nbToBuy4		= Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_BUY_T4")));
		int nbToSold1		= Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_SOLD_T1")));
		int nbToSold2		= Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_SOLD_T2")));
		int nbToSold3		= Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_SOLD_T3")));
		int nbToSold4		= Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_SOLD_T4")));
		int nbToExchange1		= Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_EXCHANGE_T1")));
		int nbToExchange2		= Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_EXCHANGE_T2")));
		int nbToExchange3		= Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_EXCHANGE_T3")));
		int nbToExchange4		= Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_EXCHANGE_T4")));
		// Prices stay strings; they are parsed only to decide whether to print them, and are
		// printed exactly as received.
		String priceToBuyStr		= getIntent().getStringExtra("com.calmenia.mbc.PRICE_TO_BUY");
		String priceToSoldStr		= getIntent().getStringExtra("com.calmenia.mbc.PRICE_TO_SOLD");

		// -- building message -------------------------------------------------------------------------------------------
		String endLine = getString(R.string.end_line);

		String message = "";
		String txTitle = "";
		// Record whether a buy or a sell section exists; together with the exchange sum they
		// decide below whether each section goes on its own dashed line or inline.
		Boolean bBuyable	= false;
		Boolean bSaleable	= false;

		String appName = getString(R.string.app_name);

		// The title joins the requested actions with "/" after a single "appName - " prefix, so
		// buy plus exchange gives "appName - <buy>/<exchange>"; the emptiness test on txTitle
		// keeps the prefix from repeating. With every count at zero no prefix is added, and the
		// title starts with a space before the path.
		if (nbToBuy1+nbToBuy2+nbToBuy3+nbToBuy4>DEFAULT_VALUE)
		{
			txTitle+=appName+" - ";
			txTitle+=getString(R.string.email_buy);
			bBuyable	= true;
		}
		if (nbToSold1+nbToSold2+nbToSold3+nbToSold4>DEFAULT_VALUE)
		{
			if (!txTitle.isEmpty())
				txTitle+="/";
			else
				txTitle+=appName+" - ";
			txTitle+=getString(R.string.email_sell);
			bSaleable	= true;
		}
		if (nbToExchange1+nbToExchange2+nbToExchange3+nbToExchange4>DEFAULT_VALUE)
		{
			if (!txTitle.isEmpty())
				txTitle+="/";
			else
				txTitle+=appName+" - ";
			txTitle+=getString(R.string.email_exchange);
		}

		txTitle += " " + catalogName + " / " + categoryName + " / " + subobjectName;

		// The body opens with a greeting to the recipient pseudo, a blank line, and an
		// introduction sentence filled with the app name.
		message+=getString(R.string.email_hello, recipientPseudo)+endLine+endLine;
		message+=getString(R.string.email_i_send_you,appName);
		// When more than one kind of action is requested, each section starts on a new line with
		// "- " and the phrase as stored; when only one is, its phrase is lowercased and appended
		// to the introduction sentence. The sell and exchange blocks below apply the same rule
		// with their own conditions.
		if (bBuyable&(bSaleable|(nbToExchange1+nbToExchange2+nbToExchange3+nbToExchange4>DEFAULT_VALUE)))
		{
			message +=endLine+"- "+getString(R.string.email_to_buy);
		}
		else if (bBuyable)
		{
			message +=" "+getString(R.string.email_to_buy).toLowerCase();
		}

		if (bBuyable)
		{
			message +=" " + catalogName + " / " + categoryName + " / " + subobjectName;
			message +=" (";
			// Only positive quantities are listed, with a comma before each one when any earlier
			// count was positive; e.g. counts 0, 2, 1, 0 give " (2 <priceNames[1]>, 1
			// <priceNames[2]>)".
			if (nbToBuy1>DEFAULT_VALUE) message +=nbToBuy1+" "+Session.priceNames[0];
			if (nbToBuy2>DEFAULT_VALUE)
			{
				if (nbToBuy1>DEFAULT_VALUE) message +=", ";
				message +=nbToBuy2+" "+Session.priceNames[1];
			}
			if (nbToBuy3>DEFAULT_VALUE)
			{
				if (nbToBuy1+nbToBuy2>DEFAULT_VALUE) message +=", ";
				message +=nbToBuy3+" "+Session.priceNames[2];
			}
			if (nbToBuy4>DEFAULT_VALUE)
			{
				if (nbToBuy1+nbToBuy2+nbToBuy3>DEFAULT_VALUE) message +=", ";
				message +=nbToBuy4+" "+Session.priceNames[3];
			}
			message+=")";

			double priceToBuy	= 0;
			try {
				// Commas become dots so "12,50" parses as 12.5; any parse failure is swallowed and
				// leaves 0, which suppresses the price.
				priceToBuy = Double.parseDouble(priceToBuyStr.replace(",", ".")); // -- formatting
			}  catch (Exception ignored) {}

			// The price is added only when it parses above zero, printed as typed and followed by
			// the euro sign, e.g. " <for price> 12,50€".
			if (!priceToBuyStr.isEmpty()&(priceToBuy>0))
				message +=" "+getString(R.string.email_for_price)+" "+priceToBuyStr+"€";

			message+=".";
		}
		// Sell gets its own line when a buy section precedes it or an exchange section will follow
		// it.
		if (bBuyable|(nbToExchange1+nbToExchange2+nbToExchange3+nbToExchange4>DEFAULT_VALUE))
		{
			if (bSaleable)
			{
				message += endLine + "- " + getString(R.string.email_to_sell);
			}
		}
		else if (bSaleable)
		{
			message +=" "+getString(R.string.email_to_sell).toLowerCase();
		}
		if (bSaleable)
		{
			message +=" " + catalogName + " / " + categoryName + " / " + subobjectName;
			message +=" (";
			if (nbToSold1>DEFAULT_VALUE) message +=nbToSold1+" "+Session.priceNames[0];
			if (nbToSold2>DEFAULT_VALUE)
			{
				if (nbToSold1>DEFAULT_VALUE) message +=", ";
				message +=nbToSold2+" "+Session.priceNames[1];
			}
			if (nbToSold3>DEFAULT_VALUE)
			{
				if (nbToSold1+nbToSold2>DEFAULT_VALUE) message +=", ";
				message +=nbToSold3+" "+Session.priceNames[2];
			}
			if (nbToSold4>DEFAULT_VALUE)
			{
				if (nbToSold1+nbToSold2+nbToSold3>DEFAULT_VALUE) message +=", ";
				message +=nbToSold4+" "+Session.priceNames[3];
			}
			message+=")";
			double priceToSold	= 0;
			try {
				priceToSold = Double.parseDouble(priceToSoldStr.replace(",", ".")); // -- formatting
			}  catch (Exception ignored) {}

			if (!priceToSoldStr.isEmpty()&(priceToSold>0))
				message +=" "+getString(R.string.email_for_price)+" "+priceToSoldStr+"€";

			message+=".";
		}

		// Exchange gets its own line only when buy or sell text precedes it; its count list closes
		// with ")." because no price follows it.
		if ((bBuyable|bSaleable)&(nbToExchange1+nbToExchange2+nbToExchange3+nbToExchange4>DEFAULT_VALUE))
		{
			message +=endLine+"- "+getString(R.string.email_to_exchange);
		}
		else if (nbToExchange1+nbToExchange2+nbToExchange3+nbToExchange4>DEFAULT_VALUE)
				{
					message +=" "+getString(R.string.email_to_exchange).toLowerCase();
				}

		if (nbToExchange1+nbToExchange2+nbToExchange3+nbToExchange4>DEFAULT_VALUE)
		{
			message +=" " + catalogName + " / " + categoryName + " / " + subobjectName;
			message +=" (";
			if (nbToExchange1>DEFAULT_VALUE) message +=nbToExchange1+" "+Session.priceNames[0];
			if (nbToExchange2>DEFAULT_VALUE)
			{
				if (nbToExchange1>DEFAULT_VALUE) message +=", ";
				message +=nbToExchange2+" "+Session.priceNames[1];
			}
			if (nbToExchange3>DEFAULT_VALUE)
			{
				if (nbToExchange1+nbToExchange2>DEFAULT_VALUE) message +=", ";
				message +=nbToExchange3+" "+Session.priceNames[2];
			}
			if (nbToExchange4>DEFAULT_VALUE)
			{
				if (nbToExchange1+nbToExchange2+nbToExchange3>DEFAULT_VALUE) message +=", ";
				message +=nbToExchange4+" "+Session.priceNames[3];
			}
			message+=").";
		}

		// A blank line, the thank-you string, then the signature "senderPseudo / senderEmail".
		message +=endLine+endLine+getString(R.string.email_thank_you)+endLine+senderPseudo + " / " + senderEmail;


		setTitle(getString(R.string.contact));

		// now let's get a support if needed...
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			// The action bar subtitle is the recipient pseudo, while the screen title stays the
			// generic contact string.
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setElevation(2.0F);
			ab.setSubtitle(recipientPseudo);
		}

		titleField = findViewById(R.id.edt_title);
		messageField = findViewById(R.id.edt_message);
		// The fields are filled only once the whole text is built; the user can still edit both
		// before sending.
		titleField.setText(txTitle);
		messageField.setText(message);
	}


    /////////////////////////////////////////////////////////////////////////
	// -- navigate up: close the screen
	@Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }

	/////////////////////////////////////////////////////////////////////////

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater;
		inflater = getMenuInflater();
		// Adds the menu holding the send item that onOptionsItemSelected handles.
		inflater.inflate(R.menu.email_actions, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/////////////////////////////////////////////////////////////////////////

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		// -- Handle action bar item clicks here. --------------------------------
		if (item.getItemId() == R.id.menu_send_email_id)
		{
			// The warnings are independent, so several toasts may show; none stops the handler.
			if (!FileUtils.isNetworkAvailable())
			{
				String message = getString(R.string.internet_not_available);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}

			// Containing "@" is the only address check applied here.
			if (!senderEmail.contains("@"))
			{
				String message = getString(R.string.warning_user_email_not_valid);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}

			if (!recipientEmail.contains("@"))
			{
				String message = getString(R.string.warning_recipient_email_not_valid);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}

			// The dialog only opens when the network is up and both addresses contain "@".
			if (FileUtils.isNetworkAvailable()&&(recipientEmail.contains("@")&&senderEmail.contains("@")))
			{
				// The confirmation names the recipient pseudo. The positive button gets a
				// MultiActionClickListener built with this activity and 1, and the negative button
				// gets a DialogDismissListener built with 2.
				AlertDialog.Builder myConfirmationDialog = new AlertDialog.Builder(
						EmailActivity.this);
				// -- set alert dialog box icon
				myConfirmationDialog.setIcon(R.drawable.ic_launcher);
				// -- set a title for alert dialog box
				myConfirmationDialog.setTitle(getString(R.string.app_name));
				// -- set a message for alert dialog box
				myConfirmationDialog.setMessage(getString(R.string.email_confirm, recipientPseudo));

				// The dialog is not cancelable, so back presses and outside touches do not close
				// it; only its buttons do.
				myConfirmationDialog.setCancelable(false);

				// -- set positive button on alert dialog box
				myConfirmationDialog.setPositiveButton(R.string.yes, new MultiActionClickListener(
						this, 1));

				// -- set negative button on alert dialog box
				myConfirmationDialog.setNegativeButton(R.string.no, new DialogDismissListener(
						2));

				// --################################################
				// -- display an alert dialog with parameters

				AlertDialog confirmationDialog = myConfirmationDialog.create();
				confirmationDialog.show();
				// --################################################
			}

			// Returns true for the send item even when a check failed, so the click is consumed
			// either way.
			return true;
		}
		else return super.onOptionsItemSelected(item);
	}

	/////////////////////////////////////////////////////////////////////////
}
