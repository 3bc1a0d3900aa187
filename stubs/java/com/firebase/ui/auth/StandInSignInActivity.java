// Stand-in for FirebaseUI's sign-in screens (a sign-in service that can't be had here): one e-mail, an
// optional name and a choice among the providers the intent asks for. Views are built in code.
// Signing in makes that account FirebaseAuth's current user and returns RESULT_OK; Back returns
// RESULT_CANCELED.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.List;
import java.util.Locale;

public class StandInSignInActivity extends Activity {
    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.PROVIDERS";
    static final String EXTRA_THEME = "com.firebase.ui.auth.THEME";
    static final String EXTRA_LOGO = "com.firebase.ui.auth.LOGO";
    static final String EXTRA_TOS_URL = "com.firebase.ui.auth.TOS_URL";

    /**
     * The views' ids. The provider buttons in the group carry their provider id ("password",
     * "google.com", ...) as text and tag; the first one starts checked.
     */
    public static final int PROVIDERS_ID = 0x00fa0001;
    public static final int EMAIL_ID = 0x00fa0002;
    public static final int NAME_ID = 0x00fa0003;
    public static final int SIGN_IN_ID = 0x00fa0004;

    private RadioGroup mProviders;
    private EditText mEmail;
    private EditText mName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);

        int logo = getIntent().getIntExtra(EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            logoView.setAdjustViewBounds(true);
            layout.addView(logoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));
        }

        mProviders = new RadioGroup(this);
        mProviders.setId(PROVIDERS_ID);
        List<String> providers = getIntent().getStringArrayListExtra(EXTRA_PROVIDERS);
        for (String provider : providers) {
            RadioButton button = new RadioButton(this);
            button.setText(provider);
            button.setTag(provider);
            mProviders.addView(button);
        }
        mProviders.check(mProviders.getChildAt(0).getId());
        layout.addView(mProviders);

        mEmail = new EditText(this);
        mEmail.setId(EMAIL_ID);
        mEmail.setHint("E-mail");
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(mEmail);

        mName = new EditText(this);
        mName.setId(NAME_ID);
        mName.setHint("Name");
        mName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        layout.addView(mName);

        Button signIn = new Button(this);
        signIn.setId(SIGN_IN_ID);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
        layout.addView(signIn);

        String tosUrl = getIntent().getStringExtra(EXTRA_TOS_URL);
        if (tosUrl != null) {
            TextView tos = new TextView(this);
            tos.setText("Terms of service: " + tosUrl);
            layout.addView(tos);
        }

        setContentView(layout);
    }

    private void signIn() {
        String email = mEmail.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError("Enter a valid e-mail address");
            return;
        }
        String provider = (String) mProviders.findViewById(mProviders.getCheckedRadioButtonId()).getTag();
        // Any address that fits the pattern signs in at once, with no password or provider check,
        // unlike FirebaseUI, whose flows verify the credential with the chosen provider.
        FirebaseAuth.getInstance().signIn(provider, email, mName.getText().toString().trim());
        // The result carries no data intent, unlike FirebaseUI, which returns an IdpResponse as an
        // extra of its result intent.
        setResult(RESULT_OK);
        finish();
    }
}
