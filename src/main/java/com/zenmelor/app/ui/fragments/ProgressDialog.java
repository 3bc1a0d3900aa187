/*
 * Loading dialog that sets its title from resources when its view is created and resizes its
 * window in onStart, once the window exists.
 */
package com.zenmelor.app.ui.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zenmelor.app.R;

/**
 * Non-cancelable loading dialog whose window is widened to a fraction of the screen width.
 */
public class ProgressDialog extends DialogFragment {

    /**
     * Fraction of the display width. On a display 1080 pixels wide, the window becomes (int)(1080
     * * 0.8) = 864 pixels wide.
     */
    private static final double DIALOG_WINDOW_WIDTH = 0.8;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        //Setting up visual stuff
        View rootView = inflater.inflate( R.layout.progress_alert_dialog, container, false );
        getDialog().setTitle(getString(R.string.progress_dialog_loading));
        setCancelable(false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        setDialogWindowWidth(DIALOG_WINDOW_WIDTH); //We must set the width once the dialog is created (using onStart)
    }

    private void setDialogWindowWidth(double width) {
        // Both the dialog and its window are checked; if either is missing, the size is left
        // unchanged.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            Point size = new Point();
            if (window != null) {
                WindowManager windowManager = window.getWindowManager();

                Display display = windowManager.getDefaultDisplay();
                display.getSize(size);

                int maxWidth = size.x;

                // Width is the fraction of the display width, height wraps the content, and the
                // window is centred.
                window.setLayout((int) (maxWidth * width), ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
            }
        }
    }
}
