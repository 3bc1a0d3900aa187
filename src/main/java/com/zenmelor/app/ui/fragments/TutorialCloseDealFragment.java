/*
 * A static tutorial page that only inflates its layout.
 */
package com.zenmelor.app.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmelor.app.R;

public class TutorialCloseDealFragment extends Fragment {

    /**
     * Passing false leaves attaching the view to the fragment manager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tutorial_close_deal, container, false);
    }

}
