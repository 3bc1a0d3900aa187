/*
 * Shows a tutorial dialog whose accept button reports to an optional callback and then dismisses
 * the dialog. onCreateView inflates and binds the layout. onStart stretches the window to most of
 * the display width each time the fragment starts. The host must supply the callback through
 * setCallback after creating the dialog, because it is held only in a field and is not saved with
 * the fragment.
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

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenmelor.app.R;

public class ProfilePhotoTutorialDialog extends DialogFragment {

    /**
     * Fraction of the display width the dialog takes: on a 1080-pixel-wide display the window
     * becomes 1080 * 0.95 = 1026 pixels wide.
     */
    private static final double DIALOG_WINDOW_WIDTH = 0.95;


    private ProfilePhotoDialogAction callback;

    /**
     * Callback invoked when the user presses the dialog's accept button.
     */
    public interface ProfilePhotoDialogAction {
        void onButtonClicked();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_photos_alert_dialog, container, false);
        getDialog().setTitle("Simple Dialog");

        // Binding links btn_accept to onBtnLoginClick; without it the button has no click handler.
        ButterKnife.bind(this, rootView);

        return rootView;
    }

    public void setCallback(ProfilePhotoDialogAction callback) {
        this.callback = callback;
    }

    @OnClick(R.id.btn_accept)
    void onBtnLoginClick(View view) {

        // callback is null when the system recreated the dialog, because setCallback is not
        // called again then.
        if (callback != null) {
            callback.onButtonClicked();
        }
        closeDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the width is worked out again from the current display size
        // after a rotation.
        setDialogWindowWidth(DIALOG_WINDOW_WIDTH);
    }

    @SuppressWarnings("deprecation")
    private void setDialogWindowWidth(double smallDimension) {

        Window window = getDialog().getWindow();
        Point size = new Point();

        if (window != null) {
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getSize(size);

            int maxWidth = size.x;
            // Height stays WRAP_CONTENT, and the cast drops the fraction: 1081 * 0.95 = 1026.95
            // becomes 1026.
            window.setLayout((int) (maxWidth * smallDimension), ViewGroup.LayoutParams.WRAP_CONTENT);

            window.setGravity(Gravity.CENTER);
        }
    }

    public void closeDialog() {
        // Only a dialog that is still showing is dismissed.
        if (getDialog().isShowing()) {
            getDialog().dismiss();
        }
    }
}
