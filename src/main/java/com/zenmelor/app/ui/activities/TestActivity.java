/*
 * Makes sure a Firebase user is signed in, then routes on the loaded profile while a progress
 * fragment is on screen. With no current user it launches the FirebaseUI sign-in flow and picks up
 * again in onActivityResult; with one it calls initSession directly. initSession loads the session
 * through FirebaseSession and saves the instance-id token when there is one. It then opens
 * TimeLineActivity for a complete, non-deleted profile or ProfileEditActivity otherwise, and a
 * user error falls back to MainActivity. The remaining private methods each call a controller with
 * fixed keys and only log what comes back.
 */
package com.zenmelor.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.CountryController;
import com.zenmelor.app.controllers.CurrencyController;
import com.zenmelor.app.controllers.StatusController;
import com.zenmelor.app.controllers.TransactionController;
import com.zenmelor.app.controllers.UserController;
import com.zenmelor.app.helpers.FirebaseSession;
import com.zenmelor.app.model.Country;
import com.zenmelor.app.model.Currency;
import com.zenmelor.app.model.Status;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.fragments.ProgressFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class TestActivity extends AppCompatActivity {

    private static final String TAG = TestActivity.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult when the sign-in flow starts.
     */
    private static final int RC_SIGN_IN = 9001;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        //load session
        checkUserSession();
        // The progress fragment fills R.id.progressView while sign-in or the session load is
        // pending; initSession's callback later replaces this screen.
        ProgressFragment mProgressFragment = new ProgressFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.progressView, mProgressFragment).commit();


    }

    private void checkUserSession() {

        // check if the user is already signed in
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // FirebaseAuth keeps the signed-in user across launches, so the sign-in UI appears only
        // when none is cached. The builder sets the app's theme, logo and terms link, and offers
        // email and two identity providers.
        if (user == null) {


            // not signed in; start signIn Activity
            startActivityForResult(
                    AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setTheme(R.style.SessionTheme)
                            .setLogo(R.drawable.logo_zenmelor)
                            .setTosUrl("http://www.app.example/terminos")
                            .setAvailableProviders(Arrays.asList(
                                    new AuthUI.IdpConfig.Builder(AuthUI.EMAIL_PROVIDER).build(),
                                    new AuthUI.IdpConfig.Builder(AuthUI.GOOGLE_PROVIDER).build(),
                                    new AuthUI.IdpConfig.Builder(AuthUI.FACEBOOK_PROVIDER).build())).build(),
                    RC_SIGN_IN);
        } else {

            // signed in user
            initSession();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK starts the session. A cancelled or failed sign-in does nothing, so the
        // progress screen stays up.
        if (resultCode == RESULT_OK) {
            initSession();
        }
    }

    private void initSession() {
        FirebaseSession.initSession(new FirebaseSession.OnSessionListener() {
            @Override
            public void onSuccess(User user) {

                Intent i;

                // Both conditions must hold for the timeline; for example, a complete profile
                // flagged as deleted still goes to ProfileEditActivity.
                if (user.isProfileComplete() && !user.isDelete()){
                    i = new Intent(getBaseContext(), TimeLineActivity.class);
                } else{
                    i = new Intent(getBaseContext(), ProfileEditActivity.class);
                }

                // getToken returns null until an instance id has been generated, so the token is
                // saved only when present; the next activity starts either way.
                String id = FirebaseInstanceId.getInstance().getToken();
                if (id != null) {
                    ApplicationDataController.getInstance().saveTokenForUser(id);
                }

                startActivity(i);
                // finish drops this screen from the back stack, so Back from the next screen does
                // not come back here.
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                // A general session error is only logged; no activity starts and this screen stays
                // open.
                Log.d(TAG, errorMessage);
            }

            @Override
            public void onUserError(String errorMessage, User user) {
                // A user error routes to MainActivity and closes this screen; the User argument is
                // not used here.
                Log.d(TAG, errorMessage);
                startActivity(new Intent(getBaseContext(), MainActivity.class));
                finish();
            }
        });
    }

    /**
     * Exercises four TransactionController queries with fixed keys and logs each result. One
     * fetches a single transaction, one a list for a key and one the offers for that key. The last
     * searches offers matching a probe transaction.
     */
    private void testTransaction() {
        //-KIZn781b7cjAjHehtwh
        TransactionController.getTransaction("-KIZn781b7cjAjHehtwh", new TransactionController.onGetTransactionListener() {
            @Override
            public void onGetTransactionEvent(Transaction transaction) {
                Log.d("testTransaction ", "Transaction " + transaction.toString());
            }

            @Override
            public void onGetTransactionError(String message) {
                Log.d("testTransaction ", "error " + message);
            }
        });


        //-KIZ_iEKkZhF_dWcCaN_
        TransactionController.getTransactions("-KIZ_iEKkZhF_dWcCaN_", new TransactionController.onGetTransactionListListener() {
            @Override
            public void onGetTransactionListEvent(ArrayList<Transaction> transactions) {
                Log.d("getTransactions", "El numero de transactiones es " + transactions.size());
            }

            @Override
            public void onGetTransactionListError(String message) {
                Log.d("getTransactions ", "error " + message);
            }
        });

        TransactionController.searchOffers("-KIZ_iEKkZhF_dWcCaN_", new TransactionController.onGetTransactionListListener() {
            @Override
            public void onGetTransactionListEvent(ArrayList<Transaction> transactions) {
                Log.d("getTransactions", "El numero de ofertas disponibles es " + transactions.size());
            }

            @Override
            public void onGetTransactionListError(String message) {
                Log.d("getTransactions ", "error " + message);
            }
        });


        // The probe sets only the creator, the status and the two currencies: it offers COP, needs
        // USD and carries status short name "PE" for searchSpecificOffers.
        Transaction transaction = new Transaction();
        User u = new User("-KIZ_iEKkZhF_dWcCaN_");
        transaction.setCreatedBy(u);
        Currency currencyOffered = new Currency();
        currencyOffered.setIso("COP");
        Currency currencyNeeded = new Currency();
        currencyNeeded.setIso("USD");
        Status status = new Status();
        status.setShortName("PE");

        transaction.setStatus(status);
        transaction.setCurrencyNeeded(currencyNeeded);
        transaction.setCurrencyOffered(currencyOffered);

        TransactionController.searchSpecificOffers(transaction, new TransactionController.onGetTransactionListListener() {
            @Override
            public void onGetTransactionListEvent(ArrayList<Transaction> transactions) {
                Log.d("searchSpecificOffers", "El numero de ofertas espefificas disponibles es " + transactions.size());
            }

            @Override
            public void onGetTransactionListError(String message) {
                Log.d("searchSpecificOffers ", "error " + message);
            }
        });

    }

    /**
     * Fetches two users by key and one by e-mail through UserController, logging each user's
     * toString or the error message.
     */
    private void testGetUser() {
        UserController.getUser("-KGsIC73W1VTkJ4nwbwi", new UserController.onGetUserListener() {
            @Override
            public void onGetUserEvent(User user) {
                Log.d("testGetUser ", "Usuario " + user.toString());
            }

            @Override
            public void onGetUserError(String message) {
                Log.d("testGetUser ", "error " + message);
            }
        });

        UserController.getUser("-KGsIC6crohggn9wqWjd", new UserController.onGetUserListener() {
            @Override
            public void onGetUserEvent(User user) {
                Log.d("testGetUser - 2 ", "Usuario " + user.toString());
            }

            @Override
            public void onGetUserError(String message) {
                Log.d("testGetUser- 2 ", "error " + message);
            }
        });

        UserController.getByEmail("test.user@mail.example", new UserController.onGetUserListener() {
            @Override
            public void onGetUserEvent(User user) {
                Log.d("testGetUser-getByEmail ", "Usuario " + user.toString());
            }

            @Override
            public void onGetUserError(String message) {
                Log.d("testGetUser-getByEmail ", "error " + message);
            }
        });
    }



    /**
     * Loads the status list and logs only how many came back, or the error message.
     */
    private void  testStatus(){
        StatusController.getStatues(new StatusController.onGetStatuesListListener() {
            @Override
            public void onGetStatuesListEvent(ArrayList<Status> status) {
                Log.d("testStatus", "El número de estados es " + status.size());
            }

            @Override
            public void onGetStatuesListError(String message) {
                Log.d("testStatus", "getStatus " + message);
            }
        });
    }

    /**
     * Loads the country list and logs only its size, or the error message.
     */
    private void testCountry(){
        CountryController.getCountries(new CountryController.onGetCountryListListener() {
            @Override
            public void onGetCountryListEvent(ArrayList<Country> countries) {
                Log.d("testCountry", "El número de paises es " + countries.size());
            }

            @Override
            public void onGetCountryListError(String message) {
                Log.d("testCountry", "getCountries " + message);
            }
        });
    }

    /**
     * Loads the currency list and logs only its size, or the error message.
     */
    private void testCurrency(){
        CurrencyController.getCurrencies(new CurrencyController.onGetCurrencyListListener() {
            @Override
            public void onGetCurrencyListEvent(ArrayList<Currency> currencies) {
                Log.d("testCurrency", "El número de currencies es " + currencies.size());
            }

            @Override
            public void onGetCurrencyListError(String message) {
                Log.d("testCurrency", "getCurrencies " + message);
            }
        });
    }


    private void loadDataParseToFirebase() {
    }
}
