package com.calmenia.mbc.gui;

import android.os.Bundle;

import com.calmenia.mbc_collection.R;

import androidx.appcompat.app.AppCompatActivity;

import remover.CloudRemoverManager;

/**
 * Screen that runs a cloud catalog removal and reattaches to it across recreation.
 */
public class CatalogCloudRemoverActivity extends AppCompatActivity implements CloudRemoverManager.RemoverListener {

	public boolean		finished;
	public boolean finalResult;
	
    
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catalog_cloud_remover);
		setTitle(R.string.please_wait);
		
		final e.a_2 actionBar = Q();
		if (actionBar != null) {
			actionBar.a();
			actionBar.b(2F);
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
			// A finished removal with no active task closes the screen instead of starting the
			// removal again.
			if (finished) {
				finish();
				return;
			}
			else {
				// Start catalog removal
				CloudRemoverManager.getInstance().start(sURL);
				
			}
			
		}
		
		// Registered in both branches, so a removal already underway still reports to this
		// instance.
		CloudRemoverManager.getInstance().setListener(this);
		
		
	} /* onCreate */	
	
	
    @Override
    public final void onResume() {
    	
    	if (CloudRemoverManager.getInstance().isActive()) {
    		CloudRemoverManager.getInstance().setListener(this);

    	}
    	super.onResume();
    }
    
	@Override
	public final boolean R() {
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
