package com.zenmelor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.ui.auth.StandInSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.PayUController;
import com.zenmelor.app.controllers.RatingsController;
import com.zenmelor.app.fcm.FcmMessagingEmulator;
import com.zenmelor.app.fcm.ZenmelorNotifier;
import com.zenmelor.app.helpers.AdHelper;
import com.zenmelor.app.helpers.DynamicLinkHelper;
import com.zenmelor.app.helpers.FirebaseSession;
import com.zenmelor.app.ui.activities.CreditCardInfoVerificationActivity;
import com.zenmelor.app.ui.activities.CreditCardVerificationActivity;
import com.zenmelor.app.ui.activities.MainActivity;
import com.zenmelor.app.ui.activities.PaidVerificationActivity;
import com.zenmelor.app.ui.activities.TutorialActivity;
import com.zenmelor.app.ui.fragments.ProgressFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import stubs.StandIns;
import stubs.payu.PayUServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh app state per test (the app's singletons and the stand-in database live as long as
 * the JVM, while Robolectric gives each test a new Application), the stand-in servers up, and the host's part of
 * driving screens: following started activities, passing results back, waiting for callbacks from other threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void resetApp() throws Exception {
        if (System.getenv("TEST_LOG") != null) ShadowLog.stream = System.out;
        ShadowFusedLocationProviderClient.reset();
        ShadowDeviceGeocoder.reset();
        restartApp();
        FirebaseDatabase.resetAllForTests();
        StandIns.start(RuntimeEnvironment.getApplication());
    }

    /** As a new process of the app: its in-memory state goes, the database and the preferences stay. */
    protected static void restartApp() throws Exception {
        FirebaseDatabase.dropListenersForTests();
        setStatic(ApplicationDataController.class, "INSTANCE", null);
        setStatic(PayUController.class, "instance", null);
        setStatic(AdHelper.class, "instance", null);
        setStatic(ZenmelorNotifier.class, "instance", null);
        setStatic(ZenmelorNotifier.class, "chats", new HashMap<>());
        setStatic(FcmMessagingEmulator.class, "chatBody", new ArrayList<>());
        setStatic(FcmMessagingEmulator.class, "requestBody", new ArrayList<>());
        setStatic(FcmMessagingEmulator.class, "acceptedBody", new ArrayList<>());
        setStatic(RatingsController.class, "LISTFROMDONE", false);
        setStatic(RatingsController.class, "LISTTODONE", false);
        setStatic(ProgressFragment.class, "firstTime", true);
        setStatic(ProgressFragment.class, "mFragment", null);
        DynamicLinkHelper.pendingOfferID = null;
        DynamicLinkHelper.loadedApp = false;
        DynamicLinkHelper.pendingLoadOffer = false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs what is posted to the main thread, as the device would between two taps. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds: answers of the stand-in servers arrive from their threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /** What the app on a user's phone gets back from the backend for a call of APIController: its success callback's content. */
    protected static <L> String answer(Class<L> listener, Consumer<L> call) throws Exception {
        String[] answer = {null};
        call.accept(listener.cast(Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener},
                (proxy, method, args) -> answer[0] = method.getName() + ":" + args[0])));
        waitFor(() -> answer[0] != null);
        assertTrue(answer[0], answer[0].matches("on\\w+Event:.*"));
        return answer[0].substring(answer[0].indexOf(':') + 1);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The activity that `from` started last (it must be of the given type), created and shown. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            fail(from.getClass().getSimpleName() + " started " + intent.getComponent().getClassName());
        }
        return start(type, intent);
    }

    /**
     * Signs in on the sign-in stand-in the way a user does: `from` has started it for a result; the provider is
     * picked, e-mail and name typed, and the result goes back to `from`.
     */
    protected static void signIn(Activity from, String provider, String email, String name) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no sign-in screen was opened", request);
        StandInSignInActivity signIn = Robolectric.buildActivity(StandInSignInActivity.class, request.intent).setup().get();
        ((ViewGroup) signIn.findViewById(StandInSignInActivity.PROVIDERS_ID)).findViewWithTag(provider).performClick();
        ((TextView) signIn.findViewById(StandInSignInActivity.EMAIL_ID)).setText(email);
        ((TextView) signIn.findViewById(StandInSignInActivity.NAME_ID)).setText(name);
        signIn.findViewById(StandInSignInActivity.SIGN_IN_ID).performClick();
        shadowOf(from).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        idle();
    }

    /**
     * A user with a complete profile, signed in on this device, as after sign-in and the first profile edit: the app's
     * own session code creates the user, the profile's fields are then stored, and the app starts anew.
     */
    protected static String signedInUser(String email, String name, double latitude, double longitude) throws Exception {
        FirebaseAuth.getInstance().signIn("password", email, name);
        start(MainActivity.class);
        waitFor(() -> !FirebaseSession.getUserId(RuntimeEnvironment.getApplication()).equals(""));
        String userId = FirebaseSession.getUserId(RuntimeEnvironment.getApplication());
        DatabaseReference user = FirebaseDatabase.getInstance().getReference().child("users").child(userId);
        user.child("country").setValue("COL");
        user.child("gender").setValue("Masculino");
        user.child("languages").setValue("Español");
        user.child("dateBirth").setValue(315532800000L);
        user.child("geopoint").setValue(geopoint(latitude, longitude));
        FirebaseSession.setUserProfileComplete(RuntimeEnvironment.getApplication(), true);
        idle();
        restartApp();
        return userId;
    }

    /** Another user, on another phone: written straight into the database. */
    protected static String otherUser(String name, double latitude, double longitude) {
        DatabaseReference user = FirebaseDatabase.getInstance().getReference().child("users").push();
        Map<String, Object> values = new HashMap<>();
        values.put("name", name);
        values.put("email", name.toLowerCase().replace(' ', '.') + "@example.com");
        values.put("country", "COL");
        values.put("gender", "Femenino");
        values.put("dateBirth", 315532800000L);
        values.put("isJuridicUser", false);
        values.put("geopoint", geopoint(latitude, longitude));
        values.put("createdAt", System.currentTimeMillis());
        values.put("updatedAt", System.currentTimeMillis());
        user.setValue(values);
        return user.getKey();
    }

    /** A pending deal of a user, as the app writes it: offering one currency (ISO code = key), needing another. */
    protected static String deal(String userId, String offered, String needed, double latitude, double longitude) {
        DatabaseReference deal = FirebaseDatabase.getInstance().getReference().child("transactions").push();
        Map<String, Object> values = new HashMap<>();
        values.put("createdBy", userId);
        values.put("status", "PE");
        values.put("currencyOffered", offered);
        values.put("currencyNedeed", needed);
        values.put("specificKey", "PE_" + offered + "_" + needed);
        values.put("geopoint", geopoint(latitude, longitude));
        values.put("initialGeopoint", geopoint(latitude, longitude));
        values.put("createdAt", System.currentTimeMillis());
        values.put("updatedAt", System.currentTimeMillis());
        deal.setValue(values);
        return deal.getKey();
    }

    protected static Map<String, Object> geopoint(double latitude, double longitude) {
        Map<String, Object> point = new HashMap<>();
        point.put("latitude", latitude);
        point.put("longitude", longitude);
        return point;
    }

    /** Every text the screen shows, as a user reads it. */
    protected static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The first view of that type in the tree, depth first. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A pull on the screen's list: the layout shows its spinner and calls its refresh listener, as at the end of the
     * gesture (Robolectric draws no frames for its animation).
     */
    protected static void pull(Activity screen) throws Exception {
        SwipeRefreshLayout layout = screen.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * The app started as Android starts it once the tutorial has been seen: the launcher fetches the remote config
     * (PayU and ads) and hands on to MainActivity, which routes to the screen of the mode that was kept.
     */
    @SuppressWarnings("unchecked")
    protected static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String seen = app.getString(R.string.tutorialSession);
        app.getSharedPreferences(seen, Context.MODE_PRIVATE).edit().putBoolean(seen, true).commit();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).create().get();
        idle();
        MainActivity main = next(tutorial, MainActivity.class);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** A pending remittance of a user, as the app writes it: countries by ISO-3 code, currencies by ISO code. */
    protected static String remittance(String userId, String countryOffered, String offered, String countryNeeded,
                                       String needed, double latitude, double longitude) {
        DatabaseReference remittance = FirebaseDatabase.getInstance().getReference().child("remittances").push();
        Map<String, Object> values = new HashMap<>();
        values.put("createdBy", userId);
        values.put("status", "PE");
        values.put("countryOffered", countryOffered);
        values.put("currencyOffered", offered);
        values.put("countryNeeded", countryNeeded);
        values.put("currencyNedeed", needed);
        values.put("geopoint", geopoint(latitude, longitude));
        values.put("initialGeopoint", geopoint(latitude, longitude));
        values.put("createdAt", System.currentTimeMillis());
        values.put("updatedAt", System.currentTimeMillis());
        remittance.setValue(values);
        return remittance.getKey();
    }

    /**
     * The user's phone, as a new process of the app there: the listeners that the processes before left on the
     * database go (restartApp keeps them), nothing has been started on it yet, and its next start signs in as this user.
     */
    protected static void phoneOf(String userId) throws Exception {
        restartApp();
        Field registrations = FirebaseDatabase.class.getDeclaredField("registrations");
        registrations.setAccessible(true);
        ((List<?>) registrations.get(FirebaseDatabase.getInstance())).clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        FirebaseSession.setUserId(RuntimeEnvironment.getApplication(), userId);
    }

    /** What the database holds at a path ("remittances/x/status"), as plain values and maps. */
    protected static Object stored(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path).get().getResult().getValue();
    }

    /**
     * The signed-in user, on a screen of the app, pays for the verification on the app's own screens (the card, then
     * the billing details), with the billing stand-in set to approve, as test code alone may; it declines again after.
     */
    protected static void paidVerification() throws Exception {
        PaidVerificationActivity paid = start(PaidVerificationActivity.class);
        waitFor(() -> paid.findViewById(R.id.verifyButton).hasOnClickListeners());
        paid.findViewById(R.id.verifyButton).performClick();
        CreditCardVerificationActivity card = next(paid, CreditCardVerificationActivity.class);
        ((TextView) card.findViewById(R.id.bt_card_form_card_number)).setText("4111111111111111");
        ((TextView) card.findViewById(R.id.bt_card_form_expiration)).setText("1230");
        ((TextView) card.findViewById(R.id.bt_card_form_cvv)).setText("123");
        card.findViewById(R.id.verifyButton).performClick();
        CreditCardInfoVerificationActivity info = next(card, CreditCardInfoVerificationActivity.class);
        ((TextView) info.findViewById(R.id.nameEditText)).setText("Ana Perez");
        ((TextView) info.findViewById(R.id.documentEditText)).setText("1020304050");
        ((TextView) info.findViewById(R.id.addressLine1EditText)).setText("Calle 1 # 2-3");
        ((TextView) info.findViewById(R.id.cityEditText)).setText("Bogota");
        ((TextView) info.findViewById(R.id.stateEditText)).setText("Cundinamarca");
        ((TextView) info.findViewById(R.id.postalCodeEditText)).setText("110111");
        ((TextView) info.findViewById(R.id.phoneNumberEditText)).setText("3001234567");
        PayUServer.paymentApproval = approved -> true;
        try {
            info.findViewById(R.id.verifyButton).performClick();
            waitFor(info::isFinishing);
        } finally {
            PayUServer.paymentApproval = declined -> false;
        }
        paid.finish();
    }
}
