/*
 * Shows the remittance list in a RemittancesFragment inside the layout and menu that
 * DrawerActivity.postCreate sets up, and adds a floating button for creating a remittance. The
 * button opens RemittanceActivity unless ApplicationDataController reports the maximum number of
 * remittances, in which case it shows a Snackbar with the limit label.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.ui.fragments.RemittancesFragment;

/**
 * An activity representing a list of remittances
 */
public class RemittancesActivity extends DrawerActivity implements NavigationView.OnNavigationItemSelectedListener {

    private RemittancesFragment mRemittancesFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.postCreate(R.layout.activity_remittances, R.menu.main);
        // A null bundle means a first start, so the fragment is created and added. On recreation
        // the framework has already restored it, so it is looked up by container id instead of
        // being added a second time.
        if (savedInstanceState == null) {
            mRemittancesFragment = new RemittancesFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.remittanceView, mRemittancesFragment).commit();
        } else {
            mRemittancesFragment = (RemittancesFragment) getSupportFragmentManager().findFragmentById(R.id.remittanceView);
        }


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // assert is skipped unless assertions are enabled, so a layout without this id fails at
        // the setOnClickListener call below.
        assert fab != null;

        final Activity activity = this;
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!ApplicationDataController.getInstance().hasMaxRemittances()) {
                    Intent i = new Intent(activity, RemittanceActivity.class);
                    startActivity(i);
                }else{
                    Snackbar.make(view, R.string.max_number_of_remittance_label, Snackbar.LENGTH_LONG)
                            .setCallback(new Snackbar.Callback(){
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {

                                }
                            }).show();
                }
            }
        });

    }


}
