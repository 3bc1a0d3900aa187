package com.zenmelor.app.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmelor.app.R;

/**
 * First page of the verification slides. It only inflates fragment_verification_initial, which
 * introduces the verifications on the next pages, and leaves attaching the view to the container.
 */
public class VerificationInitialFragment extends Fragment {

    public VerificationInitialFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_verification_initial, container, false);
    }

}
