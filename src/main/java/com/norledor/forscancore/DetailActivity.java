/*
 * Hosts a detail screen that, on first creation only, navigates to the item whose id came in the
 * launching intent. The action bar's up button either pops the fragment back stack or, when the
 * stack is empty, falls back to normal back handling.
 */
package com.norledor.forscancore;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

public class DetailActivity extends CoreActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // A non-null saved state means the activity is being restored, so navigateTo runs only on
        // first creation; a missing extra yields id 0.
        if (savedInstanceState == null) {
            navigateTo(getIntent().getLongExtra("item_id", 0), false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            FragmentManager fm = getFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                // backHandler, when set, is told about the back step before the pop.
                if (backHandler != null){
                    backHandler.handleBack();
                }
                fm.popBackStack();
                return true;
            }
            else{
                super.onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
