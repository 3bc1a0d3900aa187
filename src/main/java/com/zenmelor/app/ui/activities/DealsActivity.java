/*
 * Main deals screen inside the drawer layout: hosts a DealsFragment, offers a button to create an
 * offer, and asks for write access to external storage. The button opens OfferActivity unless
 * ApplicationDataController reports the deal limit is reached, in which case a Snackbar explains
 * the limit. The storage permission outcome is recorded in
 * ApplicationDataController.WRITE_EXTERNAL_STORAGE_ALLOWED, set directly on older Android versions
 * or when already granted, and otherwise set after the permission dialog answers.
 */
package com.zenmelor.app.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.ui.fragments.DealsFragment;

public class DealsActivity extends DrawerActivity implements NavigationView.OnNavigationItemSelectedListener
{
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 601;

    private DealsFragment mDealsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Hands the layout and menu to DrawerActivity after the normal onCreate.
        super.postCreate(R.layout.activity_deals, R.menu.main);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so it is looked up by container id rather than added a second time.
        if (savedInstanceState == null)
        {
            mDealsFragment = new DealsFragment();

            getSupportFragmentManager().beginTransaction().add(R.id.dealsList, mDealsFragment).commit();
        }
        else
        {
            mDealsFragment = (DealsFragment) getSupportFragmentManager().findFragmentById(R.id.dealsList);
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // A Java assert runs only when assertions are enabled.
        assert fab != null;
        // Kept so the click listener can build an Intent, since this inside the listener refers to
        // the listener.
        final Activity activity = this;

        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // New offers are allowed only while the deal limit has not been reached.
                if (!ApplicationDataController.getInstance().hasMaxDeals())
                {
                    Intent intent = new Intent(activity, OfferActivity.class);

                    startActivity(intent);
                }
                else
                {
                    Snackbar
                            .make(view, R.string.max_number_of_deals_label, Snackbar.LENGTH_LONG)
                            .setCallback(new Snackbar.Callback()
                            {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event)
                                {

                                }
                            })
                            .show();
                }
            }
        });

        // Runtime permissions exist from Android M; on earlier versions the permission is granted
        // at install, so the flag is set without asking.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                // The answer arrives later in onRequestPermissionsResult, so the flag is not
                // updated here.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
            else
            {
                ApplicationDataController.getInstance().WRITE_EXTERNAL_STORAGE_ALLOWED = true;
            }
        }
        else
        {
            ApplicationDataController.getInstance().WRITE_EXTERNAL_STORAGE_ALLOWED = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        // Only the storage request code is handled; any other code leaves the flag unchanged.
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    ApplicationDataController.getInstance().WRITE_EXTERNAL_STORAGE_ALLOWED = true;
                }
                else
                {
                    // A denial or cancelled dialog sets the flag to false, so it always reflects
                    // the latest answer.
                    ApplicationDataController.getInstance().WRITE_EXTERNAL_STORAGE_ALLOWED = false;
                }
            }
        }
    }
}
