/*
 * Drives the first screen: it asks for any missing runtime permissions, shows the legal terms
 * until they are accepted, and starts the data load once both conditions hold.
 * Session.permissionsGranted and Session.isLegalsAccepted are the shared flags. Each of the three
 * places that can start the load (onCreate, the permission result and the OK button) checks the
 * other flag and whether DataLoadManager is already running before calling start(). After
 * starting, the activity registers itself as the callback of the load task. The legal acceptance
 * is stored in the package-named shared preferences, next to the user id.
 */
package com.calmenia.mbc.gui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenia.mbc_collection.R;

import androidx.appcompat.app.AppCompatActivity;

import app.startup.DataLoadManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the legal terms, requests the permissions and starts loading the data.
 */
public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener, DataLoadManager.DataLoadListener {

    //===============================================================================================
    // Class fields
    //===============================================================================================

    //===============================================================================================
    // Members
    //===============================================================================================
    public LinearLayout legalsLayout;
    /**
     * Shown while data loads; hidden while legal terms or permissions are pending.
     */
    public LinearLayout progressLayout;
    /**
     * Made visible when the permission result leaves a required permission denied.
     */
    public TextView     permissionsText;

    //===============================================================================================
    // Life cycle
    //===============================================================================================

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        setTitle(R.string.app_name);

        // Dynamic permissions
        List<String> permissionsNeeded = new ArrayList<>();

        // Each permission not yet granted is added, so the request below asks only for the missing
        // ones.
        int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        permissionCheck = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        permissionCheck = checkSelfPermission(Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }

        // READ_MEDIA_IMAGES exists only from Android 13 (TIRAMISU), so it is checked only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionCheck = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
        }

        boolean hasPermissions = true;
        if (permissionsNeeded.isEmpty() == false){
            final String[] items = new String[permissionsNeeded.size()];
            // The request is asynchronous; its answer arrives in onRequestPermissionsResult, which
            // ignores the request code 1 and checks the permissions again itself.
            this.requestPermissions(permissionsNeeded.toArray(items),1);
            hasPermissions = false;
        }

        // False whenever any permission was missing at this point; only onRequestPermissionsResult
        // sets it back to true.
        Session.permissionsGranted = hasPermissions;

        String id = Session.getIdUser();

        // save the user id in the preference file
        SharedPreferences.Editor ed = Session.appContext.getSharedPreferences(Session.appContext.getPackageName(), Context.MODE_PRIVATE).edit();
        // Stored under idUser in the same package-named preference file that holds the legal
        // acceptance flag.
        ed.putString("idUser", id);
        ed.apply();

        this.legalsLayout   = findViewById(R.id.layout_legals);
        this.progressLayout = findViewById(R.id.layout_ProgresBarWelcome);

        TextView tvBtnOk     = findViewById(R.id.tv_btn_legals_ok);
        TextView tvBtnQuit = findViewById(R.id.tv_btn_legals_quit);
        TextView tvBtnAccess = findViewById(R.id.tv_btn_legals_access);
        // permissions refusal message
        this.permissionsText = findViewById(R.id.tv_accept_permissions);

        tvBtnOk.setOnClickListener(this);

        tvBtnQuit.setOnClickListener(this);

        tvBtnAccess.setOnClickListener(this);

        Session.initialize();

        SharedPreferences preferences = Session.appContext.getSharedPreferences(Session.appContext.getPackageName(), Context.MODE_PRIVATE);
        // Defaults to false when the key is absent, so the legal terms are shown until the OK
        // button saves the flag.
        Session.isLegalsAccepted = preferences.getBoolean("_isLegalsAcccepted", false);

        // With terms already accepted, the progress panel replaces them; it is hidden again when
        // permissions are still missing.
        if (Session.isLegalsAccepted)
        {
            this.progressLayout.setVisibility(View.VISIBLE);
            this.legalsLayout.setVisibility(View.GONE);

            if (Session.permissionsGranted)
            {
                // isRunning() prevents a second start when the activity is created again during a
                // load.
                if (!(DataLoadManager.getInstance().isRunning()))
                {
                    DataLoadManager.getInstance().start();
                }
                // The listener is set on the load this activity starts and on one already
                // running, so a recreated activity gets its end.
                DataLoadManager.getInstance().task.callback = this;
            }
            else
            {
                // need permissions
                this.progressLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            // legals not accepted yet
            this.progressLayout.setVisibility(View.GONE);
            this.legalsLayout.setVisibility(View.VISIBLE);

        }

    }


    //===============================================================================================
    // Rights on version Android >= 6
    //===============================================================================================
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean hasCameraPermission = false;
        boolean hasWriteStoragePermission = false;
        boolean hasReadStoragePermission = false;
        boolean hasReadMediaImages = false;

        // Grants are read back with checkSelfPermission rather than from grantResults, so the
        // outcome covers every permission, including ones granted before this request.
        hasCameraPermission       = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        hasReadStoragePermission  = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
             hasReadMediaImages = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) ==
                     PackageManager.PERMISSION_GRANTED;

            // From Android 13, only media images and camera decide the outcome; the two storage
            // results do not affect this branch.
            if (     hasReadMediaImages
                  && hasCameraPermission) {
                Session.permissionsGranted = true;
                // the progress panel hidden while the permissions were asked shows again
                if (Session.isLegalsAccepted) this.progressLayout.setVisibility(View.VISIBLE);

                // start, once the legal terms are accepted
                if (Session.isLegalsAccepted && !(DataLoadManager.getInstance().isRunning())) {
                    DataLoadManager.getInstance().start();
                    // The callback is set only when this branch starts the load.
                    DataLoadManager.getInstance().task.callback = this;
                }
            } else {
                this.permissionsText.setVisibility(View.VISIBLE);
                this.progressLayout.setVisibility(View.GONE);
            }

        } else {
            // Before Android 13, write storage, read storage and camera must all be granted.
            if (!hasWriteStoragePermission || !hasReadStoragePermission || !hasCameraPermission) {
                this.permissionsText.setVisibility(View.VISIBLE);
                this.progressLayout.setVisibility(View.GONE);
            } else {
                Session.permissionsGranted = true;
                // the progress panel hidden while the permissions were asked shows again
                if (Session.isLegalsAccepted) this.progressLayout.setVisibility(View.VISIBLE);

                // start, once the legal terms are accepted
                if (Session.isLegalsAccepted && !(DataLoadManager.getInstance().isRunning())) {
                    DataLoadManager.getInstance().start();
                    DataLoadManager.getInstance().task.callback = this;
                }
            }
        }
    }

    //===============================================================================================
    // Legals buttons
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.tv_btn_legals_ok) {
            // OK only shows a warning toast until the agreement box is ticked.
            if (((CheckBox) findViewById(R.id.checkBoxAgreeLegals)).isChecked()) {
                this.progressLayout.setVisibility(View.VISIBLE);
                this.legalsLayout.setVisibility(View.GONE);

                // update and save preferences
                Session.isLegalsAccepted = true;
                SharedPreferences.Editor ed = Session.appContext.getSharedPreferences(Session.appContext.getPackageName(), Context.MODE_PRIVATE).edit();
                // apply() writes the flag in the background; the in-memory Session flag is what
                // the permission callback reads.
                ed.putBoolean("_isLegalsAcccepted", true);
                ed.apply();
                Session.isLegalsAccepted = true;

                // start data loading when
                // - permissions are granted
                // - the task is not already started
                if ( Session.permissionsGranted)
                {
                    // If permissions are still pending, the load is left to
                    // onRequestPermissionsResult, which starts it once they are granted and the
                    // terms are accepted.
                    if (!(DataLoadManager.getInstance().isRunning()))
                    {
                        DataLoadManager.getInstance().start();
                        DataLoadManager.getInstance().task.callback = this;
                    }
                }
            } else {
                Toast.makeText(Session.appContext, R.string.warning_legals, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.tv_btn_legals_quit) {
            finish();

        } else if (id == R.id.tv_btn_legals_access) {
            // Opens the full legal text on top of this screen.
            startActivity(new Intent(this, LegalsActivity.class));

        }

    }


}
