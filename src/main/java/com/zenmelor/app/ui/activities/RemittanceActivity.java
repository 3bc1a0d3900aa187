/*
 * Hosts a RemittanceFragment whose form is saved with the floating action button. On success it
 * opens the remittance timeline on a first run, or the remittance list otherwise. On failure it
 * enables the button again and shows the error. The up button always returns to the remittance
 * timeline.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.zenmelor.app.R;
import com.zenmelor.app.ui.fragments.RemittanceFragment;

public class RemittanceActivity extends AppCompatActivity {

    /**
     * Same key string as ProfileEditActivity.IS_FIRST_TIME; only its presence is checked.
     */
    public static final String IS_FIRST_TIME = "isFirstTime";
    private RemittanceFragment mRemittanceFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remittance);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A fragment restored after recreation is reused; only a missing one is created and added,
        // so the container never holds two copies.
        mRemittanceFragment = (RemittanceFragment) getSupportFragmentManager().findFragmentById(R.id.remittanceView);
        if (mRemittanceFragment == null) {
            mRemittanceFragment = new RemittanceFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.remittanceView, mRemittanceFragment)
                    .commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        assert fab != null;
        final Activity activity = this;
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Disabled while saving so repeated taps don't start more saves. Only onError
                // enables it again, because success leaves the screen.
                fab.setEnabled(false);
                mRemittanceFragment.saveRemittance(view, new RemittanceFragment.onSaveRemittanceListener() {
                    @Override
                    public void onSuccess() {
                        Intent intent;
                        if(getIntent().hasExtra(IS_FIRST_TIME)){
                            intent = new Intent(activity, TimeLineRemittanceActivity.class);
                        }else{
                            intent = new Intent(activity, RemittancesActivity.class);
                        }
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(String error) {
                        fab.setEnabled(true);
                        // The error text from the fragment is shown as given.
                        Snackbar.make(view, error, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                });
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result;
        switch (item.getItemId()) {
            // Up always opens TimeLineRemittanceActivity and finishes, whatever the first-run
            // extra says.
            case android.R.id.home:
                Intent intent = new Intent(this, TimeLineRemittanceActivity.class);
                startActivity(intent);
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
