/*
 * Shows a connection lost screen whose retry button checks the device's active network through
 * ConnectivityManager. When a network is active and connected the hosting activity is finished;
 * otherwise the tap does nothing and the screen stays.
 */
package com.zenmelor.app.ui.fragments;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenmelor.app.R;

public class ConnectionLostFragment extends Fragment {

    private Button mTryNow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_connection_lost, container, false);
        mTryNow = (Button) v.findViewById(R.id.buttonTryNow);
        Activity activity = getActivity();
        mTryNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryConnection();
            }
        });
        return v;
    }

    public void tryConnection(){

        Activity activity = getActivity();
        ConnectivityManager connectivityManager = (ConnectivityManager)
                activity.getSystemService(activity.CONNECTIVITY_SERVICE);
        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts here as
        // disconnected.
        boolean isConnected = active != null && active.isConnected();

        // Close the screen once the network is back
        if (isConnected){
            activity.finish();
        }

    }
}
