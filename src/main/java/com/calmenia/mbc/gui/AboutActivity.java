/*
 * Shows the About screen. onCreate sets the layout and an action bar with an up arrow, and
 * onResume fills the views each time the screen comes back: a premium end month replaces the
 * version line when Session has one, and Session.warningMessage is shown line by line. Taps on the
 * four linked texts all go to onClick, which opens a browser, a mail chooser or LegalsActivity, or
 * shows a toast when the network check fails.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc_collection.R;

import app.files.FileUtils;

import java.util.Calendar;
import java.util.Date;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    public final void onResume() {
        TextView tv_app_version_date = findViewById(R.id.tv_app_version_date);
        TextView tv_web_site = findViewById(R.id.tv_web_site);
        TextView tv_email_support = findViewById(R.id.tv_email_support);
        TextView tv_warn = findViewById(R.id.tv_warn);
        TextView tv_logiCollector = findViewById(R.id.tv_logi_collector);
        TextView tv_legals = findViewById(R.id.tv_legals);

        // Default line is version plus build date; the premium branch below overwrites it.
        tv_app_version_date.setText(getString(R.string.app_version) + " " + getString(R.string.app_date));

        if (Session.isPremium() && Session.getCodeDateValidity() != null) {
            Date date = Session.getCodeDateValidity();
            // The displayed month is the one before the stored end date
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // Calendar rolls the year over, so an end date in March shows as 02 and one in January
            // shows as 12 of the previous year.
            c.add(Calendar.MONTH, -1);
            date = c.getTime();

            tv_app_version_date.setText(getString(R.string.access_bdd) + " " + getString(R.string.premium_to_date, DateFormat.format("MM/yyyy", date).toString()));
        }

        // Warning entries are separated by '|', each one is rendered on its own line
        if (Session.warningMessage.trim().length() > 0) {
            // split takes a regex, hence the escaped pipe; "a | b" yields "a " and " b", each
            // trimmed and wrapped by the about_endline format.
            String[] messages = Session.warningMessage.split("\\|");
            Session.warningMessage = "";

            for (String entry : messages)
                Session.warningMessage += getString(R.string.about_endline, entry.trim());

            // The formatted text is written back to Session, so the next onResume starts from this
            // text rather than the raw one.
            Session.warningMessage = Session.warningMessage.trim();
        }

        // An empty message hides the warning view so it takes no space; any other text is shown.
        if (Session.warningMessage != null && Session.warningMessage.equals("")) {
            tv_warn.setVisibility(View.GONE);
        } else {
            tv_warn.setVisibility(View.VISIBLE);
            tv_warn.setText(Session.warningMessage);
        }

        // Any resource value other than "no" keeps the collector link visible.
        if(getString(R.string.has_import_logi_collector).equals("no")){
            tv_logiCollector.setVisibility(View.GONE);
        }

        tv_web_site.setText(getString(R.string.web_site));
        tv_email_support.setText(getString(R.string.email_support) + "\n" + getString(R.string.email));

        // All four texts share this activity as listener; onClick tells them apart by view id.
        tv_web_site.setOnClickListener(this);
        tv_email_support.setOnClickListener(this);
        tv_logiCollector.setOnClickListener(this);
        tv_legals.setOnClickListener(this);

        super.onResume();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        Uri uri;
        String message;

        switch (v.getId()) {
            case R.id.tv_web_site:
                if (FileUtils.isNetworkAvailable()) {
                    uri = Uri.parse(getString(R.string.web_mbc));
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return;
                }
                break;
            case R.id.tv_logi_collector:
                if (FileUtils.isNetworkAvailable()) {
                    uri = Uri.parse(getString(R.string.web_logicollector));
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return;
                }
                break;
            case R.id.tv_email_support:
                if (FileUtils.isNetworkAvailable()) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email)});
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.menu_about) + " / " + getString(R.string.app_name));
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(Intent.createChooser(intent, "Send mail..."));
                    return;
                }
                break;
            case R.id.tv_legals:
                intent = new Intent(this, LegalsActivity.class);
                startActivity(intent);
                return;
            default:
                return;
        }

        message = getString(R.string.internet_not_available);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_about);
        setTitle(R.string.more_info);

        ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setElevation(2.0F);
        }
    }
}
