/*
 * Shows a loading indicator that swaps between a progress bar view and an inner content layout,
 * and local broadcasts drive the swap. Callers send "startLoadingData" or "loadingDataReceived"
 * through setLoadingVisibility or setForcedLoadingVisibility. The receiver built in onCreate maps
 * those actions to setFragmentVisible(true) or setFragmentVisible(false). The receiver is
 * registered only between onResume and onPause, so broadcasts sent while the fragment is paused do
 * not reach it. The static firstTime flag and the static mFragment are shared by every instance in
 * the process.
 */
package com.zenmelor.app.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenmelor.app.R;

public class ProgressFragment extends Fragment {
    /**
     * Argument key whose value is read with getInt and passed to TextView.setText(int), so it must
     * hold a string resource id.
     */
    public static final String PROGRES_LABEL = "progressLabel";
    /**
     * Static, so each newInstance call replaces the value seen by every instance.
     */
    static Fragment mFragment;
    View mProgreesBarView;
    ProgressBar mProgreesBar;
    /**
     * Static and shared by all instances: once setLoadingVisibility clears it, it stays false for
     * every instance until code sets it again.
     */
    protected static boolean firstTime = true;
    private LinearLayout mLinearLayout;
    private TextView mProgreesLabel;
    private Activity mActivity;
    private boolean fragmentAtached = false;

    BroadcastReceiver mRegistrationBroadcastReceiver;


    public void setMyActivity(Activity activity) {
        mActivity = activity;
    }


    public Activity getMyActivity() {
        return mActivity;
    }


    public ProgressFragment() {
    }


    /**
     * The given fragment goes into the static field, not into a field of the new instance.
     */
    public static ProgressFragment newInstance(Fragment fragment) {
        ProgressFragment f = new ProgressFragment();
        f.setCustomFragment(fragment);
        return f;
    }


    protected void setCustomFragment(Fragment fragment) {
        mFragment = fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_progress, container, false);
        mProgreesBarView = v.findViewById(R.id.progressBarView);
        mProgreesBar = (ProgressBar) v.findViewById(R.id.progressBar);
        mLinearLayout = (LinearLayout) v.findViewById(R.id.linearLayout);
        mProgreesLabel = (TextView) v.findViewById(R.id.progressLabel);

        // The label keeps its layout-defined visibility unless this argument is present. If the id
        // does not resolve, setText throws, the error is logged and the label is left as it was.
        if ((getArguments() != null) && getArguments().containsKey(PROGRES_LABEL)) {
            try {
                mProgreesLabel.setText(getArguments().getInt(PROGRES_LABEL));
                mProgreesLabel.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e("ProgressLabelError", e.getMessage());
            }

        }

        return v;
    }


    /**
     * true shows the progress bar view and hides the inner layout, and false does the reverse. The
     * null checks let this run before onCreateView has bound the views.
     */
    public void setFragmentVisible(final boolean visible) {

        try {
            if (visible) {
                if (mProgreesBarView != null) {
                    mProgreesBarView.setVisibility(View.VISIBLE);
                }
                if (mLinearLayout != null) {
                    mLinearLayout.setVisibility(View.GONE);
                }

            } else {
                if (mProgreesBarView != null) {
                    mProgreesBarView.setVisibility(View.GONE);
                }
                if (mLinearLayout != null) {
                    mLinearLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {

            // Retry on the UI thread when called from elsewhere
            Activity activity = getActivity();
            // When the fragment is detached, getActivity() returns null and the toggle is dropped
            // rather than posted.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (visible) {
                            if (mProgreesBarView != null) {
                                mProgreesBarView.setVisibility(View.VISIBLE);
                            }
                            if (mLinearLayout != null) {
                                mLinearLayout.setVisibility(View.GONE);
                            }

                        } else {
                            if (mProgreesBarView != null) {
                                mProgreesBarView.setVisibility(View.GONE);
                            }
                            if (mLinearLayout != null) {
                                mLinearLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }

        }


    }


    protected LinearLayout getInnerLinearLayout() {
        return mLinearLayout;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The receiver is created once here, so the same object can be registered in each onResume
        // and unregistered in each onPause.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {


            @Override
            public void onReceive(Context context, Intent intent) {

                // Only these two actions change visibility, and any other action is ignored.
                if (intent.getAction().equals("startLoadingData")) {
                    setFragmentVisible(true);
                } else if (intent.getAction().equals("loadingDataReceived")) {
                    setFragmentVisible(false);
                }
            }
        };

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void onResume() {

        super.onResume();
        // The receiver is registered once per action with separate filters, and the single
        // unregisterReceiver call in onPause removes both registrations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("startLoadingData"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("loadingDataReceived"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Only the first call across all instances sends a broadcast, and every later call hides the
     * progress bar directly, whatever visible is. For example, a first call with true broadcasts
     * "startLoadingData", and a second call with true runs setFragmentVisible(false).
     */
    public void setLoadingVisibility(boolean visible) {


        if (firstTime) {
            if (visible) {
                Intent startLoadingData = new Intent("startLoadingData");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(startLoadingData);
            } else {
                Intent loadedDataReceived = new Intent("loadingDataReceived");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(loadedDataReceived);
            }

            firstTime = false;
        } else {
            setFragmentVisible(false);
        }

    }

    /**
     * Broadcasts on every call and leaves firstTime unchanged. Every ProgressFragment that is
     * currently resumed receives it, not just this one.
     */
    public void setForcedLoadingVisibility(boolean visible) {


        if (visible) {
            Intent startLoadingData = new Intent("startLoadingData");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(startLoadingData);
        } else {
            Intent loadedDataReceived = new Intent("loadingDataReceived");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(loadedDataReceived);
        }

    }


}
