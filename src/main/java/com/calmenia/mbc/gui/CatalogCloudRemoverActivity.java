/*
 * Unpublishes a catalog through the CloudRemoverManager singleton and closes when it reports back.
 * onCreate starts removal of the intent's URL only when no removal is active and the saved state
 * does not show a finished run. In every case where the screen stays open it registers itself as
 * listener, so a recreated screen picks up a running removal. onRemoverFinished records the
 * outcome, shows a toast and returns RESULT_OK.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.widget.Toast;

import com.calmenia.mbc_collection.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import remover.CloudRemoverManager;

public class CatalogCloudRemoverActivity extends AppCompatActivity implements CloudRemoverManager.RemoverListener {

	/**
	 * Saved with finalResult across recreation so a screen rebuilt after completion closes instead
	 * of removing again.
	 */
	public boolean		finished;
	public boolean finalResult;
	
    
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catalog_cloud_remover);
		setTitle(R.string.please_wait);
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setElevation(2F);
		}		
		
		finished = false;
		
        finalResult = false;
		
		// Fetch all necessary data
		final String sURL = getIntent().getStringExtra("com.calmenia.mbc.URL");

		
		// Restore saved state
		if (savedInstanceState != null) {
			finalResult = savedInstanceState.getBoolean("bFinalResult");
			finished = savedInstanceState.getBoolean("isFinished");
		}		
		
		// Catalog remover already underway
		if (CloudRemoverManager.getInstance().isActive()) {
			
		}
		else{
			// Restored finished state with no active removal: the work is done, so the screen
			// closes without starting another run.
			if (finished) {
				finish();
				return;
			}
			else {
				// Start catalog removal
				CloudRemoverManager.getInstance().start(sURL);
				
			}
			
		}
		
		CloudRemoverManager.getInstance().setListener(this);
		
		
	} /* onCreate */	
	
	
	@Override
	public final void onRemoverFinished(boolean success) {
		finished = true;
		finalResult = success;
		Toast.makeText(getApplicationContext(), getString(success ? R.string.catalog_unpublished : R.string.catalog_not_unpublished), Toast.LENGTH_LONG).show();
		// The list screen refreshes itself when this result comes back
		setResult(RESULT_OK);
		finish();
	}

    @Override
    public final void onResume() {
    	
    	if (CloudRemoverManager.getInstance().isActive()) {
    		CloudRemoverManager.getInstance().setListener(this);

    	}
    	super.onResume();
    }
    
	@Override
	public final boolean onSupportNavigateUp() {
		finish();
		return true;
	}	    
		
	
	@Override
	public final void onSaveInstanceState(final Bundle savedInstanceState)
	{
	// Save the current state
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("bFinalResult", this.finalResult);
		savedInstanceState.putBoolean("isFinished", this.finished);
		
	} /* onSaveInstanceState */


}
