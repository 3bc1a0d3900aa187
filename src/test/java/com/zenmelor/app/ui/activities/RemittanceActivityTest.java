/*
 * Robolectric tests of the remittance form and the remittances list. Each test seeds a signed-in
 * user in remittance mode through anasPhone. It then reaches the form from the timeline's create
 * button, or from the list's edit button or fab, picks countries and currencies with fill and
 * saves with save. Assertions check what the screens show and what the fake database holds under
 * remittances, where the two-letter codes picked in the spinners are stored as three-letter
 * country codes. A deletion is checked through the record's status field, because the record stays
 * in the database.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.ui.application.MainApp;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Map;

import static com.zenmelor.app.ui.activities.DealsActivityTest.pick;
import static com.zenmelor.app.ui.activities.InboxActivityTest.snackbarTimesOut;
import static com.zenmelor.app.ui.activities.TimeLineRemittanceActivityTest.tapDrawerItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RemittanceActivityTest extends AppTestCase {

    /**
     * Id of the signed-in user, set by anasPhone and compared later with the stored createdBy
     * field.
     */
    private String ana;

    /** Ana's phone, in remittance mode, with her remittances (countries and currencies, offered then needed). */
    private Activity anasPhone(String[]... remittances) throws Exception {
        ana = signedInUser("ana@example.com", "Ana", 4.65, -74.05);
        phoneOf(ana);
        // Remittance mode is switched on before the remittances are seeded and before launch, so
        // the first screen comes up in remittance mode with its createRemittanceButton.
        MainApp.getInstance().setUsingLikeRemittance(true);
        // Each array holds the offered country, offered currency, needed country and needed
        // currency in that order, as the three-letter codes the database stores, all placed at the
        // user's own coordinates.
        for (String[] r : remittances) remittance(ana, r[0], r[1], r[2], r[3], 4.65, -74.05);
        return launch();
    }

    private static RemittancesActivity myRemittances(Activity screen, int count) throws Exception {
        tapDrawerItem(screen, R.id.nav_remittances);
        RemittancesActivity list = next(screen, RemittancesActivity.class);
        // Polls until the controller's cached remittances reach exactly the count passed in, so
        // callers must pass the number they seeded; idle then lets the list bind its rows.
        waitFor(() -> ApplicationDataController.getInstance().getRemittances().size() == count);
        idle();
        return list;
    }

    /** Picks both sides of the form: the country and the currency offered, then the ones needed. */
    private static void fill(Activity form, String offerCountry, String offered, String needCountry, String needed) {
        // Each side's country is picked before its currency, using the code the spinner entry
        // starts with, such as CO or COP.
        pick(form, R.id.offerCountrySpinner, offerCountry);
        pick(form, R.id.offerSpinner, offered);
        pick(form, R.id.needCountrySpinner, needCountry);
        pick(form, R.id.needSpinner, needed);
    }

    private static void save(Activity form) {
        // The form's fab is its save button; idle runs the save and any navigation it causes
        // before the caller looks for the next activity.
        form.findViewById(R.id.fab).performClick();
        idle();
    }

    /** Taps the delete button of the remittance row at index i (0 = the first remittance, under the header). */
    private static void delete(RemittancesActivity list, int i) {
        RecyclerView rows = find(list.findViewById(R.id.remittanceView), RecyclerView.class);
        // Adapter position i + 1 skips the header at position 0, so index 0 is the first
        // remittance; the holder must be laid out already, or findViewHolderForAdapterPosition
        // returns null.
        rows.findViewHolderForAdapterPosition(i + 1).itemView.findViewById(R.id.deleteRemittanceButton).performClick();
        idle();
    }

    @Test
    public void aNewRemittanceIsSavedAndListed() throws Exception {
        Activity timeline = anasPhone();
        // The test waits until the create button is shown before tapping it.
        waitFor(() -> timeline.findViewById(R.id.createRemittanceButton).isShown());
        timeline.findViewById(R.id.createRemittanceButton).performClick();
        RemittanceActivity form = next(timeline, RemittanceActivity.class);

        fill(form, "CO", "COP", "ES", "EUR");
        save(form);

        RemittancesActivity list = next(form, RemittancesActivity.class);
        assertTrue(texts(list).containsAll(Arrays.asList("COP", "Colombia", "EUR", "Spain")));
        // Only one remittance exists, so the first value under remittances is that remittance,
        // read without knowing its generated key.
        Map<?, ?> stored = (Map<?, ?>) ((Map<?, ?>) stored("remittances")).values().iterator().next();
        // The picks CO and ES are stored as COL and ESP, and a new remittance is stored with
        // status PE and the user as creator.
        assertEquals(Arrays.asList(ana, "PE", "COL", "COP", "ESP", "EUR"), Arrays.asList(stored.get("createdBy"),
                stored.get("status"), stored.get("countryOffered"), stored.get("currencyOffered"),
                stored.get("countryNeeded"), stored.get("currencyNedeed")));
    }

    @Test
    public void theListEditsAndDeletesARemittance() throws Exception {
        // One remittance is seeded, and its id comes from the controller so the database paths
        // below can be built.
        RemittancesActivity list = myRemittances(anasPhone(new String[]{"COL", "COP", "ESP", "EUR"}), 1);
        String id = ApplicationDataController.getInstance().getRemittances().get(0).getId();
        assertTrue(texts(list).containsAll(Arrays.asList("Colombia", "Spain", "EUR")));

        list.findViewById(R.id.editRemittanceButton).performClick();
        RemittanceActivity form = next(list, RemittanceActivity.class);
        // The edit form comes back filled with the saved remittance, and each spinner shows its
        // code with its name.
        assertTrue(texts(form).containsAll(Arrays.asList("CO - Colombia", "COP - Colombian Peso", "ES - Spain", "EUR - Euro")));
        pick(form, R.id.needCountrySpinner, "US");
        pick(form, R.id.needSpinner, "USD");
        save(form);
        RemittancesActivity edited = next(form, RemittancesActivity.class);
        assertTrue(texts(edited).containsAll(Arrays.asList("United States", "USD")));
        // Only the needed side changed, and the US pick is stored as USA.
        assertEquals(Arrays.asList("USA", "USD"), Arrays.asList(stored("remittances/" + id + "/countryNeeded"),
                stored("remittances/" + id + "/currencyNedeed")));

        // The list has a single row, so the first delete button found is that row's.
        edited.findViewById(R.id.deleteRemittanceButton).performClick();
        idle();
        assertFalse(texts(edited).contains("United States"));
        // Deleting takes the row off the list but keeps the record and sets its status to CA.
        assertEquals("CA", stored("remittances/" + id + "/status"));
    }

    /**
     * The h900dp qualifier gives the list room to lay out all three rows, so the view holders that
     * delete looks up exist.
     */
    @Test
    @Config(qualifiers = "h900dp")
    public void deletingTwoRemittancesInARowCancelsThoseTwoOnly() throws Exception {
        RemittancesActivity list = myRemittances(anasPhone(new String[]{"COL", "COP", "ESP", "EUR"},
                new String[]{"USA", "USD", "MEX", "MXN"}, new String[]{"ARG", "ARS", "USA", "USD"}), 3);
        String first = ApplicationDataController.getInstance().getRemittances().get(0).getId();
        String second = ApplicationDataController.getInstance().getRemittances().get(1).getId();
        String third = ApplicationDataController.getInstance().getRemittances().get(2).getId();

        // After the first delete the second remittance moves up to index 0, so two deletes at
        // index 0 cancel the first two and leave the third at PE.
        delete(list, 0);
        delete(list, 0);
        assertEquals(Arrays.asList("CA", "CA", "PE"), Arrays.asList(stored("remittances/" + first + "/status"),
                stored("remittances/" + second + "/status"), stored("remittances/" + third + "/status")));
    }

    @Test
    public void theFabOpensTheFormOnlyBelowTheLimitOfOne() throws Exception {
        // With zero remittances the fab opens the form.
        RemittancesActivity none = myRemittances(anasPhone(), 0);
        none.findViewById(R.id.fab).performClick();
        RemittanceActivity form = next(none, RemittanceActivity.class);
        fill(form, "CO", "COP", "ES", "EUR");
        save(form);

        RemittancesActivity one = next(form, RemittancesActivity.class);
        // With one saved remittance the fab shows the limit message, and getNextStartedActivity
        // returning null proves no form was opened.
        one.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(texts(one).contains("Llegaste al número máximo de remesas"));
        assertNull(shadowOf(one).getNextStartedActivity());
    }

    @Test
    public void theFormsChecksShowTheirMessages() throws Exception {
        RemittancesActivity list = myRemittances(anasPhone(new String[]{"COL", "COP", "ESP", "EUR"},
                new String[]{"USA", "USD", "MEX", "MXN"}), 2);
        list.findViewById(R.id.editRemittanceButton).performClick();
        RemittanceActivity form = next(list, RemittanceActivity.class);

        // the same countries and currencies as her other remittance
        fill(form, "US", "USD", "MX", "MXN");
        // Saving a copy of her other remittance keeps the form open with its fab still enabled for
        // another try.
        save(form);
        assertTrue(texts(form).contains("Already exist a remittance with the provide information."));
        assertTrue(form.findViewById(R.id.fab).isEnabled());

        // a side without its country
        pick(form, R.id.needCountrySpinner, "Selecciona un país");
        save(form);
        assertTrue(texts(form).contains("Elige los países y las monedas de la remesa"));
        assertFalse(form.isFinishing());
        // The failed saves did not overwrite the stored offered country of the first remittance.
        assertEquals("COL", stored("remittances/" + ApplicationDataController.getInstance().getRemittances().get(0).getId() + "/countryOffered"));

        // a side whose currency went back to the placeholder before its country was picked again
        snackbarTimesOut();
        pick(form, R.id.needSpinner, "Selecciona una moneda");
        pick(form, R.id.needCountrySpinner, "MX");
        save(form);
        assertTrue(texts(form).contains("Elige los países y las monedas de la remesa"));
        assertFalse(form.isFinishing());
    }
}
