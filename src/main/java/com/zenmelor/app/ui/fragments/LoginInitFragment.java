/*
 * Shows the first login screen: terms text rendered from an HTML string resource with tappable
 * links, a sign-in button, and a close button. Sign-in asks the host LoginInitActivity to start
 * login. Close marks the app as used without login and opens TimeLineActivity. ButterKnife.bind
 * wires the two click handlers through LoginInitFragment_ViewBinding.
 */
package com.zenmelor.app.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenmelor.app.R;
import com.zenmelor.app.ui.activities.LoginInitActivity;
import com.zenmelor.app.ui.activities.TimeLineActivity;
import com.zenmelor.app.ui.application.MainApp;

public class LoginInitFragment extends Fragment {

    public static final String TAG = LoginInitFragment.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_init, container, false);
        // Binding must come after inflation, because the binding looks up signInButton and
        // img_btn_close in v.
        ButterKnife.bind(this, v);
        final TextView txtTerms = (TextView) v.findViewById(R.id.lbl_terms);

        txtTerms.setText(Html.fromHtml(getString(R.string.login_init_terms)));
        // Without LinkMovementMethod, the links in the HTML text would not respond to taps.
        txtTerms.setMovementMethod(LinkMovementMethod.getInstance());
        return v;
    }

    /**
     * The cast requires the fragment to be hosted by LoginInitActivity.
     */
    @OnClick(R.id.signInButton)
    void onBtnSigninClick(View view){
        ((LoginInitActivity) getActivity()).initLogin();
    }

    /**
     * The without-login flag is set on MainApp before TimeLineActivity is started.
     */
    @OnClick(R.id.img_btn_close)
    void onBtnCloseClick(View view){
        ((MainApp) getActivity().getApplication()).setWithoutLogin(true);

        // Goto Activity
        Activity activity = getActivity();
        Intent intent = new Intent(activity, TimeLineActivity.class);
        startActivity(intent);
    }
}
