package com.zenmelor.app.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zenmelor.app.R;
import com.zenmelor.app.ui.fragments.CalcFragment;

/**
 * Currency calculator, hosted in CalcFragment. The fragment's own button creates a deal from the
 * chosen pair and then closes this screen.
 */
public class CalcActivity extends AppCompatActivity {

    private CalcFragment mCalcFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calc);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (savedInstanceState == null) {
            mCalcFragment = new CalcFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.calcView, mCalcFragment)
                    .commit();
        } else {
            // After recreation the fragment manager restores the existing fragment with its input.
            mCalcFragment = (CalcFragment) getSupportFragmentManager().findFragmentById(R.id.calcView);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back to the screen that opened the calculator.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
