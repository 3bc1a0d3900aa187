/*
 * Shows a connection-lost screen through ConnectionLostFragment and keeps the user on it until
 * connectivity returns. The up button and the back key both call the fragment's tryConnection
 * instead of leaving. The activity closes itself when ConnectionHelper reports a connection on
 * resume, or when it gets a new intent whose "Close" extra is true.
 */
package com.zenmelor.app.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.zenmelor.app.R;
import com.zenmelor.app.helpers.ConnectionHelper;
import com.zenmelor.app.ui.application.MainApp;
import com.zenmelor.app.ui.fragments.ConnectionLostFragment;

public class ConnectionLostActivity extends AppCoreActivity {

    private ConnectionLostFragment mConnectionLostFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_lost);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The restored fragment is reused after recreation, so a second fragment is not added to
        // the same container.
        mConnectionLostFragment = (ConnectionLostFragment) getSupportFragmentManager().findFragmentById(R.id.connectionLostView);
        if (mConnectionLostFragment == null) {
            mConnectionLostFragment = new ConnectionLostFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.connectionLostView, mConnectionLostFragment).commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //To hide the action bar shadow
        getSupportActionBar().setElevation(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up does not navigate away; it retries the connection through the fragment.
        if (item.getItemId() == android.R.id.home) {
            mConnectionLostFragment.tryConnection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MainApp.activityResumed();

        // Closes this screen as soon as a connection exists on return, so it never stays up while
        // online.
        if(ConnectionHelper.isConnected(this)) {
            finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //prevent mutiple back click
        if (Integer.parseInt(Build.VERSION.SDK) > 5
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Log.d("CDA", "onKeyDown Called");
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back retries the connection instead of finishing, so the user cannot leave this screen while
     * offline.
     */
    @Override
    public void onBackPressed() {
        Log.d("CDA", "onBackPressed Called");
        mConnectionLostFragment.tryConnection();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent carrying Close=true finishes this instance, which lets other code dismiss
        // the screen.
        if (intent.getBooleanExtra("Close", false)) {
            finish();
        }
    }
}
