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
import com.zenmelor.app.ui.fragments.OfferFragment;

/**
 * Form for a new deal, or for the deal named by a "TransactionId" extra, hosted in OfferFragment.
 * A successful save leads to TimeLineActivity on a first run and to DealsActivity otherwise.
 */
public class OfferActivity extends AppCompatActivity {

    private static final String IS_FIRST_TIME = "isFirstTime";
    private OfferFragment mOfferFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (savedInstanceState == null) {
            mOfferFragment = new OfferFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.offerView, mOfferFragment)
                    .commit();
        } else {
            // After recreation the fragment manager restores the existing fragment with its input.
            mOfferFragment = (OfferFragment) getSupportFragmentManager().findFragmentById(R.id.offerView);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        assert fab != null;
        final Activity activity = this;
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Disabled while the save runs so repeated taps do not submit the same deal twice.
                // An incomplete form re-enables it inside the fragment, an error here.
                fab.setEnabled(false);
                mOfferFragment.saveDeal(view, new OfferFragment.onSaveDealListener() {
                    @Override
                    public void onSuccess() {
                        Intent intent;
                        // Only the presence of the extra matters, not its value.
                        if (getIntent().hasExtra(IS_FIRST_TIME)) {
                            intent = new Intent(activity, TimeLineActivity.class);
                        } else {
                            intent = new Intent(activity, DealsActivity.class);
                        }
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(String error) {
                        fab.setEnabled(true);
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
            // Up always opens TimeLineActivity and finishes this screen, whichever screen opened
            // it.
            case android.R.id.home:
                Intent intent = new Intent(this, TimeLineActivity.class);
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
