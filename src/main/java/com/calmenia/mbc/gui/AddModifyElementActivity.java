/*
 * Hosts one edit or move of a catalog, sublevel or object, chosen by an action string from the
 * intent. onCreate reads the references and names from the extras and shows only the widgets that
 * action needs: name and icon, name alone, a sublevel list, or name, description and ten parameter
 * fields. Validation, or a tap in the move list, hands every value to MoveController.startMove and
 * registers this screen as the task's listener, so onTaskCompleted can return RESULT_OK and close
 * it.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.catalog.ObjectRecord;
import app.catalog.SublevelRecord;
import app.catalog.ui.SublevelSelectorAdapter;
import app.dialogs.AddElementEnterKeyListener;
import app.dialogs.EnterKeyDispatcher;
import app.files.FileUtils;
import app.move.tasks.MoveController;

import com.calmenia.mbc_collection.R;

import java.util.Arrays;

/**
 * Creates or modifies a catalog (name and icon), a sublevel (name) or an object (name, description
 * and parameters), duplicates an object, or moves it to another sublevel of its catalog, as the
 * extra MESSAGE_MODIFY_OR_CREATE says. The change runs in the MoveController's CatalogChangeTask;
 * the screen closes when it is done.
 */
public class AddModifyElementActivity extends AppCompatActivity implements MoveController.MoveListener {

    /** The actions, in the order of the titles in R.array.add_modify_element_titles. */
    public static final String[] ACTIONS = {"CREATE_CATALOG", "MODIFY_CATALOG", "CREATE_SUBLEVEL", "MODIFY_SUBLEVEL",
            "CREATE_OBJECT", "MODIFY_OBJECT", "DUPLICATE_OBJECT", "MOVE_OBJECT"};

    /**
     * Index into Session.iconFiles. It starts at 0, so a catalog whose icon file is not found
     * there shows the first icon.
     */
    public int selectedIconIndex;
    public ImageView iconImageView;
    public EditText nameText;
    public EditText descriptionText;
    /**
     * Filled only for the object actions; for catalogs, sublevels and moves the ten entries stay
     * null.
     */
    public final EditText[] paramTexts = new EditText[10];

    public String action;
    public String catalogRef;
    public String catalogName;
    public String catalogIconFilename;
    public String sublevelRef;
    public String sublevelName;
    public String objectRef;

    /** Returns from SelectIconActivity with the index of the chosen icon in Session.iconFiles. */
    public final ActivityResultLauncher<Intent> iconLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent data = result.getData();
                if (data != null && result.getResultCode() == RESULT_OK) {
                    // A missing index falls back to 0, the first icon.
                    selectedIconIndex = data.getIntExtra("result_selecticonactivity_selected_icon_index", 0);
                    showIcon();
                }
            });

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_modify_element);

        Intent intent = getIntent();
        action = intent.getStringExtra("com.calmenia.mbc.MESSAGE_MODIFY_OR_CREATE");
        catalogRef = intent.getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_REF");
        catalogName = intent.getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME");
        catalogIconFilename = intent.getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_ICON_FILENAME");
        sublevelRef = intent.getStringExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_REF");
        sublevelName = intent.getStringExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_NAME");
        objectRef = intent.getStringExtra("com.calmenia.mbc.MESSAGE_OBJECT_REF");

        // The title is the entry at the action's position in ACTIONS. For example, "MOVE_OBJECT"
        // is at index 7, so the eighth title of the array is used.
        setTitle(getResources().getStringArray(R.array.add_modify_element_titles)[Arrays.asList(ACTIONS).indexOf(action)]);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(2.0F);
        }

        // The parameter names of the catalog (the default ones for a new catalog)
        Session.loadCatalogParamsByReference(catalogRef);

        iconImageView = findViewById(R.id.iv_icon);
        nameText = findViewById(R.id.edt_name);
        // The Enter key on the name field is routed through AddElementEnterKeyListener.
        nameText.setOnKeyListener(new AddElementEnterKeyListener(this));

        // The branches go by suffix: CREATE_CATALOG and MODIFY_CATALOG end in "_CATALOG", the two
        // sublevel actions in "_SUBLEVEL". MOVE_OBJECT has its own branch, and the create, modify
        // and duplicate object actions fall through to the last one.
        if (action.endsWith("_CATALOG")) {
            nameText.setText(catalogName);
            // The loop has no break, so if several icon files share the catalog's filename, the
            // last one wins.
            for (int i = 0; i < Session.iconFiles.length; i++) {
                if (Session.iconFiles[i].getName().equals(catalogIconFilename)) {
                    selectedIconIndex = i;
                }
            }
            iconImageView.setVisibility(View.VISIBLE);
            showIcon();
            iconImageView.setOnClickListener(v -> iconLauncher.launch(new Intent(this, SelectIconActivity.class)));
        } else if (action.endsWith("_SUBLEVEL")) {
            nameText.setText(sublevelName);
        } else if (action.equals("MOVE_OBJECT")) {
            // The other sublevels of the catalog, one of which receives the object
            nameText.setVisibility(View.GONE);
            SublevelSelectorAdapter adapter = new SublevelSelectorAdapter(this);
            ListView list = findViewById(android.R.id.list);
            list.setVisibility(View.VISIBLE);
            list.setAdapter(adapter);
            adapter.setItems(SublevelRecord.findByCatalog(catalogRef));
            list.setOnItemClickListener((parent, view, position, id) -> {
                SublevelRecord target = adapter.getItem(position);
                // The task takes the target sublevel, the object and the source sublevel in these places
                MoveController.getInstance().startMove(action, target.reference, target.sublevelName, catalogIconFilename,
                        objectRef, sublevelName, sublevelRef, 0, "", "", "", "", "", "", "", "", "", "", "", "", "", "");
                // Attaching to the task just stored in the controller is what lets onTaskCompleted
                // close this screen.
                MoveController.getInstance().task.listener = this;
            });
        } else {
            findViewById(R.id.ll_object).setVisibility(View.VISIBLE);
            descriptionText = findViewById(R.id.edt_description);
            LinearLayout paramsLayout = findViewById(R.id.ll_params);
            // Ten fields are always built, and each hint comes from Session.paramNames as loaded
            // for this catalog a few lines above.
            for (int i = 0; i < 10; i++) {
                paramTexts[i] = new EditText(this);
                paramTexts[i].setHint(Session.paramNames[i]);
                paramsLayout.addView(paramTexts[i]);
            }
            paramTexts[9].setOnKeyListener(new EnterKeyDispatcher(0, this));
            if (!action.equals("CREATE_OBJECT")) {
                // Modify and duplicate both prefill from the stored object, and take the first
                // record with this reference. At least one record must exist.
                ObjectRecord object = ObjectRecord.getByObjectReference(objectRef).get(0);
                nameText.setText(object.name);
                descriptionText.setText(object.description);
                String[] params = {object.param01, object.param02, object.param03, object.param04, object.param05,
                        object.param06, object.param07, object.param08, object.param09, object.param10};
                for (int i = 0; i < 10; i++) {
                    paramTexts[i].setText(params[i]);
                }
            }
        }
    }

    public final void showIcon() {
        // Reads the current selectedIconIndex, so it must be a valid position in
        // Session.iconFiles.
        iconImageView.setImageBitmap(FileUtils.decodeSampledBitmap(100, 100, Session.iconFiles[selectedIconIndex].getAbsolutePath()));
    }

    /**
     * Validates the screen: an empty name is refused, otherwise the change starts.
     */
    public final void onEnterPressed() {
        // The name is trimmed first, so a name of spaces only counts as empty and is refused.
        String name = nameText.getText().toString().trim();
        if (name.length() == 0) {
            Toast.makeText(getApplicationContext(), R.string.name_is_empty, Toast.LENGTH_LONG).show();
            return;
        }
        String description = "";
        String[] params = new String[10];
        Arrays.fill(params, "");
        // descriptionText is set only in the object branch. For catalog and sublevel actions, the
        // description and all ten parameters go to the task as "".
        if (descriptionText != null) {
            description = descriptionText.getText().toString();
            for (int i = 0; i < 10; i++) {
                params[i] = paramTexts[i].getText().toString();
            }
        }
        // The object reference goes where MODIFY_OBJECT reads it; the name serves as the new
        // catalog, sublevel or object name
        MoveController.getInstance().startMove(action, catalogRef, catalogName, catalogIconFilename, sublevelRef,
                sublevelName, objectRef, selectedIconIndex, name, name, name, description, params[0], params[1],
                params[2], params[3], params[4], params[5], params[6], params[7], params[8], params[9]);
        // Set right after startMove, on the task that call created, so this screen is the one told
        // when it completes.
        MoveController.getInstance().task.listener = this;
    }

    @Override
    public final void onTaskCompleted() {
        // RESULT_OK tells the calling screen that a change was made.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The validate item is left out for moves, because a move starts from the sublevel list
        // instead.
        if (!action.equals("MOVE_OBJECT")) {
            getMenuInflater().inflate(R.menu.validate_actions, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_validate_id) {
            onEnterPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // Up closes the screen without starting any change.
        finish();
        return true;
    }
}
