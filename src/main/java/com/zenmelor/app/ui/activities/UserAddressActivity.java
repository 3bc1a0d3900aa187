package com.zenmelor.app.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zenmelor.app.R;
import com.zenmelor.app.ui.fragments.UserAddressFragment;

/**
 * Address search for the profile editor, hosted in UserAddressFragment. Picking an address stores
 * it in MainApp and closes this screen with result code 1. Up closes it without a result.
 */
public class UserAddressActivity extends AppCompatActivity {

    private UserAddressFragment mUserAddressFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_address);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (savedInstanceState == null) {
            mUserAddressFragment = new UserAddressFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.userAddressView, mUserAddressFragment)
                    .commit();
        } else {
            // After recreation the fragment manager restores the existing fragment with its input.
            mUserAddressFragment = (UserAddressFragment) getSupportFragmentManager().findFragmentById(R.id.userAddressView);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
