/*
 * Asks the user to confirm signing out in an AlertDialog and reports the choice to a
 * LogoutActionCallback. OK calls onLogout and Cancel calls onCancel, and each then dismisses the
 * dialog. The callback lives in a plain field set by newInstance or setCallback, so it must be set
 * before either button is pressed.
 */
package com.zenmelor.app.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zenmelor.app.R;

public class LogoutDialog extends DialogFragment {
    /**
     * Not saved in arguments or instance state; it stays null until newInstance or setCallback
     * sets it.
     */
    private LogoutActionCallback callback;

    public static LogoutDialog newInstance(LogoutActionCallback c) {
        LogoutDialog frag = new LogoutDialog();
        frag.setCallback(c);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The AlertDialogCustom style themes the dialog built here.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity(), R.style.AlertDialogCustom);
        alertDialogBuilder.setTitle(R.string.sign_out_dialog_title);
        alertDialogBuilder.setMessage(R.string.sign_out_dialog_message);
        alertDialogBuilder.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The callback runs first, and the dialog is dismissed afterwards.
                        callback.onLogout();
                        d.dismiss();
                    }
                });
        alertDialogBuilder.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (d != null) {
                            // Runs only when the dialog interface is non-null, and then dismisses
                            // it.
                            callback.onCancel();
                            d.dismiss();
                        }
                    }
                });

        return alertDialogBuilder.create();
    }

    public void setCallback(LogoutActionCallback callback) {
        this.callback = callback;
    }

    public LogoutActionCallback getCallback() {
        return callback;
    }

    public interface LogoutActionCallback{
        public void onLogout();
        public void onCancel();
    }
}
