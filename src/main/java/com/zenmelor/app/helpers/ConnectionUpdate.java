package com.zenmelor.app.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenmelor.app.ui.activities.ConnectionLostActivity;
import com.zenmelor.app.ui.application.MainApp;

/**
 * Opens ConnectionLostActivity when connectivity changes, but only while an app activity is
 * visible.
 */
public class ConnectionUpdate extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent receivedIntent) {

        if(MainApp.isActivityVisible()){

            // NEW_TASK is required because a receiver's context is not an Activity. When the
            // connection is lost, the screen is reused if on top.
            if(!ConnectionHelper.isConnected(context)){
                Intent intent = new Intent(context, ConnectionLostActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            } else {
                // When the connection is back, the same screen is started again without the Close
                // extra.
                Intent intent = new Intent(context, ConnectionLostActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

}
